/*
 * Plays a Migu live TV channel full-screen and lets a remote control step through a channel list.
 * onCreate reads the play URL, name, logo, external flag and optional channel list from the
 * intent, sets up the PlayManager and starts playback through playChannel. Channel keys go through
 * switchToAdjacentChannel to onSwitchChannel, which gets the next channel's URL from the external
 * PID-to-cid map or from MiguRepository.getPlayUrl, then re-enters playChannel. playChannel
 * resolves external URLs with the repository before startLivePlayback, whose callback drives the
 * loading views and error toasts. currentChannel, allChannels and the external map are shared
 * state, set in onCreate and during switches.
 */
package com.evdanex.video.ui.migu

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityTvMiguPlayerBinding
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.repository.MiguRepository
import com.evdanex.video.utils.PlayManager
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch

class TvMiguPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTvMiguPlayerBinding
    private lateinit var playManager: PlayManager
    private lateinit var repository: MiguRepository
    /**
     * Null until the first successful switch; until then switchToAdjacentChannel falls back to the
     * "channel_pid" intent extra to locate the starting channel.
     */
    private var currentChannel: MiguChannel? = null
    private var allChannels: List<MiguChannel> = emptyList()
    /**
     * When true, switch targets come from externalChannelUrls and every URL is passed through
     * MiguRepository.resolveLiveUrl before playing.
     */
    private var isExternalChannel = false
    /**
     * Keyed by channel PID, with the channel's cid as value; onSwitchChannel uses that cid as the
     * play URL for external channels.
     */
    private var externalChannelUrls: Map<String, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 播放视频时暂停后台音乐（根据设置）
        if (MusicSettingsManager.getInstance(this).isPauseMusicOnVideoPlay) {
            MusicPlayerManager.getInstance(this).pause()
        }

        binding = ActivityTvMiguPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the display awake for as long as this activity is shown, so the screen timeout
        // does not interrupt a live stream.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 沉浸式
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The bars stay hidden and only reappear briefly when the user swipes from an edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 获取参数
        val playUrl = intent.getStringExtra("play_url")
        val channelName = intent.getStringExtra("channel_name") ?: "咪咕TV"
        val channelLogo = intent.getStringExtra("channel_logo") ?: ""
        // Read before the channel list so the list handling below knows whether to build the URL
        // map.
        isExternalChannel = intent.getBooleanExtra("is_external", false)

        // 接收频道列表用于上下键切台
        @Suppress("UNCHECKED_CAST")
        val channels = intent.getSerializableExtra("channels") as? ArrayList<MiguChannel>
        // The as? cast gives null if the extra is missing or not an ArrayList, which leaves
        // allChannels empty, so channel keys then only show a toast.
        channels?.let {
            allChannels = it
            // associate keeps the last entry for a duplicate PID, entries with a blank PID or cid
            // are dropped, and the cast is needed because the filters keep the nullable element
            // types.
            if (isExternalChannel) {
                @Suppress("UNCHECKED_CAST")
                externalChannelUrls = it
                    .associate { ch -> ch.PID to ch.cid }
                    .filterKeys { key -> !key.isNullOrBlank() }
                    .filterValues { value -> !value.isNullOrBlank() } as Map<String, String>
            }
        }

        // Checked before any player is created, which is why onDestroy must test whether
        // playManager was initialized.
        if (playUrl.isNullOrBlank()) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 初始化 UI
        binding.tvChannelName.text = channelName
        if (!channelLogo.isNullOrBlank()) {
            Glide.with(this)
                .load(channelLogo)
                .placeholder(R.drawable.ic_video_placeholder)
                .into(binding.ivChannelLogo)
        }

        // 创建播放器
        playManager = PlayManager(this)
        // The player must exist before it is bound to the view or asked to play.
        playManager.createPlayer()
        playManager.bindToPlayerView(binding.playerView)
        repository = MiguRepository(this)

        // The starting channel plays from the intent's URL and name; currentChannel stays null
        // here.
        playChannel(playUrl, channelName)
    }

    /**
     * For external channels the URL is first resolved in lifecycleScope; on failure getOrElse
     * falls back to the raw URL, so playback is still attempted. The loading views are shown up
     * front and hidden later by the player callback.
     */
    private fun playChannel(url: String, name: String) {
        if (isExternalChannel) {
            binding.progressBar.visibility = View.VISIBLE
            binding.loadingContainer.visibility = View.VISIBLE
            lifecycleScope.launch {
                val result = repository.resolveLiveUrl(url)
                val playUrl = result.getOrElse { url }
                startLivePlayback(playUrl, name)
            }
        } else {
            startLivePlayback(url, name)
        }
    }

    /**
     * The callback shows both loading views while buffering and hides them on ready, on error and
     * whenever playback starts; an ended stream only shows a toast and leaves the views as they
     * are.
     */
    private fun startLivePlayback(url: String, name: String) {
        playManager.playMiguLiveVideo(url, name, object : PlayManager.PlayerCallback {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.loadingContainer.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        binding.progressBar.visibility = View.GONE
                        binding.loadingContainer.visibility = View.GONE
                    }
                    Player.STATE_ENDED -> {
                        Toast.makeText(this@TvMiguPlayerActivity, "播放结束或断流", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                binding.progressBar.visibility = View.GONE
                binding.loadingContainer.visibility = View.GONE
                // Four common I/O and parsing codes get specific messages; any other code gets the
                // raw message plus the numeric code.
                val errorMessage = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "网络连接失败"
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "HTTP请求失败(${error.message})"
                    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "服务器返回错误的内容类型"
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "不支持的媒体格式"
                    else -> "播放错误: ${error.message} (code=${error.errorCode})"
                }
                Log.e("TvMiguPlayerActivity", "播放错误: $errorMessage")
                Toast.makeText(this@TvMiguPlayerActivity, errorMessage, Toast.LENGTH_LONG).show()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    binding.progressBar.visibility = View.GONE
                    binding.loadingContainer.visibility = View.GONE
                }
            }

            override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {
            }
        }, true)
    }

    /**
     * A direction above zero moves forward and anything else moves back, wrapping around at both
     * ends of the list.
     */
    private fun switchToAdjacentChannel(direction: Int) {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "没有可切换的频道", Toast.LENGTH_SHORT).show()
            return
        }

        val currentPid = currentChannel?.PID ?: intent.getStringExtra("channel_pid") ?: ""
        if (currentPid.isBlank()) {
            Toast.makeText(this, "当前频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }

        // The current id is compared with both PID and cid, so a match on either field selects the
        // channel.
        val currentIndex = allChannels.indexOfFirst {
            it.PID == currentPid || it.cid == currentPid
        }

        if (currentIndex == -1) {
            Toast.makeText(this, "当前频道不在列表中", Toast.LENGTH_SHORT).show()
            return
        }

        // With 5 channels, index 4 forward gives (4+1)%5 = 0 and index 0 backward gives (0-1+5)%5
        // = 4; adding the size before the modulo keeps the result non-negative.
        val newIndex = if (direction > 0) {
            (currentIndex + 1) % allChannels.size
        } else {
            (currentIndex - 1 + allChannels.size) % allChannels.size
        }

        val newChannel = allChannels[newIndex]
        onSwitchChannel(newChannel)
    }

    /**
     * Channel state and UI change only once a URL is known; if the lookup fails, the previous
     * channel keeps playing and currentChannel is unchanged.
     */
    private fun onSwitchChannel(channel: MiguChannel) {
        val pid = channel.PID
        if (pid.isNullOrBlank()) {
            Toast.makeText(this, "频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }

        // External channels take their URL from the prebuilt map with no request here; playChannel
        // then resolves it.
        if (isExternalChannel) {
            val playUrl = externalChannelUrls[pid]
            if (playUrl.isNullOrBlank()) {
                Toast.makeText(this, "外部频道地址无效", Toast.LENGTH_SHORT).show()
                return
            }
            currentChannel = channel
            binding.tvChannelName.text = channel.name ?: "咪咕TV"
            if (!channel.logo.isNullOrBlank()) {
                Glide.with(this)
                    .load(channel.logo)
                    .placeholder(R.drawable.ic_video_placeholder)
                    .into(binding.ivChannelLogo)
            }
            playChannel(playUrl, channel.name ?: "咪咕TV")
            return
        }

        // Only progressBar is shown here, not loadingContainer, and it is hidden again as soon as
        // getPlayUrl returns, before playChannel starts.
        binding.progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = repository.getPlayUrl(pid, channel.name)
            binding.progressBar.visibility = View.GONE

            result.onSuccess { playUrl ->
                currentChannel = channel
                binding.tvChannelName.text = channel.name ?: "咪咕TV"
                // Uses pics.highResolutionH when present, otherwise channel.logo.
                val logoUrl = channel.pics?.highResolutionH ?: channel.logo
                if (!logoUrl.isNullOrBlank()) {
                    Glide.with(this@TvMiguPlayerActivity)
                        .load(logoUrl)
                        .placeholder(R.drawable.ic_video_placeholder)
                        .into(binding.ivChannelLogo)
                }
                // isExternalChannel is false on this path, so playChannel starts playback directly
                // without resolving.
                playChannel(playUrl, channel.name ?: "咪咕TV")
            }.onFailure { error ->
                Toast.makeText(this@TvMiguPlayerActivity, "获取播放地址失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Up, left and channel-up go to the previous channel, while down, right and channel-down go to
     * the next; center and enter toggle pause. Returning true consumes the key, and all other keys
     * reach the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_CHANNEL_UP -> {
                switchToAdjacentChannel(-1)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                switchToAdjacentChannel(1)
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                togglePlayPause()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun togglePlayPause() {
        if (playManager.isPlaying()) {
            playManager.pause()
        } else {
            playManager.play()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Closes the activity directly; onDestroy then releases the player.
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Pauses when the activity leaves the foreground; onResume starts playback again.
        playManager.pause()
    }

    override fun onResume() {
        super.onResume()
        playManager.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 播放地址无效时 onCreate 提前结束，播放器未创建
        if (::playManager.isInitialized) {
            playManager.releasePlayer()
        }
    }
}
