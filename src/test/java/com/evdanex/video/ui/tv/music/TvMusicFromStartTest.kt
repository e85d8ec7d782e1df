/*
 * Walks the TV music flow from launch through search, artist page, album, playback, two charts, a
 * search on the second source and the full player. MusicPlayerManager is shared across the
 * process, so forgetMusicSingletons runs before and after each test to keep its state from
 * leaking. Each screen is started from the intent the previous one recorded, and its controller is
 * kept in opened so that leave can destroy it and the music page can be paused and resumed. The
 * listener ear records playback and lyric events into heard, which the waits read.
 */
package com.evdanex.video.ui.tv.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.PlayerStateChangeListener
import com.evdanex.video.ui.music.MusicSettingsActivity
import com.evdanex.video.ui.music.forgetMusicSingletons
import com.evdanex.video.ui.music.until
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * TV: 应用 → 听音乐 → search on Kuwo → the artist page → an album → play a song at the chosen quality →
 * back on the music page its lyric line shows in the now-playing bar; a Kuwo chart, then (the NetEase host
 * set in 音乐设置) a NetEase chart and a NetEase search; the full player shows the song and its lyrics.
 */
@RunWith(RobolectricTestRunner::class)
class TvMusicFromStartTest {

    /**
     * These are getters, so no application or manager instance is held in a field across the reset
     * in forgetTheSingletons.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val player get() = MusicPlayerManager.getInstance(app)
    /**
     * Maps each opened activity to its controller so its lifecycle can be driven later; entries
     * are never removed.
     */
    private val opened = mutableMapOf<Activity, ActivityController<*>>()

    /**
     * A synchronized list, so that player callbacks may add to it while until reads it.
     */
    private val heard = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val ear = object : PlayerStateChangeListener {
        override fun onMusicChanged(music: Music?) {}
        // Records an entry only when playback starts, naming the song that is current at that
        // moment.
        override fun onPlaybackStateChanged(isPlaying: Boolean) { if (isPlaying) heard += "playing ${player.currentMusic?.name}" }
        override fun onPositionChanged(positionMs: Long, durationMs: Long) {}
        override fun onPlayModeChanged(mode: PlayMode) {}
        // Null lines are not recorded.
        override fun onLyricLineChanged(line: LyricLine?) { if (line != null) heard += "line ${line.text}" }
    }

    /**
     * Both annotations sit on one function, so the reset runs before each test and again after it.
     */
    @Before
    @After
    fun forgetTheSingletons() = forgetMusicSingletons()

    private fun open(from: Activity): Activity {
        val sent: Intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(sent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, sent).setup()
        return controller.get().also { opened[it] = controller }
    }

    private fun leave(activity: Activity) {
        activity.finish()
        // finish() alone does not destroy the activity under Robolectric, so the controller drives
        // it through pause, stop and destroy.
        opened.getValue(activity).pause().stop().destroy()
    }

    private fun rows(list: RecyclerView): List<View> {
        // Exact specs of 1920 by 6000 pixels make every row up to 6000 pixels bind, so each item
        // has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1920, 6000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Defaults to the song-name id; album rows pass their own id.
     */
    private fun names(list: RecyclerView, id: Int = R.id.tv_song_name) =
        rows(list).map { it.findViewById<TextView>(id).text.toString() }

    @Test
    fun searchArtistAlbumPlayTheLyricInTheNowPlayingBarAChartAndThePlayer() {
        val main = AppHost.launch(tv = true, seconds = 4)
        main.findViewById<View>(R.id.nav_apps).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tile is found by its shown name, and first throws if no tile matches.
        rows(main.findViewById(R.id.rv_apps)).first { it.findViewById<TextView>(R.id.tv_app_name).text == "听音乐" }.performClick()
        val music = open(main)

        music.findViewById<EditText>(R.id.et_search).setText("周远")
        music.findViewById<View>(R.id.btn_search).performClick()
        val results = music.findViewById<RecyclerView>(R.id.rvResults)
        until { results.adapter!!.itemCount > 0 }
        assertEquals(listOf("公路之歌", "加油站", "落日", "远方", "灯塔", "回家"), names(results))

        // The click goes to the artist text inside the first row, not to the row itself, and that
        // opens the artist page.
        rows(results)[0].findViewById<View>(R.id.tv_artist).performClick()
        val artist = open(music)
        val albums = artist.findViewById<RecyclerView>(R.id.rv_albums)
        until { albums.adapter!!.itemCount > 0 }
        assertEquals(listOf("公路", "远方的灯"), names(albums, R.id.tv_album_name))
        rows(albums)[0].performClick()
        val album = open(artist)
        val songs = album.findViewById<RecyclerView>(R.id.rv_songs)
        until { songs.adapter!!.itemCount > 0 }
        assertEquals(listOf("公路之歌", "加油站", "落日"), names(songs))

        // a row asks for the quality (the highest is chosen) and plays
        player.addListener(ear)
        rows(songs)[0].performClick()
        // Confirming the quality dialog accepts the quality already chosen and starts playback.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // Waits for both a playing event for this song and a lyric line that starts with its
        // title, which shows that the lyrics were loaded and reached a line.
        until { "playing 公路之歌" in heard && heard.any { it.startsWith("line 公路之歌 - ") } }

        leave(album); leave(artist)
        // The album and artist screens are destroyed, and pausing then resuming the music page
        // stands in for returning to it, so its resume work updates the now-playing bar.
        opened.getValue(music).pause().resume()
        val lyric = music.findViewById<TextView>(R.id.tv_now_playing_lyric)
        until { lyric.text.startsWith("公路之歌 - ") }
        assertEquals("公路之歌", music.findViewById<TextView>(R.id.tv_now_playing_name).text.toString())

        music.findViewById<View>(R.id.btn_chart_selector).performClick()
        // The chart menu is a PopupWindow; the application's shadow gives the latest one, whose
        // content holds the chart choices.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.popup_chart_kw_hot).performClick()
        // The selector shows the chosen chart's name at once, before any results arrive.
        assertEquals("热歌榜-酷我", music.findViewById<TextView>(R.id.btn_chart_selector).text.toString())
        // The wait keys on the first name, which differs from the search results shown before.
        until { names(results).firstOrNull() == "晴天" }
        assertEquals(listOf("晴天", "雨后彩虹", "公路之歌", "远方", "晨光", "伞"), names(results))

        // NetEase: its API host is set in 音乐设置 (the TV screens have no way there; the user sets it on the phone screen)
        val settings = Robolectric.buildActivity(MusicSettingsActivity::class.java).setup()
        // The host field is focused and filled, then left by focusing another field before the
        // screen is destroyed, the same steps a user takes to enter a value.
        settings.get().findViewById<EditText>(R.id.et_netease_api_urls).apply { requestFocus(); setText("https://netease-api.example") }
        settings.get().findViewById<EditText>(R.id.et_file_name_template).requestFocus()
        settings.pause().stop().destroy()
        music.findViewById<View>(R.id.btn_chart_selector).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.popup_chart_netease_rising).performClick()
        until { names(results).firstOrNull() == "回家" }
        assertEquals(listOf("回家", "落日", "晴天的雨", "纸飞机"), names(results))
        // Choosing a chart of the second source also selects that source's button.
        assertTrue(music.findViewById<View>(R.id.btn_source_netease).isSelected)
        music.findViewById<EditText>(R.id.et_search).setText("林晓")
        music.findViewById<View>(R.id.btn_search).performClick()
        // The search now runs on the second source, and the wait keys on its first result.
        until { names(results).firstOrNull() == "晴天" }
        assertEquals(listOf("晴天", "晨光", "纸飞机", "雨后彩虹", "伞", "晴天的雨"), names(results))

        music.findViewById<View>(R.id.btn_expand_player).performClick()
        // The full player shows the song still playing from the album, since the chart and search
        // results were only listed and never played.
        val full = open(music)
        assertEquals("公路之歌", full.findViewById<TextView>(R.id.tv_song_name).text.toString())
        val lines = full.findViewById<LinearLayout>(R.id.ll_lyrics_container)
        until { lines.childCount > 0 }
        // Every line in the lyrics container starts with the song title, so all the shown lines
        // belong to the playing song.
        assertTrue((0 until lines.childCount).all { (lines.getChildAt(it) as TextView).text.startsWith("公路之歌 - ") })
    }
}
