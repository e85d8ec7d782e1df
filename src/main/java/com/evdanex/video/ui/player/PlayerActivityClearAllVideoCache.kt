/*
 * Clears the whole video cache on the IO dispatcher, then reports the returned success flag in a
 * short toast on the caller's dispatcher.
 */
package com.evdanex.video.ui.player

import android.widget.Toast
import com.evdanex.video.utils.VideoCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.clearAllVideoCache() {
    val success = withContext(Dispatchers.IO) {
        VideoCacheManager.clearAllCache()
    }
    
    Toast.makeText(
        this,
        if (success) "已清理所有视频缓存" else "清理缓存失败",
        Toast.LENGTH_SHORT
    ).show()
}
