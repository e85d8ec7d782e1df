/*
 * Drives live TV through the whole app: launch, then the tools tile on phone or the apps tile on
 * TV, then the channel lists and the player screens. Each step builds the next activity from the
 * intent the previous one started, and reads state back from views and the Media3 player. Because
 * the settings manager is a process-wide singleton, @Before resets it, so a quality chosen in one
 * test never reaches another. The assertions wait through assertSettles, since the channel lists
 * and play addresses arrive from network requests after a screen opens.
 */
package com.evdanex.video.ui.migu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.evdanex.video.host.AppHost
import com.evdanex.video.host.assertSettles
import com.evdanex.video.ui.migu.settings.MiguTvSettingsActivity
import com.evdanex.video.ui.migu.settings.MiguTvSettingsManager
import com.evdanex.video.ui.tools.MiniProgramAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Live TV from the app's start against the channel API, stream host and GitHub proxy stand-ins
 * (stubs/server/com/evdanex/stubs/LiveApi.java): tools tab → 咪咕TV (TV: apps tab → 咪咕TV).
 */
@RunWith(RobolectricTestRunner::class)
class LiveTvFromStartTest {

    /** The settings manager is a process-wide singleton: each test starts from its defaults. */
    @Before
    fun defaults() = MiguTvSettingsManager.getInstance(RuntimeEnvironment.getApplication()).resetToDefaults()

    /**
     * Each round sleeps 100 ms of real time, letting background work progress, and advances the
     * looper by 100 ms. settle(1) is therefore 10 rounds, about one second of each.
     */
    private fun settle(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** What [from] starts, once it has (a channel starts its player after the play URL's request). */
    private fun started(from: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the first non-null result is
        // kept in next; without this, a later retry could read null after the intent had already
        // been taken.
        assertSettles(true) { next = next ?: shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The layout is 4000 px tall, so every row of these short lists gets a view holder. Both tap
     * and texts lay the list out again before reading it.
     */
    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    private fun tap(list: RecyclerView, position: Int) = laidOut(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /** The recycler of the page the pager shows. */
    private fun page(activity: FragmentActivity, id: Int): RecyclerView {
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which is how
        // the shown page's fragment is found.
        val fragment = activity.supportFragmentManager.findFragmentByTag("f" + pager.adapter!!.getItemId(pager.currentItem))!!
        return fragment.requireView().findViewById(id)
    }

    private fun tabs(activity: Activity) = activity.findViewById<TabLayout>(R.id.tab_layout)
        .let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    private fun player(activity: Activity) = activity.findViewById<PlayerView>(R.id.player_view).player!!

    private fun playing(activity: Activity) = player(activity).currentMediaItem!!.localConfiguration!!.uri.toString()

    /** The text of view [id] in each row. */
    private fun texts(list: RecyclerView, id: Int) = laidOut(list).let { l ->
        (0 until l.adapter!!.itemCount).map { l.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    private fun name(activity: Activity) = activity.findViewById<TextView>(R.id.tv_channel_name).text.toString()

    /** Start → tools tab → the 咪咕TV tile. */
    private fun openLiveTv(): MiguTvActivity {
        val main = AppHost.launch(tv = false, seconds = 4)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_tools
        shadowOf(Looper.getMainLooper()).idle()
        val tools = laidOut(main.findViewById(R.id.rv_mini_programs))
        // The tile is found by its label rather than by a fixed index, so reordering the tools
        // grid does not break the test.
        tap(tools, (tools.adapter as MiniProgramAdapter).getItems().indexOfFirst { it.name == "咪咕TV" })
        return open(MiguTvActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun categoriesListChannelsAndATappedChannelPlaysWithPreviousAndNextWrapping() {
        val tv = openLiveTv()
        // The three category tabs come from the channel request, so the test waits for them before
        // reading the first page.
        assertSettles(listOf("央视", "卫视", "地方")) { tabs(tv) }
        assertSettles(3) { page(tv, R.id.recycler_view).adapter!!.itemCount }

        // Only the first page's fragment is asserted to hold 3 channels; row 0 is the first
        // channel.
        tap(page(tv, R.id.recycler_view), 0)
        val player = open(MiguPlayerActivity::class.java, started(tv))
        assertSettles("https://live-cdn.example/cctv1/3/index.m3u8") { playing(player) }
        // The stand-in's live playlist loads and plays.
        assertSettles(Player.STATE_READY to true) { player(player).playbackState to player(player).isCurrentMediaItemLive }

        // From the first of 3 channels, previous wraps to the last one, and next from there wraps
        // back to the first; the assertions check the shown name together with the address.
        player.findViewById<View>(R.id.btn_skip_previous).performClick()
        assertSettles("CCTV13 新闻" to "https://live-cdn.example/cctv13/3/index.m3u8") { name(player) to playing(player) }
        player.findViewById<View>(R.id.btn_skip_next).performClick()
        assertSettles("CCTV1 综合" to "https://live-cdn.example/cctv1/3/index.m3u8") { name(player) to playing(player) }
    }

    @Test
    fun aQualityChosenInSettingsReachesThePlayUrlAndTheExternalListKeepsOnlyLiveChannels() {
        val tv = openLiveTv()
        tv.findViewById<View>(R.id.btn_settings).performClick()
        val settings = open(MiguTvSettingsActivity::class.java, shadowOf(tv).nextStartedActivity)
        // Spinner position 2 is stored as rate type 4, which replaces the default 3 in the path of
        // the play address asserted below.
        settings.findViewById<Spinner>(R.id.spinner_rate_type).setSelection(2) // 蓝光
        assertSettles(4) { MiguTvSettingsManager.getInstance(settings).getRateType() }
        // Finishing the settings screen returns control to the channel screen, which is then
        // waited on to list its 3 channels again before the tap.
        settings.finish()
        assertSettles(3) { page(tv, R.id.recycler_view).adapter!!.itemCount }
        tap(page(tv, R.id.recycler_view), 0)
        // The address is read from the started intent's extra, so no player screen needs to be
        // built for this check.
        assertEquals("https://live-cdn.example/cctv1/4/index.m3u8", started(tv).getStringExtra("play_url"))

        tv.findViewById<View>(R.id.btn_source_external).performClick()
        assertSettles(listOf("央视频道", "卫视频道", "地方频道", "其他")) { tabs(tv) }
        // smoothScroll false makes page 1 current at once, so page() finds its fragment without
        // waiting for an animation.
        tv.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        // 湖南卫视's host is unreachable; the pinned channels come first, in the pinned order.
        assertSettles(listOf("浙江卫视", "东方卫视", "江苏卫视")) { texts(page(tv, R.id.recycler_view), R.id.tv_channel_name) }

        // Row 2 is the third name in the order asserted just above.
        tap(page(tv, R.id.recycler_view), 2)
        val player = open(MiguPlayerActivity::class.java, started(tv))
        // 江苏卫视's list address redirects; the player is given where it leads.
        assertSettles("https://live-cdn.example/ext-jiangsu/3/index.m3u8") { playing(player) }
    }

    @Test
    fun resetInSettingsBringsTheDefaultsBackAfterAChange() {
        val tv = openLiveTv()
        tv.findViewById<View>(R.id.btn_settings).performClick()
        // The controller is kept, not only its activity, because pause() is driven on it at the
        // end.
        val settings = Robolectric.buildActivity(MiguTvSettingsActivity::class.java, shadowOf(tv).nextStartedActivity).setup()
        settings.get().findViewById<Spinner>(R.id.spinner_rate_type).setSelection(2)
        settings.get().findViewById<SwitchMaterial>(R.id.switch_enable_hdr).isChecked = true
        settings.get().findViewById<EditText>(R.id.et_github_proxy_servers).setText("https://gh-proxy.com")
        // settle(1) lets the three changes settle before the reset is pressed.
        settle(1)
        settings.get().findViewById<View>(R.id.btn_reset_settings).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        // The recreated screen shows the defaults, and leaving it (onPause saves the field) keeps them.
        val shown = settings.get()
        // Spinner position 0 here shows the default quality, whose stored rate type is 3.
        assertEquals(listOf("高清", false, MiguTvSettingsManager.DEFAULT_GITHUB_PROXY_SERVERS), listOf(
            shown.findViewById<Spinner>(R.id.spinner_rate_type).selectedItem,
            shown.findViewById<SwitchMaterial>(R.id.switch_enable_hdr).isChecked,
            shown.findViewById<EditText>(R.id.et_github_proxy_servers).text.toString()))
        // Pausing runs onPause, which saves the proxy field; only after that does reading the
        // stored values show what was kept.
        settings.pause()
        val stored = MiguTvSettingsManager.getInstance(shown)
        // Stored values are compared as a List<Any> because they mix an Int, a Boolean and a
        // String.
        assertEquals(listOf<Any>(3, false, MiguTvSettingsManager.DEFAULT_GITHUB_PROXY_SERVERS),
            listOf(stored.getRateType(), stored.isEnableHDR(), stored.getGithubProxyServers()))
    }

    @Test
    fun onTvTheAppsTabOpensLiveTvAndTheDpadSwitchesChannels() {
        val main = AppHost.launch(tv = true, seconds = 4)
        main.findViewById<View>(R.id.nav_apps).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val apps = laidOut(main.findViewById(R.id.rv_apps))
        // The TV apps tab is matched by the row's label, since its adapter type is not inspected
        // here.
        val tile = (0 until apps.adapter!!.itemCount).first {
            apps.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_app_name).text == "咪咕TV"
        }
        tap(apps, tile)
        val tv = open(TvMiguActivity::class.java, shadowOf(main).nextStartedActivity)
        // The fragment in channel_container may replace its view, so the list is looked up again
        // on every call instead of being held.
        fun channels() = tv.supportFragmentManager.findFragmentById(R.id.channel_container)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertSettles(true) { channels().adapter!!.itemCount > 1 }
        // Row 1 is the second channel, the starting point for the up-key checks below.
        tap(channels(), 1)
        val player = open(TvMiguPlayerActivity::class.java, started(tv))
        assertSettles("https://live-cdn.example/cctv5/3/index.m3u8") { playing(player) }

        // Up twice from the second channel: the first, then round to the last.
        fun up() = player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        up()
        assertSettles("https://live-cdn.example/cctv1/3/index.m3u8") { playing(player) }
        up()
        assertSettles("CCTV13 新闻" to "https://live-cdn.example/cctv13/3/index.m3u8") { name(player) to playing(player) }

        // The aggregated lists: a channel dead in the first list is taken live from the second.
        tv.findViewById<View>(R.id.btn_source_aggregated).performClick()
        assertSettles(listOf("央视频道", "卫视频道", "地方频道")) { texts(tv.findViewById(R.id.rv_categories), R.id.tv_category_name) }
        // Only two channels remain in the aggregated list, though a channel may come from either
        // source list.
        assertSettles(listOf("CCTV1", "CCTV13")) { texts(channels(), R.id.tvName) }
    }
}
