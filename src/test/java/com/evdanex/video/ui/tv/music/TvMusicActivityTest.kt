/*
 * Builds the TV music screen and checks that it hosts the search fragment with the first source
 * selected, and that clicking the other source button selects that source instead.
 */
package com.evdanex.video.ui.tv.music

import com.evdanex.video.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMusicActivityTest {

    @Test
    fun hostsTheSearchFragmentAndSwitchesSource() {
        val activity = Robolectric.buildActivity(TvMusicActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is TvMusicSearchFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.btn_source_kuwo).isSelected)
        activity.findViewById<android.view.View>(R.id.btn_source_netease).performClick()
        assertTrue(activity.findViewById<android.view.View>(R.id.btn_source_netease).isSelected)
    }
}
