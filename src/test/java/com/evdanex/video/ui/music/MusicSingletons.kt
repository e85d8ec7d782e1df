/*
 * Test helpers for the music tests. One clears the music singletons and the database instance so
 * the next Robolectric application builds its own. The other runs the main looper in real time
 * until a condition holds.
 */
package com.evdanex.video.ui.music

import android.os.Looper
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.music.api.netease.NeteaseRetrofitClient
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The music singletons keep the Application (and its database and preferences) of the test that made them;
 * a from-start test begins and ends without them, so its app makes its own.
 */
internal fun forgetMusicSingletons() {
    // Reads a private static field by reflection. A wrong name throws NoSuchFieldException, so
    // renaming one of these fields breaks every caller.
    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    (field(MusicPlayerManager::class.java, "instance").get(null) as MusicPlayerManager?)?.release()
    (field(AppDatabase::class.java, "INSTANCE").get(null) as AppDatabase?)?.close()
    listOf(MusicPlayerManager::class.java, MusicDownloadManager::class.java, MusicSettingsManager::class.java,
        NeteaseRetrofitClient::class.java, NeteaseSearchHandler::class.java).forEach { field(it, "instance").set(null, null) }
    // Cleared only after the close above, which read this same field.
    field(AppDatabase::class.java, "INSTANCE").set(null, null)
}

/** Runs the main looper with real time passing until [done] holds, and fails if it does not within [seconds]. */
internal fun until(seconds: Int = 15, done: () -> Boolean) {
    // Deadline on the wall clock. With the default of 15 seconds it lies 15000 ms ahead.
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < deadline) {
        // The sleep gives background threads real time to work, and idle() then runs whatever they
        // posted to the main looper.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // done() is checked once more, so a condition met on the last pass still passes. Otherwise the
    // test fails with "waited 15 s".
    assertTrue("waited $seconds s", done())
}
