/*
 * Loads a video thumbnail for one file row through the adapter's thumbnail cache and shows it on
 * the row's icon. It has an activity variant written as a scope extension and a private fragment
 * variant that takes the scope as an argument. The bitmap is drawn only when one was returned, the
 * scope is still active and the holder's current item has the same path. In all other cases,
 * including cancellation and any exception, the outcome is only logged.
 */
package com.evdanex.video.ui.network

import android.util.Log
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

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

        // A suspended load can finish after the holder has been rebound to another file, so the
        // path comparison keeps the result off the wrong row.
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

/**
 * 显示视频缩略图
 */
private suspend fun showVideoThumbnail(
    scope: CoroutineScope,
    item: SmbFileItem,
    adapter: NetworkPlayFragment.FileAdapter,
    server: SmbServer,
    fragment: NetworkPlayFragment,
    holder: NetworkPlayFragment.FileAdapter.ViewHolder
) {
    try {
        Log.d("NetworkPlayFragment", "开始加载视频缩略图: ${item.name}")
        val thumbnail = adapter.thumbnailCache.loadVideoThumbnail(server, item, fragment.smbClient)
        if (thumbnail != null && scope.isActive && holder.currentItem?.path == item.path) {
            Log.d("NetworkPlayFragment", "视频缩略图加载成功: ${item.name}")
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w(
                "NetworkPlayFragment",
                "视频缩略图加载失败或已取消: ${item.name}, " +
                    "thumbnail=${thumbnail != null}, isActive=${scope.isActive}, " +
                    "pathMatch=${holder.currentItem?.path == item.path}"
            )
        }
    } catch (e: CancellationException) {
        Log.d("NetworkPlayFragment", "视频缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("NetworkPlayFragment", "视频缩略图加载异常: ${item.name}", e)
    }
}
