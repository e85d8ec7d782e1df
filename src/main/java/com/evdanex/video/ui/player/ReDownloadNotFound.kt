/*
 * When no download record is found, opens the download detail screen for this video, shows a hint
 * toast and closes the player.
 */
package com.evdanex.video.ui.player

import android.content.Intent
import android.widget.Toast
import com.evdanex.video.ui.download.DownloadTaskDetailActivity

/**
 * 重新下载 - 未找到任务
 */
internal fun PlayerActivity.reDownloadNotFound() {
    val intent = Intent(this, DownloadTaskDetailActivity::class.java).apply {
        putExtra("vod_id", vodId)
        putExtra("vod_name", vodName)
    }
    startActivity(intent)
    Toast.makeText(this, "未找到下载记录，请手动添加下载", Toast.LENGTH_SHORT).show()
    finish()
}
