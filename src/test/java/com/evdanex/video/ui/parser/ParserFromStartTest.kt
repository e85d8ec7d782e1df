/*
 * Drives the link parser from the tools tab. Share text goes to the clipboard and in through the
 * paste button. The parse button is tapped, and the test waits until it enables again. Result rows
 * are then tapped or long-pressed to save. Robolectric's ContentResolver gets an output stream
 * supplier for every MediaStore row id a save may get, and each stream opened is recorded in
 * written. That way each save's bytes can be compared with the matching file under
 * stubs/data/media. Toasts mark when a save or parse ends, so they are reset before each action
 * that should raise one.
 */
package com.evdanex.video.ui.parser

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.tools.MiniProgramActivity
import com.evdanex.video.ui.tools.MiniProgramAdapter
import com.evdanex.video.utils.VideoCacheManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Tools tab → 去水印 → paste a platform's share text → the result card from the platforms' stand-in → save to the
 * gallery. The gallery is MediaStore under Robolectric: what the fragment writes to each new entry is kept here.
 */
@RunWith(RobolectricTestRunner::class)
class ParserFromStartTest {

    /**
     * Every stream the resolver handed out, in the order opened. The last one is the latest save.
     */
    private val written = mutableListOf<Pair<Uri, ByteArrayOutputStream>>()
    /**
     * Resolved against the test run's working directory.
     */
    private val media = File("stubs/data/media")

    /**
     * Returns as soon as done() holds. Otherwise it stops after seconds*10 passes of 100 ms
     * without failing, and the caller's assert reports the timeout.
     */
    private fun settleUntil(seconds: Int, done: () -> Boolean) {
        repeat(seconds * 10) {
            if (done()) return
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun openFromTools(): Activity {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        // A RecyclerView binds holders only after layout, so the list is laid out before the
        // tile's holder is looked up.
        val tools = main.findViewById<RecyclerView>(R.id.rv_mini_programs).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        val tile = (tools.adapter as MiniProgramAdapter).getItems().indexOfFirst { it.name == "去水印" }
        tools.findViewHolderForAdapterPosition(tile)!!.itemView.performClick()
        // The tile's recorded Intent builds MiniProgramActivity, and opened() then prepares its
        // resolver.
        return opened(Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(main).nextStartedActivity).setup().get())
    }

    private fun opened(activity: Activity): Activity {
        val resolver = shadowOf(activity.contentResolver)
        // Robolectric's resolver matches suppliers by exact Uri, so every id from 0 to 40 is
        // registered in both the video and the image table.
        for (table in listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            for (id in 0..40) {
                val uri = Uri.parse("$table/$id")
                // The stream is created and recorded only when the activity opens it, so written
                // grows in save order.
                resolver.registerOutputStreamSupplier(uri) { ByteArrayOutputStream().also { written += uri to it } }
            }
        }
        return activity
    }

    /** Pastes the share text as a user would (clipboard → 粘贴) and taps 开始解析. */
    private fun parse(activity: Activity, shareText: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("share", shareText))
        activity.findViewById<View>(R.id.btn_paste).performClick()
        // Reset after pasting, so a later toast check sees only what parsing showed.
        ShadowToast.reset()
        val parseButton = activity.findViewById<TextView>(R.id.btn_parse)
        parseButton.performClick()
        // The parse button is disabled while parsing runs. Its return to enabled marks the end,
        // within 15 seconds.
        settleUntil(15) { parseButton.isEnabled }
        // A final idle runs what the result posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun row(activity: Activity, list: Int, position: Int): View {
        val rows = activity.findViewById<RecyclerView>(list).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        // The list is laid out so the row exists. The !! fails if there is no row at that
        // position.
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps a link row (video or audio), picks its second action (下载), and waits for the fragment's toast. */
    private fun saveLink(activity: Activity, list: Int, position: Int): ByteArray {
        row(activity, list, position).performClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        ShadowToast.reset()
        // Item 1 is the second entry of the options list.
        options.listView.performItemClick(null, 1, 1L)
        return saved("视频已保存到相册")
    }

    /** Long-presses an image and confirms 下载. */
    private fun saveImage(activity: Activity, position: Int): ByteArray {
        row(activity, R.id.rv_images, position).performLongClick()
        // Reset before confirming, so saved() waits for this save's toast and not an earlier one.
        ShadowToast.reset()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return saved("图片已保存到相册")
    }

    private fun saved(toast: String): ByteArray {
        // Waits for any toast, then requires the exact text, so an error toast fails here and
        // shows its message.
        settleUntil(15) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // The last stream recorded is the one this save wrote.
        return written.last().second.toByteArray()
    }

    private fun file(path: String) = File(media, path).readBytes()

    @Test
    fun aShareLinkOfEachPlatformParsesAndItsVideoOrImagesSave() {
        // All nine posts are parsed in this one activity.
        val parser = openFromTools()
        // share text → (platform badge, title, what the first save writes; an image post saves its first image)
        val posts = listOf(
            Triple("7.43 复制打开抖音，看看【江边散步的作品】江边的晚霞 https://v.douyin.com/iRNBx1A/ 09/15", "抖音" to "江边的晚霞", "video/sample.mp4"),
            Triple("https://v.kuaishou.com/KsAbc1 雨后的竹林 该作品在快手被播放过1万次", "快手" to "雨后的竹林", "video/sample.mp4"),
            Triple("周末去海边 http://xhslink.com/a/Bc12De 复制本条信息，打开小红书查看", "小红书" to "周末去海边", "parser/photo-3.jpg"),
            Triple("https://h5.pipix.com/s/ABC123/ 猫咪跳上了冰箱 #皮皮虾#", "皮皮虾" to "猫咪跳上了冰箱", "video/sample.mp4"),
            Triple("小狗学会了开门 https://h5.pipigx.com/s/pp7Qw", "皮皮搞笑" to "小狗学会了开门", "video/sample.mp4"),
            Triple("最右 https://share.xiaochuankeji.cn/hybrid/share/post?pid=260000001", "最右" to "今天的云像一只鲸鱼", "video/sample.mp4"),
            Triple("小猫睡午觉 >> https://video.weishi.qq.com/WsAbc1", "微视" to "小猫睡午觉", "video/sample.mp4"),
            Triple("【三分钟学会折纸鹤-哔哩哔哩】 https://b23.tv/AbCdEf1", "哔哩哔哩" to "三分钟学会折纸鹤", "video/sample.mp4"),
            Triple("雪后的故宫 https://m.weibo.cn/status/NdQx7aBcd", "微博" to "雪后的故宫", "video/sample.mp4"),
        )
        posts.forEach { (share, shown, media) ->
            parse(parser, share)
            // The share text is each assert's message, so a failure names its post.
            assertEquals(share, shown.first, text(parser, R.id.tv_platform_badge))
            assertEquals(share, shown.second, text(parser, R.id.tv_video_title))
            // An image post saves its first image by long-press. The others save the first video
            // link through its options dialog.
            val bytes = if (media.endsWith(".jpg")) saveImage(parser, 0) else saveLink(parser, R.id.rv_video_links, 0)
            assertArrayEquals(share, file(media), bytes)
        }
        // The last save was a video, and its MediaStore insert carries the movies relative path.
        val last = shadowOf(parser.contentResolver).insertStatements.last().contentValues
        assertEquals("Movies/EvdaNex", last.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun aDouyinVideoSavesItsMusicAndAnImagePostEachImage() {
        // Built with no Intent, straight into MiniProgramActivity, so the app's start is skipped.
        val parser = opened(Robolectric.buildActivity(MiniProgramActivity::class.java).setup().get())
        parse(parser, "https://v.douyin.com/iRNBx1A/")
        assertEquals("江边散步", text(parser, R.id.tv_author_name))
        // The first audio row holds the video's music track.
        assertArrayEquals(file("music/tone-1.mp3"), saveLink(parser, R.id.rv_audio, 0))

        parse(parser, "https://v.douyin.com/iRNBx2B/")
        // An image post hides the video card. Its images at rows 0 and 1 each save to a new entry,
        // in order.
        assertEquals(View.GONE, parser.findViewById<View>(R.id.video_card).visibility)
        assertArrayEquals(file("parser/photo-2.jpg"), saveImage(parser, 0))
        assertArrayEquals(file("parser/photo-3.jpg"), saveImage(parser, 1))
        val last = shadowOf(parser.contentResolver).insertStatements.last().contentValues
        // Image saves go under the pictures relative path.
        assertEquals("Pictures/EvdaNex", last.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun aBilibiliVideoWithSeparateAudioPlaysBothAndSavesEach() {
        val parser = opened(Robolectric.buildActivity(MiniProgramActivity::class.java).setup().get())
        parse(parser, "https://b23.tv/AbCdEf2")
        assertEquals("钢琴小练习", text(parser, R.id.tv_video_title))
        // The player first fetches both streams into the video cache, then plays them merged.
        val cached = File(VideoCacheManager.globalCacheDir, VideoCacheManager.generateCacheKey("https://media.example/parser/bili-video.mp4"))
        // The cache directory is named by generateCacheKey of the video URL. The wait ends once
        // its audio file has data.
        settleUntil(10) { File(cached, "audio.m4a").length() > 0 }
        assertArrayEquals(file("parser/bili-video.mp4"), File(cached, "video.mp4").readBytes())
        assertArrayEquals(file("parser/bili-audio.m4a"), File(cached, "audio.m4a").readBytes())
        // The player is attached after both streams are cached. The wait is up to three seconds,
        // and the next line asserts it.
        settleUntil(3) { parser.findViewById<androidx.media3.ui.PlayerView>(R.id.video_player).player != null }
        assertNotNull(parser.findViewById<androidx.media3.ui.PlayerView>(R.id.video_player).player)

        assertEquals("🎬 720P", (row(parser, R.id.rv_video_links, 0).findViewById<TextView>(android.R.id.text1)).text.toString())
        assertArrayEquals(file("parser/bili-video.mp4"), saveLink(parser, R.id.rv_video_links, 0))
        // The video row and the audio row save separately, each with its own stream's bytes.
        assertArrayEquals(file("parser/bili-audio.m4a"), saveLink(parser, R.id.rv_audio, 0))

        // A bangumi season link plays its first episode, read from the episode's page.
        parse(parser, "【小镇四季】 https://www.bilibili.com/bangumi/play/ss28001")
        assertEquals("春天来了", text(parser, R.id.tv_video_title))
        // The episode's video link is shown as a segment, labelled 🎬 分段1.
        assertEquals("🎬 分段1", (row(parser, R.id.rv_video_links, 0).findViewById<TextView>(android.R.id.text1)).text.toString())
    }

    @Test
    fun anHlsVideoSavesAsAnMp4OfItsSegments() {
        val parser = opened(Robolectric.buildActivity(MiniProgramActivity::class.java).setup().get())
        parse(parser, "街角的直播回放 https://m.weibo.cn/status/NdQx7aBce")
        // The saved bytes go to a temporary file so the external ffprobe command, which must be on
        // PATH, can read them.
        val mp4 = File.createTempFile("saved", ".mp4").apply { writeBytes(saveLink(parser, R.id.rv_video_links, 0)) }
        // With nw=1:nk=1 ffprobe prints bare values one per line: each stream's codec name, then
        // the format name and the duration.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format=format_name,duration",
            "-of", "default=nw=1:nk=1", mp4.path).start().inputStream.bufferedReader().readLines()
        // A video stream followed by an audio stream.
        assertEquals(listOf("h264", "aac"), probe.take(2))
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", probe[2])
        // The duration must be within 0.3 s of three seconds, the length of the joined segments.
        assertEquals(3.0, probe[3].toDouble(), 0.3)
    }

    @Test
    fun anUnknownLinkAndAParsersErrorAreShown() {
        val parser = opened(Robolectric.buildActivity(MiniProgramActivity::class.java).setup().get())
        parse(parser, "看看这个 https://video.example/watch/1")
        // The engine's message for an unrecognised link reaches the user as a toast.
        assertEquals("不支持的平台", ShadowToast.getTextOfLatestToast())
        parse(parser, "https://www.kuaishou.com/short-video/3xgone00")
        assertEquals("快手解析失败：未找到视频或图片数据", ShadowToast.getTextOfLatestToast())
        // A parser failure shows its message, and the result section stays hidden.
        assertEquals(View.GONE, parser.findViewById<View>(R.id.result_section).visibility)
    }
}
