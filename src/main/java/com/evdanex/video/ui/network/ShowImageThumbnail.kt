/*
 * Loads an image thumbnail for one file row through the adapter's thumbnail cache and draws it on
 * that row's icon. There are two variants: an extension on the activity's coroutine scope, and a
 * private function that takes the fragment's scope as a parameter. Both draw only when a bitmap
 * came back, the scope is still active and the holder still shows the same path. Every other
 * outcome, including cancellation and any exception, is logged and not rethrown.
 */
package com.evdanex.video.ui.network

import android.util.Log
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 加载图片文件的缩略图。
 * 成功且条目未变化时显示到 [holder] 的图标上，失败、已取消或条目已变化时只记录日志，均不向外抛出。
 */
suspend fun CoroutineScope.showImageThumbnail(
    item: SmbFileItem,
    adapter: NetworkPlayActivity.FileAdapter,
    server: SmbServer,
    activity: NetworkPlayActivity,
    holder: NetworkPlayActivity.FileAdapter.ViewHolder
) {
    try {
        Log.d("NetworkPlayActivity", "开始加载图片缩略图: ${item.name}")
        val thumbnail =
            adapter.thumbnailCache.loadImageThumbnail(server, item, activity.smbClient)

        // If the holder was rebound to another item while the load was suspended, the path check
        // keeps the stale bitmap off the new row.
        if (thumbnail != null && isActive && holder.currentItem?.path == item.path) {
            Log.d("NetworkPlayActivity", "图片缩略图加载成功: ${item.name}")
            // Clearing the color filter keeps any tint already on the icon from being applied to
            // the bitmap.
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w("NetworkPlayActivity", "图片缩略图加载失败或已取消: ${item.name}, thumbnail=${thumbnail != null}, isActive=$isActive, pathMatch=${holder.currentItem?.path == item.path}")
        }
    } catch (e: CancellationException) {
        Log.d("NetworkPlayActivity", "图片缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("NetworkPlayActivity", "图片缩略图加载异常: ${item.name}", e)
    }
}

/**
 * 显示图片缩略图
 */
private suspend fun showImageThumbnail(
    scope: CoroutineScope,
    item: SmbFileItem,
    adapter: NetworkPlayFragment.FileAdapter,
    server: SmbServer,
    fragment: NetworkPlayFragment,
    holder: NetworkPlayFragment.FileAdapter.ViewHolder
) {
    try {
        Log.d("NetworkPlayFragment", "开始加载图片缩略图: ${item.name}")
        val thumbnail = adapter.thumbnailCache.loadImageThumbnail(server, item, fragment.smbClient)
        // The scope is passed in explicitly here, so its isActive flag is read through the
        // parameter rather than the receiver.
        if (thumbnail != null && scope.isActive && holder.currentItem?.path == item.path) {
            Log.d("NetworkPlayFragment", "图片缩略图加载成功: ${item.name}")
            holder.ivIcon.clearColorFilter()
            holder.ivIcon.setImageBitmap(thumbnail)
        } else {
            Log.w(
                "NetworkPlayFragment",
                "图片缩略图加载失败或已取消: ${item.name}, " +
                    "thumbnail=${thumbnail != null}, isActive=${scope.isActive}, " +
                    "pathMatch=${holder.currentItem?.path == item.path}"
            )
        }
    } catch (e: CancellationException) {
        Log.d("NetworkPlayFragment", "图片缩略图加载被取消: ${item.name}")
    } catch (e: Exception) {
        Log.e("NetworkPlayFragment", "图片缩略图加载异常: ${item.name}", e)
    }
}
