package com.evdanex.video.utils

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.R
import com.evdanex.video.data.model.UpdateInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    private fun activity(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_EvdaNexVideo)
        return controller.setup().get()
    }

    @Test
    fun anOptionalUpdateCanBeDismissed() {
        val activity = activity()
        UpdateChecker(activity).showUpdateDialog(UpdateInfo(versionCode = 1001, versionName = "9.0", downloadUrl = "https://updates.example/app.apk"), force = true)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(shadowOf(dialog).isCancelable)
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        val activity = activity()
        UpdateChecker(activity).showUpdateDialog(UpdateInfo(versionCode = 1002, versionName = "9.1", forceUpdate = true, downloadUrl = "https://updates.example/app.apk"), force = true)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
