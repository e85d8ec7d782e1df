/*
 * Wraps one ExoPlayer in a small play facade: createPlayer builds the player, then one of the play
 * methods builds a source for network, SMB, local or live streams and loads it, and the transport
 * helpers act on whatever player is current. Every play call pauses the radio player first, stops
 * and clears the current item, then prepares the new one. Each play call also swaps the single
 * forwarding Player.Listener so that a PlayerCallback sees each event once. The current URL, vod
 * and episode name are kept as fields, because createMediaSource and updateCacheAccessTime read
 * them after a play call has set them.
 */
package com.evdanex.video.utils

import android.content.Context
import android.net.Uri
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.evdanex.video.data.model.Vod
import com.evdanex.video.ui.radio.RadioPlayerManager
import java.io.File
import kotlin.math.min

@OptIn(UnstableApi::class)
class PlayManager(private val context: Context) {
    
    companion object {
        private const val TAG = "PlayManager"
        
        /**
         * Uses integer division, so the milliseconds below a full second are dropped; for example,
         * 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "01:02:05", while 65000 ms
         * gives "01:05" because the hours field is left out when it is zero.
         */
        fun formatTime(ms: Long): String {
            val seconds = ms / 1000
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val secs = seconds % 60
            return if (hours > 0) {
                String.format("%02d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format("%02d:%02d", minutes, secs)
            }
        }
    }
    
    private var currentVod: Vod? = null
    private var currentUrl: String? = null
    private var currentEpisodeName: String? = null
    
    var player: ExoPlayer? = null
        private set

    /** The listener the last play call added, removed by the next one so that events reach one callback once. */
    private var playerListener: Player.Listener? = null
    
    /**
     * Releases any existing player first, so callers must rebind views and surfaces to the new
     * instance. The buffer settings are a 30 s minimum and a 120 s maximum, 1 s before starting
     * and 2 s after a rebuffer, with an 80 MiB (83,886,080 byte) target. Because time does not
     * take priority over size, the byte target can stop loading before 120 s is buffered.
     */
    fun createPlayer(useSmbDataSource: Boolean = false): ExoPlayer {
        releasePlayer()
        
        val builder = ExoPlayer.Builder(context)
        
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30000, 120000, 1000, 2000)
            .setTargetBufferBytes(80 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        
        builder.setLoadControl(loadControl)
        
        // The default media source factory set here only applies to items given as MediaItem, as
        // in playLocalVideo; the other play methods pass ready-made MediaSources and bypass it.
        if (useSmbDataSource) {
            val smbDataSourceFactory = SmbMultiThreadDataSourceFactory()
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(smbDataSourceFactory))
        }
        
        player = builder.build()
        // Non-null here because it was assigned on the line above.
        return player!!
    }
    
    /**
     * Setting the field to null turns every later player?. call into a no-op until createPlayer
     * runs again.
     */
    fun releasePlayer() {
        player?.release()
        player = null
    }
    
    // lzm3u8 资源需经解析接口转发
    fun processPlayUrl(url: String): String {
        // A URL that already starts with the parse prefix is returned unchanged, so calling this
        // twice does not wrap twice. Any other URL containing "lzm3u8" is replaced by the parse
        // endpoint, with the original URL appended unencoded as its url parameter.
        var processedUrl = url
        if (!processedUrl.startsWith("https://api.video-parse.example/parse/v/")) {
            if (processedUrl.contains("lzm3u8")) {
                processedUrl = "https://api.video-parse.example/parse/v/lzm3u8.php?url=$url"
            }
        }
        return processedUrl
    }
    
    /**
     * Uses the processed URL for both the cache key and the choice of source type, so a wrapped
     * URL and its original get different keys. The episode name comes from the currentEpisodeName
     * field and not from a parameter, so playNetworkVideo sets that field before calling this.
     * Direct callers get whatever the previous play call left there.
     */
    fun createMediaSource(url: String, vod: Vod? = null): MediaSource {
        val processedUrl = processPlayUrl(url)
        val uri = Uri.parse(processedUrl)
        val mediaItem = MediaItem.fromUri(uri)
        
        val cacheKey = VideoCacheManager.generateCacheKey(processedUrl)
        android.util.Log.d(TAG, "createMediaSource: 生成的缓存键=$cacheKey, 原始URL=$url")
        
        // The first match wins. A wrapped lzm3u8 URL also contains the parse host, but it is
        // labelled as the first library because that branch is checked first.
        val sourceName = when {
            processedUrl.contains("lzm3u8") -> "资源库①"
            processedUrl.contains("ffm3u8") -> "资源库②"
            processedUrl.contains("yzm3u8") || processedUrl.contains("1080zyk") -> "资源库③"
            processedUrl.contains("api.video-parse.example") -> "解析线路"
            else -> "网络视频"
        }
        
        android.util.Log.d(TAG, "createMediaSource: 使用的DataSource类型=MultiThreadHttpDataSourceFactory, 播放源=$sourceName")
        
        val videoName = vod?.name ?: ""
        val episodeName = currentEpisodeName ?: "正片"
        android.util.Log.d(TAG, "createMediaSource: 影片信息 - 名称=$videoName, 播放源=$sourceName, 集名称=$episodeName")
        
        // The cache key and the labels are attached to the data source factory, and the same
        // values are then registered with VideoCacheManager under that key.
        val dataSourceFactory = MultiThreadHttpDataSourceFactory().apply {
            setMasterCacheKey(cacheKey)
            setVideoInfo(videoName, sourceName, episodeName)
        }
        
        VideoCacheManager.registerCacheEntry(cacheKey, processedUrl, videoName, sourceName, episodeName)
        
        // The type is chosen by the suffix of the processed URL, ignoring case. A URL with a query
        // string after ".m3u8" therefore falls through to the progressive branch, while a wrapped
        // URL ends with the original URL's suffix.
        return if (processedUrl.endsWith(".m3u8", true)) {
            android.util.Log.d(TAG, "createMediaSource: 创建 HLS MediaSource，配置并发加载15个切片")
            
            HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .setPlaylistParserFactory(DefaultHlsPlaylistParserFactory())
                .createMediaSource(mediaItem)
        } else if (processedUrl.endsWith(".mpd", true)) {
            android.util.Log.d(TAG, "createMediaSource: 创建 DASH MediaSource")
            DashMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        } else {
            android.util.Log.d(TAG, "createMediaSource: 创建 Progressive MediaSource")
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
        }
    }
    
    /**
     * Always builds a progressive source over the SMB factory. It does not change the URL,
     * register a cache entry or check the type.
     */
    fun createSmbMediaSource(url: String): MediaSource {
        val uri = Uri.parse(url)
        val mediaItem = MediaItem.fromUri(uri)
        val smbDataSourceFactory = SmbMultiThreadDataSourceFactory()
        
        return ProgressiveMediaSource.Factory(smbDataSourceFactory)
            .createMediaSource(mediaItem)
    }
    
    /**
     * The fields are set before createMediaSource runs, so the cache entry gets this episode's
     * name. If no player exists, the fields are still updated and the cache entry is still
     * registered, but nothing is loaded.
     */
    fun playNetworkVideo(
        url: String,
        vod: Vod? = null,
        episodeName: String? = null,
        callback: PlayerCallback? = null,
        autoPlay: Boolean = true
    ) {
        // 停止电台播放
        RadioPlayerManager.getInstance(context).pause()
        
        android.util.Log.d(TAG, "playNetworkVideo: 开始播放网络视频")
        android.util.Log.d(TAG, "playNetworkVideo: URL=$url")
        android.util.Log.d(TAG, "playNetworkVideo: 影片名称=${vod?.name ?: "未知"}, 集名称=${episodeName ?: "正片"}")
        android.util.Log.d(TAG, "playNetworkVideo: 自动播放=$autoPlay")
        
        currentVod = vod
        currentUrl = url
        currentEpisodeName = episodeName
        
        val mediaSource = createMediaSource(url, vod)
        
        player?.apply {
            stop()
            clearMediaItems()
            setMediaSource(mediaSource)
            prepare()
            
            // 根据参数决定是否自动播放
            if (autoPlay) {
                play()
            }
            
            // Removing the listener from the previous play call keeps only one forwarding listener
            // attached. Without this, every callback would fire once for each earlier play call.
            playerListener?.let { removeListener(it) }
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    callback?.onPlaybackStateChanged(playbackState)
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    callback?.onIsPlayingChanged(isPlaying)
                }
                
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    callback?.onPlayerError(error)
                }
                
                override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
                    callback?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
            }.also { playerListener = it })
        }
    }
    
    /**
     * Updates only currentUrl; currentVod and currentEpisodeName keep their values from the
     * previous network play. Playback always starts at once.
     */
    fun playSmbVideo(url: String, callback: PlayerCallback? = null) {
        RadioPlayerManager.getInstance(context).pause()
        
        currentUrl = url
        val mediaSource = createSmbMediaSource(url)
        
        player?.apply {
            stop()
            clearMediaItems()
            setMediaSource(mediaSource)
            prepare()
            play()
            
            playerListener?.let { removeListener(it) }
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    callback?.onPlaybackStateChanged(playbackState)
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    callback?.onIsPlayingChanged(isPlaying)
                }
                
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    callback?.onPlayerError(error)
                }
                
                override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
                    callback?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
            }.also { playerListener = it })
        }
    }
    
    fun playLocalVideo(filePath: String, callback: PlayerCallback? = null) {
        RadioPlayerManager.getInstance(context).pause()
        
        currentUrl = filePath
        // Goes through setMediaItem, so the player's own media source factory resolves the file
        // URI.
        val mediaItem = MediaItem.fromUri(Uri.fromFile(File(filePath)))
        
        player?.apply {
            stop()
            clearMediaItems()
            setMediaItem(mediaItem)
            prepare()
            play()
            
            playerListener?.let { removeListener(it) }
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    callback?.onPlaybackStateChanged(playbackState)
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    callback?.onIsPlayingChanged(isPlaying)
                }
                
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    callback?.onPlayerError(error)
                }
                
                override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
                    callback?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
            }.also { playerListener = it })
        }
    }
    
    fun togglePlayPause() {
        player?.apply {
            if (isPlaying) {
                pause()
            } else {
                play()
            }
        }
    }
    
    /**
     * Inside apply, currentPosition and duration resolve to the ExoPlayer's members, not this
     * class's getters. For example, at 10000 ms into a 20000 ms item, a 15000 ms jump gives 25000
     * ms, which is clamped to 20000.
     */
    fun fastForward(milliseconds: Long = 15000) {
        player?.apply {
            val newPosition = currentPosition + milliseconds
            seekTo(min(newPosition, duration))
        }
    }
    
    /**
     * For example, at 10000 ms a 15000 ms rewind gives -5000 ms, which is clamped to 0.
     */
    fun rewind(milliseconds: Long = 15000) {
        player?.apply {
            val newPosition = currentPosition - milliseconds
            seekTo(maxOf(newPosition, 0))
        }
    }
    
    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }
    
    /**
     * This getter and the three below return 0 when there is no player.
     */
    val currentPosition: Long
        get() = player?.currentPosition ?: 0
    
    val duration: Long
        get() = player?.duration ?: 0
    
    val videoWidth: Int
        get() = player?.videoSize?.width ?: 0
    
    val videoHeight: Int
        get() = player?.videoSize?.height ?: 0
    
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }
    
    fun pause() {
        player?.pause()
    }
    
    /**
     * Pauses the radio first, as the play methods do; pause() does not resume it.
     */
    fun play() {
        RadioPlayerManager.getInstance(context).pause()
        player?.play()
    }
    
    fun setVideoSurface(surface: Surface?) {
        player?.setVideoSurface(surface)
    }
    
    /**
     * Returns normal speed, 1.0, when there is no player.
     */
    fun getPlaybackSpeed(): Float {
        return player?.playbackParameters?.speed ?: 1.0f
    }
    
    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }
    
    /**
     * Binds whichever instance is current, or null if none exists, so this must be called again
     * after createPlayer replaces the player.
     */
    fun bindToPlayerView(playerView: PlayerView) {
        playerView.player = player
    }
    
    /**
     * Builds the key from currentUrl and refreshes the entry only if one is already registered. It
     * passes only the URL and the vod name, with no source or episode labels.
     */
    fun updateCacheAccessTime() {
        currentUrl?.let { url ->
            val cacheKey = VideoCacheManager.generateCacheKey(url)
            if (VideoCacheManager.getCacheEntry(cacheKey) != null) {
                VideoCacheManager.registerCacheEntry(cacheKey, url, currentVod?.name ?: "")
            }
        }
    }

    /**
     * Skips processPlayUrl and the cache registration, and leaves currentVod unchanged. The
     * channel name goes into currentEpisodeName. The HTTP client comes from UnsafeOkHttpClient and
     * follows redirects, including redirects between HTTP and HTTPS.
     */
    fun playMiguLiveVideo(
        url: String,
        channelName: String? = null,
        callback: PlayerCallback? = null,
        autoPlay: Boolean = true
    ) {
        RadioPlayerManager.getInstance(context).pause()

        android.util.Log.d(TAG, "playMiguLiveVideo: 开始播放咪咕直播")
        android.util.Log.d(TAG, "playMiguLiveVideo: URL=$url")
        android.util.Log.d(TAG, "playMiguLiveVideo: 频道名称=${channelName ?: "未知"}")

        currentUrl = url
        currentEpisodeName = channelName

        val uri = Uri.parse(url)
        val mediaItem = MediaItem.fromUri(uri)

        val okHttpClient = UnsafeOkHttpClient.createBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)

        // Checks with contains, ignoring case, so query strings do not affect the match, and a
        // "/hls/" path segment also selects HLS. The FLV branch and the fallback branch build the
        // same progressive source and differ only in their log line.
        val mediaSource = when {
            url.contains(".m3u8", true) || url.contains("/hls/", true) -> {
                android.util.Log.d(TAG, "playMiguLiveVideo: 创建 HLS MediaSource")
                HlsMediaSource.Factory(okHttpDataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            }

            url.contains(".flv", true) -> {
                android.util.Log.d(TAG, "playMiguLiveVideo: 创建 FLV MediaSource")
                ProgressiveMediaSource.Factory(okHttpDataSourceFactory)
                    .createMediaSource(mediaItem)
            }

            else -> {
                android.util.Log.d(TAG, "playMiguLiveVideo: 创建 Progressive MediaSource")
                ProgressiveMediaSource.Factory(okHttpDataSourceFactory)
                    .createMediaSource(mediaItem)
            }
        }

        player?.apply {
            stop()
            clearMediaItems()
            setMediaSource(mediaSource)
            prepare()

            if (autoPlay) {
                play()
            }

            playerListener?.let { removeListener(it) }
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    callback?.onPlaybackStateChanged(playbackState)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    callback?.onIsPlayingChanged(isPlaying)
                }

                // Logs the error code and message before forwarding the error, which only this
                // play path does.
                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    android.util.Log.e(TAG, "playMiguLiveVideo: 播放错误 code=${error.errorCode}, msg=${error.message}")
                    callback?.onPlayerError(error)
                }

                override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
                    callback?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
            }.also { playerListener = it })
        }
    }
    
    /**
     * Receives the four player events forwarded by whichever play call ran last; the video size
     * arrives as separate width and height in pixels.
     */
    interface PlayerCallback {
        fun onPlaybackStateChanged(state: Int)
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlayerError(error: androidx.media3.common.PlaybackException)
        fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int)
    }
}
