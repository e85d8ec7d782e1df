/*
 * A fragment that shows the shared player's current track, transport controls, scrolling lyrics
 * and sleep timer, and animates a spinning record and a tonearm. It registers itself with the
 * MusicPlayerManager in onViewCreated and unregisters in onDestroyView. Between those calls, the
 * player's callbacks drive the seek bar, time labels, play icon, record rotation, tonearm angle
 * and lyric highlight. The lyric lines are held both here, in currentLyricLines, and in
 * LyricAdapter; the active row is found by timestamp and centred through a posted scroll.
 * Fullscreen state is mirrored in a flag on MusicPlayerManager, so a recreated view can restore
 * its icon.
 */
package com.evdanex.video.ui.music

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentMusicPlayerBinding
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.PlayerStateChangeListener
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import java.util.Locale

class MusicPlayerFragment : Fragment(), PlayerStateChangeListener {

    private var _binding: FragmentMusicPlayerBinding? = null
    /**
     * Throws once _binding is null, so it may only be read between onCreateView and onDestroyView;
     * posted work must check _binding itself.
     */
    private val binding get() = _binding!!

    private lateinit var playerManager: MusicPlayerManager
    private lateinit var lyricAdapter: LyricAdapter

    /**
     * True while the user drags the seek bar, so onPositionChanged leaves the thumb and labels
     * alone instead of pulling them back to the playback position.
     */
    private var isSeekBarTracking = false

    /**
     * The fragment's own record of fullscreen; onDestroyView compares it with the manager's flag
     * to detect a fullscreen exit that happened elsewhere.
     */
    private var isFullscreen = false

    // 歌词相关
    private var currentLyricLines: List<LyricLine> = emptyList()

    // 封面旋转动画
    private var coverRotationAnimator: ObjectAnimator? = null
    /**
     * A value of 0f counts as "nothing saved", so startCoverRotation then reads the view's own
     * rotation instead.
     */
    private var currentRotationAngle = 0f  // 记录当前旋转角度，用于暂停后继续

    // 唱臂动画
    private var tonearmAnimator: ObjectAnimator? = null
    private val tonearmLiftedAngle = -52.5f   // 唱臂抬起时的角度
    private val tonearmPlayStartAngle = -33.0f // 唱臂放下在唱片开头时的角度（唱片边缘）
    private val tonearmPlayEndAngle = -17.0f   // 唱臂放下在唱片中间时的角度（唱片内圈）
    /**
     * Evaluates to -33 - (-17) = -16, so start - progress * sweep runs from -33 at progress 0 to
     * -17 at progress 1, and gives -25 at 0.5.
     */
    private val tonearmSweepAngle = tonearmPlayStartAngle - tonearmPlayEndAngle // 播放过程中的总扫过角度

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registering before the setup calls below means callbacks can arrive as soon as the view
        // exists; lyricAdapter is created next, before any lyric callback can use it.
        playerManager = MusicPlayerManager.getInstance(requireContext())
        playerManager.addListener(this)

        setupLyricRecyclerView()
        setupControlButtons()
        setupSeekBar()
        setupTonearmPivot()

        updateUIWithCurrentMusic()

        // 如果播放器已有歌词，立即显示
        val existingLyrics = playerManager.getLyricLines()
        if (existingLyrics.isNotEmpty()) {
            currentLyricLines = existingLyrics
            lyricAdapter.submitList(existingLyrics)
            val currentPosition = playerManager.getCurrentPosition()
            // Picks the last line whose time is not after the position: for lines at 0, 5000 and
            // 9000 ms and a position of 7000, this gives 1. A position before the first line gives
            // -1, and then no line is highlighted.
            val currentIndex = currentLyricLines.indexOfLast { it.timeMs <= currentPosition }
            if (currentIndex >= 0) {
                lyricAdapter.setCurrentIndex(currentIndex)
                scrollLyricToCenter(currentIndex)
            }
        }

        // 恢复全屏模式状态
        if (MusicPlayerManager.isFullscreenMode()) {
            // Only the flag and the icon are restored here; orientation and system UI are left as
            // the activity already has them.
            isFullscreen = true
            binding.btnFullscreen.setImageResource(R.drawable.ic_fullscreen_exit)
        }
    }

    private fun setupLyricRecyclerView() {
        lyricAdapter = LyricAdapter()
        binding.rvLyrics.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = lyricAdapter
        }
    }

    /**
     * 使用 RecyclerView 真实高度做动态居中
     */
    private fun scrollLyricToCenter(index: Int) {
        val rv = binding.rvLyrics
        val lm = rv.layoutManager as LinearLayoutManager

        // Posting defers the measurement until after the pending layout, so rv.height and the
        // child heights are real; the null check covers a view destroyed before the runnable runs.
        rv.post {
            if (_binding == null) return@post
            val child = lm.findViewByPosition(index)
            // The highlighted row uses larger bold text, so the cached height for its style is
            // chosen when the row is not yet laid out.
            val isActive = lyricAdapter.getCurrentIndex() == index
            val itemHeight = when {
                child != null -> child.height           // 已布局，用实际高度
                else -> lyricAdapter.getItemHeight(isActive) // 未布局，用测量缓存
            }
            // For an 800 px list and a 60 px row, the offset is 370, which centres the row; with
            // no known height (0), the row is placed a fifth of the way down, at 160.
            val offset = if (itemHeight > 0) {
                (rv.height - itemHeight) / 2
            } else {
                rv.height / 5
            }
            lm.scrollToPositionWithOffset(index, offset)
        }
    }

    private fun setupControlButtons() {
        binding.btnPlayPause.setOnClickListener {
            val playlist = playerManager.getPlaylist()
            if (playlist.isEmpty()) {
                Toast.makeText(requireContext(), "播放列表为空，请先添加歌曲", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            when {
                playerManager.isPlaying() -> playerManager.pause()
                playerManager.getCurrentIndex() >= 0 -> {
                    // 用户主动点击播放，允许自动播放
                    playerManager.setAllowAutoPlay(true)
                    playerManager.resume()
                }
                else -> playerManager.playAt(0)
            }
        }

        binding.btnPrevious.setOnClickListener {
            playerManager.previous()
        }

        binding.btnNext.setOnClickListener {
            playerManager.next()
        }

        binding.btnPlayMode.setOnClickListener {
            togglePlayMode()
        }

        binding.btnPlaylist.setOnClickListener {
            showPlaylist()
        }

        // 定时停止播放（文字按钮 + 徽章都触发）
        val sleepTimerClickListener = View.OnClickListener {
            showSleepTimerDialog()
        }
        binding.btnSleepTimer.setOnClickListener(sleepTimerClickListener)
        binding.flSleepTimer.setOnClickListener(sleepTimerClickListener)

        binding.btnFullscreen.setOnClickListener {
            if (isFullscreen) {
                exitFullscreen()
            } else {
                enterFullscreen()
            }
        }
    }

    private fun enterFullscreen() {
        isFullscreen = true
        MusicPlayerManager.setFullscreenMode(true)
        // Fullscreen forces landscape, while exitFullscreen hands orientation back to
        // OrientationUtils rather than to a fixed value.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // 通知 Activity 应用全屏UI
        (activity as? MusicDownloaderActivity)?.applyFullscreenUI()
        binding.btnFullscreen.setImageResource(R.drawable.ic_fullscreen_exit)
    }

    private fun exitFullscreen() {
        isFullscreen = false
        MusicPlayerManager.setFullscreenMode(false)
        OrientationUtils.applyTabletOrientation(requireActivity())
        // 恢复 Activity 正常UI
        (activity as? MusicDownloaderActivity)?.restoreNormalUI()
        binding.btnFullscreen.setImageResource(R.drawable.ic_fullscreen)
    }

    private fun showSleepTimerDialog() {
        val remainingMinutes = playerManager.getSleepTimerRemainingMinutes()

        val dialogBuilder = AlertDialog.Builder(requireContext())
            .setTitle("定时停止播放")

        // A positive remaining time means a timer is running, so the dialog offers cancelling;
        // otherwise it offers the duration choices.
        if (remainingMinutes > 0) {
            // 定时器已启动，显示剩余时间和选项
            dialogBuilder.setMessage("当前剩余: ${remainingMinutes}分钟")
                .setPositiveButton("取消定时") { _, _ ->
                    playerManager.cancelSleepTimer()
                    Toast.makeText(requireContext(), "已取消定时", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("关闭", null)
        } else {
            val options = arrayOf("15分钟", "30分钟", "45分钟", "60分钟", "90分钟", "自定义")
            // Matched to options by index; -1 marks the custom entry, which opens the number
            // picker instead of starting a timer.
            val values = intArrayOf(15, 30, 45, 60, 90, -1)

            dialogBuilder.setItems(options) { _, which ->
                val minutes = values[which]
                if (minutes == -1) {
                    showCustomSleepTimerDialog()
                } else {
                    playerManager.startSleepTimer(minutes)
                    Toast.makeText(requireContext(), "已设置${minutes}分钟后停止播放", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialogBuilder.show()
    }

    private fun showCustomSleepTimerDialog() {
        // Limits a custom timer to 1–180 minutes, starting at 30.
        val numberPicker = NumberPicker(requireContext()).apply {
            minValue = 1
            maxValue = 180
            value = 30
        }

        AlertDialog.Builder(requireContext())
            .setTitle("自定义定时时间（分钟）")
            .setView(numberPicker)
            .setPositiveButton("确定") { _, _ ->
                val minutes = numberPicker.value
                playerManager.startSleepTimer(minutes)
                Toast.makeText(requireContext(), "已设置${minutes}分钟后停止播放", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun setupSeekBar() {
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val duration = playerManager.getDuration()
                    if (duration > 0) {
                        // Progress is a 0–100 percentage: with a 200000 ms track, a progress of 25
                        // gives 50000 ms, shown as "00:50". Only the label changes here; the
                        // actual seek waits for onStopTrackingTouch.
                        val currentMs = (progress / 100.0 * duration).toLong()
                        binding.tvCurrentTime.text = formatTime(currentMs)
                    }
                    // 拖动进度条时，实时更新唱臂位置
                    if (playerManager.isPlaying()) {
                        // 停止可能正在进行的唱臂动画，避免闪动
                        tonearmAnimator?.cancel()
                        // The arm follows the drag only while playing; when paused, it stays
                        // lifted.
                        val clampedProgress = progress.coerceIn(0, 100) / 100f
                        // 直接设置唱臂角度，跳过动画（拖动时用实时跟随）
                        val targetAngle = tonearmPlayStartAngle - clampedProgress * tonearmSweepAngle
                        binding.ivTonearm.rotation = targetAngle
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeekBarTracking = true
            }

            // Clearing the flag first lets position callbacks drive the bar again; with an unknown
            // duration (0), no seek is made.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeekBarTracking = false
                val duration = playerManager.getDuration()
                if (duration > 0 && seekBar != null) {
                    val targetMs = (seekBar.progress / 100.0 * duration).toLong()
                    playerManager.seekTo(targetMs)
                }
            }
        })
    }

    private fun togglePlayMode() {
        // Cycles LIST_LOOP → SINGLE_LOOP → SHUFFLE → LIST_LOOP; the when covers every PlayMode, so
        // adding a mode requires a branch here and in updatePlayModeIcon.
        val newMode = when (playerManager.getPlayMode()) {
            PlayMode.LIST_LOOP -> PlayMode.SINGLE_LOOP
            PlayMode.SINGLE_LOOP -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.LIST_LOOP
        }
        playerManager.setPlayMode(newMode)
        updatePlayModeIcon(newMode)
    }

    private fun updatePlayModeIcon(mode: PlayMode) {
        val iconRes = when (mode) {
            PlayMode.LIST_LOOP -> R.drawable.ic_play_mode_loop
            PlayMode.SINGLE_LOOP -> R.drawable.ic_play_mode_single
            PlayMode.SHUFFLE -> R.drawable.ic_play_mode_shuffle
        }
        binding.btnPlayMode.setImageResource(iconRes)
    }

    private fun showPlaylist() {
        val playlist = playerManager.getPlaylist()
        if (playlist.isEmpty()) {
            Toast.makeText(requireContext(), "播放列表为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Shown on the parent's fragment manager under the tag "playlist"; an empty playlist
        // returns above, so the sheet never opens empty.
        PlaylistBottomSheetFragment().show(parentFragmentManager, "playlist")
    }

    private fun showMoreOptions() {
        val currentMusic = playerManager.getCurrentMusic() ?: return
        val options = arrayOf("添加到播放列表", "歌曲信息")

        AlertDialog.Builder(requireContext())
            .setTitle(currentMusic.name)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        Toast.makeText(requireContext(), "已添加到播放列表", Toast.LENGTH_SHORT).show()
                    }
                    1 -> showMusicInfo(currentMusic)
                }
            }
            .show()
    }

    private fun showMusicInfo(music: Music) {
        val info = """
            歌曲名: ${music.name}
            歌手: ${music.artists}
            专辑: ${music.album}
            来源: ${music.source.displayName}
        """.trimIndent()

        AlertDialog.Builder(requireContext())
            .setTitle("歌曲信息")
            .setMessage(info)
            .setPositiveButton("确定", null)
            .show()
    }

    /**
     * Without a current track, placeholder text and the default cover are shown, and the icons and
     * animations are left untouched.
     */
    private fun updateUIWithCurrentMusic() {
        val music = playerManager.getCurrentMusic()
        if (music != null) {
            updateMusicInfo(music)
            // Sets the icon and also starts or stops the record and tonearm animations, so the
            // first frame matches the player's state.
            updatePlayPauseIcon(playerManager.isPlaying())
            updatePlayModeIcon(playerManager.getPlayMode())
        } else {
            binding.tvSongName.text = "未在播放"
            binding.tvArtist.text = ""
            binding.tvAlbum.text = ""
            binding.ivCover.setImageResource(R.drawable.ic_default_cover)
        }
    }

    private fun updateMusicInfo(music: Music) {
        binding.tvSongName.text = music.name
        binding.tvArtist.text = music.artists
        binding.tvAlbum.text = music.album

        // An empty cover URL skips Glide entirely; otherwise the image is loaded circle-cropped,
        // with the default cover as placeholder.
        if (music.coverUrl.isNotEmpty()) {
            Glide.with(requireContext())
                .load(music.coverUrl)
                .placeholder(R.drawable.ic_default_cover)
                .circleCrop()
                .into(binding.ivCover)
        } else {
            binding.ivCover.setImageResource(R.drawable.ic_default_cover)
        }
    }

    private fun updatePlayPauseIcon(isPlaying: Boolean) {
        val iconRes = if (isPlaying) R.drawable.ic_pause_filled else R.drawable.ic_play_filled
        binding.btnPlayPause.setImageResource(iconRes)

        if (isPlaying) {
            startCoverRotation()
            moveTonearmToRecord()
        } else {
            pauseCoverRotation()
            moveTonearmAway()
        }
    }

    /**
     * 开始封面旋转动画
     */
    private fun startCoverRotation() {
        // 停止之前的动画
        coverRotationAnimator?.cancel()
        coverRotationAnimator = null

        // 从当前角度继续旋转（暂停后继续）
        val currentAngle = if (currentRotationAngle != 0f) {
            currentRotationAngle
        } else {
            binding.flVinylContainer.rotation
        }

        // Turns 360° in 20 s, which is 18° per second, linearly and without end; resuming from 90°
        // animates 90 → 450 and then restarts from 90.
        coverRotationAnimator = ObjectAnimator.ofFloat(
            binding.flVinylContainer, "rotation",
            currentAngle, currentAngle + 360f
        ).apply {
            duration = 20 * 1000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            start()
        }
    }

    /**
     * 暂停时记录当前角度
     */
    private fun pauseCoverRotation() {
        // The angle must be read before pausing, so the next start continues from where the record
        // stopped.
        currentRotationAngle = binding.flVinylContainer.rotation
        coverRotationAnimator?.pause()
    }

    /**
     * 停止播放时重置
     */
    private fun stopCoverRotation() {
        coverRotationAnimator?.cancel()
        coverRotationAnimator = null
        // Resetting both the view and the saved angle makes the next track start from 0°.
        binding.flVinylContainer.rotation = 0f
        currentRotationAngle = 0f
    }

    /**
     * 设置唱臂旋转轴中心
     * 在全局布局回调中执行，确保 view 尺寸已就绪
     */
    private fun setupTonearmPivot() {
        binding.ivTonearm.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first call, so the pivot is set once, after layout has given the
                // view a size; a 200×300 image pivots at (180, 60).
                binding.ivTonearm.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val w = binding.ivTonearm.width
                val h = binding.ivTonearm.height
                // 枢轴点在图片的右上方区域：宽度的 90% 处，高度的 20% 处
                binding.ivTonearm.pivotX = w * 0.9f
                binding.ivTonearm.pivotY = h * 0.2f
            }
        })
    }

    /**
     * 唱臂从休息位置移动到开始播放位置（唱片边缘）
     */
    private fun moveTonearmToRecord() {
        // Cancelling first keeps two animators from writing rotation at once; the arm moves from
        // its current angle to the record edge (-33°) in 600 ms.
        tonearmAnimator?.cancel()
        tonearmAnimator = ObjectAnimator.ofFloat(
            binding.ivTonearm, "rotation",
            binding.ivTonearm.rotation, tonearmPlayStartAngle
        ).apply {
            duration = 600
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * 唱臂抬起离开唱片
     */
    private fun moveTonearmAway() {
        // Lifts the arm from wherever it is to -52.5° with the same 600 ms decelerating motion.
        tonearmAnimator?.cancel()
        tonearmAnimator = ObjectAnimator.ofFloat(
            binding.ivTonearm, "rotation",
            binding.ivTonearm.rotation, tonearmLiftedAngle
        ).apply {
            duration = 600
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * 更新唱臂在播放过程中的位置
     * @param progress 播放进度 (0f-1f)
     */
    private fun updateTonearmProgress(progress: Float) {
        // Does nothing while paused, so a lifted arm stays up; while playing, it cancels any
        // put-down animation still running and sets the angle directly.
        if (!playerManager.isPlaying()) return
        tonearmAnimator?.cancel()
        val targetAngle = tonearmPlayStartAngle - progress * tonearmSweepAngle
        // 直接设置唱臂角度，跳过动画，避免每秒闪动
        binding.ivTonearm.rotation = targetAngle
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms is 3725 s, which shows as "62:05".
     */
    private fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs)
    }

    override fun onPlaybackStateChanged(isPlaying: Boolean) {
        updatePlayPauseIcon(isPlaying)
    }

    override fun onPositionChanged(positionMs: Long, durationMs: Long) {
        if (!isSeekBarTracking && durationMs > 0) {
            // Converting to double avoids integer division: 45000 ms of 180000 gives 25. The
            // result is clamped to 0–100 before use.
            val progress = (positionMs.toDouble() / durationMs * 100).toInt()
            binding.seekBar.progress = progress.coerceIn(0, 100)
            binding.tvCurrentTime.text = formatTime(positionMs)
            binding.tvTotalTime.text = formatTime(durationMs)
            // 更新唱臂在播放过程中的位置
            updateTonearmProgress(progress.coerceIn(0, 100) / 100f)
        }
    }

    override fun onMusicChanged(music: Music?) {
        if (music != null) {
            updateMusicInfo(music)
            // The bar and current time are reset, but the total time waits for the next
            // onPositionChanged; the tonearm is left to onPlaybackStateChanged.
            binding.seekBar.progress = 0
            binding.tvCurrentTime.text = "00:00"
            // 新歌开始时重置封面动画
            stopCoverRotation()
            if (playerManager.isPlaying()) {
                startCoverRotation()
            }
        } else {
            binding.tvSongName.text = "未在播放"
            binding.tvArtist.text = ""
            binding.tvAlbum.text = ""
            binding.seekBar.progress = 0
            binding.tvCurrentTime.text = "00:00"
            binding.tvTotalTime.text = "00:00"
            stopCoverRotation()
        }
    }

    override fun onPlayModeChanged(mode: PlayMode) {
        updatePlayModeIcon(mode)
    }

    override fun onLyricLineChanged(line: LyricLine?) {
        if (line == null) return
        // 按时间戳定位当前歌词行
        val index = currentLyricLines.indexOfFirst { it.timeMs == line.timeMs }
        if (index >= 0) {
            lyricAdapter.setCurrentIndex(index)
            scrollLyricToCenter(index)
        }
    }

    override fun onLyricLoaded(lines: List<LyricLine>) {
        // Both copies are replaced together, so index lookups here and the adapter's rows stay
        // aligned.
        currentLyricLines = lines
        lyricAdapter.submitList(lines)
    }

    override fun onSleepTimerChanged(remainingMinutes: Int) {
        updateSleepTimerUI(remainingMinutes)
    }

    private fun updateSleepTimerUI(remainingMinutes: Int) {
        if (remainingMinutes > 0) {
            // 显示剩余时间数字，隐藏"定时"文字
            val displayText = if (remainingMinutes > 99) "99" else "$remainingMinutes"
            binding.tvSleepTimerRemaining.text = displayText
            binding.tvSleepTimerRemaining.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps each view's space, so the badge and the text button
            // swap without shifting the layout.
            binding.btnSleepTimer.visibility = View.INVISIBLE
        } else {
            // 隐藏剩余时间，显示"定时"文字
            binding.tvSleepTimerRemaining.visibility = View.INVISIBLE
            binding.btnSleepTimer.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // 重新打开时，确保歌词显示正确
        if (currentLyricLines.isNotEmpty()) {
            // Recomputes the highlight with the same rule as onViewCreated, so the visible row
            // matches the position whenever the fragment returns.
            val currentPosition = playerManager.getCurrentPosition()
            val currentIndex = currentLyricLines.indexOfLast { it.timeMs <= currentPosition }
            if (currentIndex >= 0) {
                lyricAdapter.setCurrentIndex(currentIndex)
                scrollLyricToCenter(currentIndex)
            }
        }
        // 恢复定时器UI显示
        val remainingMinutes = playerManager.getSleepTimerRemainingMinutes()
        updateSleepTimerUI(remainingMinutes)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Animations are stopped and the listener removed before _binding is cleared, so no
        // callback or animator touches the released views.
        stopCoverRotation()
        tonearmAnimator?.cancel()
        tonearmAnimator = null
        playerManager.removeListener(this)

        // 已退出全屏模式时，手动恢复屏幕方向和系统UI
        if (isFullscreen && !MusicPlayerManager.isFullscreenMode()) {
            val activity = requireActivity()
            OrientationUtils.applyTabletOrientation(activity)
            activity.window.decorView.systemUiVisibility = 0
            activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        _binding = null
    }

    /**
     * 歌词适配器
     */
    class LyricAdapter : RecyclerView.Adapter<LyricAdapter.ViewHolder>() {

        private var lyrics: List<LyricLine> = emptyList()
        /**
         * -1 means no row is highlighted.
         */
        private var currentIndex: Int = -1

        // 记录测量后的item高度
        private var normalItemHeight: Int = 0
        /**
         * Both stay 0 until a row of that style has been laid out; scrollLyricToCenter treats 0 as
         * unknown.
         */
        private var highlightedItemHeight: Int = 0

        fun submitList(list: List<LyricLine>) {
            lyrics = list
            // Rebinds every row, because the whole list may differ.
            notifyDataSetChanged()
        }

        fun setCurrentIndex(index: Int) {
            val oldIndex = currentIndex
            currentIndex = index

            // 局部刷新:只更新变化的项
            if (oldIndex >= 0) {
                // Only the previous and the new rows are rebound, which updates their styles
                // without redrawing the rest.
                notifyItemChanged(oldIndex)
            }
            notifyItemChanged(currentIndex)
        }

        fun getCurrentIndex(): Int = currentIndex

        fun getItemHeight(isHighlighted: Boolean): Int {
            return if (isHighlighted) highlightedItemHeight else normalItemHeight
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lyric_line, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The highlight style depends only on whether this position equals currentIndex.
            holder.bind(lyrics[position], position == currentIndex)
        }

        override fun getItemCount(): Int = lyrics.size

        /**
         * inner, so bind can write the adapter's height cache.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvLyricText: TextView = itemView.findViewById(R.id.tv_lyric_text)

            fun bind(lyric: LyricLine, isHighlighted: Boolean) {
                tvLyricText.text = lyric.text

                // Both branches set every style property, because recycled holders would otherwise
                // keep a previous row's highlight; highlighted rows are 20sp bold at full alpha,
                // others 15sp at 0.6.
                if (isHighlighted) {
                    tvLyricText.setTextColor(itemView.context.getColor(R.color.primary))
                    tvLyricText.textSize = 20f
                    tvLyricText.setTypeface(null, android.graphics.Typeface.BOLD)
                    tvLyricText.alpha = 1.0f
                } else {
                    tvLyricText.setTextColor(itemView.context.getColor(R.color.text_secondary))
                    tvLyricText.textSize = 15f
                    tvLyricText.setTypeface(null, android.graphics.Typeface.NORMAL)
                    tvLyricText.alpha = 0.6f
                }

                // 记录渲染后的实际高度（在post中测量确保精确）
                itemView.post {
                    if (itemView.height > 0) {
                        if (isHighlighted) {
                            highlightedItemHeight = itemView.height
                        } else {
                            normalItemHeight = itemView.height
                        }
                    }
                }
            }
        }
    }
}
