package com.evdanex.video.ui.network

import android.util.Log
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.showVideoThumbnail(
    item: SmbFileItem,
    adapter: NetworkPlayActivity.FileAdapter,
    server: SmbServer,
    activity: NetworkPlayActivity,
    holder: NetworkPlayActivity.FileAdapter.ViewHolder
) {
    try {
        Log.d("NetworkPlayActivity", "开始加载视频缩略图: ${item.name}")
        val thumbnail = adapter.thumbnailCache.loadVideoThumbnail(server, item, activity.smbClient)

        // Same guard as for images: skip when the holder now shows another path or the job is
        // inactive.
        if (thumbnail != null && isActive && holder.currentItem?.path == item.path) {
            Log.d("NetworkPlayActivity", "视频缩略图加载成功: ${item.name}")
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w("NetworkPlayActivity", "视频缩略图加载失败或已取消: ${item.name}, thumbnail=${thumbnail != null}, isActive=$isActive, pathMatch=${holder.currentItem?.path == item.path}")
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        Log.d("NetworkPlayActivity", "视频缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("NetworkPlayActivity", "视频缩略图加载异常: ${item.name}", e)
    }
}
