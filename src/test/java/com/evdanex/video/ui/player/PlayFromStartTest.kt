package com.evdanex.video.ui.player

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.host.AppHost
import com.evdanex.video.host.NoMulticast
import com.evdanex.video.ui.MainActivity
import com.evdanex.video.ui.tv.TvDetailActivity
import com.evdanex.video.ui.tv.TvPlayerActivity
import com.evdanex.video.ui.tv.TvMainActivity
import com.evdanex.video.utils.PlayManager
import com.evdanex.video.utils.PreferenceHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * From the launcher: a video of the home feed opens and plays from the video stand-in (phone: PlayerActivity; TV:
 * TvDetailActivity → TvPlayerActivity); and a cast through CastHelper's "enter the IP" path reaches the DLNA renderer
 * stand-in at 127.0.0.1:49152.
 */
@RunWith(RobolectricTestRunner::class)
class PlayFromStartTest {

    /**
     * Runs the main looper with the clock moving, as AppHost does, until [done] holds. Without [clock] the clock
     * stands still: the three-second streams don't end and move on to the next episode while a request is awaited.
     */
    private fun settleUntil(seconds: Int = 15, clock: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1920, 4000) }

    /** The user signed in earlier: the site's session cookies and the stored user, as LoginActivity leaves them. */
    private fun signedIn() {
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_id=1")
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_check=c0ffee1")
        PreferenceHelper(RuntimeEnvironment.getApplication()).apply { userId = 1; loginTime = System.currentTimeMillis() }
    }

    /** Taps 长安风云 (two sources of three episodes) in the recommended grid of the home tab. */
    private fun openFromTheHomeFeed(tv: Boolean): Intent {
        val main = AppHost.launch(tv, seconds = 4)
        assertTrue("on top: $main", if (tv) main is TvMainActivity else main is MainActivity)
        val grid = main.findViewById<RecyclerView>(R.id.rv_recommend)
        settleUntil { (0 until laidOut(grid).childCount).any { texts(grid.getChildAt(it)).contains("长安风云") } }
        val row = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { row -> texts(row).contains("长安风云") }
        row.performClick()
        return shadowOf(main).nextStartedActivity
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openPlayer(): PlayerActivity {
        val sent = openFromTheHomeFeed(tv = false)
        assertEquals(PlayerActivity::class.java.name, sent.component!!.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, sent).setup().get()
        settleUntil { player.playManager.isPlaying() && player.playManager.currentPosition > 0 }
        return player
    }

    @Test
    fun aVideoOfTheHomeFeedPlays_switchesEpisodeAndSource_takesAReply_aFavouriteHistoryAndScore() {
        signedIn()
        // The database outlives a test: the TV test's episode 2 would be resumed here.
        runBlocking { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).watchHistoryDao().deleteByVodId(5) }
        val player = openPlayer()
        // The first episode of the first source plays from the media stand-in, and its position moves on.
        assertEquals("https://media.example/hls/a/index.m3u8", player.currentPlayUrl)
        assertTrue(player.playManager.isPlaying())
        val position = player.playManager.currentPosition
        settleUntil(3) { player.playManager.currentPosition > position }
        assertTrue("${player.playManager.currentPosition} > $position", player.playManager.currentPosition > position)
        settleUntil(clock = false) { serverEpisode() == "第1集" }
        assertEquals("第1集", serverEpisode())

        // Episode 2, then the second source (its episode 2, an MP4).
        val episodes = laidOut(player.binding.rvEpisodes)
        episodes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settleUntil { player.currentPlayUrl.endsWith("/hls/b/index.m3u8") && player.playManager.isPlaying() }
        assertEquals(1, player.currentEpisodeIndex)
        player.binding.tabLayoutSources.getTabAt(1)!!.select()
        settleUntil { player.currentPlayUrl.endsWith(".mp4") && player.playManager.isPlaying() }
        assertEquals("https://media.example/video/sample.mp4", player.currentPlayUrl)
        assertTrue(player.playManager.isPlaying())

        // Watch history: the local row and the server's (the signed-in user's) name episode 2.
        fun localEpisode() = runBlocking { AppDatabase.getDatabase(player).watchHistoryDao().getByVodId(5) }?.episodeName
        settleUntil(clock = false) { localEpisode() == "第2集" && serverEpisode() == "第2集" }
        assertEquals("第2集" to "第2集", localEpisode() to serverEpisode())

        // A reply to the video's comment reaches the stand-in and shows under it once the list reloads.
        val comments = laidOut(player.binding.rvComments)
        settleUntil { comments.adapter!!.itemCount > 0 }
        laidOut(comments).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_reply).performClick()
        val reply = ShadowDialog.getLatestDialog() as AlertDialog
        editText(reply.window!!.decorView).setText("同感，第二集最好看")
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settleUntil { texts(laidOut(comments)).contains("同感，第二集最好看") }
        assertTrue(texts(comments).contains("同感，第二集最好看"))

        // Favourite: on, then off again, on the server.
        player.binding.btnFavorite.performClick()
        settleUntil { player.binding.btnFavorite.contentDescription == "取消收藏" }
        assertEquals(true, runBlocking { RetrofitClient.apiService.checkFavorite(5) }.info!!.isFavorite)
        player.binding.btnFavorite.performClick()
        settleUntil { player.binding.btnFavorite.contentDescription == "收藏" }
        assertEquals(false, runBlocking { RetrofitClient.apiService.checkFavorite(5) }.info!!.isFavorite)

        // Score: four stars go to the server as 8; the stand-in's new average shows.
        player.binding.ratingBar.onRatingBarChangeListener.onRatingChanged(player.binding.ratingBar, 4f, true)
        settleUntil { runBlocking { RetrofitClient.apiService.getVodScore(5) }.info!!.userScore == 8 }
        val score = runBlocking { RetrofitClient.apiService.getVodScore(5) }.info!!
        assertEquals(8, score.userScore)
        settleUntil { player.binding.tvScore.text.toString() == "评分：${score.score}" }
        assertEquals("评分：${score.score}", player.binding.tvScore.text.toString())
    }

    private fun serverEpisode() =
        runBlocking { RetrofitClient.apiService.getWatchHistory(1, 20) }.info!!.list.firstOrNull { it.vodId == 5 }?.episode

    private fun editText(view: View): EditText = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { editText(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    @Test
    fun castByTheEnteredIp_setsTheEpisodeUrlOnTheRendererAndPlaysIt() = NoMulticast.during {
        val player = openPlayer()
        val episodeUrl = player.currentPlayUrl
        assertTrue(episodeUrl, episodeUrl.startsWith("https://media.example/hls/"))
        player.binding.btnCast.performClick()
        // The search finds nothing (no multicast leaves this JVM), so the dialog asks for the device's address.
        settleUntil(12) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<EditText>(R.id.et_ip_address) != null }
        val manual = ShadowDialog.getLatestDialog() as AlertDialog
        manual.findViewById<EditText>(R.id.et_ip_address)!!.setText("127.0.0.1")
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settleUntil { renderer("GetTransportInfo", "CurrentTransportState") == "PLAYING" }

        // The renderer holds the URL of the episode that played when the cast began, and plays it.
        assertEquals(episodeUrl, renderer("GetMediaInfo", "CurrentURI"))
        assertEquals("PLAYING", renderer("GetTransportInfo", "CurrentTransportState"))
        settleUntil { ShadowToast.getTextOfLatestToast() == "已成功投屏到 手动输入设备" }
        assertEquals("已成功投屏到 手动输入设备", ShadowToast.getTextOfLatestToast())
    }

    /** Asks the renderer stand-in as any UPnP control point would. */
    private fun renderer(action: String, field: String): String {
        val connection = URL("http://127.0.0.1:49152/AVTransport/control").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
        connection.outputStream.use {
            it.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:$action " +
                "xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID></u:$action>" +
                "</s:Body></s:Envelope>").toByteArray())
        }
        val body = connection.inputStream.bufferedReader().readText()
        return Regex("<$field>(.*?)</$field>").find(body)!!.groupValues[1]
    }

    @Test
    fun tv_aVideoOfTheHomeFeedOpensItsDetailAndTheTvPlayerPlaysIt() {
        val sent = openFromTheHomeFeed(tv = true)
        assertEquals(TvDetailActivity::class.java.name, sent.component!!.className)
        val detail = Robolectric.buildActivity(TvDetailActivity::class.java, sent).setup().get()
        val episodes = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        settleUntil { (episodes.adapter?.itemCount ?: 0) > 0 }
        laidOut(episodes).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_episode).performClick()
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, opened.component!!.className)

        val tvPlayer = Robolectric.buildActivity(TvPlayerActivity::class.java, opened).setup().get()
        // The device's part: the window's surface comes up.
        val surface = tvPlayer.findViewById<SurfaceView>(R.id.surface_view)
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        val playManager = TvPlayerActivity::class.java.getDeclaredField("playManager")
            .apply { isAccessible = true }.get(tvPlayer) as PlayManager
        settleUntil { playManager.isPlaying() && playManager.currentPosition > 0 }
        assertTrue(playManager.isPlaying())
        assertTrue(playManager.currentPosition > 0)

        // Next, then back: when episode 1 ends, episode 2 follows, once.
        val episode = TvPlayerActivity::class.java.getDeclaredField("currentEpisodeIndex").apply { isAccessible = true }
        tvPlayer.findViewById<View>(R.id.btn_next).performClick()
        tvPlayer.findViewById<View>(R.id.btn_previous).performClick()
        settleUntil { episode.getInt(tvPlayer) != 0 }
        assertEquals(1, episode.getInt(tvPlayer))
        tvPlayer.finish()
    }
}
