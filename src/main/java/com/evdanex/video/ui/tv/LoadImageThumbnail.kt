/*
 * Fetches an image thumbnail for one SMB file through the adapter's thumbnail cache, using the
 * activity's SMB client, then shows it in the holder's icon. The bitmap is applied only while the
 * coroutine is still active and the holder still shows that same file. Cancellation is logged at
 * debug level and other exceptions at error level, so neither leaves this function.
 */
package com.evdanex.video.ui.tv

import android.util.Log
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// 加载图片缩略图（使用缩略图缓存管理器）
private suspend fun CoroutineScope.loadImageThumbnail(
    item: SmbFileItem, 
    adapter: TvNetworkPlayActivity.FileAdapter, 
    server: SmbServer,
    activity: TvNetworkPlayActivity,
    holder: TvNetworkPlayActivity.FileAdapter.ViewHolder
) {
    try {
        Log.d("TvNetworkPlay", "开始加载图片缩略图: ${item.name}")
        
        // 使用缩略图缓存管理器加载缩略图
        val thumbnailCacheManager = adapter.thumbnailCache
        val smbClient = activity.smbClient
        val thumbnail = thumbnailCacheManager.loadImageThumbnail(server, item, smbClient)
        
        // Holders get reused for other rows, so comparing paths keeps a slow result from landing
        // on the wrong file.
        if (thumbnail != null && isActive && holder.currentItem?.path == item.path) {
            Log.d("TvNetworkPlay", "图片缩略图加载成功: ${item.name}")
            // Removes any color filter on the icon so the thumbnail keeps its own colors.
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w("TvNetworkPlay", "图片缩略图加载失败或已取消: ${item.name}, thumbnail=${thumbnail != null}, isActive=${isActive}, pathMatch=${holder.currentItem?.path == item.path}")
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        Log.d("TvNetworkPlay", "图片缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("TvNetworkPlay", "图片缩略图加载异常: ${item.name}", e)
    }
}
