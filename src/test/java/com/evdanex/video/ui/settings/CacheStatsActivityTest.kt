/*
 * Checks the cache-statistics screen and VideoCacheManager's APK update cache. Each test starts
 * from an empty updates directory under the manager's stored context. The screen fills in sizes
 * asynchronously, so waitFor pumps the main looper until the shown text matches. Clearing deletes
 * APK files old enough to be finished and keeps those written in the last five seconds. The
 * auto-clean hours field saves its value when it loses focus.
 */
package com.evdanex.video.ui.settings

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.utils.VideoCacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheStatsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** VideoCacheManager is a process-wide object that keeps the first context it was given. */
    private lateinit var updates: File

    @Before
    fun initCache() {
        VideoCacheManager.initialize(app)
        // The directory is resolved from appContext, not app, because the manager keeps whichever
        // context it was given first.
        updates = File(VideoCacheManager.appContext!!.filesDir, "updates").apply {
            deleteRecursively()
            mkdirs()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle after the loop delivers anything posted just as the deadline passed.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun clearingTheApkCacheEmptiesTheUpdatesDirectory() {
        val apk = File(updates, "EvdaNex_update_v9.9.apk").apply {
            writeBytes(ByteArray(2048))
            // Backdated by a minute, so the clear treats the file as a finished download and
            // deletes it.
            setLastModified(System.currentTimeMillis() - 60_000)
        }

        val activity = Robolectric.buildActivity(CacheStatsActivity::class.java).setup().get()
        val sizeView = activity.findViewById<android.widget.TextView>(com.evdanex.video.R.id.tvApkUpdateCacheSize)
        // 2048 bytes is shown as 2.00 KB.
        waitFor { sizeView.text == "2.00 KB" }
        assertEquals("2.00 KB", sizeView.text)

        activity.findViewById<android.view.View>(com.evdanex.video.R.id.btnClearApkUpdateCache).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button confirms the clear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { !apk.exists() && sizeView.text == "0 B" }
        assertFalse(apk.exists())
        assertEquals(0, updates.listFiles()!!.size)
        assertEquals("0 B", sizeView.text)
    }

    @Test
    fun anApkWrittenInTheLastFiveSecondsIsKeptAsStillDownloading() {
        val apk = File(updates, "EvdaNex_update_v9.9.apk").apply { writeBytes(ByteArray(10)) }

        // The file was written just now, so it falls inside the five-second window. Nothing is
        // deleted and the call returns 0.
        assertEquals(0, VideoCacheManager.clearApkUpdateCache())
        assertTrue(apk.exists())
    }

    @Test
    fun autoCleanHoursAreSavedWhenTheFieldLosesFocus() {
        val activity = Robolectric.buildActivity(CacheStatsActivity::class.java).setup().get()
        val hours = activity.findViewById<android.widget.EditText>(com.evdanex.video.R.id.etCleanHours)

        hours.requestFocus()
        hours.setText("48")
        // Calling the listener with hasFocus false triggers the save that a real focus change
        // would.
        hours.onFocusChangeListener.onFocusChange(hours, false)
        assertEquals(48, DownloadSettings(app).cacheCleanHours)

        hours.setText("abc")
        // Non-numeric input is rejected, and the field reverts to the saved 48.
        hours.onFocusChangeListener.onFocusChange(hours, false)
        assertEquals("48", hours.text.toString())
    }
}
