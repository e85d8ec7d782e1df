/*
 * Plays a live channel stream passed in through the launching intent, shows the channel's name,
 * programme and logo, and offers a horizontal strip of other channels to switch to. onCreate reads
 * the extras, rejects a blank URL, builds the player through PlayManager, and fills the strip from
 * the passed list or by loading a category from MiguRepository. Every switch, whether from the
 * strip or the previous and next buttons, goes through onSwitchChannel to playChannel and
 * startLivePlayback, which records the URL later used for casting. The isFullscreen flag is shared
 * by the insets listener, the back handling and toggleFullscreen. Playback pauses and resumes with
 * the lifecycle and is released in onDestroy.
 */
package com.evdanex.video.ui.migu

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityMiguPlayerBinding
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.ui.migu.adapter.MiguPlayerChannelAdapter
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.repository.MiguRepository
import com.evdanex.video.utils.CastHelper
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.PlayManager
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

/**
 * 咪咕直播播放页
 */
class MiguPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMiguPlayerBinding
    private lateinit var playManager: PlayManager
    private lateinit var castHelper: CastHelper
    private lateinit var repository: MiguRepository
    private lateinit var channelAdapter: MiguPlayerChannelAdapter

    private var isFullscreen = false
    /**
     * The last URL handed to the player; in external mode this is the resolved address. The cast
     * button refuses to start while it is blank.
     */
    private var currentPlayUrl: String = ""
    /**
     * Stays null until a switch succeeds, so switchToAdjacentChannel falls back to the
     * "channel_pid" extra for the first channel.
     */
    private var currentChannel: MiguChannel? = null
    /**
     * Either the list passed in the intent or the category loaded from the repository; its order
     * defines what previous and next mean.
     */
    private var allChannels: List<MiguChannel> = emptyList()
    /**
     * Chosen once from the "is_external" extra; it decides where onSwitchChannel gets a URL and
     * whether playChannel resolves the URL before playing.
     */
    private var isExternalChannel: Boolean = false
    /**
     * Maps each channel's PID to its cid, which in external mode is played as the stream address;
     * it is filled only in external mode.
     */
    private var externalChannelUrls: Map<String, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Orientation is applied before the layout is inflated and is applied again when leaving
        // fullscreen.
        OrientationUtils.applyTabletOrientation(this)

        
        // 播放视频时暂停音乐
        val musicSettingsManager = MusicSettingsManager.getInstance(this)
        // Music is paused only when the user's music setting asks for it.
        if (musicSettingsManager.isPauseMusicOnVideoPlay) {
            MusicPlayerManager.getInstance(this).pause()
        }
        
        binding = ActivityMiguPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // 显示系统栏
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        
        // 设置状态栏为黑色背景，白色图标
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
        // The bar stays black with light icons in both windowed and fullscreen mode;
        // toggleFullscreen repeats these two settings.
        window.statusBarColor = resources.getColor(android.R.color.black, theme)
        
        // 处理状态栏 insets，非全屏时为播放器容器留出顶部间距
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The top padding keeps the player below the status bar only in windowed mode; in
            // fullscreen the padding stays at the zero that toggleFullscreen set.
            if (statusBarInsets.top > 0 && !isFullscreen) {
                binding.playerContainer.setPadding(0, statusBarInsets.top, 0, 0)
            }
            windowInsets
        }

        // 获取数据
        val rawPlayUrl = intent.getStringExtra("play_url")
        // Missing optional extras become defaults, so later code only checks for blank strings,
        // never for null.
        val channelName = intent.getStringExtra("channel_name") ?: "咪咕TV"
        val vomsId = intent.getStringExtra("voms_id") ?: ""
        val channelId = intent.getStringExtra("channel_id") ?: ""
        val channelPid = intent.getStringExtra("channel_pid") ?: ""
        val currentProgram = intent.getStringExtra("current_program") ?: ""
        val channelLogo = intent.getStringExtra("channel_logo") ?: ""
        isExternalChannel = intent.getBooleanExtra("is_external", false)
        (intent.getSerializableExtra("channels") as? ArrayList<MiguChannel>)?.let { list ->
            allChannels = list
            // For example, channels (PID "a", cid "u1") and (PID "b", cid null) give {"a" to
            // "u1"}; "b" is dropped. If two channels share a PID, associate keeps the later one.
            if (isExternalChannel) {
                @Suppress("UNCHECKED_CAST")
                externalChannelUrls = list
                    .associate { it.PID to it.cid }
                    .filterKeys { !it.isNullOrBlank() }
                    .filterValues { !it.isNullOrBlank() } as Map<String, String>
            }
        }

        // This check runs before the player and cast helper are created, which is why onDestroy
        // checks isInitialized before releasing them.
        if (rawPlayUrl.isNullOrBlank()) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 设置初始UI
        binding.tvChannelName.text = channelName
        // A blank programme name is shown as the generic live label.
        binding.tvCurrentProgram.text = currentProgram.ifBlank { "正在直播" }
        if (channelLogo.isNotBlank()) {
            Glide.with(this).load(channelLogo).placeholder(R.drawable.ic_video_placeholder).into(binding.ivChannelLogo)
        }

        // 初始化播放管理器
        playManager = PlayManager(this)
        castHelper = CastHelper(this)
        
        playManager.createPlayer()
        playManager.bindToPlayerView(binding.playerView)

        // 初始化仓库
        repository = MiguRepository(this)

        // 设置频道列表
        setupChannelList(channelId, channelPid, vomsId)

        // 播放控制
        setupPlayerControls()

        // 开始播放
        playChannel(rawPlayUrl, channelName)
    }

    /**
     * 设置频道列表
     */
    private fun setupChannelList(currentChannelId: String, currentPid: String, vomsID: String) {
        // 初始化频道列表适配器
        channelAdapter = MiguPlayerChannelAdapter { channel ->
            onSwitchChannel(channel)
        }
        
        binding.rvOtherChannels.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvOtherChannels.adapter = channelAdapter
        // The current channel is highlighted by channel_id, or by channel_pid when channel_id is
        // blank.
        channelAdapter.setCurrentChannelId(currentChannelId.ifBlank { currentPid })
        
        // A passed list wins over loading by category. If neither is available, the strip stays
        // empty and the previous and next buttons report that there is nothing to switch to.
        if (allChannels.isNotEmpty()) {
            // 如果有传入完整列表，直接使用
            channelAdapter.submitList(allChannels) {
                // 列表提交完成后回调，滚动到当前频道
                scrollToCurrentChannel()
            }
        } else if (vomsID.isNotBlank()) {
            // 否则从仓库按分类加载
            lifecycleScope.launch {
                // On failure the strip simply stays empty; only a success replaces allChannels.
                val result = repository.getChannelsByCategory(vomsID)
                result.onSuccess { channels ->
                    allChannels = channels
                    channelAdapter.submitList(channels) {
                        // 列表提交完成后回调，滚动到当前频道
                        scrollToCurrentChannel()
                    }
                }
            }
        }
    }

    /**
     * 切换频道
     */
    private fun onSwitchChannel(channel: MiguChannel) {
        // Both switching paths need the PID, as the key of the external map or as the argument to
        // getPlayUrl.
        val pid = channel.PID
        // 检查数据完整性
        if (pid.isNullOrBlank()) {
            Toast.makeText(this, "频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The external path needs no network call here, because the address is already in
        // externalChannelUrls and playChannel resolves it.
        if (isExternalChannel) {
            val externalUrl = externalChannelUrls[pid].orEmpty()
            if (externalUrl.isNotBlank()) {
                currentChannel = channel
                binding.tvChannelName.text = channel.name ?: "咪咕TV"
                binding.tvCurrentProgram.text = "正在直播"
                channel.logo?.takeIf { it.isNotBlank() }?.let {
                    Glide.with(this).load(it).placeholder(R.drawable.ic_video_placeholder).into(binding.ivChannelLogo)
                }
                // The highlight uses cid when present, which is why switchToAdjacentChannel
                // matches a channel by either PID or cid.
                channelAdapter.setCurrentChannelId(channel.cid ?: pid)
                scrollToCurrentChannel()
                playChannel(externalUrl, channel.name ?: "咪咕TV")
            } else {
                Toast.makeText(this, "外部频道地址无效", Toast.LENGTH_SHORT).show()
            }
            return
        }
        
        // The spinner is hidden again as soon as the request returns, on success and on failure
        // alike.
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = repository.getPlayUrl(pid, channel.name)
            binding.progressBar.visibility = View.GONE
            result.onSuccess { url ->
                currentChannel = channel
                binding.tvChannelName.text = channel.name ?: "咪咕TV"
                binding.tvCurrentProgram.text = channel.now?.playName ?: "正在直播"
                // The high-resolution picture is preferred, with the plain logo as the fallback.
                val channelLogoUrl = channel.pics?.highResolutionH ?: channel.logo
                if (!channelLogoUrl.isNullOrBlank()) {
                    Glide.with(this@MiguPlayerActivity).load(channelLogoUrl).placeholder(R.drawable.ic_video_placeholder).into(binding.ivChannelLogo)
                }
                channelAdapter.setCurrentChannelId(channel.cid ?: pid)
                scrollToCurrentChannel()
                playChannel(url, channel.name ?: "咪咕TV")
            }
            result.onFailure { error ->
                Toast.makeText(this@MiguPlayerActivity, "获取播放地址失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * External URLs are first passed through resolveLiveUrl, and a failed resolution falls back to
     * the original URL. The loading overlay is shown before that asynchronous step.
     */
    private fun playChannel(url: String, name: String) {
        if (isExternalChannel) {
            binding.progressBar.visibility = View.VISIBLE
            binding.loadingContainer.visibility = View.VISIBLE
            lifecycleScope.launch {
                val resolvedUrl = repository.resolveLiveUrl(url).getOrElse { url }
                startLivePlayback(resolvedUrl, name)
            }
            return
        }

        startLivePlayback(url, name)
    }

    private fun startLivePlayback(url: String, name: String) {
        currentPlayUrl = url
        // The callback keeps the spinner and loading overlay in step with the player state and
        // turns errors into user messages.
        playManager.playMiguLiveVideo(url, name, object : PlayManager.PlayerCallback {
            override fun onPlaybackStateChanged(state: Int) {
                // Buffering shows both loading views and ready hides them; ended only shows a
                // toast and starts no reconnect.
                when (state) {
                    Player.STATE_BUFFERING -> {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.loadingContainer.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        binding.progressBar.visibility = View.GONE
                        binding.loadingContainer.visibility = View.GONE
                    }
                    Player.STATE_ENDED -> Toast.makeText(this@MiguPlayerActivity, "播放结束或断流", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {}

            // Starting to play also hides the loading views, regardless of which state was
            // reported last.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    binding.progressBar.visibility = View.GONE
                    binding.loadingContainer.visibility = View.GONE
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                binding.progressBar.visibility = View.GONE
                binding.loadingContainer.visibility = View.GONE
                // A few common error codes get a specific message, and any other code shows the
                // raw message together with its numeric code.
                val errorMsg = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "网络连接失败"
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "不支持的媒体格式"
                    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "服务器返回错误的内容类型"
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "HTTP请求失败(${error.message})"
                    else -> "播放错误: ${error.message} (code=${error.errorCode})"
                }
                Log.e("MiguPlayerActivity", "播放错误: $errorMsg")
                Toast.makeText(this@MiguPlayerActivity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }, true)
    }

    /**
     * 播放控制
     */
    private fun setupPlayerControls() {
        // 全屏按钮
        binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_fullscreen)?.setOnClickListener {
            toggleFullscreen()
        }

        // 返回按钮
        binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_back_player)?.setOnClickListener {
            // In fullscreen the on-player back button only leaves fullscreen, the same as the
            // system back in onBackPressed.
            if (isFullscreen) {
                toggleFullscreen()
            } else {
                finish()
            }
        }

        // 上一个频道按钮
        binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_skip_previous)?.setOnClickListener {
            switchToAdjacentChannel(-1)
        }

        // 下一个频道按钮
        binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_skip_next)?.setOnClickListener {
            switchToAdjacentChannel(1)
        }

        // 投屏按钮
        binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_cast)?.setOnClickListener {
            // It casts currentPlayUrl and passes a callback that pauses local playback.
            if (currentPlayUrl.isNotBlank()) {
                castHelper.startCast(currentPlayUrl, { playManager.pause() })
            } else {
                Toast.makeText(this, "当前没有可投屏的直播流", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 切换到相邻频道
     */
    private fun switchToAdjacentChannel(direction: Int) {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "没有可切换的频道", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The first switch has no currentChannel yet, so the PID passed at launch identifies the
        // starting channel.
        val currentChannelId = currentChannel?.PID ?: intent.getStringExtra("channel_pid") ?: ""
        if (currentChannelId.isBlank()) {
            Toast.makeText(this, "当前频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Matching on cid as well as PID lets a channel be found under either of the identifiers
        // the adapter highlights by.
        val currentIndex = allChannels.indexOfFirst { it.PID == currentChannelId || it.cid == currentChannelId }
        if (currentIndex == -1) {
            Toast.makeText(this, "当前频道不在列表中", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 计算目标索引（支持循环）
        val targetIndex = if (direction > 0) {
            (currentIndex + 1) % allChannels.size
        } else {
            (currentIndex - 1 + allChannels.size) % allChannels.size
        }
        
        // The index wraps around at both ends. With 5 channels, index 0 going back gives (0-1+5)%5
        // = 4, and index 4 going forward gives 5%5 = 0.
        onSwitchChannel(allChannels[targetIndex])
    }

    /**
     * 滚动到当前频道位置
     */
    private fun scrollToCurrentChannel() {
        // NO_POSITION means the highlighted channel is not in the submitted list, so no scroll
        // happens.
        val position = channelAdapter.getCurrentChannelPosition()
        if (position != RecyclerView.NO_POSITION) {
            // 延迟执行确保适配器数据已更新并绑定
            binding.rvOtherChannels.post {
                // Posting defers the scroll until the RecyclerView has processed the submitted
                // list.
                binding.rvOtherChannels.smoothScrollToPosition(position)
            }
        }
    }

    /**
     * 切换全屏
     */
    private fun toggleFullscreen() {
        // The flag flips first, so every branch below describes the new state.
        isFullscreen = !isFullscreen
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        
        if (isFullscreen) {
            // 进入全屏
            val isTablet = resources.getBoolean(R.bool.is_tablet)
            // Tablets keep whatever orientation they are in, while phones are forced into
            // landscape.
            requestedOrientation = if (isTablet) {
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            
            // 隐藏ActionBar
            supportActionBar?.hide()
            // 隐藏系统栏，创造沉浸式全屏（但保持状态栏黑色背景）
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // Swiping reveals the bars only briefly, and they hide again on their own.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // 确保状态栏图标为白色
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            window.statusBarColor = resources.getColor(android.R.color.black, theme)
            // 移除padding，让播放器占满全屏
            binding.playerContainer.setPadding(0, 0, 0, 0)
            // 调整播放器容器为全屏
            val layoutParams = binding.playerContainer.layoutParams
            layoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            // With the scroll content gone, the MATCH_PARENT container fills the screen.
            binding.contentScrollView.visibility = View.GONE
        } else {
            // 退出全屏
            OrientationUtils.applyTabletOrientation(this)
            // 显示ActionBar
            supportActionBar?.show()
            // 显示系统栏
            insetsController.show(WindowInsetsCompat.Type.systemBars())
            // 确保状态栏为黑色背景，白色图标
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            window.statusBarColor = resources.getColor(android.R.color.black, theme)
            // 恢复播放器容器高度
            val layoutParams = binding.playerContainer.layoutParams
            // The windowed height is a fixed 220 dp; for example, at density 2.75 that is 605 px.
            layoutParams.height = dpToPx(220)
            binding.contentScrollView.visibility = View.VISIBLE
        }
        
        // 更新全屏按钮图标
        val fullscreenBtn = binding.playerView.findViewById<android.widget.ImageButton>(R.id.btn_fullscreen)
        fullscreenBtn?.setImageResource(
            if (isFullscreen) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen
        )
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // The product is truncated, not rounded.
        return (dp * density).toInt()
    }

    override fun onPause() {
        super.onPause()
        // The player pauses whenever the screen leaves the foreground and resumes in onResume,
        // which also runs right after onCreate.
        playManager.pause()
    }

    override fun onResume() {
        super.onResume()
        playManager.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both checks are needed because onCreate can call finish before either object is created.
        if (::castHelper.isInitialized) {
            castHelper.release()
        }
        if (::playManager.isInitialized) {
            playManager.releasePlayer()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back press only leaves fullscreen, and a second one closes the screen.
        if (isFullscreen) {
            toggleFullscreen()
            return
        }
        super.onBackPressed()
    }
}
