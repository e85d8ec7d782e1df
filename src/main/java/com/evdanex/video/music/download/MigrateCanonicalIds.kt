/*
 * Loads the tasks in one DAO call, recomputes ids only for empty or legacy-form ones, and writes
 * back those that change.
 */
package com.evdanex.video.music.download

import android.content.SharedPreferences
import android.util.Log

import com.evdanex.video.data.db.dao.MusicDownloadTaskDao
import com.evdanex.video.music.utils.MusicStringUtils

/**
 * Rewrites empty or legacy canonicalIds to the normalized form and marks
 * the migration as done in the given preferences.
 */
internal suspend fun migrateCanonicalIds(dao: MusicDownloadTaskDao, prefs: SharedPreferences) {
    try {
        val tasks = dao.getAllOnce()
        var fixed = 0
        for (task in tasks) {
            val newId = if (task.canonicalId.isNullOrEmpty()) {
                MusicStringUtils.buildCanonicalId(task.musicName, task.artistName, task.albumName)
            } else if (task.canonicalId == MusicStringUtils.legacyCanonicalId(task.musicName, task.artistName, task.albumName)) {
                // Legacy form: replace it with the normalized one
                MusicStringUtils.buildCanonicalId(task.musicName, task.artistName, task.albumName)
            } else {
                null
            }
            // Skips the write when normalizing yields the same string, so fixed counts only real
            // updates.
            if (newId != null && newId != task.canonicalId) {
                dao.updateCanonicalId(task.id, newId)
                fixed++
            }
        }
        // Reached only if nothing above throws; on failure the flag stays unset.
        prefs.edit().putBoolean("canonical_id_norm_v1", true).apply()
        Log.i("MusicDownloadManager", "canonicalId normalization migrated $fixed tasks")
    } catch (e: Exception) {
        // Exceptions are logged and swallowed, so none propagates to the caller.
        Log.w("MusicDownloadManager", "canonicalId migration failed: ${e.message}")
    }
}
