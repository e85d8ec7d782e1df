/*
 * Drives the music tool end to end on two sources: search → singer page → album page → playback →
 * downloading → charts. open builds whatever activity the previous screen started and records its
 * controller in opened, so leave can later drive the pause, stop and destroy that the system
 * would. The player and download services are never run by Robolectric on their own, so the tests
 * build them from the started intents and call their start commands directly. Player events are
 * gathered by the ear listener into heard and polled through until. The music singletons are
 * forgotten before and after each test, so no player or database state leaks between tests.
 */
package com.evdanex.video.ui.music

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.host.AppHost
import com.evdanex.video.music.api.netease.NeteaseRetrofitClient
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.MusicPlayerService
import com.evdanex.video.ui.music.adapter.AlbumSearchAdapter
import com.evdanex.video.ui.music.adapter.ArtistSearchAdapter
import com.evdanex.video.ui.tools.MiniProgramAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import kotlinx.coroutines.runBlocking
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.player.PlayerStateChangeListener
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
import org.robolectric.shadows.ShadowDialog

/**
 * Tools tab → 下音乐, on the Kuwo stand-in and on the NetEase stand-in (its host set in 音乐设置 as a user
 * would): song, album and singer search → artist page → album page → play with the lyric → single loop and the
 * playlist sheet → the playback service's notification → download (file name template from the settings) → the
 * completed list plays the file; the charts of both sources.
 */
@RunWith(RobolectricTestRunner::class)
class MusicFromStartTest {

    /**
     * A getter, not a stored value, so each read sees the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-fetched on every read because the singletons are forgotten around each test; a held
     * instance would be stale afterwards.
     */
    private val player get() = MusicPlayerManager.getInstance(app)

    /**
     * What the player tells its listeners, as the screens hear it. Under Robolectric a stand-in song plays through
     * in an instant, so "playing" and its lyric lines are caught as they are announced.
     */
    private val heard = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val ear = object : PlayerStateChangeListener {
        override fun onMusicChanged(music: Music?) {}
        // The song name is read from the player when the callback fires, giving for example
        // "playing <song>".
        override fun onPlaybackStateChanged(isPlaying: Boolean) { if (isPlaying) heard += "playing ${player.currentMusic?.name}" }
        override fun onPositionChanged(positionMs: Long, durationMs: Long) {}
        override fun onPlayModeChanged(mode: PlayMode) {}
        override fun onLyricLineChanged(line: LyricLine?) { if (line != null) heard += "line ${line.text}" }
    }

    private fun untilHeardPlayingWithItsLyric(song: String) {
        // Lyric lines are expected to begin with the song title and " - ", as asserted for the
        // four lines of the third song below.
        until { "playing $song" in heard && heard.any { it.startsWith("line $song - ") } }
    }

    @Before
    @After
    fun forgetTheSingletons() = forgetMusicSingletons()

    /** Builds the activity that [from] asked for, as the system would, and lays it out. */
    private fun open(from: Activity): Activity {
        val sent: Intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(sent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, sent).setup()
        // The decor view is laid out at exactly 1080×1920, so the screen's views have real sizes
        // before anything is read or clicked.
        return controller.get().also { opened[it] = controller; lay(it.window.decorView, 1080, 1920) }
    }

    private val opened = mutableMapOf<Activity, org.robolectric.android.controller.ActivityController<*>>()

    /** The user leaves the screen (back): the system pauses, stops and destroys it. */
    private fun leave(activity: Activity) {
        activity.finish()
        // finish() alone does not run the lifecycle under Robolectric; the controller drives it so
        // any pause or stop work runs before the next step.
        opened.getValue(activity).pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lay(view: View, width: Int, height: Int, idle: Boolean = true) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(list: RecyclerView): List<View> {
        // The list is laid out 6000 px tall so every row gets a view holder, and the looper is not
        // idled in between.
        lay(list, 1080, 6000, idle = false)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(list: RecyclerView, id: Int = R.id.tv_song_name) =
        rows(list).map { it.findViewById<TextView>(id).text.toString() }

    private fun openMusicFromTheToolsTab(): Activity {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        val tools = main.findViewById<RecyclerView>(R.id.rv_mini_programs)
        lay(tools, 1080, 4000)
        // The tile is found by its label, so its position in the tools grid does not matter.
        val tile = (tools.adapter as MiniProgramAdapter).getItems().indexOfFirst { it.name == "下音乐" }
        tools.findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        return open(main)
    }

    /** Search tab: the singer's songs, albums and the singer; the singer's page lists the albums; opens the first. */
    private fun searchToAlbum(music: Activity, singer: String, songs: List<String>, albums: List<String>): Activity {
        music.findViewById<EditText>(R.id.et_search).setText(singer)
        music.findViewById<View>(R.id.btn_search).performClick()
        val results = music.findViewById<RecyclerView>(R.id.rv_results)
        // Each step of the search waits because its results come from network requests.
        until { results.adapter!!.itemCount > 0 }
        assertEquals(songs, names(results))

        val type = music.findViewById<Spinner>(R.id.spinner_search_type)
        type.setSelection(2) // 专辑
        // Changing the type swaps the adapter, and the previous song adapter still has items, so
        // the wait also checks the adapter's type; otherwise stale songs would satisfy it.
        until { results.adapter is AlbumSearchAdapter && results.adapter!!.itemCount > 0 }
        assertEquals(albums, names(results, R.id.tv_album_name))
        type.setSelection(1) // 歌手
        until { results.adapter is ArtistSearchAdapter && results.adapter!!.itemCount > 0 }
        assertEquals(listOf(singer), names(results, R.id.tv_artist_name))
        // Row 0 is the singer's only result; clicking it starts the singer page that open builds.
        rows(results)[0].performClick()
        val artist = open(music)
        val grid = artist.findViewById<RecyclerView>(R.id.rv_albums)
        until { grid.adapter!!.itemCount > 0 }
        assertEquals(albums, names(grid, R.id.tv_album_name))
        rows(grid)[0].performClick()
        return open(artist)
    }

    /**
     * Downloads the album's first song from its row: the download service the screen starts runs it, showing its
     * progress notification (with 全部暂停) and then the completed one; waits for the task to complete.
     */
    private fun downloadFirst(album: Activity): File {
        val songs = album.findViewById<RecyclerView>(R.id.rv_songs)
        rows(songs)[0].findViewById<View>(R.id.btn_download).performClick()
        fun started() =
            shadowOf(app).allStartedServices.lastOrNull { it.component?.className == MusicDownloadService::class.java.name }
        until { started() != null }
        // The service is built from the started intent but only created here. onStartCommand, with
        // startId 1, is then called by hand.
        val service = Robolectric.buildService(MusicDownloadService::class.java, started()).create()
        // onStartCommand posts the progress notification; the download it launches runs when the main looper next
        // turns, and its end takes the notification away
        service.get().onStartCommand(started(), 0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val progress = notifications.getNotification(MusicDownloadService.NOTIFICATION_ID)
        // Only one action is on the progress notification, the pause-all button.
        assertEquals(listOf("全部暂停"), progress.actions.map { it.title.toString() })
        val dao = AppDatabase.getDatabase(app).musicDownloadTaskDao()
        // until(30) allows a longer wait than the other polls, since the download runs the whole
        // file.
        until(30) { runBlocking { dao.getAllOnce() }.any { it.status == MusicDownloadStatus.COMPLETED } }
        // single() also proves the click queued exactly one task.
        val task = runBlocking { dao.getAllOnce() }.single()
        // The finished notification's id is NOTIFICATION_ID plus the task id, so each task's
        // completion gets its own entry, separate from the shared progress one.
        until { notifications.getNotification(MusicDownloadService.NOTIFICATION_ID + task.id.toInt())
            ?.let { shadowOf(it).contentTitle } == "下载完成" }
        service.destroy()
        return File(task.localPath!!)
    }

    @Test
    fun kuwoSearchArtistAlbumPlayThroughTheNotificationAndTheSheetThenDownloadAndPlayTheFile() {
        val music = openMusicFromTheToolsTab()
        // the download format defaults to FLAC only: songs without a FLAC quality are left out
        val album = searchToAlbum(music, "林晓", listOf("晴天", "纸飞机", "伞"), listOf("晴天日记", "雨后"))
        val songs = album.findViewById<RecyclerView>(R.id.rv_songs)
        until { songs.adapter!!.itemCount > 0 }
        assertEquals(listOf("晴天", "晨光", "纸飞机"), names(songs))

        player.addListener(ear)
        val playAll = album.findViewById<TextView>(R.id.btn_play_all)
        // Having a width and height proves the button was really laid out and visible, not only
        // present in the layout.
        assertTrue(playAll.isShown && playAll.width > 0 && playAll.height > 0)
        assertEquals("播放全部", playAll.text.toString())
        playAll.performClick()
        untilHeardPlayingWithItsLyric("晴天")

        // player tab: single loop, then the playlist sheet jumps to the third song, which keeps playing
        val pager = music.findViewById<ViewPager2>(R.id.view_pager)
        pager.setCurrentItem(3, false); lay(music.window.decorView, 1080, 1920)
        // Each poll clicks the mode button at most once and stops when single loop is reached,
        // whatever mode the player started in.
        until {
            if (player.getPlayMode() != PlayMode.SINGLE_LOOP) music.findViewById<View>(R.id.btn_play_mode).performClick()
            player.getPlayMode() == PlayMode.SINGLE_LOOP
        }
        music.findViewById<View>(R.id.btn_playlist).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_playlist)
        assertEquals(listOf("晴天", "晨光", "纸飞机"), names(sheet))
        // Row 2 is the third song in the sheet, which must then be heard playing with its lyric.
        rows(sheet)[2].performClick()
        untilHeardPlayingWithItsLyric("纸飞机")
        ShadowDialog.getLatestDialog().dismiss()
        lay(music.window.decorView, 1080, 1920)
        val playerTab = (music as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .first { it is MusicPlayerFragment }.requireView()
        assertEquals("纸飞机", playerTab.findViewById<TextView>(R.id.tv_song_name).text.toString())
        val lyrics = music.findViewById<RecyclerView>(R.id.rv_lyrics)
        until { names(lyrics, R.id.tv_lyric_text).size == 4 }
        // For it = 1, "一二三四"[0] is "一", giving "纸飞机 - 第一句"; the list holds the four ordinals in
        // order.
        assertEquals((1..4).map { "纸飞机 - 第${"一二三四"[it - 1]}句" }, names(lyrics, R.id.tv_lyric_text))

        // the playback service the app started shows the song; the notification's buttons reach the player
        // (in single loop, 下一首 starts the same song again, and the player announces it anew: MUSIC_CHANGED)
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == MusicPlayerService::class.java.name }
        // startCommand uses startId 1 here and 2 below, so the two commands are distinct start
        // requests.
        val service = Robolectric.buildService(MusicPlayerService::class.java, started).create().startCommand(0, 1)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun notification() = shadowOf(notifications).getNotification(MusicPlayerService.NOTIFICATION_ID)
        assertEquals("纸飞机", shadowOf(notification()).contentTitle)
        // The count is taken before and after the button, so broadcasts sent earlier for the same
        // song do not satisfy the wait.
        fun announced() = shadowOf(app).broadcastIntents.count {
            it.action == MusicPlayerService.ACTION_MUSIC_CHANGED && it.getStringExtra("music_name") == "纸飞机" }
        val before = announced()
        val next = notification().actions.first { it.title.toString() == "下一首" }.actionIntent
        // The notification's PendingIntent is replayed by feeding its saved intent into the same
        // service, as the system would when the button is tapped.
        service.withIntent(shadowOf(next).savedIntent).startCommand(0, 2)
        until { announced() > before }
        // Single loop keeps the same song after next, so the name is unchanged.
        assertEquals("纸飞机", player.currentMusic?.name)
        service.destroy()

        // download from the album page; the downloads tab lists it and plays the file itself
        val file = downloadFirst(album)
        // The default template gives the song title, " - ", the singer and the .flac extension.
        assertEquals("晴天 - 林晓.flac", file.name)
        // More than 10,000 bytes shows that real audio data was written, not an empty file.
        assertTrue(file.length() > 10_000)
        pager.setCurrentItem(2, false); lay(music.window.decorView, 1080, 1920)
        val completed = music.findViewById<RecyclerView>(R.id.rv_completed)
        until { completed.adapter!!.itemCount > 0 }
        assertEquals(listOf("晴天"), names(completed))
        rows(completed)[0].performClick()
        // The media item's URI string must equal the file's absolute path, which confirms the
        // completed row plays the local file instead of a stream.
        until { player.exoPlayer?.currentMediaItem?.localConfiguration?.uri.toString() == file.absolutePath }
        assertEquals("晴天", player.currentMusic?.name)
    }

    @Test
    fun neteaseThroughTheSettingsHostListSearchArtistAlbumPlayDownloadAndBothCharts() {
        val music = openMusicFromTheToolsTab()
        music.findViewById<View>(R.id.btn_settings).performClick()
        val settings = open(music)
        val urls = settings.findViewById<EditText>(R.id.et_netease_api_urls)
        // Each field gets focus before its text is set, as when a user types into it.
        urls.requestFocus()
        urls.setText("https://netease-api.example")
        val template = settings.findViewById<EditText>(R.id.et_file_name_template)
        template.requestFocus()
        // The dollar signs are escaped so Kotlin keeps the placeholders literal, making the album
        // a folder and the song title the file name.
        template.setText("\${album}/\${musicName}")
        // Leaving runs the settings screen's pause, stop and destroy before the music screen is
        // used again.
        leave(settings)

        music.findViewById<View>(R.id.tv_source_netease).performClick()
        val album = searchToAlbum(music, "周远", listOf("公路之歌", "落日", "灯塔"), listOf("公路", "远方的灯"))
        val songs = album.findViewById<RecyclerView>(R.id.rv_songs)
        until { songs.adapter!!.itemCount > 0 }
        assertEquals(listOf("公路之歌", "加油站", "落日"), names(songs))
        player.addListener(ear)
        // Row 2 of the album page is the third song, which is played here instead of the first.
        rows(songs)[2].performClick()
        untilHeardPlayingWithItsLyric("落日")

        // the file is named by the template set above
        val file = downloadFirst(album)
        // The path is also passed as the failure message, so a wrong location shows in the report.
        assertTrue(file.path, file.path.endsWith("/公路/公路之歌.flac"))
        // The client's base URL is the host typed in the settings with a trailing slash added.
        assertEquals("https://netease-api.example/", NeteaseRetrofitClient.getInstance(app).getCurrentBaseUrl())

        // Only the album screen is finished; the music screen stays open for the charts tab.
        album.finish()
        val pager = music.findViewById<ViewPager2>(R.id.view_pager)
        pager.setCurrentItem(1, false); lay(music.window.decorView, 1080, 1920)
        val chart = music.findViewById<RecyclerView>(R.id.rv_chart_songs)
        until { chart.adapter!!.itemCount > 0 }
        assertEquals(listOf("晴天", "雨后彩虹", "公路之歌", "远方", "晨光", "伞"), names(chart))
        // Spinner position 11 selects another chart, whose list of four replaces the default
        // chart's six.
        music.findViewById<Spinner>(R.id.spinner_chart).setSelection(11) // 飙升榜-网易云
        until { chart.adapter!!.itemCount == 4 }
        assertEquals(listOf("回家", "落日", "晴天的雨", "纸飞机"), names(chart))
    }
}
