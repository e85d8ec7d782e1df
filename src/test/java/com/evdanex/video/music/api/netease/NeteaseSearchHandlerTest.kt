/*
 * Checks that the API address list typed into MusicSettingsActivity reaches NeteaseRetrofitClient.
 * It also checks that a lyric request whose first address refuses the connection is served by the
 * next address, which then stays current. The field is edited and left the way a user would, and
 * the client's index is reset, because the client is a per-process singleton shared with other
 * tests.
 */
package com.evdanex.video.music.api.netease

import android.widget.EditText
import com.evdanex.video.R
import com.evdanex.video.ui.music.MusicSettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 设置页填写的网易云 API 地址列表：第一个地址（本机一个没人监听的端口）连不上时切到下一个（网易云替身服务）。
 */
@RunWith(RobolectricTestRunner::class)
class NeteaseSearchHandlerTest {

    @Test
    fun aDeadNodeInTheSettingsListFailsOverToTheNextWhichIsKept() = runBlocking {
        val activity = Robolectric.buildActivity(MusicSettingsActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.et_netease_api_urls)
        field.requestFocus()
        // Addresses are separated by ';'; as the assert below shows, the client keeps each one
        // with a trailing slash.
        field.setText("http://127.0.0.1:1;https://netease-api.example")
        field.clearFocus()
        // The listener is also called directly, so the save runs whether or not clearFocus
        // dispatched the focus change.
        field.onFocusChangeListener.onFocusChange(field, false)

        val context = RuntimeEnvironment.getApplication()
        val client = NeteaseRetrofitClient.getInstance(context)
        // Puts the shared client back on the first address, so this request starts at index 0.
        client.resetUrlIndex()
        assertEquals(listOf("http://127.0.0.1:1/", "https://netease-api.example/"), client.getApiUrls())

        // The first address is port 1 on loopback, where nothing accepts the connection, so the
        // lyric can only come from the second address.
        val lyric = NeteaseSearchHandler.getInstance(context).getLyric("8001")
        assertTrue(lyric, lyric!!.contains("[00:01.00]晴天 - 第二句"))
        // 之后的请求直接走已切换到的地址
        assertEquals("https://netease-api.example/", client.getCurrentBaseUrl())
    }
}
