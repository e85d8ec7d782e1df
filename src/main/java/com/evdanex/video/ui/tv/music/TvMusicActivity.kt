package com.evdanex.video.ui.tv.music

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityTvMusicBinding
import com.evdanex.video.databinding.PopupChartDropdownBinding
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.PlayerStateChangeListener

/**
 * TV 音乐主页：顶部搜索栏（酷我/网易云切换、榜单下拉），中间为搜索/榜单结果（TvMusicSearchFragment），
 * 底部为正在播放栏（歌词、进度、播放控制），展开进入 TvMusicPlayerActivity。
 */
class TvMusicActivity : AppCompatActivity(), PlayerStateChangeListener {

    private lateinit var binding: ActivityTvMusicBinding
    private lateinit var playerManager: MusicPlayerManager
    private var currentSource = MusicSource.KUWO
    private var chartPopup: PopupWindow? = null

    private val searchFragment: TvMusicSearchFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as? TvMusicSearchFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvMusicBinding.inflate(layoutInflater)
        setContentView(binding.root)
        playerManager = MusicPlayerManager.getInstance(this)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, TvMusicSearchFragment.newInstance(currentSource))
                .commitNow()
        }

        setupSearchBar()
        setupNowPlayingBar()
        updateSourceButtons()
    }

    override fun onResume() {
        super.onResume()
        playerManager.addListener(this)
        onMusicChanged(playerManager.currentMusic)
        onPlaybackStateChanged(playerManager.isPlaying())
        onPlayModeChanged(playerManager.getPlayMode())
        onLyricLineChanged(playerManager.currentLyricLine)
    }

    override fun onPause() {
        playerManager.removeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        chartPopup?.dismiss()
        super.onDestroy()
    }

    // ==================== 搜索栏 ====================

    private fun setupSearchBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.btnSearch.setOnClickListener { doSearch() }
        binding.etSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                doSearch()
                true
            } else {
                false
            }
        }
        binding.btnSourceKuwo.setOnClickListener { switchSource(MusicSource.KUWO) }
        binding.btnSourceNetease.setOnClickListener { switchSource(MusicSource.NETEASE) }
        binding.btnChartSelector.setOnClickListener { showChartPopup(it) }
    }

    private fun doSearch() {
        val keyword = binding.etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }
        searchFragment?.performSearch(keyword)
    }

    private fun switchSource(source: MusicSource) {
        if (source == currentSource) return
        currentSource = source
        updateSourceButtons()
        searchFragment?.setMusicSource(source)
        // 已输入关键词时用新的音源重新搜索
        val keyword = binding.etSearch.text.toString().trim()
        if (keyword.isNotEmpty()) searchFragment?.performSearch(keyword)
    }

    private fun updateSourceButtons() {
        binding.btnSourceKuwo.isSelected = currentSource == MusicSource.KUWO
        binding.btnSourceNetease.isSelected = currentSource == MusicSource.NETEASE
    }

    private fun showChartPopup(anchor: View) {
        val popupBinding = PopupChartDropdownBinding.inflate(LayoutInflater.from(this))
        val popup = PopupWindow(
            popupBinding.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        val charts: List<Pair<TextView, String>> = listOf(
            popupBinding.popupChartKwHot to "kw_hot",
            popupBinding.popupChartKwRising to "kw_rising",
            popupBinding.popupChartKwNew to "kw_new",
            popupBinding.popupChartKwDouyin to "kw_douyin",
            popupBinding.popupChartKwYueyu to "kw_yueyu",
            popupBinding.popupChartKwYingshi to "kw_yingshi",
            popupBinding.popupChartKwDj to "kw_dj",
            popupBinding.popupChartKwErge to "kw_erge",
            popupBinding.popupChartKwJianshen to "kw_jianshen",
            popupBinding.popupChartKwDianchang to "kw_dianchang",
            popupBinding.popupChartNeteaseHot to "netease_hot",
            popupBinding.popupChartNeteaseRising to "netease_rising",
            popupBinding.popupChartNeteaseNew to "netease_new",
            popupBinding.popupChartNeteaseBest to "netease_best",
            popupBinding.popupChartNeteaseAi to "netease_ai"
        )
        charts.forEach { (view, chartType) ->
            view.setOnClickListener {
                popup.dismiss()
                binding.btnChartSelector.text = view.text
                // 榜单所属音源随榜单切换
                val source = if (chartType.startsWith("netease")) MusicSource.NETEASE else MusicSource.KUWO
                if (source != currentSource) {
                    currentSource = source
                    updateSourceButtons()
                    searchFragment?.setMusicSource(source)
                }
                searchFragment?.loadChart(chartType)
            }
        }
        chartPopup = popup
        popup.showAsDropDown(anchor)
        charts.first().first.requestFocus()
    }

    // ==================== 正在播放栏 ====================

    private fun setupNowPlayingBar() {
        binding.btnPrevious.setOnClickListener { playerManager.previous() }
        binding.btnNext.setOnClickListener { playerManager.next() }
        binding.btnPlayPause.setOnClickListener {
            if (playerManager.isPlaying()) {
                playerManager.pause()
            } else if (playerManager.currentMusic != null) {
                playerManager.setAllowAutoPlay(true)
                playerManager.resume()
            } else if (playerManager.getPlaylist().isNotEmpty()) {
                playerManager.playAt(0)
            }
        }
        binding.btnPlayMode.setOnClickListener {
            val next = when (playerManager.getPlayMode()) {
                PlayMode.LIST_LOOP -> PlayMode.SINGLE_LOOP
                PlayMode.SINGLE_LOOP -> PlayMode.SHUFFLE
                PlayMode.SHUFFLE -> PlayMode.LIST_LOOP
            }
            playerManager.setPlayMode(next)
        }
        val openPlayer = View.OnClickListener { startActivity(Intent(this, TvMusicPlayerActivity::class.java)) }
        binding.btnPlaylist.setOnClickListener(openPlayer)
        binding.btnExpandPlayer.setOnClickListener(openPlayer)
        binding.nowPlayingBar.setOnClickListener(openPlayer)
        binding.flMiniVinyl.setOnClickListener(openPlayer)
    }

    override fun onMusicChanged(music: Music?) {
        binding.tvNowPlayingName.text = music?.name ?: "未在播放"
        binding.tvNowPlayingArtist.text = music?.artists ?: ""
        binding.tvNowPlayingLyric.text = ""
        if (music != null && music.coverUrl.isNotEmpty()) {
            Glide.with(this).load(music.coverUrl).placeholder(R.drawable.ic_default_cover)
                .circleCrop().into(binding.ivNowPlayingCover)
        } else {
            binding.ivNowPlayingCover.setImageResource(R.drawable.ic_default_cover)
        }
    }

    override fun onPlaybackStateChanged(isPlaying: Boolean) {
        binding.btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        binding.btnPlayPause.contentDescription = if (isPlaying) "暂停" else "播放"
    }

    override fun onPositionChanged(positionMs: Long, durationMs: Long) {
        binding.pbNowPlayingProgress.max = 1000
        binding.pbNowPlayingProgress.progress = if (durationMs > 0) (positionMs * 1000 / durationMs).toInt() else 0
        binding.tvNowPlayingTime.text = "${formatTime(positionMs)} / ${formatTime(durationMs)}"
    }

    override fun onPlayModeChanged(mode: PlayMode) {
        binding.btnPlayMode.setImageResource(
            when (mode) {
                PlayMode.LIST_LOOP -> R.drawable.ic_play_mode_loop
                PlayMode.SINGLE_LOOP -> R.drawable.ic_play_mode_single
                PlayMode.SHUFFLE -> R.drawable.ic_play_mode_shuffle
            }
        )
        binding.btnPlayMode.contentDescription = when (mode) {
            PlayMode.LIST_LOOP -> "列表循环"
            PlayMode.SINGLE_LOOP -> "单曲循环"
            PlayMode.SHUFFLE -> "随机播放"
        }
    }

    override fun onLyricLineChanged(line: LyricLine?) {
        binding.tvNowPlayingLyric.text = line?.text ?: ""
    }

    private fun formatTime(ms: Long): String {
        val totalSec = (ms.coerceAtLeast(0) / 1000).toInt()
        return String.format("%02d:%02d", totalSec / 60, totalSec % 60)
    }
}
