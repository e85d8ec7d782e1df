/*
 * End-to-end Robolectric tests that launch the phone app through AppHost, switch to the tools tab
 * and drive the LAN browser, the disk search and the message board against real replies, so every
 * check waits with settleUntil instead of idling once. The companion holds helpers that the TV
 * tests import: settleUntil polls, start builds whatever activity an intent names, rows forces a
 * RecyclerView to lay out and returns every item view, and fillServerDialog fills the add-server
 * form. A tool is reached by clicking its tile and then starting the intent the main activity
 * recorded, because Robolectric records started activities but does not launch them.
 */
package com.evdanex.video.ui.tools

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.ImageViewerActivity
import com.evdanex.video.ui.pan.PanResultAdapter
import com.evdanex.video.ui.pan.PanSearchActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Tools tab → 局域网 (the Samba share the stand-in serves on 127.0.0.1:445), 搜网盘 (pansearch.example), 留言板
 * (video.example's guestbook), each from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsFromStartTest {

    /**
     * These helpers live in the companion so that other test classes can import them without an
     * instance.
     */
    companion object {
        /** Polls the main looper (real time passes, so replies land) until [done] or the timeout. */
        fun settleUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
            // Each round sleeps 100 ms and then advances the looper by 100 ms, for seconds * 10
            // rounds: the default of 15 gives 150 rounds, about 15 s. Sleeping lets background
            // threads deliver replies, and idleFor runs what they posted and lets delayed
            // callbacks fire.
            repeat(seconds * 10) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (done()) return true
            }
            // A timeout returns false instead of throwing, so callers wrap it in assertTrue;
            // settleUntil(1) { false } is a fixed settle of about one second.
            return false
        }

        @Suppress("UNCHECKED_CAST")
        fun start(intent: Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

        fun rows(list: RecyclerView): List<View> {
            // Measuring with 0, 0 (unspecified) and then laying out at 1080 by 4000 pixels makes
            // the list bind view holders; without a layout, findViewHolderForAdapterPosition
            // returns null. A row beyond 4000 pixels gets no holder and the !! throws, so this
            // suits short lists.
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        }

        /**
         * Throws if the row has no TextView with that id.
         */
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

        /** Fills the add-server dialog (the manual path; no discovery) and presses one of its buttons. */
        fun fillServerDialog(password: String, button: Int): AlertDialog {
            // Takes the dialog shown most recently, so it must be called right after the click
            // that opens the add-server form.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.et_server_name)!!.setText("客厅NAS")
            dialog.findViewById<EditText>(R.id.et_server_host)!!.setText("127.0.0.1")
            dialog.findViewById<EditText>(R.id.et_server_username)!!.setText("viewer")
            dialog.findViewById<EditText>(R.id.et_server_password)!!.setText(password)
            // Callers pass BUTTON_NEUTRAL to try the connection or BUTTON_POSITIVE to save. The
            // dialog is returned so that the phone test can press save after a successful try.
            dialog.getButton(button).performClick()
            return dialog
        }
    }

    /**
     * Launches the phone app, selects the tools tab and idles so the tiles bind. It then clicks
     * the tile whose name matches exactly and starts the intent that was recorded; first throws if
     * no tile has that name.
     */
    private fun openTool(name: String): Activity {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        val tools = main.findViewById<RecyclerView>(R.id.rv_mini_programs)
        rows(tools).first { text(it, R.id.tv_mini_program_name) == name }.performClick()
        return start(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun anOrderSavedBeforeNewerToolsKeepsItsOrderAndShowsTheNewerToolsAfterIt() {
        // The saved order names only two tool keys and is committed before launch, so the tools
        // list reads it on its first load.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("tools_order", android.content.Context.MODE_PRIVATE)
            .edit().putString("mini_program_order", "global_radio,pan_search").commit()
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()

        // The two saved tools lead in their saved order and all six others follow, so a stored
        // order that lacks newer tools neither drops them nor is discarded.
        assertEquals(listOf("收音机", "搜网盘", "去水印", "下音乐", "局域网", "咪咕TV", "看小说", "留言板"),
            rows(main.findViewById(R.id.rv_mini_programs)).map { text(it, R.id.tv_mini_program_name) })
    }

    @Test
    fun theLanToolBrowsesTheShareThenPlaysTheVideoAndShowsTheImage() {
        val lan = openTool("局域网")
        lan.findViewById<View>(R.id.fab_add_server).performClick()
        val dialog = fillServerDialog("smb-pass", DialogInterface.BUTTON_NEUTRAL)
        assertTrue(settleUntil { ShadowToast.getTextOfLatestToast() == "连接成功" })
        // The server is saved only now, after the connection toast, by pressing the same dialog's
        // positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val servers = lan.findViewById<RecyclerView>(R.id.recycler_servers)
        // single() asserts that exactly one server was saved.
        rows(servers).single().performClick()
        val files = lan.findViewById<RecyclerView>(R.id.recycler_files)
        assertTrue(settleUntil { lan.findViewById<View>(R.id.layout_files).visibility == View.VISIBLE })
        // trimEnd('/') matches the folder whether or not its name is shown with a trailing slash.
        rows(files).first { text(it, R.id.tv_file_name).trimEnd('/') == "media" }.performClick()
        // This is a lambda, so each call re-reads the rows after the adapter changes;
        // names().toString() serves as the failure message.
        val names = { rows(files).map { text(it, R.id.tv_file_name) } }
        assertTrue(names().toString(), settleUntil { names() == listOf("movies/", "cover.png") })

        // The assertion above fixes the order: index 0 is the movies/ folder and index 1 is
        // cover.png.
        rows(files)[0].performClick()
        assertTrue(settleUntil { names() == listOf("sample.mp4") })
        rows(files)[0].performClick()
        // Starting the recorded intent really creates PlayerActivity, so its player loads the
        // file.
        val player = start(shadowOf(lan).nextStartedActivity) as PlayerActivity
        assertTrue(player.currentPlayUrl, player.currentPlayUrl.startsWith("smb://") && player.currentPlayUrl.endsWith("/media/movies/sample.mp4"))
        // PlayManager's SMB data source reads the file from the share: the player gets ready and knows its length.
        assertTrue(settleUntil { player.playManager.player?.playbackState == Player.STATE_READY })
        // A positive duration shows that the media itself was read, not merely that the URL was
        // accepted.
        assertTrue(player.playManager.player!!.duration > 0)

        lan.findViewById<View>(R.id.btn_back_to_parent).performClick()
        // Going back reloads the parent listing, and the wait makes sure index 1 refers to that
        // listing before it is clicked.
        assertTrue(settleUntil { names() == listOf("movies/", "cover.png") })
        rows(files)[1].performClick()
        val viewer = start(shadowOf(lan).nextStartedActivity) as ImageViewerActivity
        // The title counts the images in the folder: with one image it begins "1/1", followed by
        // the file name.
        assertTrue(viewer.findViewById<TextView>(R.id.tv_title).text.startsWith("1/1  cover.png"))
        val pager = viewer.findViewById<View>(R.id.view_pager)
        val image = { pager.findViewById<ImageView>(R.id.image_view) }
        // The image was read from the share and decoded (a failed read shows the error placeholder).
        assertTrue(settleUntil { image()?.drawable != null })
        // createdFromResId tells a decoded image apart from the error placeholder resource.
        assertTrue(shadowOf(image()!!.drawable).createdFromResId != R.drawable.ic_error_placeholder)
    }

    @Test
    fun aWrongSambaPasswordShowsTheLogonError() {
        // Built directly rather than from the app's start; only the connection try is exercised,
        // so no server is saved.
        val lan = Robolectric.buildActivity(LanNetworkActivity::class.java).setup().get()
        lan.findViewById<View>(R.id.fab_add_server).performClick()
        fillServerDialog("wrong-pass", DialogInterface.BUTTON_NEUTRAL)
        assertTrue(settleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("连接失败") == true })
        // The whole toast is compared, so the logon failure must map to its specific message and
        // not to a generic error.
        assertEquals("连接失败: 登录失败，请检查用户名和密码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun panSearchFindsTheKeywordAndFiltersByDiskType() {
        val pan = openTool("搜网盘") as PanSearchActivity
        pan.findViewById<EditText>(R.id.et_search).setText("流浪地球")
        pan.findViewById<View>(R.id.btn_search).performClick()
        val list = pan.findViewById<RecyclerView>(R.id.rv_results)
        assertTrue(settleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        // Results are read from the adapter's currentList, as pairs of title and disk type, in the
        // order the adapter holds them.
        val titles = (list.adapter as PanResultAdapter).currentList.map { it.title to it.diskType }
        assertEquals(listOf("流浪地球2 4K 国语中字" to "baidu", "流浪地球2 (2023) 1080P" to "aliyun",
            "流浪地球 1+2 合集" to "quark", "流浪地球2 4K HDR" to "magnet"), titles)

        pan.findViewById<com.google.android.material.chip.Chip>(R.id.chip_baidu).isChecked = true
        // Checking the chip filters the list, and a fixed one-second settle gives the adapter time
        // to receive the new list.
        settleUntil(1) { false }
        // Only the result of the chosen disk type remains, identified by its URL.
        assertEquals(listOf("https://pan.baidu.com/s/1stand-in-earth"), (list.adapter as PanResultAdapter).currentList.map { it.url })
    }

    @Test
    fun anEmptyKeywordIsNotSearched() {
        val pan = Robolectric.buildActivity(PanSearchActivity::class.java).setup().get()
        pan.findViewById<View>(R.id.btn_search).performClick()
        // One idle is enough, because the empty keyword is refused with a toast and the progress
        // bar stays hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, pan.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun theMessageBoardPostsAMessageAndListsItFirstAboveTheRepliedOnes() {
        val board = openTool("留言板")
        board.findViewById<EditText>(R.id.et_comment).setText("希望增加更多纪录片")
        board.findViewById<View>(R.id.btn_submit_comment).performClick()
        val reply = board.findViewById<TextView>(R.id.tv_reply)
        // The reply text becoming visible marks that the post has completed.
        assertTrue(settleUntil { reply.visibility == View.VISIBLE })
        assertEquals("提交成功", reply.text.toString())
        // The input field is cleared once the message has been posted.
        assertEquals("", board.findViewById<EditText>(R.id.et_comment).text.toString())

        // Newest first: the new message (no reply yet) heads the list; the oldest, stored one shows its reply.
        val list = board.findViewById<RecyclerView>(R.id.rv_comments)
        // Each row is mapped to its comment text and its reply text, or to an empty string when
        // the reply view is not shown, so an unanswered message compares as empty.
        val shown = { rows(list).map { text(it, R.id.tv_comment) to it.findViewById<TextView>(R.id.tv_reply).let { r -> if (r.isShown) r.text.toString() else "" } } }
        assertTrue(settleUntil { shown().firstOrNull()?.first == "游客：希望增加更多纪录片" })
        // Only the first and last rows are compared, so the test does not depend on how many
        // stored messages lie between them.
        assertEquals(listOf("游客：希望增加更多纪录片" to "", "tester：能不能多上一些老电影？" to "管理员回复：已加入片库计划，敬请期待。"),
            listOf(shown().first(), shown().last()))
    }
}
