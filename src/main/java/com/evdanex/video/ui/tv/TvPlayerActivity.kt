/*
 * Plays a video on a TV screen in one of two modes: SMB mode, which plays one URL passed in the
 * intent, or episode mode, which picks URLs from either the selected PlaySource's list or a flat
 * PlayUrl list. onCreate reads the extras, wires the controls and either loads the vod detail or
 * starts SMB mode. Playback only begins once the SurfaceView's surface exists; URLs requested
 * earlier wait in pendingPlayUrl. The first surface restores the saved episode and position from
 * watch history, then startPlayback hands the chosen URL to PlayManager with a callback. Progress
 * is written back every 5 seconds while playing, on pause and on destroy, and reset to zero
 * whenever the episode changes.
 */
package com.evdanex.video.ui.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.entity.WatchHistoryEntity
import com.evdanex.video.data.model.PlaySource
import com.evdanex.video.data.model.PlaySourceUrl
import com.evdanex.video.data.model.PlayUrl
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.repository.VodRepository
import com.evdanex.video.databinding.ActivityTvPlayerBinding
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.utils.HtmlUtils
import com.evdanex.video.utils.NetworkUtils
import com.evdanex.video.utils.PlayManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV 端播放页面（可接受 PlayUrl 列表，或 SMB 网络播放地址）
 *
 * TV 端特化：
 * - 遥控器快进/快退（15秒跳转）
 * - 遥控器选集列表（带选中焦点指示）
 * - 遥控器暂停/播放
 * - 自动隐藏控制条
 * - TV 按键支持
 */
class TvPlayerActivity : FragmentActivity() {

    private lateinit var binding: ActivityTvPlayerBinding
    /**
     * Created in onCreate. It holds the player instance, which is created on the first surface,
     * reused for later surfaces and released in onDestroy.
     */
    private lateinit var playManager: PlayManager

    /**
     * Resolved on first use from the App singleton. Only loadVodInfo uses it.
     */
    private val vodRepository: VodRepository by lazy { App.getInstance().vodRepository }

    private var currentVod: Vod? = null
    /**
     * 0 means no vod. Outside SMB mode that finishes the activity, and it disables every history
     * read and write.
     */
    var vodId = 0
    private var vodName = ""
    /**
     * Index into the active episode list: the URLs of playSources[currentSourceIndex] when that
     * source exists, otherwise playUrls. Every episode change updates this first and then calls
     * startPlayback.
     */
    private var currentEpisodeIndex = 0
    /**
     * Read only from the intent here. When it is out of range for playSources, the code falls back
     * to playUrls.
     */
    private var currentSourceIndex = 0
    private var playUrls: List<PlayUrl> = emptyList()
    private var playSources: List<PlaySource> = emptyList()

    // 是否由上游显式指定初始集数（从选集页进入），如果是，则仅在同一集时恢复历史播放进度
    private var hasExplicitEpisodeIndex = false

    // 网络播放模式（SMB共享播放）
    private var isNetworkPlayMode = false

    // 控制条隐藏
    private val handler = Handler(Looper.getMainLooper())
    private var hideControlsRunnable: Runnable? = null
    /**
     * Starts true because initControls calls showControls; onCreate then forces it to false.
     */
    private var isControlsVisible = true

    // 快进/快退间隔
    private val SEEK_TIME_MS = 15000L

    // 长按快进/快退
    private var longPressRunnable: Runnable? = null
    /**
     * At 15 s per step, holding a direction key moves the preview about 75 s per second of hold (5
     * steps of 15 s).
     */
    private val LONG_PRESS_INTERVAL = 200L // 每 200ms 跳一次
    private var isLongPressing = false
    /**
     * -1 is the sentinel checked by commitSeek; any value of 0 or more is a pending target in
     * milliseconds.
     */
    private var previewPosition = -1L // 预览位置，-1表示未操作
    private var isPreviewMode = false // 是否处于预览模式

    // 选集对话框
    private var episodeDialog: AlertDialog? = null

    // 播放速度控制
    private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * Must stay within 0..5 of PLAYBACK_SPEEDS; index 2 selects 1.0f.
     */
    private var currentSpeedIndex = 2 // 默认1.0x

    // SurfaceView 的 Surface 已创建完毕，可以开始播放
    private var isSurfaceCreated = false
    // 加载后的首次起播不重置已保存的播放进度
    private var isFirstEpisodePlayAfterLoad = true
    // Surface 就绪前暂存的点播地址，待就绪后再开始播放
    private var pendingPlayUrl: String? = null
    // 待恢复的本地记录播放位置，播放器就绪后跳转
    private var pendingResumePositionMs = 0L
    // Activity 是否已经完成首次自动起播
    private var isInitialPlaybackDispatched = false

    /**
     * Registered under the tag "TvPlayerActivity" in onCreate and removed by the same tag in
     * onDestroy. Toasts go through runOnUiThread so they run on the main thread whatever thread
     * delivers the change.
     */
    private val networkStateListener = object : NetworkUtils.NetworkStateListener {
        override fun onNetworkTypeChanged(oldType: NetworkUtils.NetworkType, newType: NetworkUtils.NetworkType) {
            Log.d("TvPlayerActivity", "Network changed: $oldType -> $newType")
            runOnUiThread {
                when (newType) {
                    NetworkUtils.NetworkType.WIFI -> {
                        Toast.makeText(this@TvPlayerActivity, "已切换到WiFi网络", Toast.LENGTH_SHORT).show()
                    }
                    NetworkUtils.NetworkType.MOBILE -> {
                        Toast.makeText(this@TvPlayerActivity, "当前使用移动数据网络", Toast.LENGTH_SHORT).show()
                    }
                    NetworkUtils.NetworkType.NONE -> {
                        Toast.makeText(this@TvPlayerActivity, "网络已断开", Toast.LENGTH_SHORT).show()
                    }
                    else -> {}
                }
            }
        }

        // Speed changes are ignored.
        override fun onNetworkSpeedChanged(speedMbps: Double) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Music is paused before the layout is inflated, so it stops even if this activity later
        // finishes because of an invalid id.
        if (MusicSettingsManager.getInstance(this).isPauseMusicOnVideoPlay) {
            MusicPlayerManager.getInstance(this).pause()
        }
        binding = ActivityTvPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        playManager = PlayManager(this)

        // 初始化网络状态监听
        NetworkUtils.initialize(this)
        NetworkUtils.addListener("TvPlayerActivity", networkStateListener)

        // 保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 全屏 - 隐藏状态栏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 获取传递过来的参数
        vodId = intent.getIntExtra(EXTRA_VOD_ID, 0)
        // A missing name becomes "", which saveLocalWatchProgress uses only when the loaded vod
        // has no name.
        vodName = intent.getStringExtra(EXTRA_VOD_NAME) ?: ""
        currentEpisodeIndex = intent.getIntExtra(EXTRA_EPISODE_INDEX, 0)
        currentSourceIndex = intent.getIntExtra(EXTRA_SOURCE_INDEX, 0)
        // hasExtra separates an explicit episode 0 from the default 0 that getIntExtra returns
        // when the extra is absent.
        hasExplicitEpisodeIndex = intent.hasExtra(EXTRA_EPISODE_INDEX)

        // 检查是否是网络播放模式（SMB）
        val isSmbPlay = intent.getBooleanExtra(EXTRA_IS_NETWORK_PLAY, false)
        val playUrl = intent.getStringExtra(EXTRA_PLAY_URL)

        // The safe cast turns a missing or non-list extra into an empty list, so the episode
        // helpers only ever see an empty list instead of null.
        playUrls = (intent.getSerializableExtra(EXTRA_PLAY_URLS) as? List<PlayUrl>) ?: emptyList()
        playSources = (intent.getSerializableExtra(EXTRA_PLAY_SOURCES) as? List<PlaySource>) ?: emptyList()

        // 初始化播放器视图
        initSurfaceView()

        // 初始化控制条
        initControls()

        // SMB mode needs both the flag and a non-empty URL. Otherwise the intent is treated as
        // episode mode, which requires a non-zero vodId.
        if (isSmbPlay && !playUrl.isNullOrEmpty()) {
            // SMB 网络播放模式
            isNetworkPlayMode = true
            setupNetworkPlayMode(playUrl)
        } else {
            // 普通模式
            if (vodId == 0) {
                Toast.makeText(this, "影片ID无效", Toast.LENGTH_SHORT).show()
                finish()
                // Returning here skips the overlay reset below, which does not matter because the
                // activity is finishing.
                return
            }

            // 加载影片详情
            loadVodInfo()
        }

        // 默认隐藏控制层（黑屏时不显示）
        binding.controlsOverlay.visibility = View.GONE
        binding.controlsOverlay.alpha = 0f
        // showControls in initControls already posted the 5 s hide runnable. It is now a no-op
        // because it checks this flag.
        isControlsVisible = false

        // 设置焦点到播放区域
        binding.surfaceView.requestFocus()
    }

    /**
     * The surface callback, not onCreate, decides when playback starts. Nothing reaches the player
     * before a surface exists.
     */
    private fun initSurfaceView() {
        binding.surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                isSurfaceCreated = true
                initPlayer(holder)
                // 可能已有挂起的播放地址，直接开始
                pendingPlayUrl?.let {
                    // A URL parked by playVideo, such as the SMB URL from onCreate, takes priority
                    // over the history restore.
                    playVideoInternal(it)
                    pendingPlayUrl = null
                } ?: run {
                    // isInitialPlaybackDispatched is set before the call, so the history restore
                    // runs only for the first surface. Later surfaces resume the current media.
                    if (isInitialPlaybackDispatched) {
                        // A later surface, for example after returning from the background, just
                        // resumes whatever media the player already holds.
                        playManager.play()
                    } else {
                        isInitialPlaybackDispatched = true
                        startInitialPlayback()
                    }
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isSurfaceCreated = false
                // Detaching prevents the player from rendering into a surface that no longer
                // exists; a new surface is attached by initPlayer.
                playManager.setVideoSurface(null)
            }
        })
    }

    private fun initPlayer(holder: SurfaceHolder) {
        if (playManager.player == null) playManager.createPlayer()
        playManager.setVideoSurface(holder.surface)
    }

    /**
     * Sets the container ratio from the decoded size; 1920×1080 gives 1.777…. A zero width or
     * height, before the size is known, leaves the ratio unchanged.
     */
    private fun updateVideoAspectRatio() {
        val vw = playManager.videoWidth
        val vh = playManager.videoHeight
        if (vw > 0 && vh > 0) {
            val ratio = vw.toFloat() / vh
            binding.videoContainer.setAspectRatio(ratio)
        }
    }

    private var progressUpdateRunnable: Runnable? = null
    private var lastProgressSaveTimeMs = 0L
    private val PROGRESS_UPDATE_INTERVAL = 1000L // 1秒更新一次
    private val PROGRESS_SAVE_INTERVAL_MS = 5000L // 每隔5秒保存一次进度到数据库

    /**
     * Resetting the save timestamp to 0 makes the first tick save at once if playing, since now −
     * 0 ≥ 5000. Removing before posting keeps one loop even though both STATE_READY and
     * onIsPlayingChanged call this.
     */
    private fun startProgressUpdate() {
        lastProgressSaveTimeMs = 0L
        progressUpdateRunnable?.let {
            handler.removeCallbacks(it)
            handler.post(it) // 立即执行一次，不等待延迟
        }
    }

    private fun stopProgressUpdate() {
        progressUpdateRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun initControls() {
        // 返回按钮
        binding.btnBack.setOnClickListener { finishWithResult() }

        // 播放/暂停按钮
        binding.btnPlayPause.setOnClickListener { togglePlayPause() }

        // 上一集/下一集按钮
        binding.btnPrevious.setOnClickListener { playPreviousEpisode() }
        binding.btnNext.setOnClickListener { playNextEpisode() }

        // 选集按钮
        binding.btnEpisodeList.setOnClickListener { showEpisodeList() }

        // SeekBar 拖动
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Remembers whether to resume after a drag, because dragging pauses the player.
            private var wasPlaying = false

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val dur = playManager.duration
                    if (dur > 0) {
                        // Treats progress as a percentage of the duration. For example, progress
                        // 25 with a duration of 1,200,000 ms seeks to 300,000 ms.
                        val newPos = progress * dur / 100
                        playManager.seekTo(newPos)
                        updateProgressUI(newPos, dur)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Pausing during the drag stops playback from moving the bar under the user's
                // touch.
                wasPlaying = playManager.isPlaying()
                playManager.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (wasPlaying) playManager.play()
            }
        })

        // 自动隐藏控制条
        hideControlsRunnable = Runnable {
            if (isControlsVisible) {
                hideControls()
            }
        }

        // 进度更新
        progressUpdateRunnable = Runnable {
            updateProgress()
            // The runnable reschedules itself every second until stopProgressUpdate removes it.
            handler.postDelayed(progressUpdateRunnable!!, PROGRESS_UPDATE_INTERVAL)
        }

        showControls()
    }

    private fun updateProgress() {
        val currentPos = playManager.currentPosition
        val duration = playManager.duration
        if (duration > 0) {
            updateProgressUI(currentPos, duration)
        }
        // 定期存储播放进度到数据库（网络播放模式不存储）
        if (!isNetworkPlayMode && vodId != 0 && playManager.isPlaying()) {
            val now = System.currentTimeMillis()
            // Throttle: with saves at t=10,000 ms, ticks at 11,000–14,000 are skipped and the tick
            // at 15,000 saves again.
            if (now - lastProgressSaveTimeMs >= PROGRESS_SAVE_INTERVAL_MS) {
                lastProgressSaveTimeMs = now
                saveLocalWatchProgress()
            }
        }
    }

    /**
     * Callers pass a positive duration. Position 300,000 of 1,200,000 ms sets the bar to 25.
     */
    private fun updateProgressUI(currentPos: Long, duration: Long) {
        binding.tvCurrentTime.text = formatTime(currentPos)
        binding.tvTotalTime.text = formatTime(duration)
        binding.seekBar.progress = (currentPos * 100 / duration).toInt()
    }

    private fun formatTime(ms: Long): String = PlayManager.formatTime(ms)

    /**
     * Resetting the flag here lets the first startPlayback keep the saved history. The detail only
     * supplies the title and episode label; playback itself uses the lists from the intent.
     */
    private fun loadVodInfo() {
        isFirstEpisodePlayAfterLoad = true
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    vodRepository.getVodDetail(vodId)
                }
                // A failed Result is ignored and only thrown exceptions are logged, so the title
                // can stay empty without any message.
                result.onSuccess { vod ->
                    currentVod = vod
                    binding.tvTitle.text = HtmlUtils.sanitizeText(vod.name)
                    updateEpisodeInfo()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * In SMB mode or without a vod there is no history, so playback starts at once. Otherwise the
     * restore must finish first because it can change currentEpisodeIndex.
     */
    private fun startInitialPlayback() {
        if (isNetworkPlayMode || vodId == 0) {
            startPlayback()
            return
        }

        lifecycleScope.launch {
            restoreWatchProgressFromHistory()
            startPlayback()
        }
    }

    /**
     * 从本地观看历史恢复上次的集数与进度。
     * 若上游显式指定了集数，仅当集数一致时才恢复进度。
     */
    private suspend fun restoreWatchProgressFromHistory() {
        if (isNetworkPlayMode || vodId == 0) return
        try {
            val historyEntity = withContext(Dispatchers.IO) {
                AppDatabase.getDatabase(this@TvPlayerActivity)
                    .watchHistoryDao()
                    .getByVodId(vodId)
            } ?: return

            val progress = historyEntity.progress
            val duration = historyEntity.duration
            // Skips records that are too short or nearly finished. 3,000 ms is ignored, and with a
            // duration of 2,700,000 a progress of 2,680,000 falls in the last 30 s and is ignored
            // too.
            if (progress < 5000L) return
            if (duration > 0L && progress >= duration - 30_000L) return

            // History is matched by episode name against the current source's names, not by index,
            // so renamed or reordered lists find no match.
            val episodeName = historyEntity.episodeName ?: return
            val episodeNames = getEpisodeNames()
            if (episodeNames.isEmpty()) return

            val lastEpisodeIndex = episodeNames.indexOf(episodeName)
            if (lastEpisodeIndex < 0) return

            // An explicit episode from the caller is never overridden; its position is restored
            // only when it is the saved episode. Without one, the saved episode is selected as
            // well.
            if (hasExplicitEpisodeIndex) {
                // 上游已经明确指定了集数，只有目标集一致时才恢复进度
                if (lastEpisodeIndex == currentEpisodeIndex) {
                    pendingResumePositionMs = progress
                }
            } else {
                currentEpisodeIndex = lastEpisodeIndex
                pendingResumePositionMs = progress
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same list choice as getCurrentPlayUrl, filling null or empty names with a 1-based
     * label; the third entry becomes "第3集".
     */
    private fun getEpisodeNames(): List<String> {
        val urls: List<PlaySourceUrl> = playSources.getOrNull(currentSourceIndex)?.urls
            ?: playUrls.map { PlaySourceUrl(it.name, it.url) }
        return urls.mapIndexed { i, u -> u.name?.takeIf { it.isNotEmpty() } ?: "第${i + 1}集" }
    }

    private fun getCurrentEpisodeName(): String {
        val names = getEpisodeNames()
        // An index beyond the list falls back to "正片".
        return names.getOrNull(currentEpisodeIndex) ?: "正片"
    }

    private suspend fun persistWatchProgressToDb(
        targetVodId: Int,
        targetVodName: String,
        targetVodPic: String?,
        episodeName: String,
        progress: Long,
        duration: Long,
    ) {
        // NonCancellable lets the write finish even if lifecycleScope is cancelled, as it is when
        // the activity is destroyed.
        withContext(NonCancellable + Dispatchers.IO) {
            try {
                val dao = AppDatabase.getDatabase(this@TvPlayerActivity).watchHistoryDao()
                // Passes the existing row's id, or 0 when there is none, so the vod's history
                // stays tied to its current row.
                val existed = dao.getByVodId(targetVodId)
                val history = WatchHistoryEntity(
                    id = existed?.id ?: 0,
                    vodId = targetVodId,
                    vodName = targetVodName,
                    vodPic = targetVodPic,
                    episodeName = episodeName,
                    progress = progress,
                    duration = duration,
                    lastWatchTime = System.currentTimeMillis(),
                )
                dao.insert(history)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupNetworkPlayMode(smbUrl: String) {
        binding.tvTitle.text = vodName
        binding.tvEpisodeInfo.text = "SMB共享播放"
        // SMB mode has a single URL, so the episode list button is hidden.
        binding.btnEpisodeList.visibility = View.GONE
        playVideo(smbUrl)
    }

    private fun startPlayback() {
        // Only the first call after loading keeps the stored progress. Each later call comes after
        // currentEpisodeIndex has changed, so the reset writes the new episode's name with
        // progress and duration 0.
        val isFirstEpisode = isFirstEpisodePlayAfterLoad
        isFirstEpisodePlayAfterLoad = false
        if (!isFirstEpisode) {
            saveLocalWatchProgress(reset = true)
        }
        val playUrl = getCurrentPlayUrl()
        // The empty URL leaves the player untouched, so whatever was playing continues.
        if (playUrl.isEmpty()) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show()
            return
        }
        playVideo(playUrl)
    }

    /**
     * 播放入口：若 Surface 尚未创建好，则缓存待会再播放；
     * 若已就绪则立即交给 playManager 处理。
     */
    private fun playVideo(url: String) {
        // Only the latest URL is kept; a second call before the surface exists replaces the first.
        if (!isSurfaceCreated) {
            pendingPlayUrl = url
            binding.progressBar.visibility = View.VISIBLE
            return
        }
        playVideoInternal(url)
    }

    /**
     * Each call builds a new callback, so state changes are handled by the closure of the latest
     * request.
     */
    private fun playVideoInternal(url: String) {
        binding.progressBar.visibility = View.VISIBLE
        val callback = object : PlayManager.PlayerCallback {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> binding.progressBar.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        binding.progressBar.visibility = View.GONE
                        updatePlayPauseIcon()
                        // The resume position is cleared before seeking, so later READY states
                        // after buffering or seeks do not jump back to it.
                        if (pendingResumePositionMs > 0L) {
                            val resumePosition = pendingResumePositionMs
                            pendingResumePositionMs = 0L
                            playManager.seekTo(resumePosition)
                        }
                        startProgressUpdate()
                        updateVideoAspectRatio()
                    }
                    // At the end of media the next episode starts. On the last episode this only
                    // shows a toast.
                    Player.STATE_ENDED -> playNextEpisode()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseIcon()
                if (isPlaying) startProgressUpdate() else stopProgressUpdate()
            }

            override fun onPlayerError(error: PlaybackException) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@TvPlayerActivity, "播放错误: ${error.message}", Toast.LENGTH_LONG).show()
            }

            override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {
                updateVideoAspectRatio()
            }
        }

        // 根据URL类型选择播放方式
        if (url.startsWith("smb://")) {
            // SMB播放
            playManager.playSmbVideo(url, callback)
            updateEpisodeInfo()
        } else {
            // 普通网络播放
            val episodeName = if (playUrls.isNotEmpty() && currentEpisodeIndex < playUrls.size) {
                playUrls[currentEpisodeIndex].name?.takeIf { it.isNotEmpty() }
                    ?: "第${currentEpisodeIndex + 1}集"
            } else "正片"
            playManager.playNetworkVideo(url, currentVod, episodeName, callback)
            updateEpisodeInfo()
        }
    }

    /**
     * When sources exist and the index is valid, a null list or an episode index past its end
     * yields "" with no fallback to playUrls. For example, 10 URLs with index 10 give "".
     */
    private fun getCurrentPlayUrl(): String = when {
        playSources.isNotEmpty() && currentSourceIndex < playSources.size -> {
            val sourceData = playSources[currentSourceIndex]
            val progUrls = sourceData.urls
            if (progUrls != null && currentEpisodeIndex < progUrls.size) {
                progUrls[currentEpisodeIndex].url
            } else ""
        }
        playUrls.isNotEmpty() && currentEpisodeIndex < playUrls.size -> playUrls[currentEpisodeIndex].url
        else -> ""
    }

    private fun togglePlayPause() {
        playManager.togglePlayPause()
        showControls()
    }

    private fun updatePlayPauseIcon() {
        binding.btnPlayPause.setImageResource(
            if (playManager.isPlaying()) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    private fun playPreviousEpisode() {
        if (currentEpisodeIndex > 0) {
            currentEpisodeIndex--
            startPlayback()
        } else {
            Toast.makeText(this, "已经是第一集", Toast.LENGTH_SHORT).show()
        }
    }

    private fun playNextEpisode() {
        val totalEpisodes = if (playSources.isNotEmpty() && currentSourceIndex < playSources.size) {
            // A source whose urls are null counts as 0 episodes, so next never advances.
            playSources[currentSourceIndex].urls?.size ?: 0
        } else {
            playUrls.size
        }
        if (currentEpisodeIndex < totalEpisodes - 1) {
            currentEpisodeIndex++
            startPlayback()
        } else {
            Toast.makeText(this, "已经是最后一集", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * TV 端选集列表 - 带焦点指示
     */
    private fun showEpisodeList() {
        // 如果已经在显示，直接隐藏
        if (episodeDialog != null && episodeDialog?.isShowing == true) {
            episodeDialog?.dismiss()
            episodeDialog = null
            return
        }
        
        // Null URLs from the source become an empty list, which makes the dialog silently not
        // open.
        val urls: List<PlaySourceUrl> = if (playSources.isNotEmpty() &&
            currentSourceIndex < playSources.size) {
            playSources[currentSourceIndex].urls ?: emptyList()
        } else {
            playUrls.map { PlaySourceUrl(it.name, it.url) }
        }

        if (urls.isEmpty()) return

        val episodeNames = urls.map { it.name }.toTypedArray()

        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        
        val selectedIndex = currentEpisodeIndex
        val currentEpisodeName = urls.getOrNull(selectedIndex)?.name ?: ""
        episodeDialog = builder
            .setTitle("选择集数 (当前: $currentEpisodeName)")
            .setSingleChoiceItems(
                episodeNames,
                selectedIndex
            ) { dialog, which ->
                if (which != currentEpisodeIndex) {
                    currentEpisodeIndex = which
                    startPlayback()
                }
                dialog.dismiss()
                episodeDialog = null
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                episodeDialog = null
            }
            .setOnDismissListener {
                // Clears the reference however the dialog closes, so the show/hide toggle above
                // sees the real state.
                episodeDialog = null
            }
            .create()
        
        // 给AlertDialog设置按键监听，处理菜单键关闭
        episodeDialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                dialog.dismiss()
                episodeDialog = null
                true
            } else {
                false
            }
        }
        
        episodeDialog?.show()
    }

    /** 增加播放速度 */
    private fun increasePlaybackSpeed() {
        // Clamped at both ends: pressing up at 2.0x or down at 0.5x does nothing.
        if (currentSpeedIndex < PLAYBACK_SPEEDS.size - 1) {
            currentSpeedIndex++
            setPlaybackSpeed(PLAYBACK_SPEEDS[currentSpeedIndex])
        }
    }

    /** 降低播放速度 */
    private fun decreasePlaybackSpeed() {
        if (currentSpeedIndex > 0) {
            currentSpeedIndex--
            setPlaybackSpeed(PLAYBACK_SPEEDS[currentSpeedIndex])
        }
    }

    /** 设置播放速度 */
    private fun setPlaybackSpeed(speed: Float) {
        playManager.setPlaybackSpeed(speed)
        Toast.makeText(this, "播放速度: ${speed}x", Toast.LENGTH_SHORT).show()
    }

    /** 循环切换播放速度 */
    private fun cyclePlaybackSpeed() {
        // 循环切换到下一个速度
        currentSpeedIndex = (currentSpeedIndex + 1) % PLAYBACK_SPEEDS.size
        setPlaybackSpeed(PLAYBACK_SPEEDS[currentSpeedIndex])
    }

    private fun updateEpisodeInfo() {
        val currentEpisodes = if (playSources.isNotEmpty() && currentSourceIndex < playSources.size) {
            playSources[currentSourceIndex].urls
        } else {
            playUrls
        }
        // Shows a label such as "3 / 12". With zero episodes the text is left as it is, which
        // keeps the "SMB共享播放" label in SMB mode.
        val totalEpisodes = currentEpisodes?.size ?: playUrls.size

        if (totalEpisodes > 0) {
            binding.tvEpisodeInfo.text = "${currentEpisodeIndex + 1} / $totalEpisodes"
        }
    }

    /**
     * Every call restarts the 5 s hide timer, so any key that calls this keeps the controls up.
     */
    private fun showControls() {
        isControlsVisible = true
        binding.controlsOverlay.visibility = View.VISIBLE
        binding.controlsOverlay.animate().alpha(1f).setDuration(200).start()
        binding.btnPlayPause.requestFocus()

        hideControlsRunnable?.let { handler.removeCallbacks(it) }
        hideControlsRunnable?.let { handler.postDelayed(it, 5000) }
    }

    private fun hideControls() {
        isControlsVisible = false
        // GONE is set only when the 200 ms fade ends, so the overlay stays laid out during the
        // fade.
        binding.controlsOverlay.animate().alpha(0f).setDuration(200).withEndAction {
            binding.controlsOverlay.visibility = View.GONE
        }.start()
    }

    private fun fastForward() {
        // Both jumps use SEEK_TIME_MS (15,000 ms) and keep the controls visible.
        playManager.fastForward(SEEK_TIME_MS)
        showControls()
    }

    private fun rewind() {
        playManager.rewind(SEEK_TIME_MS)
        showControls()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("TvPlayerActivity", "onKeyDown: keyCode=$keyCode, event=$event")

        // 如果选集对话框正在显示，让对话框处理按键
        if (episodeDialog?.isShowing == true) {
            // While the episode dialog is showing, back and menu codes close it. Other keys
            // continue to the handling below.
            when (keyCode) {
                // 返回键、菜单键、遥控器菜单按钮 - 关闭对话框
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_MENU,
                139 -> {
                    episodeDialog?.dismiss()
                    episodeDialog = null
                    return true
                }
            }
        }

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The first back press only hides the controls; a back press with them hidden
                // returns the episode index and exits.
                if (isControlsVisible) hideControls() else finishWithResult()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // 确认键：播放/暂停
                togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // 长按左键：连续快退
                if (event?.repeatCount == 0) {
                    startRewind()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // 长按右键：连续快进
                if (event?.repeatCount == 0) {
                    startFastForward()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // 上键：循环切换播放速度
                cyclePlaybackSpeed()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // 下键：显示选集列表
                if (episodeDialog == null || episodeDialog?.isShowing != true) {
                    showEpisodeList()
                }
                return true
            }
            KeyEvent.KEYCODE_MENU, 139 -> {
                // 菜单键或遥控器菜单按钮：显示选集
                Log.d("TvPlayerActivity", "菜单键按下，显示选集")
                showEpisodeList()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The seek is committed before stopLongPress, because stopLongPress resets
            // previewPosition to -1 and commitSeek would then do nothing.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // 松开左右键：确认跳转
                if (isPreviewMode) {
                    commitSeek()
                }
                stopLongPress()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The first step is immediate and later steps follow every 200 ms. From 60,000 ms the preview
     * shows 75,000 at once and 90,000 after 200 ms; the player seeks only on key up.
     */
    private fun startFastForward() {
        isLongPressing = true
        isPreviewMode = true
        previewPosition = playManager.currentPosition
        showControls()
        previewFastForward()
        longPressRunnable = Runnable {
            if (isLongPressing) {
                previewFastForward()
                // Reschedules itself until stopLongPress clears isLongPressing and removes the
                // callback.
                handler.postDelayed(longPressRunnable!!, LONG_PRESS_INTERVAL)
            }
        }
        handler.postDelayed(longPressRunnable!!, LONG_PRESS_INTERVAL)
    }

    private fun startRewind() {
        isLongPressing = true
        isPreviewMode = true
        previewPosition = playManager.currentPosition
        showControls()
        previewRewind()
        longPressRunnable = Runnable {
            if (isLongPressing) {
                previewRewind()
                handler.postDelayed(longPressRunnable!!, LONG_PRESS_INTERVAL)
            }
        }
        handler.postDelayed(longPressRunnable!!, LONG_PRESS_INTERVAL)
    }

    private fun previewFastForward() {
        val dur = playManager.duration
        // Clamped to the duration, so holding past the end stops there.
        previewPosition = minOf(previewPosition + SEEK_TIME_MS, dur)
        updateProgressUI(previewPosition, dur)
        showPreviewIndicator("+15s")
    }

    private fun previewRewind() {
        val dur = playManager.duration
        // Clamped at 0, so holding past the start stops at the beginning.
        previewPosition = maxOf(previewPosition - SEEK_TIME_MS, 0L)
        updateProgressUI(previewPosition, dur)
        showPreviewIndicator("-15s")
    }

    private fun showPreviewIndicator(text: String) {
        // Overwrites the current-time label with the preview position.
        binding.tvCurrentTime.text = formatTime(previewPosition)
    }

    private fun commitSeek() {
        if (previewPosition >= 0) {
            playManager.seekTo(previewPosition)
            previewPosition = -1
            isPreviewMode = false
        }
    }

    private fun stopLongPress() {
        isLongPressing = false
        isPreviewMode = false
        previewPosition = -1
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * Before the first surface exists, surfaceCreated starts playback instead.
     */
    override fun onResume() {
        super.onResume()
        if (isSurfaceCreated) {
            playManager.play()
        }
    }

    /**
     * 将当前集的播放进度保存到本地观看历史；reset 为 true 时进度与时长记为 0
     */
    private fun saveLocalWatchProgress(reset: Boolean = false) {
        // Values are read from the player on the main thread now; only the database write runs in
        // the coroutine.
        if (isNetworkPlayMode || vodId == 0) return
        val targetVodId = vodId
        val targetVodName = currentVod?.name?.takeIf { it.isNotEmpty() } ?: vodName
        val targetVodPic = currentVod?.pic
        val episodeName = getCurrentEpisodeName()
        val progress = if (reset) 0L else playManager.currentPosition
        val duration = if (reset) 0L else playManager.duration
        lifecycleScope.launch {
            persistWatchProgressToDb(
                targetVodId = targetVodId,
                targetVodName = targetVodName,
                targetVodPic = targetVodPic,
                episodeName = episodeName,
                progress = progress,
                duration = duration,
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing first fixes the position that is saved. The 5,000 ms threshold mirrors the
        // restore rule that ignores shorter progress.
        playManager.pause()
        if (!isNetworkPlayMode && vodId != 0) {
            val position = playManager.currentPosition
            if (position > 5000) {
                saveLocalWatchProgress()
            }
        }
    }

    override fun onDestroy() {
        // 关闭时把最后的播放进度也落一次库
        if (!isNetworkPlayMode && vodId != 0) {
            val position = playManager.currentPosition
            if (position > 5000) {  // 至少播放5秒
                saveLocalWatchProgress()
            }
        }
        super.onDestroy()
        NetworkUtils.removeListener("TvPlayerActivity")
        hideControlsRunnable?.let { handler.removeCallbacks(it) }
        stopLongPress()
        stopProgressUpdate()
        // Released last, after the timers are removed, so no runnable touches a released player.
        playManager.releasePlayer()
    }

    private fun finishWithResult() {
        // 返回当前集数给上一个页面
        val resultIntent = Intent().apply {
            // Callers read this key to sync their episode selection; it reflects any episode
            // changes made here.
            putExtra(RESULT_EPISODE_INDEX, currentEpisodeIndex)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    companion object {
        /**
         * Intent keys shared with callers. EXTRA_EPISODE_INDEX matters by its presence as well as
         * its value.
         */
        const val EXTRA_VOD_ID = "vod_id"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_EPISODE_INDEX = "episode_index"
        const val EXTRA_SOURCE_INDEX = "source_index"
        const val EXTRA_PLAY_URLS = "play_urls"
        const val EXTRA_PLAY_SOURCES = "play_sources"

        // 播放结果返回
        const val RESULT_EPISODE_INDEX = "result_episode_index"

        // 网络播放模式（用于SMB共享）
        const val EXTRA_IS_NETWORK_PLAY = "is_network_play"
        /**
         * Used only together with EXTRA_IS_NETWORK_PLAY.
         */
        const val EXTRA_PLAY_URL = "play_url"  // 直接播放的URL（用于网络播放）
    }
}
