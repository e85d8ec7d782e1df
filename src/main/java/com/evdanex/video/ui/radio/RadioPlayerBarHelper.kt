/*
 * Connects the activity's radio player bar views to the shared RadioPlayerManager singleton and
 * keeps them in step with it. bind builds the helper and runs init. init finds the views,
 * registers a listener, draws the current state once, and then attaches click handlers that call
 * back into the manager. Manager callbacks are posted to the UI thread and either redraw the bar
 * through updatePlayerBar or change one icon or visibility directly. The listener is removed when
 * the activity is destroyed, and favorites are read and written through a lazily created
 * RadioFavoritesManager.
 */
package com.evdanex.video.ui.radio

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evdanex.video.R
import com.bumptech.glide.Glide

/**
 * RadioPlayerBar 工具类
 * 负责管理电台播放工具条的状态和交互
 * 提供电台图标、电台名称、加载状态、收藏、静音、播放/暂停和停止控制
 */
class RadioPlayerBarHelper private constructor(
    private val activity: AppCompatActivity
) {

    /**
     * These views are assigned in init; if any lookup there returns null, init returns before
     * assigning the remaining views and before registering the listener or click handlers.
     */
    private lateinit var playerBar: View
    private lateinit var ivStationIcon: ImageView
    private lateinit var tvStationName: TextView
    private lateinit var pbLoading: ProgressBar
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnMute: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnStop: ImageButton

    private val favoritesManager by lazy { RadioFavoritesManager(activity) }

    /**
     * Each callback switches to the UI thread with runOnUiThread before touching any view.
     */
    private val playerListener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) {
            activity.runOnUiThread {
                updatePlayerBar(station, isPlaying)
            }
        }

        override fun onError(error: String) {
            // 此处忽略错误
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            activity.runOnUiThread {
                pbLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }

        override fun onMuteChanged(isMuted: Boolean) {
            activity.runOnUiThread {
                btnMute.setImageResource(
                    if (isMuted) R.drawable.ic_volume_off
                    else R.drawable.ic_volume_up
                )
            }
        }
    }

    companion object {
        /**
         * The constructor is private, so bind is the way to get a helper, and the helper it
         * returns has already run init.
         */
        fun bind(activity: AppCompatActivity): RadioPlayerBarHelper {
            val helper = RadioPlayerBarHelper(activity)
            helper.init()
            return helper
        }
    }

    private fun init() {
        // 查找RadioPlayerBar各控件
        playerBar = activity.findViewById(R.id.player_bar) ?: return
        ivStationIcon = activity.findViewById(R.id.iv_station_icon) ?: return
        tvStationName = activity.findViewById(R.id.tv_station_name) ?: return
        pbLoading = activity.findViewById(R.id.pb_loading) ?: return
        btnFavorite = activity.findViewById(R.id.btn_favorite) ?: return
        btnMute = activity.findViewById(R.id.btn_mute) ?: return
        btnPlayPause = activity.findViewById(R.id.btn_play_pause) ?: return
        btnStop = activity.findViewById(R.id.btn_stop) ?: return

        // 注册播放器监听器
        val manager = RadioPlayerManager.getInstance(activity)
        // addListener skips a listener already in the list, so binding twice to the same helper
        // object registers it once.
        manager.addListener(playerListener)

        // 初始化UI状态
        updatePlayerBar(manager.currentStation, manager.isPlaying())

        // 设置点击事件
        ivStationIcon.setOnClickListener {
            // 空操作
        }

        btnFavorite.setOnClickListener {
            // With no current station the favorite click does nothing.
            val station = manager.currentStation ?: return@setOnClickListener
            val isFav = favoritesManager.isFavorite(station.stationuuid)
            if (isFav) {
                favoritesManager.removeFavorite(station.stationuuid)
            } else {
                favoritesManager.addFavorite(station)
            }
            // Nothing in the shown listener reports favorite changes, so the bar is redrawn here
            // to swap between the filled and outlined heart icons.
            updatePlayerBar(station, manager.isPlaying())
        }

        btnMute.setOnClickListener {
            manager.toggleMute()
        }

        // The choice uses the player's live state; the play/pause icon changes later, when
        // onIsPlayingChanged reaches onStateChanged, not in this handler.
        btnPlayPause.setOnClickListener {
            if (manager.isPlaying()) {
                manager.pause()
            } else {
                manager.resume()
            }
        }

        btnStop.setOnClickListener {
            manager.stop()
        }

        // 注册生命周期观察者
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The manager is a process-wide singleton, so without this removal it would keep
                // calling into views of a destroyed activity.
                RadioPlayerManager.getInstance(activity).removeListener(playerListener)
            }
        })
    }

    /**
     * A null station hides the whole bar, which is what happens after stop() notifies with null.
     * Otherwise the name, icons and loading spinner are redrawn, and the favicon is loaded with
     * ic_radio as both placeholder and error image.
     */
    private fun updatePlayerBar(station: RadioStation?, isPlaying: Boolean) {
        if (station == null) {
            playerBar.visibility = View.GONE
            return
        }

        playerBar.visibility = View.VISIBLE
        tvStationName.text = station.name

        // 更新播放/暂停按钮图标
        btnPlayPause.setImageResource(
            if (isPlaying) {
                R.drawable.ic_pause
            } else {
                R.drawable.ic_play
            }
        )

        // 更新加载状态
        val manager = RadioPlayerManager.getInstance(activity)
        // Loading and mute are read from the manager rather than passed in, so a single call
        // restores every control.
        pbLoading.visibility = if (manager.isLoading) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // 更新收藏状态
        val isFav = favoritesManager.isFavorite(station.stationuuid)
        btnFavorite.setImageResource(
            if (isFav) {
                R.drawable.ic_favorite
            } else {
                R.drawable.ic_favorite_border
            }
        )

        // 更新静音按钮状态
        btnMute.setImageResource(
            if (manager.isMuted) {
                R.drawable.ic_volume_off
            } else {
                R.drawable.ic_volume_up
            }
        )

        // 加载电台图标
        Glide.with(activity)
            .load(station.favicon)
            .placeholder(R.drawable.ic_radio)
            .error(R.drawable.ic_radio)
            .into(ivStationIcon)
    }
}
