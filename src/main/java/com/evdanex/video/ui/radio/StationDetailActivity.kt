/*
 * Shows the details of one radio station, identified by a UUID passed in the launching intent, and
 * lets the user play, pause and favorite it. onCreate inflates the layout and wires the views in
 * initViews. loadStation then fetches the station in a coroutine and switches among the loading,
 * content and error panels. The loaded station is held in the station field, which every click
 * handler reads and ignores while it is null. Play state comes from the shared RadioPlayerManager
 * instance, and a listener registered at the end of onCreate refreshes the play button until
 * onDestroy removes it.
 */
package com.evdanex.video.ui.radio

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

class StationDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key. A missing or empty value makes onCreate show the error panel instead
         * of loading anything.
         */
        const val EXTRA_STATION_UUID = "station_uuid"
    }

    private lateinit var repository: RadioRepository
    private lateinit var favoritesManager: RadioFavoritesManager
    /**
     * Stays null until loadStation succeeds, so the favicon, play and favorite clicks do nothing
     * before then.
     */
    private var station: RadioStation? = null

    private lateinit var scrollView: ScrollView
    private lateinit var contentContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorContainer: LinearLayout
    private lateinit var btnBackError: Button
    private lateinit var ivFavicon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvCountry: TextView
    private lateinit var tvLanguage: TextView
    private lateinit var tvTags: TextView
    private lateinit var tvCodec: TextView
    private lateinit var tvBitrate: TextView
    private lateinit var tvUrl: TextView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnFavorite: ImageButton

    /**
     * Player callbacks may arrive off the main thread, so both handlers post to the UI thread
     * before touching views or showing a toast.
     */
    private val playerListener = object : RadioPlayerManager.RadioPlayerListener {
        override fun onStateChanged(isPlaying: Boolean, station: RadioStation?) {
            runOnUiThread { updatePlayPauseButton() }
        }

        override fun onError(error: String) {
            runOnUiThread {
                Toast.makeText(this@StationDetailActivity, error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)

        // Any exception during setup shows a toast and closes the screen rather than leaving a
        // half-built page.
        try {
            setContentView(R.layout.activity_station_detail)
            RadioPlayerBarHelper.bind(this)

            repository = RadioRepository(this)
            favoritesManager = RadioFavoritesManager(this)

            // Must run before loadStation, because the loading, binding and show methods all use
            // these lateinit views.
            initViews()
            val stationUuid = intent.getStringExtra(EXTRA_STATION_UUID)
            if (!stationUuid.isNullOrEmpty()) {
                loadStation(stationUuid)
            } else {
                showError()
            }

            // Registered last, so it is skipped if an earlier step throws. onDestroy calls
            // removeListener either way.
            RadioPlayerManager.getInstance(this).addListener(playerListener)
        } catch (e: Exception) {
            Toast.makeText(this, "页面加载失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initViews() {
        scrollView = findViewById(R.id.scroll_view)
        contentContainer = findViewById(R.id.content_container)
        progressBar = findViewById(R.id.progress_bar)
        errorContainer = findViewById(R.id.error_container)
        btnBackError = findViewById(R.id.btn_back)
        ivFavicon = findViewById(R.id.iv_favicon)
        tvName = findViewById(R.id.tv_name)
        tvCountry = findViewById(R.id.tv_country)
        tvLanguage = findViewById(R.id.tv_language)
        tvTags = findViewById(R.id.tv_tags)
        tvCodec = findViewById(R.id.tv_codec)
        tvBitrate = findViewById(R.id.tv_bitrate)
        tvUrl = findViewById(R.id.tv_url)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnFavorite = findViewById(R.id.btn_favorite)

        btnBackError.setOnClickListener { finish() }

        // 点击 favicon 即播放该电台
        ivFavicon.setOnClickListener {
            station?.let {
                playStation(it)
            }
        }

        // Pauses only when this station is the one currently playing. In every other case, whether
        // another station is playing or this one is paused, it starts this station.
        btnPlayPause.setOnClickListener {
            station?.let {
                val playerManager = RadioPlayerManager.getInstance(this)
                val isCurrentStation = playerManager.currentStation?.stationuuid == it.stationuuid

                if (isCurrentStation && playerManager.isPlaying()) {
                    playerManager.pause()
                } else {
                    playStation(it)
                }
            }
        }

        btnFavorite.setOnClickListener {
            station?.let {
                // The favorite state is read fresh from favoritesManager on each click, and the
                // icon is then redrawn from that same source.
                if (favoritesManager.isFavorite(it.stationuuid)) {
                    favoritesManager.removeFavorite(it.stationuuid)
                    Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    favoritesManager.addFavorite(it)
                    Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
                }
                updateFavoriteButton()
            }
        }
    }

    private fun loadStation(uuid: String) {
        showLoading()
        // Runs on lifecycleScope, so the request is cancelled when the activity is destroyed. A
        // null result and a thrown exception both end on the error panel.
        lifecycleScope.launch {
            try {
                val result = repository.getStationByUUID(uuid)
                if (result != null) {
                    // The field is set before bindStation because the button updates it calls read
                    // station rather than the parameter.
                    station = result
                    showContent()
                    bindStation(result)
                } else {
                    showError()
                }
            } catch (e: Exception) {
                showError()
            }
        }
    }

    private fun bindStation(s: RadioStation) {
        tvName.text = s.name
        tvCountry.text = s.country ?: "未知"
        tvLanguage.text = s.language ?: "未知"
        tvTags.text = s.tags ?: "无"
        tvCodec.text = s.codec ?: "未知"
        // A bitrate of zero or below is shown as unknown; for example, 128 renders as "128 kbps".
        tvBitrate.text = if (s.bitrate > 0) "${s.bitrate} kbps" else "未知"
        tvUrl.text = s.resolvedUrl

        // The radio icon covers both the time while the favicon loads and a failed or absent
        // favicon.
        Glide.with(this)
            .load(s.favicon)
            .placeholder(R.drawable.ic_radio)
            .error(R.drawable.ic_radio)
            .into(ivFavicon)

        updatePlayPauseButton()
        updateFavoriteButton()
    }

    private fun playStation(s: RadioStation) {
        // The icon is refreshed immediately, and later state changes arrive through
        // playerListener.
        RadioPlayerManager.getInstance(this).play(s)
        updatePlayPauseButton()
    }

    private fun updatePlayPauseButton() {
        val playerManager = RadioPlayerManager.getInstance(this)
        // Compares by stationuuid, so while a different station plays, this screen still shows the
        // play icon.
        val isCurrentStation = playerManager.currentStation?.stationuuid == station?.stationuuid
        val isPlaying = isCurrentStation && playerManager.isPlaying()
        btnPlayPause.setImageResource(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    private fun updateFavoriteButton() {
        // Without a loaded station, the outline icon is shown.
        val isFav = station != null && favoritesManager.isFavorite(station!!.stationuuid)
        btnFavorite.setImageResource(
            if (isFav) R.drawable.ic_favorite else R.drawable.ic_favorite_border
        )
    }

    /**
     * Each of the three show methods leaves exactly one of the progress bar, content container and
     * error container visible.
     */
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        contentContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
    }

    private fun showContent() {
        progressBar.visibility = View.GONE
        contentContainer.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
    }

    private fun showError() {
        progressBar.visibility = View.GONE
        contentContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        RadioPlayerManager.getInstance(this).removeListener(playerListener)
    }
}
