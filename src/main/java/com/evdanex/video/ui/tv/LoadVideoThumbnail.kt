/*
 * Fetches a video thumbnail for one SMB file from the adapter's thumbnail cache, passing the
 * activity's SMB client. It sets the holder's icon only if the coroutine was not cancelled and the
 * holder still displays that path. Cancellation gets a debug log and any other exception an error
 * log, and nothing is rethrown.
 */
package com.evdanex.video.ui.tv

import android.util.Log
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// 加载视频缩略图（使用缩略图缓存管理器）
private suspend fun CoroutineScope.loadVideoThumbnail(
    item: SmbFileItem, 
    adapter: TvNetworkPlayActivity.FileAdapter, 
    server: SmbServer,
    activity: TvNetworkPlayActivity,
    holder: TvNetworkPlayActivity.FileAdapter.ViewHolder
) {
    try {
        Log.d("TvNetworkPlay", "开始加载视频缩略图: ${item.name}")
        
        // 使用缩略图缓存管理器加载缩略图
        val thumbnailCacheManager = adapter.thumbnailCache
        val smbClient = activity.smbClient
        val thumbnail = thumbnailCacheManager.loadVideoThumbnail(server, item, smbClient)
        
        // A reused holder may now show another file, and the path match stops a stale bitmap from
        // appearing there.
        if (thumbnail != null && isActive && holder.currentItem?.path == item.path) {
            Log.d("TvNetworkPlay", "视频缩略图加载成功: ${item.name}")
            // Clears any color filter on the icon before the bitmap is set.
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w("TvNetworkPlay", "视频缩略图加载失败或已取消: ${item.name}, thumbnail=${thumbnail != null}, isActive=${isActive}, pathMatch=${holder.currentItem?.path == item.path}")
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        Log.d("TvNetworkPlay", "视频缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("TvNetworkPlay", "视频缩略图加载异常: ${item.name}", e)
    }
}
