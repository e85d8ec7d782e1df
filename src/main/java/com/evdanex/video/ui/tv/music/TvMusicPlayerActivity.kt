/*
 * Shows a full-screen TV player that mirrors and drives a shared MusicPlayerManager. onCreate
 * paints the current song, play state, mode and progress from the manager, then registers
 * playerListener and starts a 500 ms main-Handler poll; listener callbacks and the poll both end
 * in the same helpers, such as updateProgressUI and highlightLyricLine. Play state drives two
 * animations: the vinyl container spins while playing, and the tonearm swings between a lifted
 * angle and a sweep that follows progress. D-pad keys move focus or seek, and the menu key opens a
 * playlist dialog whose actions call the manager and rebuild the list.
 */
package com.evdanex.video.ui.tv.music

import android.animation.ObjectAnimator
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.R
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.player.LyricParser
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.PlayerStateChangeListener
import com.bumptech.glide.Glide

/**
 * TV端音乐播放器详细控制界面
 * 全屏显示歌词列表（上下滚动）、歌曲信息（歌名、歌手）、
 * 专辑封面（带旋转动画）、以及各项播放控制按钮。
 *
 * 遥控器（D-pad）支持：
 * - 左右键：调节按钮焦点 / 快进快退（焦点在进度条时）
 * - 确定键：触发当前聚焦按钮的点击事件
 * - 上键：关闭播放器
 * - 菜单键：打开播放列表
 * - 返回键：关闭播放器
 */
class TvMusicPlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TvMusicPlayerActivity"
        /**
         * Period of progressRunnable, and so also the rate at which updateTonearmProgress moves
         * the tonearm; that is why that method sets rotation directly instead of animating.
         */
        private const val PROGRESS_UPDATE_INTERVAL_MS = 500L
        /**
         * Step for each left or right D-pad press on the seek bar, used by seekBackward and
         * seekForward and clamped there to 0 and to the track duration.
         */
        private const val SEEK_STEP_MS = 5000L
    }

    /**
     * Assigned in onCreate before any other use. Every control, listener and playlist action reads
     * state from this one manager and sends commands to it, so the screen keeps no copy of its own
     * of the playlist or the position.
     */
    private lateinit var playerManager: MusicPlayerManager

    // UI 控件
    private lateinit var ivAlbumCover: ImageView
    private lateinit var tvSongName: TextView
    private lateinit var tvArtistName: TextView
    private lateinit var llLyricsContainer: LinearLayout
    private lateinit var svLyrics: ScrollView
    private lateinit var btnPlayMode: ImageView
    private lateinit var btnPrevious: ImageView
    private lateinit var btnPlayPause: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnPlaylist: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var btnBack: ImageView
    private lateinit var controlsContainer: View // 底部控制区域容器

    // 黑胶唱片与唱针控件
    private lateinit var flVinylContainer: FrameLayout
    /**
     * Rotated around the pivot set in setupTonearmPivot. Its rotation is written by two
     * ObjectAnimators and also directly by updateTonearmProgress and the seek bar listener; each
     * direct writer cancels tonearmAnimator first so that a running animation cannot overwrite the
     * value on its next frame.
     */
    private lateinit var ivTonearm: ImageView

    // 专辑封面旋转动画
    private var vinylAnimator: ObjectAnimator? = null
    // 当前累积的旋转角度（用于平滑暂停/恢复）
    private var currentRotationAngle: Float = 0f

    // 唱针动画
    private var tonearmAnimator: ObjectAnimator? = null

    // 进度条
    private var isSeeking = false
    /**
     * Bound to the main looper, so progressRunnable and the view updates it makes always run on
     * the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 歌词相关
    private val lyricTextViews = mutableListOf<TextView>()
    /**
     * Index into lyricTextViews of the highlighted row, or -1 when no row is highlighted.
     * buildLyricsView and the clearing paths in updateMusicInfo reset it to -1, so the next
     * highlightLyricLine call is not skipped as a repeat and does not try to un-highlight a row
     * from an old list.
     */
    private var currentLyricIndex = -1

    // 唱针动画角度（抬起-52.5°，开始播放-33°，结束-17°）
    private val tonearmLiftedAngle = -52.5f
    private val tonearmPlayStartAngle = -33f
    /**
     * With a start of -33 and an end of -17, the sweep constant is -16, so angle = -33 - progress
     * * (-16) = -33 + 16 * progress. The arm therefore moves from -33 at the start of a track to
     * -17 at its end; progress 0.25 gives -29.
     */
    private val tonearmPlayEndAngle = -17f
    // 唱针扫过的总角度范围
    private val tonearmSweepAngle = tonearmPlayStartAngle - tonearmPlayEndAngle // -16度

    // 播放列表对话框
    private var playlistDialog: Dialog? = null

    /**
     * The order matters. Views must be bound before setupListeners and the first paint use them.
     * The first paint reads the manager directly because no callback has arrived yet. Vinyl and
     * tonearm are started here only when playback is already running; otherwise they would stay
     * still until the next playback-state callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_music_player)

        playerManager = MusicPlayerManager.getInstance(this)

        initViews()
        setupListeners()

        // 初始化显示当前状态
        updateMusicInfo(playerManager.currentMusic)
        updatePlayPauseIcon(playerManager.isPlaying)
        updatePlayModeIcon(playerManager.playMode)
        updateProgress()

        // 初始化时同步唱针和黑胶状态
        if (playerManager.isPlaying) {
            startVinylRotation()
            moveTonearmToRecord()
        }

        // 注册监听器
        playerManager.addListener(playerListener)
        // The listener is registered after the first paint, so callbacks update views that already
        // show a consistent state. startProgressUpdate clears any pending run first, so the call
        // from onResume that follows does not create a second loop.
        startProgressUpdate()
    }

    /**
     * Binds every lateinit view field. Any method that reads one of these fields before this call
     * would throw UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        ivAlbumCover = findViewById(R.id.iv_album_cover)
        tvSongName = findViewById(R.id.tv_song_name)
        tvArtistName = findViewById(R.id.tv_artist_name)
        llLyricsContainer = findViewById(R.id.ll_lyrics_container)
        svLyrics = findViewById(R.id.sv_lyrics)
        btnPlayMode = findViewById(R.id.btn_play_mode)
        btnPrevious = findViewById(R.id.btn_previous)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnNext = findViewById(R.id.btn_next)
        btnPlaylist = findViewById(R.id.btn_playlist)
        seekBar = findViewById(R.id.seek_bar)
        tvCurrentTime = findViewById(R.id.tv_current_time)
        tvTotalTime = findViewById(R.id.tv_total_time)
        controlsContainer = findViewById(R.id.controls_container)

        // 黑胶唱片与唱针控件
        flVinylContainer = findViewById(R.id.fl_vinyl_container)
        ivTonearm = findViewById(R.id.iv_tonearm)

        // 调试：检查textview是否早期被隐藏
        Log.d(TAG, "initViews: tvSongName=$tvSongName, tvArtistName=$tvArtistName")
        Log.d(TAG, "initViews: tvSongName visibility=${tvSongName.visibility}, tvArtistName visibility=${tvArtistName.visibility}")

        // 设置唱针旋转轴心（元素宽度90%，高度20%）
        // 使用ViewTreeObserver确保布局完成后再设置pivot
        setupTonearmPivot()
    }

    /**
     * Wires the control row, the seek bar drag, and the seek bar's own D-pad handling. Only the
     * seek bar's callbacks change UI state here; the button clicks send commands to the manager
     * and rely on listener callbacks for the visible result.
     */
    private fun setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener { finish() }

        // 播放模式切换
        btnPlayMode.setOnClickListener { togglePlayMode() }

        // 上一首
        btnPrevious.setOnClickListener { playerManager.previous() }

        // 播放/暂停
        btnPlayPause.setOnClickListener {
            // The choice is made from the manager's state at the moment of the click. The icon and
            // the animations are not changed here but in onPlaybackStateChanged.
            if (playerManager.isPlaying) {
                playerManager.pause()
            } else {
                playerManager.resume()
            }
        }

        // 下一首
        btnNext.setOnClickListener { playerManager.next() }

        // 播放列表
        btnPlaylist.setOnClickListener { showPlaylistDialog() }

        // 进度条拖动
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser filters out the programmatic updates made by updateProgressUI, so only
                // user changes preview the time. Progress is a 0 to 100 percentage: with progress
                // 25 and a 200000 ms track, position = 0.25 * 200000 = 50000 ms, which shows as
                // 00:50.
                if (fromUser) {
                    val duration = playerManager.duration
                    if (duration > 0) {
                        val position = (progress.toDouble() / 100.0 * duration).toLong()
                        tvCurrentTime.text = formatTime(position)
                    }
                    // 拖动时让唱针跟随移动
                    if (playerManager.isPlaying) {
                        // The running tonearm animation is cancelled so it cannot overwrite this
                        // direct rotation. The formula is the same as in updateTonearmProgress, so
                        // progress 50 gives -33 + 16 * 0.5 = -25 degrees.
                        tonearmAnimator?.cancel()
                        val clampedProgress = progress.coerceIn(0, 100)
                        val currentAngle = tonearmPlayStartAngle - (clampedProgress / 100f) * tonearmSweepAngle
                        ivTonearm.rotation = currentAngle
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // While this flag is true, onPositionChanged, progressRunnable and
                // updateProgressUI all leave the seek bar and the tonearm alone, so they do not
                // jump back under the user's finger.
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                val duration = playerManager.duration
                if (duration > 0) {
                    // The actual seek happens only on release and uses the same percentage math as
                    // the preview. When the duration is zero or negative, nothing is sought.
                    val position = (seekBar!!.progress.toDouble() / 100.0 * duration).toLong()
                    playerManager.seekTo(position)
                }
            }
        })

        // 遥控器左右键在进度条上快退/快进
        seekBar.setOnKeyListener { _, keyCode, event ->
            when {
                // Only key-down is acted on, so each press seeks once and the matching key-up is
                // reported as not handled. Returning true for left and right consumes the key
                // before the SeekBar's own key handling could change its progress.
                event.action != KeyEvent.ACTION_DOWN -> false
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    seekBackward()
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    seekForward()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * 播放器状态变化监听器
     */
    private val playerListener = object : PlayerStateChangeListener {
        // Play state drives both the icon and the animations. On pause the vinyl is paused at its
        // current angle rather than reset, and the tonearm animates from wherever it is to the
        // lifted angle.
        override fun onPlaybackStateChanged(isPlaying: Boolean) {
            updatePlayPauseIcon(isPlaying)
            if (isPlaying) {
                startVinylRotation()
                moveTonearmToRecord()
            } else {
                pauseVinylRotation()
                moveTonearmAway()
            }
        }

        override fun onPositionChanged(positionMs: Long, durationMs: Long) {
            // Positions pushed while the user is dragging are dropped; the drag preview owns the
            // time label and the seek bar until onStopTrackingTouch.
            if (!isSeeking) {
                updateProgressUI(positionMs, durationMs)
            }
        }

        override fun onMusicChanged(music: Music?) {
            updateMusicInfo(music)
        }

        override fun onPlayModeChanged(mode: PlayMode) {
            // This callback and the two below post through runOnUiThread, which runs the block at
            // once when already on the UI thread and otherwise queues it on the main thread.
            runOnUiThread { updatePlayModeIcon(mode) }
        }

        override fun onLyricLineChanged(line: LyricLine?) {
            runOnUiThread { highlightLyricLine(line) }
        }

        override fun onLyricLoaded(lines: List<LyricLine>) {
            Log.d(TAG, "onLyricLoaded: 歌词加载完成，共${lines.size}行")
            // 歌词加载完成后，构建歌词列表视图
            runOnUiThread {
                // Rebuilding resets currentLyricIndex to -1, so the highlight that follows always
                // applies. The manager's current line is preferred. Otherwise the line is found
                // from the current position with LyricParser.getCurrentLine, and when that returns
                // null the first line is highlighted.
                buildLyricsView(lines)
                // 立即高亮当前播放位置的歌词（如果有的话）
                // 优先使用 playerManager 已计算好的当前歌词行
                val currentLine = playerManager.currentLyricLine
                if (currentLine != null) {
                    highlightLyricLine(currentLine)
                } else if (lines.isNotEmpty()) {
                    // 如果 playerManager 还没有歌词行，
                    // 主动根据当前播放位置计算应该高亮的歌词行
                    val currentPosition = playerManager.currentPosition
                    val activeLine = LyricParser.getCurrentLine(lines, currentPosition)
                    highlightLyricLine(activeLine ?: lines.first())
                }
            }
        }
    }

    /**
     * 更新音乐信息
     */
    private fun updateMusicInfo(music: Music?) {
        // Wrapped in runOnUiThread because it is called from onCreate and from onMusicChanged.
        // Null or blank names and artists fall back to the unknown placeholders. The lyric list is
        // rebuilt from the manager's current lines, or emptied with the index reset, so no stale
        // rows or highlight survive a track change.
        Log.d(TAG, "updateMusicInfo: music=$music")
        runOnUiThread {
            if (music != null) {
                val songName = music.name?.takeIf { it.isNotBlank() } ?: "未知歌曲"
                val artist = music.artists?.takeIf { it.isNotBlank() } ?: "未知歌手"
                Log.d(TAG, "updateMusicInfo: name='$songName', artist='$artist'")
                tvSongName.text = songName
                tvArtistName.text = artist

                // 确保TextView可见
                tvSongName.visibility = View.VISIBLE
                tvArtistName.visibility = View.VISIBLE

                // 加载圆形专辑封面
                music.coverUrl?.let { url ->
                    if (url.isNotBlank()) {
                        // Glide.with(this) ties the load to this activity's lifecycle, and the
                        // placeholder shows until the image arrives. A null or blank URL skips
                        // Glide and sets the default cover directly.
                        Glide.with(this)
                            .load(url)
                            .placeholder(R.drawable.ic_default_cover)
                            .circleCrop()
                            .into(ivAlbumCover)
                    } else {
                        ivAlbumCover.setImageResource(R.drawable.ic_default_cover)
                    }
                } ?: ivAlbumCover.setImageResource(R.drawable.ic_default_cover)

                // 构建歌词列表视图
                val lyrics = playerManager.lyricLines
                if (lyrics.isNotEmpty()) {
                    // When the manager has no current line yet, the first row is highlighted so
                    // that some row is marked. highlightLyricLine looks the line up again by its
                    // time and text.
                    buildLyricsView(lyrics)
                    // 立即高亮当前播放位置的歌词
                    val currentLine = playerManager.currentLyricLine
                    highlightLyricLine(currentLine ?: lyrics.first())
                } else {
                    // 没有歌词时清空容器
                    llLyricsContainer.removeAllViews()
                    lyricTextViews.clear()
                    currentLyricIndex = -1
                }
            } else {
                Log.d(TAG, "updateMusicInfo: music is null")
                // 清空时显示默认值
                tvSongName.text = "未知歌曲"
                tvArtistName.text = "未知歌手"

                // 确保TextView可见
                tvSongName.visibility = View.VISIBLE
                tvArtistName.visibility = View.VISIBLE

                llLyricsContainer.removeAllViews()
                lyricTextViews.clear()
                currentLyricIndex = -1
                ivAlbumCover.setImageResource(R.drawable.ic_default_cover)
            }
        }
    }

    /**
     * 构建歌词列表视图
     * 将所有歌词行添加到 LinearLayout 中，供 ScrollView 滚动展示
     */
    private fun buildLyricsView(lines: List<LyricLine>) {
        Log.d(TAG, "buildLyricsView: 构建歌词列表，共${lines.size}行")
        // Container, view list and index are cleared together, so position i in lyricTextViews
        // matches line i of lines, one TextView per line in order. An empty list leaves an empty
        // container.
        llLyricsContainer.removeAllViews()
        lyricTextViews.clear()
        currentLyricIndex = -1

        lines.forEachIndexed { index, line ->
            val textView = TextView(this).apply {
                text = line.text
                textSize = 24f
                // This is the normal row style. highlightLyricLine restores exactly this color,
                // the DEFAULT typeface and the 24sp size when a row loses the highlight, so any
                // change here must be mirrored there.
                setTextColor(Color.parseColor("#B0FFFFFF"))
                gravity = Gravity.CENTER_HORIZONTAL
                // 添加内边距和间距
                setPadding(0, 12, 0, 12)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            llLyricsContainer.addView(textView)
            lyricTextViews.add(textView)
        }
        Log.d(TAG, "buildLyricsView: 已添加${lyricTextViews.size}个TextView到容器")
    }

    /**
     * 高亮当前播放的歌词行并滚动到可见位置
     */
    private fun highlightLyricLine(line: LyricLine?) {
        // The index is found in playerManager.lyricLines by matching both timeMs and text, then
        // used against lyricTextViews, so both lists must come from the same lines. When the line
        // is not found, or is already highlighted, nothing changes. When several lines share the
        // same time and text, the first match wins.
        if (line == null) return

        // 找到当前歌词行的索引
        val index = playerManager.lyricLines.indexOfFirst {
            it.timeMs == line.timeMs && it.text == line.text
        }
        if (index == -1 || index == currentLyricIndex) return

        // 取消上一行高亮
        val totalLines = lyricTextViews.size
        // The range check keeps -1, or an index beyond the current rows after a rebuild, from
        // throwing.
        if (currentLyricIndex in 0 until totalLines) {
            val oldTextView = lyricTextViews[currentLyricIndex]
            oldTextView.setTextColor(Color.parseColor("#B0FFFFFF"))
            oldTextView.typeface = Typeface.DEFAULT
            oldTextView.textSize = 24f
        }

        // 高亮当前行
        currentLyricIndex = index
        if (index in lyricTextViews.indices) {
            val newTextView = lyricTextViews[index]
            newTextView.setTextColor(Color.parseColor("#FF6B9D"))
            newTextView.typeface = Typeface.DEFAULT_BOLD
            newTextView.textSize = 28f

            // 使用 smoothScrollTo 让当前歌词行始终位于 ScrollView 的垂直中央
            val viewTop = newTextView.top
            val viewHeight = newTextView.height
            val scrollViewHeight = svLyrics.height
            // Centres the row. With a top of 600, a height of 40 and a 400 px ScrollView, target =
            // 600 - 200 + 20 = 420. Negative results for rows near the top are clamped to 0.
            val targetScrollY = viewTop - scrollViewHeight / 2 + viewHeight / 2
            svLyrics.smoothScrollTo(0, targetScrollY.coerceAtLeast(0))
        }
    }

    /**
     * 更新播放/暂停按钮图标
     */
    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        val iconRes = if (isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled
        btnPlayPause.setImageResource(iconRes)
    }

    /**
     * 切换播放模式
     */
    private fun togglePlayMode() {
        // Cycles LIST_LOOP to SINGLE_LOOP to SHUFFLE and back. The when has no else, so a new
        // PlayMode value makes this method and updatePlayModeIcon fail to compile until it is
        // handled. The icon is set here at once, as well as in onPlayModeChanged.
        val current = playerManager.playMode
        val next = when (current) {
            PlayMode.LIST_LOOP -> PlayMode.SINGLE_LOOP
            PlayMode.SINGLE_LOOP -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.LIST_LOOP
        }
        playerManager.setPlayMode(next)
        updatePlayModeIcon(next)
    }

    /**
     * 更新播放模式图标
     */
    private fun updatePlayModeIcon(mode: PlayMode) {
        val iconRes = when (mode) {
            PlayMode.LIST_LOOP -> R.drawable.ic_play_mode_loop
            PlayMode.SINGLE_LOOP -> R.drawable.ic_play_mode_single
            PlayMode.SHUFFLE -> R.drawable.ic_play_mode_shuffle
        }
        btnPlayMode.setImageResource(iconRes)
    }

    /**
     * 更新进度到UI
     */
    private fun updateProgress() {
        // Pulls the position and duration from the manager for callers that do not have them
        // pushed: onCreate, progressRunnable and both seek methods.
        val position = playerManager.currentPosition
        val duration = playerManager.duration
        updateProgressUI(position, duration)
    }

    private fun updateProgressUI(positionMs: Long, durationMs: Long) {
        tvCurrentTime.text = formatTime(positionMs)
        tvTotalTime.text = formatTime(durationMs)
        // When the duration is zero or negative, the seek bar and tonearm are left untouched while
        // the labels still update. With position 90000 and duration 180000, progress = 50, so the
        // seek bar shows 50 and the tonearm goes to -33 + 16 * 0.5 = -25 degrees.
        if (durationMs > 0 && !isSeeking) {
            val progress = (positionMs.toDouble() / durationMs * 100).toInt()
            seekBar.progress = progress.coerceIn(0, 100)

            // 同步唱针位置
            updateTonearmProgress(progress.coerceIn(0, 100) / 100f)
        }
    }

    /**
     * 格式化时间为 00:00 格式
     */
    private fun formatTime(ms: Long): String {
        // Any value below zero or above 3600000 ms shows as 00:00, so the minutes shown never
        // exceed 60. Example: 125000 ms is 125 s, which is 2 minutes and 5 seconds and gives
        // 02:05. String.format uses the default locale.
        if (ms < 0 || ms > 3600000) return "00:00"
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    private fun startProgressUpdate() {
        // Removing first keeps a single loop, even though onCreate and onResume both start it.
        stopProgressUpdate()
        mainHandler.post(progressRunnable)
    }

    private fun stopProgressUpdate() {
        mainHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Reposts itself every 500 ms whether or not a drag is in progress, so the loop keeps running
     * through a drag. It stops only when stopProgressUpdate removes the callbacks.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (!isSeeking) {
                updateProgress()
            }
            mainHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * 快退5秒
     */
    private fun seekBackward() {
        val currentPos = playerManager.currentPosition
        // Clamped at zero, so from 3000 ms a step back seeks to 0 rather than -2000.
        // updateProgress refreshes the UI at once instead of waiting for the next poll.
        val newPos = (currentPos - SEEK_STEP_MS).coerceAtLeast(0)
        playerManager.seekTo(newPos)
        updateProgress()
    }

    /**
     * 快进5秒
     */
    private fun seekForward() {
        val currentPos = playerManager.currentPosition
        val duration = playerManager.duration
        // Clamped to the duration: from 178000 ms in a 180000 ms track, a step forward seeks to
        // 180000. updateProgress then refreshes the labels and seek bar at once.
        val newPos = (currentPos + SEEK_STEP_MS).coerceAtMost(duration)
        playerManager.seekTo(newPos)
        updateProgress()
    }

    /**
     * 显示播放列表对话框
     */
    private fun showPlaylistDialog() {
        // An empty playlist only shows a toast. Otherwise any open dialog is dismissed and
        // replaced. The dismiss listener clears playlistDialog, so refreshPlaylistDialog acts only
        // while a dialog is showing. The adapter gets the playlist and current index as read now;
        // later changes appear only when refreshPlaylistDialog swaps in a new adapter.
        val playlist = playerManager.playlist
        if (playlist.isEmpty()) {
            Toast.makeText(this, "播放列表为空", Toast.LENGTH_SHORT).show()
            return
        }

        // 关闭已有的对话框
        playlistDialog?.dismiss()

        val dialog = Dialog(this)
        playlistDialog = dialog

        // 使用自定义布局
        dialog.setContentView(R.layout.dialog_tv_playlist)
        dialog.setOnDismissListener { playlistDialog = null }

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val lvPlaylist = dialog.findViewById<ListView>(R.id.lv_playlist)
        val btnClear = dialog.findViewById<TextView>(R.id.btn_clear)
        val btnClose = dialog.findViewById<TextView>(R.id.btn_close)

        tvTitle.text = "播放列表 (${playlist.size}首)"

        // 创建适配器
        val currentIndex = playerManager.currentIndex
        val adapter = PlaylistAdapter(playlist, currentIndex)
        lvPlaylist.adapter = adapter

        // 列表项点击 - 显示选项
        lvPlaylist.setOnItemClickListener { _, _, position, _ ->
            // 显示选项对话框
            showPlaylistItemOptions(position)
        }

        // 清空按钮
        btnClear.setOnClickListener {
            showClearPlaylistConfirmDialog()
        }

        // 关闭按钮
        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        // 设置对话框窗口大小（60%宽度，70%高度）
        val displayMetrics = resources.displayMetrics
        val dialogWidth = (displayMetrics.widthPixels * 0.6).toInt()
        val dialogHeight = (displayMetrics.heightPixels * 0.7).toInt()
        // The window size comes from the screen metrics; on a 1920 x 1080 display the dialog is
        // 1152 x 756 pixels.
        dialog.window?.setLayout(dialogWidth, dialogHeight)

        dialog.show()

        // 设置 TV 遥控器焦点导航
        lvPlaylist.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Left and right form a focus ring: list to clear, clear to close, close back to
                // list, and left from clear also returns to the list. Returning true stops the
                // default focus search from leaving these three views.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // 从 ListView 切换到按钮
                        btnClear.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnClear.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // 从清空按钮返回到 ListView
                        lvPlaylist.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnClose.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        btnClose.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnClear.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // 回到 ListView
                        lvPlaylist.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        // 设置初始焦点
        lvPlaylist.post {
            // 选中当前播放项并滚动到可见位置
            val currentPlayIndex = playerManager.currentIndex
            // Posted so it runs after the dialog's views are attached. setSelection jumps to the
            // playing row, and a smooth scroll 100 ms later keeps that row visible.
            if (currentPlayIndex >= 0 && currentPlayIndex < playlist.size) {
                // 立即设置选中
                lvPlaylist.setSelection(currentPlayIndex)
                // 延迟平滑滚动到该位置，确保可见
                lvPlaylist.postDelayed({
                    lvPlaylist.smoothScrollToPosition(currentPlayIndex)
                }, 100)
            }

            if (playlist.isNotEmpty()) {
                lvPlaylist.requestFocus()
            } else {
                btnClose.requestFocus()
            }
        }
    }

    /**
     * 刷新播放列表对话框
     */
    private fun refreshPlaylistDialog() {
        // Rebuilds from the manager rather than editing the adapter, so the title count, the rows
        // and the playing marker all match after a remove or clear. When the list becomes empty,
        // the dialog is closed and the field cleared. Does nothing when no dialog is open.
        playlistDialog?.let { dialog ->
            val playlist = playerManager.playlist
            if (playlist.isEmpty()) {
                dialog.dismiss()
                playlistDialog = null
                return
            }

            val lvPlaylist = dialog.findViewById<ListView>(R.id.lv_playlist)
            val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)

            // 更新标题
            tvTitle?.text = "播放列表 (${playlist.size}首)"

            // 更新适配器
            val currentIndex = playerManager.currentIndex
            val adapter = PlaylistAdapter(playlist, currentIndex)
            lvPlaylist?.adapter = adapter
        }
    }

    /**
     * 显示播放列表项选项菜单
     */
    private fun showPlaylistItemOptions(position: Int) {
        val playlist = playerManager.playlist
        // The position is checked again against the manager's current list before indexing, so an
        // out-of-range row does nothing.
        if (position < 0 || position >= playlist.size) return

        val music = playlist[position]
        val options = arrayOf("播放歌曲", "移出列表")

        AlertDialog.Builder(this)
            .setTitle(music.name)
            .setItems(options) { _, which ->
                when (which) {
                    // which is the index into options: 0 plays the chosen row with playAt, and 1
                    // asks for confirmation before removing it.
                    0 -> {
                        // 播放该歌曲
                        playerManager.playAt(position)
                    }
                    1 -> {
                        // 移出列表
                        showRemoveConfirmDialog(position)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示移出列表确认对话框
     */
    private fun showRemoveConfirmDialog(position: Int) {
        // The Music is captured before removal so the toast can still show its name after
        // removeFromPlaylist.
        val playlist = playerManager.playlist
        if (position < 0 || position >= playlist.size) return

        val music = playlist[position]

        AlertDialog.Builder(this)
            .setTitle("确认移出")
            .setMessage("确定要将《${music.name}》从播放列表移出吗？")
            .setPositiveButton("确定") { _, _ ->
                // 从列表中移除
                playerManager.removeFromPlaylist(position)
                Toast.makeText(this, "已移出《${music.name}》", Toast.LENGTH_SHORT).show()
                // 刷新列表（不关闭对话框）
                refreshPlaylistDialog()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示清空播放列表确认对话框
     */
    private fun showClearPlaylistConfirmDialog() {
        // The playlist dialog stays open underneath. After clearing, refreshPlaylistDialog
        // dismisses it if the manager's list is then empty.
        AlertDialog.Builder(this)
            .setTitle("确认清空")
            .setMessage("确定要清空播放列表吗？")
            .setPositiveButton("确定") { _, _ ->
                // 清空播放列表
                playerManager.clearPlaylist()
                Toast.makeText(this, "播放列表已清空", Toast.LENGTH_SHORT).show()
                // 刷新列表（不关闭对话框）
                refreshPlaylistDialog()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 播放列表适配器（使用自定义布局）
     */
    private inner class PlaylistAdapter(
        private val playlist: List<Music>,
        private var currentIndex: Int
    ) : BaseAdapter() {

        /**
         * Reads only the list and index given at construction. getItemId is the position, so the
         * ids of the rows below a removed song shift after a rebuild.
         */
        override fun getCount(): Int = playlist.size

        override fun getItem(position: Int): Any = playlist[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Rows are reused through convertView, and a new row is inflated only when none is passed
         * in.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@TvMusicPlayerActivity).inflate(
                R.layout.item_tv_playlist,
                parent,
                false
            )

            val music = playlist[position]
            val tvSongInfo = view.findViewById<TextView>(R.id.tv_song_info)
            val ivPlayingIndicator = view.findViewById<ImageView>(R.id.iv_playing_indicator)

            // 显示歌曲名 + 歌手名
            tvSongInfo.text = "${music.name} - ${music.artists}"

            // 高亮显示正在播放的歌曲
            if (position == currentIndex) {
                // The playing row gets the indicator and the highlight color, and the other rows
                // hide it and use the plain color. Both branches set both properties because a
                // reused row would otherwise keep another row's look.
                ivPlayingIndicator.visibility = View.VISIBLE
                tvSongInfo.setTextColor(Color.parseColor("#FF6B9D"))
            } else {
                ivPlayingIndicator.visibility = View.GONE
                tvSongInfo.setTextColor(Color.parseColor("#FFFFFF"))
            }

            return view
        }

        // 提供更新当前播放索引的方法
        fun updateCurrentIndex(newIndex: Int) {
            // Changes the marked row in place and asks the ListView to redraw, without rebuilding
            // the adapter as refreshPlaylistDialog does.
            currentIndex = newIndex
            notifyDataSetChanged()
        }
    }

    /**
     * 处理遥控器按键事件
     * - 返回键 / 上键：关闭播放器
     * - 左右键：调节按钮焦点（返回/播放模式/上一首/播放暂停/下一首/播放列表），焦点在进度条时快退/快进
     * - 菜单键：打开播放列表
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only keys not already consumed by the focused view reach this method, so left and right
        // on the seek bar are normally handled by its own key listener first. Left and right walk
        // focus along back, play mode, previous, play/pause, next and playlist. Left from back,
        // right from playlist, or either key with none of these focused falls to the else branch
        // and jumps to play/pause.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP -> {
                finish()
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // 按钮焦点调节：从右向左移动
                when {
                    btnPlaylist.hasFocus() -> btnNext.requestFocus()
                    btnNext.hasFocus() -> btnPlayPause.requestFocus()
                    btnPlayPause.hasFocus() -> btnPrevious.requestFocus()
                    btnPrevious.hasFocus() -> btnPlayMode.requestFocus()
                    btnPlayMode.hasFocus() -> btnBack.requestFocus()
                    seekBar.hasFocus() -> {
                        seekBackward()
                    }
                    else -> {
                        btnPlayPause.requestFocus()
                    }
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // 按钮焦点调节：从左向右移动
                when {
                    btnBack.hasFocus() -> btnPlayMode.requestFocus()
                    btnPlayMode.hasFocus() -> btnPrevious.requestFocus()
                    btnPrevious.hasFocus() -> btnPlayPause.requestFocus()
                    btnPlayPause.hasFocus() -> btnNext.requestFocus()
                    btnNext.hasFocus() -> btnPlaylist.requestFocus()
                    seekBar.hasFocus() -> {
                        seekForward()
                    }
                    else -> {
                        btnPlayPause.requestFocus()
                    }
                }
                true
            }

            KeyEvent.KEYCODE_MENU -> {
                showPlaylistDialog()
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        startProgressUpdate()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is not in the foreground; listener callbacks still arrive
        // until onDestroy removes the listener.
        stopProgressUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener added in onCreate so the manager stops calling into this finished
        // activity. stopVinylRotation cancels the infinite animator, which would otherwise keep
        // running.
        playerManager.removeListener(playerListener)
        stopProgressUpdate()
        stopVinylRotation()
    }

    // ==================== 黑胶与唱针动画方法 ====================

    /**
     * 设置唱针旋转轴心
     * 元素宽度的90%，高度的20%作为旋转中心
     *
     * 使用ViewTreeObserver确保布局完成后再获取实际宽高
     */
    private fun setupTonearmPivot() {
        // Width and height are 0 before layout, so the pivot is set in the first global-layout
        // callback, which removes itself so that it runs once. For a 200 x 500 px arm the pivot is
        // (180, 100). Rotations made before then turn around the view's default pivot.
        ivTonearm.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    ivTonearm.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val width = ivTonearm.width.toFloat()
                    val height = ivTonearm.height.toFloat()

                    ivTonearm.pivotX = width * 0.9f  // 90%宽度
                    ivTonearm.pivotY = height * 0.2f  // 20%高度
                }
            }
        )
    }

    /**
     * 开始专辑封面旋转动画（20秒完成一圈，匀速）
     */
    private fun startVinylRotation() {
        // A new animator is built on each start instead of resuming the paused one. It begins at
        // currentRotationAngle, which pausing saves, or at the container's current rotation when
        // that is 0, and loops forever from there to that angle plus 360. With 90 saved it loops
        // from 90 to 450, which looks the same on screen as one full turn.
        vinylAnimator?.cancel()
        vinylAnimator = null

        // 从当前累积角度继续旋转
        val startAngle = if (currentRotationAngle != 0f) currentRotationAngle else flVinylContainer.rotation
        val endAngle = startAngle + 360f

        vinylAnimator = ObjectAnimator.ofFloat(flVinylContainer, "rotation", startAngle, endAngle).apply {
            duration = 20000  // 20秒一圈
            interpolator = LinearInterpolator()  // 匀速
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            start()
        }
    }

    /**
     * 暂停专辑封面旋转，保存当前角度（平滑暂停）
     */
    private fun pauseVinylRotation() {
        // 保存当前旋转角度（作为基准，下次恢复时加360°）
        currentRotationAngle = flVinylContainer.rotation

        // 暂停而非取消，这样可以保持当前角度
        vinylAnimator?.pause()
    }

    /**
     * 停止专辑封面旋转动画
     */
    private fun stopVinylRotation() {
        // Unlike pausing, this resets both the view and the saved angle to 0, so a later start
        // begins from 0.
        vinylAnimator?.cancel()
        vinylAnimator = null
        flVinylContainer.rotation = 0f
        currentRotationAngle = 0f
    }

    /**
     * 唱针从抬起位置移到开始播放位置（0.6秒，ease-out）
     */
    private fun moveTonearmToRecord() {
        // Starts from the arm's current rotation, so a resume during a lift turns back smoothly
        // instead of snapping. From -52.5 the arm travels 19.5 degrees to -33 in 600 ms.
        tonearmAnimator?.cancel()

        // 从当前角度动画到开始播放位置（用于平滑暂停后恢复）
        tonearmAnimator = ObjectAnimator.ofFloat(
            ivTonearm, "rotation",
            ivTonearm.rotation,
            tonearmPlayStartAngle  // -33°
        ).apply {
            duration = 600  // 0.6秒
            interpolator = DecelerateInterpolator()  // ease-out
            start()
        }
    }

    /**
     * 唱针离开唱片回到抬起位置（0.6秒，ease-out）
     */
    private fun moveTonearmAway() {
        // Also starts from the current angle, so pausing near the end of a track, with the arm at
        // -20, lifts it 32.5 degrees back to -52.5.
        tonearmAnimator?.cancel()

        tonearmAnimator = ObjectAnimator.ofFloat(
            ivTonearm, "rotation",
            ivTonearm.rotation,
            tonearmLiftedAngle  // -52.5°
        ).apply {
            duration = 600  // 0.6秒
            interpolator = DecelerateInterpolator()  // ease-out
            start()
        }
    }

    /**
     * 根据播放进度同步唱针位置
     * @param progress 播放进度（0.0 - 1.0）
     */
    private fun updateTonearmProgress(progress: Float) {
        // Runs only while playing, so a paused arm stays lifted. Because tonearmAnimator is
        // cancelled here, the first poll after a resume cuts the 600 ms drop short and the arm
        // goes straight to the progress angle.
        if (!playerManager.isPlaying) return

        tonearmAnimator?.cancel()

        // 计算唱针当前角度：从开始播放位置线性插值到结束位置
        // -33° → -17°（向唱片中心移动，唱针逐渐靠近轮芯）
        val currentAngle = tonearmPlayStartAngle - progress * tonearmSweepAngle

        // 直接设置角度，不需要动画（progress每500ms更新一次，足够平滑）
        ivTonearm.rotation = currentAngle
    }
}
