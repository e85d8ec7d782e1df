/*
 * Drives the TV build from its start into the apps tab. It checks that two tiles each record a
 * start of their screen, then follows the LAN tile through saving a server, entering folders and
 * playing the video in the TV player. It reuses ToolsFromStartTest's companion helpers, so layout
 * forcing, waiting and intent starting behave as in the phone tests.
 */
package com.evdanex.video.ui.tv

import android.content.DialogInterface
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.ui.pan.PanSearchActivity
import com.evdanex.video.ui.tools.MessageBoardActivity
import com.evdanex.video.ui.tools.ToolsFromStartTest.Companion.fillServerDialog
import com.evdanex.video.ui.tools.ToolsFromStartTest.Companion.rows
import com.evdanex.video.ui.tools.ToolsFromStartTest.Companion.settleUntil
import com.evdanex.video.ui.tools.ToolsFromStartTest.Companion.start
import com.evdanex.video.ui.tools.ToolsFromStartTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TV start → apps tab: the 搜网盘 and 留言板 tiles open their screens; 局域网 browses the Samba share and plays its video. */
@RunWith(RobolectricTestRunner::class)
class TvAppsFromStartTest {

    @Test
    fun theAppsTilesOpenTheirToolsAndTheLanToolPlaysFromTheShare() {
        val main = AppHost.launch(tv = true, seconds = 4)
        main.findViewById<View>(R.id.nav_apps).performClick()
        // A fixed one-second settle lets the apps tab bind its tiles before rows lays them out.
        settleUntil(1) { false }
        // associateBy keys the tiles by their shown name, and getValue throws if a tile is
        // missing.
        val tiles = rows(main.findViewById<RecyclerView>(R.id.rv_apps)).associateBy { text(it, R.id.tv_app_name) }
        for ((name, screen) in listOf("搜网盘" to PanSearchActivity::class.java, "留言板" to MessageBoardActivity::class.java)) {
            tiles.getValue(name).performClick()
            // The tile name is the assertion message; each read of nextStartedActivity consumes
            // that intent, so the loop checks one click at a time.
            assertEquals(name, screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }

        tiles.getValue("局域网").performClick()
        val lan = start(shadowOf(main).nextStartedActivity) as TvNetworkPlayActivity
        lan.findViewById<View>(R.id.btn_add_server).performClick()
        // On TV the positive button saves the server straight away, with no connection try first.
        fillServerDialog("smb-pass", DialogInterface.BUTTON_POSITIVE)
        rows(lan.findViewById(R.id.recycler_servers)).single().performClick()
        val files = lan.findViewById<RecyclerView>(R.id.recycler_files)
        val names = { rows(files).map { text(it, R.id.tv_file_name) } }
        assertTrue(names().toString(), settleUntil { "media/" in names() })
        // The root listing is awaited by its content, and the folder is clicked by its position
        // among the names, since other entries may come before it.
        rows(files)[names().indexOf("media/")].performClick()
        assertTrue(names().toString(), settleUntil { names() == listOf("movies/", "cover.png") })
        rows(files)[0].performClick()
        assertTrue(settleUntil { names() == listOf("sample.mp4") })
        rows(files)[0].performClick()

        val player = start(shadowOf(lan).nextStartedActivity) as TvPlayerActivity
        // The device's part: the window system creates the player's surface.
        val holder = shadowOf(player.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // toList copies the callbacks before they are called, so a callback that adds or removes
        // one cannot disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Read through PlayManager's SMB data source, the 3 s video gets ready and shows its length.
        val total = player.findViewById<TextView>(R.id.tv_total_time)
        // "00:03" is the total-time label for the three-second video, which shows that the file's
        // length was read.
        assertTrue(total.text.toString(), settleUntil { total.text.toString() == "00:03" })
    }
}
