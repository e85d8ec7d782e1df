/*
 * Drives the update check under Robolectric, launching MainActivity through AppHost and working
 * each dialog the checker shows by taking the newest one from ShadowDialog. The first test accepts
 * the start-up offer and waits for the package under filesDir/updates. It then follows the
 * permission prompt to the settings screen and, after a resume, finds the install intent. The
 * others check that a forced offer cannot be dismissed and that the user tab's button brings a
 * fresh offer.
 */
package com.evdanex.video.utils

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/** The update check against the update host's stand-in, which offers 2.8.0 (280) to this build (279). */
@RunWith(RobolectricTestRunner::class)
class UpdateFromStartTest {

    /**
     * Polls for up to 15 s of real time. Each round advances the main looper by 20 ms and sleeps
     * 20 ms, so other threads can progress and post back. At the deadline it simply returns, and
     * the caller's next assertion reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Each start is a new process: no version has been offered in it yet. */
    @Before
    fun freshProcess() {
        // The null receiver in setInt shows the field is static, so without this its value would
        // carry over from the previous test in the same JVM.
        UpdateChecker::class.java.getDeclaredField("lastPromptedVersionCode").apply { isAccessible = true }.setInt(null, 0)
    }

    @Test
    fun theStartOffersTheNewerVersionThenDownloadsAndInstallsIt() {
        val main = AppHost.launch(tv = false, seconds = 4)
        val offer = latest()
        assertTrue(offer.isShowing)
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith("新版本: 2.8.0"))
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // A normal offer can be turned down: the negative button shows and the dialog cancels,
        // unlike the forced one below.
        assertTrue(shadowOf(offer).isCancelable)

        // The device's part: free space where the package goes.
        listOf(main.cacheDir, main.filesDir).forEach { ShadowStatFs.registerStats(it, 1 shl 20, 1 shl 19, 1 shl 19) }
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The package comes from the update host; installing needs the user's permission first.
        idleUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== offer && it.isShowing } }
        val apk = File(main.filesDir, "updates/EvdaNex_update_v2.8.0.apk")
        // Compared as lists because assertEquals on two byte arrays checks identity, not contents.
        assertEquals(File("stubs/data/updates/appupdate/EvdaNex_v2.8.0.apk").readBytes().toList(), apk.readBytes().toList())
        // Confirming while the package manager does not yet allow installs opens the settings
        // screen, read from the shadow's queue of started activities.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        // The user allows installs and comes back: the installer gets the package through the FileProvider.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        // Calling onResume directly plays the return from Settings; that resume is what starts the
        // install.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.evdanex.video.fileprovider", install.data!!.authority)
        assertEquals("/files/updates/EvdaNex_update_v2.8.0.apk", install.data!!.path)
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        val main = AppHost.launch(tv = false, seconds = 4)
        // Dismisses the start-up offer so the forced dialog becomes the newest one.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val checker = UpdateChecker(main)
        val offer = runBlocking { checker.checkForUpdate(279) }!!
        // The same checker offers nothing to a build that already has the offered code 280.
        assertNull(runBlocking { checker.checkForUpdate(280) })

        // As MainActivity shows a forced offer.
        checker.showUpdateDialog(offer.copy(forceUpdate = true), force = true)
        val forced = latest()
        assertTrue(forced.isShowing)
        assertTrue(!shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // Back does not close a non-cancelable dialog.
        forced.onBackPressed()
        assertTrue(forced.isShowing)
    }

    @Test
    fun theUserTabChecksOnRequest() {
        val main = AppHost.launch(tv = false, seconds = 4)
        val atStart = latest()
        atStart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_user
        // Runs what the tab change queued on the main looper before the check row is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        main.findViewById<View>(R.id.layout_check_update).performClick()
        idleUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== atStart && it.isShowing } }
        // A new dialog appears even though 2.8.0 was already offered at start in this process.
        assertNotSame(atStart, latest())
        assertTrue(latest().findViewById<TextView>(android.R.id.message)!!.text.startsWith("新版本: 2.8.0"))
        assertTrue(main is MainActivity)
    }
}
