/*
 * Launches the app through AppHost and opens the user tab, as a user would from the start. The
 * first test checks that two rows start the cache-statistics and log-viewer screens, checking only
 * their intents. The second sets the download dialog's controls, confirms it, and reads the saved
 * values back through a new DownloadSettings.
 */
package com.evdanex.video.ui.user

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.evdanex.video.R
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.MainActivity
import com.evdanex.video.ui.settings.CacheStatsActivity
import com.evdanex.video.ui.settings.LogViewerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserTabFromStartTest {

    @Test
    fun theUserTabOpensCacheStatisticsAndTheLogViewer() {
        val main = AppHost.launch(tv = false, seconds = 4)
        // AppHost must land on MainActivity, since everything after this relies on its bottom
        // navigation.
        assertTrue(main is MainActivity)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_user
        // Runs the posted tab switch so that the user tab's rows exist.
        shadowOf(Looper.getMainLooper()).idle()

        main.findViewById<View>(R.id.layout_cache_manager).performClick()
        // Only the started intent is checked. The activity itself is never built.
        assertEquals(CacheStatsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        main.findViewById<View>(R.id.layout_logs).performClick()
        assertEquals(LogViewerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theDownloadSettingsDialogSavesWhatIsChosen() {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_user
        shadowOf(Looper.getMainLooper()).idle()

        main.findViewById<View>(R.id.layout_download_settings).performClick()
        // The latest dialog is the one the settings row just opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The shown value is the seek position plus one: position 4 shows "5" and saves 5, and
        // segment position 1 saves 2.
        dialog.findViewById<SeekBar>(R.id.seekbar_downloads)!!.progress = 4
        dialog.findViewById<SeekBar>(R.id.seekbar_segments)!!.progress = 1
        dialog.findViewById<SwitchCompat>(R.id.switch_wifi_only)!!.isChecked = false
        assertEquals("5", dialog.findViewById<TextView>(R.id.tv_downloads_value)!!.text)
        // Only the positive button saves, so the values below prove the click went through.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // A new DownloadSettings reads what was saved, not what the dialog holds.
        val settings = DownloadSettings(main)
        assertEquals(5, settings.maxConcurrentDownloads)
        assertEquals(2, settings.maxConcurrentSegments)
        assertFalse(settings.isWifiOnlyDownload)
    }
}
