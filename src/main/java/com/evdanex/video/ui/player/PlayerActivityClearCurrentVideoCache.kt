/*
 * Clears the cache for one key on the caller's dispatcher and returns the manager's success flag.
 */
package com.evdanex.video.ui.player

import com.evdanex.video.utils.VideoCacheManager

internal suspend fun clearCurrentVideoCacheSuccess(cacheKey: String): Boolean {
    return VideoCacheManager.clearCacheByKey(cacheKey)
}
