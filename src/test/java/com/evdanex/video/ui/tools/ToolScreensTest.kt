/*
 * Smoke tests that build each tool screen with Robolectric's setup(), which runs create, start and
 * resume, and then check one fragment, view or recorded intent. A layout whose views a binding
 * cannot find therefore fails while the activity is being built. Screens are built directly rather
 * than from the app's start, and each test stands alone, sharing only the Robolectric application.
 */
package com.evdanex.video.ui.tools

import android.widget.EditText
import android.widget.TextView
import com.evdanex.video.R
import com.evdanex.video.ui.ImageViewerActivity
import com.evdanex.video.ui.migu.MiguTvActivity
import com.evdanex.video.ui.migu.settings.MiguTvSettingsActivity
import com.evdanex.video.ui.novel.YangshiActivity
import com.evdanex.video.ui.novel.YangshiBookstoreFragment
import com.evdanex.video.ui.pan.PanSearchActivity
import com.evdanex.video.ui.pan.PanSearchFragment
import com.evdanex.video.ui.parser.VideoParserFragment
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Each tool screen opens on its layouts (every binding finds its views) and shows its first page. */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {

    @Test
    fun theWatermarkToolHostsTheParser() {
        val activity = Robolectric.buildActivity(MiniProgramActivity::class.java).setup().get()
        // The container must already hold the parser fragment when setup() returns, because no
        // looper idling is done here.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is VideoParserFragment)
    }

    @Test
    fun theNovelReaderOpensOnTheBookstore() {
        val activity = Robolectric.buildActivity(YangshiActivity::class.java).setup().get()
        // Draining the main looper first lets any fragment transaction posted during creation
        // finish before the lookup by the "bookstore" tag.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("bookstore") is YangshiBookstoreFragment)
    }

    @Test
    fun theLiveTvSettingsButtonOpensTheSettings() {
        val activity = Robolectric.buildActivity(MiguTvActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_settings).performClick()
        // The click only records the intent, and nextStartedActivity removes it from the shadow's
        // queue, so a second read would get nothing.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MiguTvSettingsActivity::class.java.name, next.component?.className)
        // Building the settings screen from exactly the recorded intent checks that it survives
        // setup with those extras; the only assertion is that this does not throw.
        Robolectric.buildActivity(MiguTvSettingsActivity::class.java, next).setup()
    }

    @Test
    fun theTvLiveScreenOpensOnItsSourceSwitch() {
        val activity = Robolectric.buildActivity(com.evdanex.video.ui.migu.TvMiguActivity::class.java).setup().get()
        // Only the presence of the source button is checked; a layout without that id makes
        // findViewById return null and fails the assertion.
        assertNotNull(activity.findViewById<android.view.View>(R.id.btn_source_migu))
    }

    @Test
    fun panSearchAndMessageBoardOpen() {
        val pan = Robolectric.buildActivity(PanSearchActivity::class.java).setup().get()
        assertTrue(pan.supportFragmentManager.findFragmentById(R.id.fragment_container) is PanSearchFragment)
        val board = Robolectric.buildActivity(MessageBoardActivity::class.java).setup().get()
        // An empty message is not sent.
        board.findViewById<android.view.View>(R.id.btn_submit_comment).performClick()
        // Nothing was typed, so the field reads empty after the click just as before.
        assertEquals("", board.findViewById<EditText>(R.id.et_comment).text.toString())
    }

    @Test
    fun theLanToolsOpenOnTheServerList() {
        val lan = Robolectric.buildActivity(LanNetworkActivity::class.java).setup().get()
        assertTrue(lan.supportFragmentManager.findFragmentById(R.id.fragment_container) is com.evdanex.video.ui.network.NetworkPlayFragment)
        assertEquals(android.view.View.VISIBLE, lan.findViewById<android.view.View>(R.id.layout_servers).visibility)
        val tv = Robolectric.buildActivity(com.evdanex.video.ui.tv.TvNetworkPlayActivity::class.java).setup().get()
        // At a fresh start, the phone screen shows its server-list area and the TV screen shows
        // its empty-servers text.
        assertEquals(android.view.View.VISIBLE, tv.findViewById<android.view.View>(R.id.tv_empty_servers).visibility)
    }

    @Test
    fun theImageViewerCountsItsImages() {
        // The port is 445, the three empty strings are passed as they stand, and the two paths
        // come with start index 1, so the viewer opens on the second of two images.
        val extras = ImageViewerActivity.createExtras("127.0.0.1", 445, "", "", "",
            arrayListOf("smb://127.0.0.1/share/a.jpg", "smb://127.0.0.1/share/b.png"), 1)
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity::class.java).putExtras(extras)
        // Only create and start are run, not resume; the title must already be set by then.
        val activity = Robolectric.buildActivity(ImageViewerActivity::class.java, intent).create().start().get()
        val title = activity.findViewById<TextView>(R.id.tv_title).text.toString()
        assertNotNull(title)
        // Index 1 of two images shows as "2/2", because the title counts from one; the title is
        // also the assertion message, so a failure prints it.
        assertTrue(title, title.startsWith("2/2"))
    }
}
