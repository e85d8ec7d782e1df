/*
 * Sets one playlist row's download widgets from the download records. The lookup runs on the IO
 * dispatcher, and the views are changed back on the calling context, so callers should be on the
 * main thread.
 */
package com.evdanex.video.ui.music

import android.view.View
import com.evdanex.video.R
import com.evdanex.video.music.model.Music
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaylistBottomSheetFragment.PlaylistAdapter.ViewHolder.bindDownloadState(
    adapter: PlaylistBottomSheetFragment.PlaylistAdapter,
    fragment: PlaylistBottomSheetFragment,
    music: Music
) {

    // 先查本地库，判断是否已下载
    val isDownloaded = withContext(Dispatchers.IO) {
        // A match on either the id or the canonical id marks the song as downloaded.
        fragment.playerManager.downloadRepository.isMusicDownloaded(music.id)
            || fragment.playerManager.downloadRepository
                .isMusicDownloadedByCanonicalId(music.canonicalId)
    }

    if (isDownloaded) {
        // 已下载 → 显示本地图标，隐藏下载按钮和进度
        ivLocal.visibility = View.VISIBLE
        btnDownload.visibility = View.GONE
        pbDownload.visibility = View.GONE
        ivDownloadIcon.visibility = View.GONE
    } else {
        // 未下载 → 隐藏本地图标，显示下载按钮（批量选择模式下隐藏）
        ivLocal.visibility = View.GONE
        // Selection mode hides only the button; the icon stays shown.
        btnDownload.visibility = if (adapter.selectionMode) View.GONE else View.VISIBLE
        ivDownloadIcon.visibility = View.VISIBLE
        pbDownload.visibility = View.GONE
        ivDownloadIcon.setImageResource(R.drawable.ic_download)
    }
}
