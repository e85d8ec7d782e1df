/*
 * Singleton that owns one ExoPlayer and a saved playlist of Music items, and turns a playlist
 * index into playback. Requests from play, playMusic, next, previous and addToPlaylistAndPlay all
 * end in playAt. playAt looks for a downloaded file or fetches a stream URL off the main thread,
 * then passes it to playWithUrl, which builds the MediaItem, starts the player, broadcasts the
 * change and loads lyrics. A rising generation counter ties each request to its async work, so
 * only the latest request may touch the player. The playlist, current index and play mode are
 * written to SharedPreferences and restored at construction, and registered listeners receive
 * state, progress, lyric and sleep-timer events.
 */
package com.evdanex.video.music.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.model.LyricLine
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.model.PlayMode
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.ui.radio.RadioPlayerManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 音乐播放器管理类（单例）
 * 基于 Media3 ExoPlayer 实现播放，支持播放列表、多种播放模式等
 */
class MusicPlayerManager private constructor(context: Context) {

    companion object {
        private const val TAG = "MusicPlayerManager"
        /**
         * Interval of the progress loop; lyric-line changes are detected at this step, so a line
         * can be reported up to 500 ms late.
         */
        private const val PROGRESS_UPDATE_INTERVAL_MS = 500L
        private const val PREF_PLAY_MODE = "play_mode"

        @Volatile
        private var instance: MusicPlayerManager? = null

        @Volatile
        var isFullscreenMode: Boolean = false
        @JvmName("isFullscreenModeValue") fun isFullscreenMode(): Boolean = isFullscreenMode
        @JvmName("setFullscreenModeValue") fun setFullscreenMode(value: Boolean) { isFullscreenMode = value }

        /**
         * Double-checked locking: the unlocked read covers the common case, and the second check
         * inside the lock stops two racing first calls from building two players. Only the
         * application context is kept, so the singleton does not hold on to whichever Activity or
         * Service asked first.
         */
        fun getInstance(context: Context): MusicPlayerManager {
            return instance ?: synchronized(this) {
                instance ?: MusicPlayerManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext = context.applicationContext

    /**
     * Null only after release(); every use goes through a safe call, so player-backed methods do
     * nothing instead of crashing once it is released.
     */
    var exoPlayer: ExoPlayer? = null
        private set

    /**
     * Called in registration order by the notify helpers; addListener skips duplicates, so one
     * listener gets each event once.
     */
    private val listeners = mutableListOf<PlayerStateChangeListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Main dispatcher, so launched coroutines touch the playlist, player and listeners on the main
     * thread; blocking work is moved to Dispatchers.IO with withContext.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private val neteaseHandler = NeteaseSearchHandler.getInstance(appContext)

    /** 用于持久化播放列表 */
    private val gson = Gson()
    /**
     * Keys stored here: playlist, current_index, play_position, is_playing and the play-mode key.
     */
    private val prefs = appContext.getSharedPreferences("music_player", Context.MODE_PRIVATE)
    /**
     * Gate for resume(). It is set true by playAt, next, previous and setAllowAutoPlay; while it
     * is false, resume() plays only if the auto-play-on-open setting is on.
     */
    internal var allowAutoPlay = false

    /**
     * Assigned in init because it needs the database opened there; playAt asks it for already
     * downloaded files.
     */
    val downloadRepository: MusicDownloadRepository

    private val _playlist = mutableListOf<Music>()
    /**
     * toList returns a snapshot copy, so callers cannot change the internal list and do not see
     * later changes; the playlist property copies on every read as well.
     */
    fun getPlaylist(): List<Music> = _playlist.toList()
    val playlist: List<Music> @JvmName("playlistValue") get() = getPlaylist()

    /**
     * -1 means nothing is selected; otherwise it should index _playlist, which currentMusic checks
     * before reading.
     */
    var currentIndex: Int = -1; private set
    @JvmName("currentIndexValue") fun getCurrentIndex(): Int = currentIndex
    private var _playMode: PlayMode = PlayMode.LIST_LOOP
    fun getPlayMode(): PlayMode = _playMode
    val playMode: PlayMode @JvmName("playModeValue") get() = _playMode

    /**
     * Returns null for -1 or for an index that is out of range, e.g. index 5 when the list holds 3
     * songs.
     */
    val currentMusic: Music?
        get() = if (currentIndex in _playlist.indices) _playlist[currentIndex] else null
    @JvmName("currentMusicValue") fun getCurrentMusic(): Music? = currentMusic
    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L
    val currentPosition: Long @JvmName("currentPositionValue") get() = getCurrentPosition()
    fun getDuration(): Long = exoPlayer?.duration ?: 0L
    val duration: Long @JvmName("durationValue") get() = getDuration()
    /**
     * Reads 1.0 when no player exists. Writes are clamped, so 1.5 becomes 1.0 and -0.2 becomes
     * 0.0, and they are dropped while the player is null.
     */
    var volume: Float
        get() = exoPlayer?.volume ?: 1.0f
        set(value) { exoPlayer?.volume = value.coerceIn(0.0f, 1.0f) }

    /**
     * Updated only by updateProgress when the line under the playhead changes; reset to null
     * whenever lyrics are set or cleared.
     */
    var currentLyricLine: LyricLine? = null; private set
    var lyricLines: List<LyricLine> = emptyList(); private set
    @JvmName("lyricLinesValue") fun getLyricLines(): List<LyricLine> = lyricLines
    /**
     * Bumped by setLyric and clearLyrics. A network lyric request captures this value when it
     * starts and drops its result if the value has changed, so lyrics from a previous track never
     * land on the current one.
     */
    private val lyricVersion = AtomicInteger(0)

    /**
     * Incremented by every valid playAt and by stop(). Async work carries the number it was given,
     * and playWithUrl and the retry callbacks act only while it still matches. Example: tapping
     * song A and then song B gives generations 1 and 2, so A's late URL is ignored.
     */
    private val playGeneration = AtomicInteger(0)

    /**
     * Generation that prepare() asked to load without sound; playWithUrl and the retry callbacks
     * compare against it to skip auto-start.
     */
    private var prepareOnlyGeneration = 0

    /**
     * Coroutine of the latest playAt; cancelled by the next playAt and by stop().
     */
    private var playbackJob: Job? = null

    private val shuffleHistory = mutableListOf<Int>()

    private var sleepTimerRunnable: Runnable? = null
    private var sleepTimerMinutesRemaining: Int = 0

    /**
     * initPlayer must run before loadPlayModeFromPrefs, which sets the repeat mode on the player
     * created here.
     */
    init {
        initPlayer()
        val db = AppDatabase.getDatabase(appContext)
        downloadRepository = MusicDownloadRepository(db.musicDownloadTaskDao())
        loadPlaylistFromPrefs()
        loadPlayModeFromPrefs()
    }

    // ==================== ExoPlayer 初始化 ====================

    /**
     * 初始化 ExoPlayer，配置音频焦点和播放事件监听
     */
    private fun initPlayer() {
        // Media usage with music content type tells the system what kind of stream this is for
        // focus and routing.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        exoPlayer = ExoPlayer.Builder(appContext)
            .setAudioAttributes(audioAttributes, true)  // 自动处理音频焦点
            .build().apply {
                // Starts idle and silent, with nothing queued and playWhenReady off, so building
                // the singleton never makes sound.
                playWhenReady = false
                clearMediaItems()
                pause()
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            // STATE_ENDED drives auto-advance through onPlaybackEnded.
                            onPlaybackEnded()
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.d(TAG, "onIsPlayingChanged: isPlaying=$isPlaying")
                        // Fires for every start or stop the player makes itself, such as after
                        // losing audio focus. The saved flag and the progress loop therefore
                        // follow the player's real state, not only calls into this class.
                        saveIsPlayingToPrefs(isPlaying)
                        notifyPlaybackStateChanged(isPlaying)
                        if (isPlaying) startProgressUpdate() else stopProgressUpdate()
                    }

                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        Log.d(TAG, "onMediaItemTransition: mediaItem=${mediaItem?.mediaMetadata?.title}")
                        // Reports currentMusic, which playWithUrl updates before setMediaItem,
                        // instead of reading the item's own metadata.
                        notifyMusicChanged(currentMusic)
                    }

                    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                        Log.d(TAG, "onMediaMetadataChanged: title=${mediaMetadata.title}, artist=${mediaMetadata.artist}, album=${mediaMetadata.albumTitle}")
                    }
                })
            }
    }

    // ==================== 核心播放控制 ====================

    /**
     * 播放指定的音乐
     * 如果音乐已在播放列表中，直接播放；否则添加到列表末尾并播放
     */
    fun play(music: Music) {
        // Music and radio share the output, so the radio is paused before anything here starts.
        RadioPlayerManager.getInstance(appContext).pause()
        // Matching uses the canonical ID, so the same song obtained twice plays from its existing
        // slot instead of being appended again.
        val existingIndex = _playlist.indexOfFirst { it.getCanonicalId() == music.getCanonicalId() }
        if (existingIndex >= 0) {
            playAt(existingIndex)
        } else {
            _playlist.add(music)
            playAt(_playlist.size - 1)
        }
    }

    /**
     * 以选定品质播放：该品质排到歌曲品质列表首位（playAt 取首位品质），列表中已有的同一首歌一并更新
     */
    fun playMusic(music: Music, br: MusicBrType) {
        // Moves the chosen bit rate to the front because playAt reads only the first entry; e.g.
        // brTypes [A, B, C] with br = B gives [B, A, C].
        val chosen = music.copy(brTypes = listOf(br) + music.brTypes.filter { it != br })
        val existingIndex = _playlist.indexOfFirst { it.getCanonicalId() == music.getCanonicalId() }
        // The stored entry is replaced too. play() finds songs by canonical ID and would otherwise
        // play the old entry with its old bit-rate order.
        if (existingIndex >= 0) _playlist[existingIndex] = chosen
        play(chosen)
    }

    /**
     * 播放列表中的歌曲状态变化（如下载完成）后重新保存播放列表，下次 playAt 会查到本地文件
     */
    fun refreshPlaylistItem() {
        // Saves the list unchanged. playAt queries the download repository each time it runs, so
        // nothing else needs updating.
        savePlaylistToPrefs()
    }

    /**
     * 播放单曲，优先使用本地已下载文件，无则通过下载 API 获取直链
     */
    fun playAt(index: Int) {
        RadioPlayerManager.getInstance(appContext).pause()
        // Invalid indexes, including -1 and any index on an empty list, return before the
        // generation is bumped, so they do not cancel the request already in flight.
        if (index < 0 || index >= _playlist.size) return

        val music = _playlist[index]
        // Taken before any suspension; this number identifies the request to playWithUrl and to
        // the retry callbacks.
        val generation = playGeneration.incrementAndGet()

        playbackJob?.cancel()

        Log.d(TAG, "playAt: generation=$generation, music=${music.name}")

        // Records that playback was explicitly requested, which lets a later resume() proceed.
        allowAutoPlay = true
        startMusicPlayerService()

        // Falls back to MP3_320 when the song lists no bit rates.
        val br = music.brTypes.firstOrNull() ?: MusicBrType.MP3_320

        playbackJob = coroutineScope.launch {
            // Looks up by plain id first, then by canonical ID, on the IO dispatcher because it
            // queries the database.
            val localPath = withContext(Dispatchers.IO) {
                downloadRepository.getDownloadedPath(music.id)
                    ?: downloadRepository.getDownloadedPathByCanonicalId(music.getCanonicalId())
            }

            // The exists check covers a stored path whose file is gone; such a song is streamed as
            // if it was never downloaded.
            if (!localPath.isNullOrEmpty() && File(localPath).exists()) {
                val localFile = File(localPath)
                // Reads embedded text from the file's metadata to use as lyrics; any failure gives
                // null, and the retriever is released either way.
                val embeddedLyric = withContext(Dispatchers.IO) {
                    var retriever: MediaMetadataRetriever? = null
                    try {
                        retriever = MediaMetadataRetriever()
                        retriever.setDataSource(localFile.absolutePath)
                        retriever.extractMetadata(22)
                    } catch (_: Exception) { null
                    } finally { try { retriever?.release() } catch (_: Exception) {} }
                }
                val actualUrl = localFile.absolutePath
                // fetchLyrics is false because local files take lyrics from the embedded text or a
                // sibling file below, not from the network.
                val started = playWithUrl(music, actualUrl, generation, fetchLyrics = false)
                // Lyrics are applied only if playback started and no newer request has arrived, so
                // a stale track cannot overwrite them.
                if (started && generation == playGeneration.get()) {
                    if (!embeddedLyric.isNullOrBlank()) {
                        setLyric(embeddedLyric)
                    } else {
                        loadLocalLyric(localFile.absolutePath)
                    }
                }
            } else {
                // A null or empty URL ends the request silently, and the player keeps what it had.
                val url = fetchPlayUrl(music, br)
                if (!url.isNullOrEmpty()) {
                    playWithUrl(music, url, generation)
                }
            }
        }
    }

    /**
     * 使用给定URL播放音乐，更新 MediaSession 元数据通知
     */
    private fun playWithUrl(music: Music, url: String, generation: Int, fetchLyrics: Boolean = true): Boolean {
        // Stale request: a newer playAt or a stop() has bumped the counter since this one began.
        if (generation != playGeneration.get()) return false

        // Resolved again by canonical ID because the playlist may have changed while the URL was
        // fetched, moving or removing the song; returns false if the song is gone.
        val actualIndex = _playlist.indexOfFirst { it.getCanonicalId() == music.getCanonicalId() }
        if (actualIndex < 0) return false

        currentIndex = actualIndex
        savePlaylistToPrefs()
        // Clearing bumps lyricVersion before it is captured below, so lyrics for the previous
        // track that are still loading get dropped.
        clearLyrics()
        val mediaItem = createMediaItemWithMetadata(music, url)
        // False only for the generation recorded by prepare(), which loads the track paused.
        val autoStart = generation != prepareOnlyGeneration
        exoPlayer?.apply {
            playWhenReady = autoStart
            setMediaItem(mediaItem)
            prepare()
            if (autoStart) play()
        }
        notifyMusicChanged(music)

        broadcastMusicChangedToMediaSession(music)

        ensurePlayingAfterSwitch(generation)

        // Network lyrics are fetched only for these two sources and only when the caller did not
        // supply local ones.
        if (fetchLyrics && (music.source == MusicSource.NETEASE || music.source == MusicSource.KUWO)) {
            val capturedVersion = lyricVersion.get()
            coroutineScope.launch {
                try {
                    val lyric = withContext(Dispatchers.IO) {
                        when (music.source) {
                            MusicSource.NETEASE -> neteaseHandler.getLyric(music.id)
                            // This handler takes the id with MUSIC_ removed, e.g. MUSIC_123
                            // becomes 123.
                            MusicSource.KUWO -> KwSearchHandler.getLyric(music.id.replace("MUSIC_", ""))
                            else -> null
                        }
                    }
                    // A setLyric or clearLyrics since the request began means these lyrics belong
                    // to an older state.
                    if (lyricVersion.get() != capturedVersion) {
                        Log.d(TAG, "歌词版本不匹配 (current=${lyricVersion.get()}, captured=$capturedVersion), 丢弃")
                        return@launch
                    }
                    if (!lyric.isNullOrBlank()) {
                        setLyric(lyric)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "获取歌词失败", e)
                }
            }
        }
        return true
    }

    /**
     * 切歌后主动确保播放启动，延迟递增多次重试
     */
    private fun ensurePlayingAfterSwitch(generation: Int) {
        // Retries fire at 500, 1500 and 3000 ms after the switch. The callbacks are never removed;
        // each one checks the generation and does nothing once another track has been requested or
        // when the track was only prepared.
        listOf(500L, 1500L, 3000L).forEach { delay ->
            mainHandler.postDelayed({
                // A newer track or a stop() has replaced this switch.
                if (generation != playGeneration.get()) return@postDelayed
                if (generation == prepareOnlyGeneration) return@postDelayed
                if (isPlaying()) {
                    Log.d(TAG, "ensurePlayingAfterSwitch: ${delay}ms 后已正常播放")
                } else {
                    Log.d(TAG, "ensurePlayingAfterSwitch: ${delay}ms 后未播放，重试")
                    exoPlayer?.apply {
                        playWhenReady = true
                        // Prepares again only from STATE_IDLE, the state that stop() and playback
                        // errors leave the player in.
                        if (playbackState == Player.STATE_IDLE) prepare()
                        play()
                    }
                }
            }, delay)
        }
    }

    /**
     * 调用对应平台API获取歌曲播放URL
     */
    private suspend fun fetchPlayUrl(music: Music, br: MusicBrType): String? = withContext(Dispatchers.IO) {
        // Runs on IO, with the same MUSIC_ stripping as for lyrics. The when has no else branch,
        // so any new MusicSource value must be handled here before the code compiles.
        when (music.source) {
            MusicSource.KUWO -> KwSearchHandler.getDownloadUrl(music.id.replace("MUSIC_", ""), br)
            MusicSource.NETEASE -> neteaseHandler.getDownloadUrl(music.id, br)
        }
    }

    /**
     * 暂停播放
     */
    fun pause() {
        exoPlayer?.pause()
        // Written here directly so the flag is stored even when the player was not playing and
        // onIsPlayingChanged does not fire.
        saveIsPlayingToPrefs(false)
    }

    /**
     * 恢复播放，需要 allowAutoPlay=true 或开启打开应用自动播放才真正播放
     */
    fun resume() {
        RadioPlayerManager.getInstance(appContext).pause()
        val settingsManager = MusicSettingsManager.getInstance(appContext)
        // Blocks playback unless there was an explicit play request (allowAutoPlay) or the app
        // setting allows it. For example, a resume at app start with the setting off does nothing.
        if (!allowAutoPlay && !settingsManager.isAutoPlayOnAppOpen) {
            Log.d(TAG, "resume: 不允许自动播放，直接返回！")
            return
        }
        // Setting playWhenReady and preparing from STATE_IDLE lets resume work after stop(), which
        // leaves the player idle.
        exoPlayer?.apply { playWhenReady = true; if (playbackState == Player.STATE_IDLE) prepare(); play() }
        saveIsPlayingToPrefs(true)
    }

    /**
     * 设置是否允许自动播放
     */
    fun setAllowAutoPlay(allow: Boolean) {
        allowAutoPlay = allow
        Log.d(TAG, "setAllowAutoPlay: $allow")
    }

    /**
     * 停止播放，释放播放资源
     */
    fun stop() {
        // Bumping the generation invalidates in-flight requests and pending retry callbacks, so a
        // URL that arrives after stop() is not played.
        playGeneration.incrementAndGet()
        playbackJob?.cancel()
        playbackJob = null
        exoPlayer?.stop()
        saveIsPlayingToPrefs(false)
        // The playlist stays intact; only the selection is cleared.
        currentIndex = -1
        notifyMusicChanged(null)
    }

    // ==================== 播放导航 ====================

    /**
     * 播放上一首，根据当前播放模式计算上一首的索引
     */
    fun previous() {
        if (_playlist.isEmpty()) return
        allowAutoPlay = true
        // Single loop keeps the same index even on an explicit previous. List modes wrap: from
        // index 0 in a 5-song list previous goes to 4, and with currentIndex -1 it also goes to 4.
        // Shuffle picks a random other song.
        val previousIndex = when (_playMode) {
            PlayMode.SINGLE_LOOP -> currentIndex
            PlayMode.SHUFFLE -> getShufflePreviousIndex()
            else -> if (currentIndex <= 0) _playlist.size - 1 else currentIndex - 1
        }
        // Set before playAt; the auto-start decision in playWithUrl applies again afterwards.
        exoPlayer?.playWhenReady = true
        playAt(previousIndex)
    }

    /**
     * 播放下一首，根据当前播放模式计算下一首的索引
     */
    fun next() {
        if (_playlist.isEmpty()) return
        allowAutoPlay = true
        // List modes wrap: from the last index 4 of 5 next goes to 0, and from -1 it goes to 0.
        // Single loop repeats the index, and shuffle draws a random other one.
        val nextIndex = when (_playMode) {
            PlayMode.SINGLE_LOOP -> currentIndex
            PlayMode.SHUFFLE -> getShuffleNextIndex()
            else -> if (currentIndex < _playlist.size - 1) currentIndex + 1 else 0
        }
        exoPlayer?.playWhenReady = true
        playAt(nextIndex)
    }

    /**
     * 拖动进度条到指定位置
     */
    fun seekTo(positionMs: Long) {
        // Negative positions are clamped to 0.
        exoPlayer?.seekTo(positionMs.coerceAtLeast(0))
    }

    // ==================== 播放模式 ====================

    /**
     * 设置播放模式，并持久化到 SharedPreferences
     */
    fun setPlayMode(mode: PlayMode) {
        _playMode = mode
        // Only single loop uses the player's own repeat; other modes handle the end of a track in
        // onPlaybackEnded.
        exoPlayer?.repeatMode = when (mode) {
            PlayMode.SINGLE_LOOP -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        savePlayModeToPrefs(mode)
        notifyPlayModeChanged(mode)
    }

    // ==================== 播放列表管理 ====================

    /**
     * 设置完整播放列表，清空原列表并加入新歌曲，按 canonicalId 去重
     */
    fun setPlaylist(list: List<Music>) {
        // Keeps input order, and the first occurrence of each canonical ID wins; e.g. [A, B, A']
        // where A' shares A's ID gives [A, B].
        _playlist.clear()
        val seen = mutableSetOf<String>()
        val uniqueList = mutableListOf<Music>()
        for (music in list) {
            if (seen.add(music.getCanonicalId())) {
                uniqueList.add(music)
            }
        }
        _playlist.addAll(uniqueList)
        shuffleHistory.clear()
        // The index is set to 0 only when nothing was selected; an existing selection index is
        // kept as it was.
        if (list.isNotEmpty() && currentIndex == -1) currentIndex = 0
        savePlaylistToPrefs()
    }

    /**
     * 添加单首歌曲到播放列表末尾，按 canonicalId 去重
     */
    fun addToPlaylist(music: Music) {
        // Duplicate canonical IDs are ignored rather than moved or replaced.
        if (_playlist.any { it.getCanonicalId() == music.getCanonicalId() }) {
            Log.d(TAG, "歌曲已存在于播放列表: ${music.name} (canonicalId=${music.getCanonicalId()})")
            return
        }
        _playlist.add(music)
        savePlaylistToPrefs()
    }

    /**
     * 添加多首歌曲并立即播放第一首，已存在的歌曲直接跳转播放
     */
    fun addToPlaylistAndPlay(list: List<Music>) {
        if (list.isEmpty()) return

        val firstMusic = list.first()
        val existingIndex = _playlist.indexOfFirst { it.getCanonicalId() == firstMusic.getCanonicalId() }

        // The first song keeps its existing position. The remaining songs are appended in order,
        // skipping any canonical ID already present.
        if (existingIndex >= 0) {
            // 第一首歌已存在，直接跳转播放
            // 其他歌曲也添加到播放列表（如果不存在）
            list.drop(1).forEach { music ->
                if (!_playlist.any { it.getCanonicalId() == music.getCanonicalId() }) {
                    _playlist.add(music)
                }
            }
            savePlaylistToPrefs()
            playAt(existingIndex)
        } else {
            // 第一首歌不存在，添加所有歌曲并播放第一首（按 canonicalId 去重）
            val firstAddedIndex = _playlist.size
            // firstAddedIndex is the old size, where the absent first song lands; e.g. with 3
            // songs and input [X, Y], X goes to index 3 and is played.
            list.forEach { music ->
                if (!_playlist.any { it.getCanonicalId() == music.getCanonicalId() }) {
                    _playlist.add(music)
                }
            }
            savePlaylistToPrefs()
            if (firstAddedIndex < _playlist.size) {
                playAt(firstAddedIndex)
            }
        }
    }

    /**
     * 从播放列表移除指定索引的歌曲，如果移除的是正在播放的歌曲则停止播放
     */
    fun removeFromPlaylist(index: Int) {
        if (index !in _playlist.indices) return
        _playlist.removeAt(index)
        // Keeps currentIndex on the same song. Removing index 1 while index 3 plays shifts it to
        // 2, and removing the playing song stops playback and resets the index to -1 through
        // stop().
        when {
            index == currentIndex -> stop()
            index < currentIndex -> currentIndex--
        }
        savePlaylistToPrefs()
    }

    /**
     * 清空播放列表，停止播放并重置状态
     */
    fun clearPlaylist() {
        // The list is emptied before stop(), so listeners told about null music already see an
        // empty playlist. The final save then stores the empty list with index -1.
        _playlist.clear()
        shuffleHistory.clear()
        stop()
        savePlaylistToPrefs()
    }

    // ==================== 音乐查询 ====================

    /**
     * 根据音乐 ID 在播放列表中查找歌曲
     */
    fun findMusicById(id: String?): Music? {
        // Matches the plain id, not the canonical ID used elsewhere; a blank or null id returns
        // null.
        return if (!id.isNullOrBlank()) _playlist.find { it.id == id } else null
    }

    /**
     * 按歌名、歌手或专辑搜索播放列表中的歌曲
     */
    fun searchMusic(query: String?): Music? {
        if (query.isNullOrBlank()) return null
        val lowerQuery = query.lowercase()
        // Case-insensitive substring match in priority order: any title match beats an artist
        // match, which beats an album match. For example, "love" returns the first song whose
        // title contains it, even if an earlier song's artist matches.
        return _playlist.find { it.name.lowercase().contains(lowerQuery) }
            ?: _playlist.find { it.artists.lowercase().contains(lowerQuery) }
            ?: _playlist.find { it.album.lowercase().contains(lowerQuery) }
    }

    /**
     * 准备播放指定音乐（加载但不播放）
     */
    fun prepare(music: Music) {
        // Matches by plain id and does nothing when the song is not in the list.
        val index = _playlist.indexOfFirst { it.id == music.id }
        if (index != -1) {
            currentIndex = index
            savePlaylistToPrefs()
            playAt(index)
            // Set after playAt returns but before its coroutine reaches playWithUrl. The main
            // dispatcher runs launched code later, and the coroutine first suspends for the IO
            // lookup. So playWithUrl sees this generation and loads the track without starting it.
            prepareOnlyGeneration = playGeneration.get()
            exoPlayer?.pause()
        }
    }

    /**
     * False while buffering even if playWhenReady is set, and false when no player exists.
     */
    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true
    val isPlaying: Boolean @JvmName("isPlayingValue") get() = isPlaying()

    // ==================== MediaItem 构建 ====================

    /**
     * 创建带元数据的 MediaItem，供 ExoPlayer 播放
     */
    private fun createMediaItemWithMetadata(music: Music, url: String): MediaItem {
        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(music.name)
            .setArtist(music.artists)
            .setAlbumTitle(music.album)
        if (!music.coverUrl.isNullOrBlank()) metadataBuilder.setArtworkUri(android.net.Uri.parse(music.coverUrl))
        if (music.duration > 0) metadataBuilder.setDurationMs(music.duration.toLong())
        // mediaId is the song's plain id; loadArtworkDataAsync uses it to check that the player
        // still holds the same song.
        val mediaItem = MediaItem.Builder().setMediaId(music.id).setUri(Uri.parse(url)).setMediaMetadata(metadataBuilder.build()).build()
        Log.d(TAG, "createMediaItemWithMetadata: title=${music.name}, artist=${music.artists}, album=${music.album}, duration=${music.duration}, cover=${music.coverUrl}")
        Log.d(TAG, "createMediaItemWithMetadata: mediaItem.mediaMetadata.title=${mediaItem.mediaMetadata.title}")
        // The builder above never sets artworkData, so the async cover load starts whenever a
        // cover URL exists.
        if (!music.coverUrl.isNullOrBlank() && mediaItem.mediaMetadata.artworkData == null) loadArtworkDataAsync(music, url)
        return mediaItem
    }

    /**
     * 异步加载封面数据并添加到当前 MediaItem 的 MediaMetadata
     */
    private fun loadArtworkDataAsync(music: Music, url: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // submit(256, 256) followed by get() blocks this IO thread until Glide has decoded
                // the image, reading its disk cache when it can.
                val artworkTarget = Glide.with(appContext)
                    .asBitmap()
                    .load(music.coverUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .submit(256, 256)
                
                val bitmap = artworkTarget.get()
                
                val stream = ByteArrayOutputStream()
                // Encoded as JPEG at quality 90 because MediaMetadata artwork takes raw bytes, not
                // a Bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val artworkData = stream.toByteArray()
                stream.close()
                
                // Ends the Glide request once the bytes are copied out of the bitmap.
                Glide.with(appContext).clear(artworkTarget)
                
                if (artworkData.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        val currentItem = exoPlayer?.currentMediaItem
                        // Applied only while the same song is still current; if the track changed
                        // in the meantime, the bytes are dropped.
                        if (currentItem != null && currentItem.mediaId == music.id) {
                            val updatedMetadata = currentItem.mediaMetadata
                                .buildUpon()
                                .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                                .build()
                            val updatedMediaItem = currentItem.buildUpon()
                                .setMediaMetadata(updatedMetadata)
                                .build()
                            
                            val currentIndex = exoPlayer?.currentMediaItemIndex ?: 0
                            // Swaps in an item with the same URI and id plus the artwork bytes.
                            exoPlayer?.replaceMediaItem(currentIndex, updatedMediaItem)
                            Log.d(TAG, "loadArtworkDataAsync: 封面数据已更新到 MediaItem, size=${artworkData.size}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadArtworkDataAsync: 加载封面数据失败", e)
            }
        }
    }

    // ==================== 歌词管理 ====================

    /**
     * 设置歌词内容 - 解析歌词并通知监听器歌词已加载
     */
    fun setLyric(lyric: String) {
        // Incremented first, so any network lyric request started earlier sees a new version and
        // drops its result.
        lyricVersion.incrementAndGet()
        Log.d(TAG, "setLyric: version=${lyricVersion.get()}, 歌词长度=${lyric.length}, 前60字符=${lyric.take(60)}")
        lyricLines = LyricParser.parse(lyric)
        // Reset so the next progress tick reports the line at the current position, even if it
        // equals the previous one.
        currentLyricLine = null
        Log.d(TAG, "setLyric: 解析完成, 共${lyricLines.size}行")
        notifyLyricLoaded(lyricLines)
    }

    /**
     * 清空歌词
     */
    private fun clearLyrics() {
        // This increment is what invalidates lyric requests still loading for the previous track.
        Log.d(TAG, "clearLyrics: 清空歌词, version=${lyricVersion.incrementAndGet()}")
        lyricLines = emptyList()
        currentLyricLine = null
        notifyLyricLoaded(emptyList())
    }

    /**
     * 加载本地歌词文件（同名 .lrc 文件）
     */
    fun loadLocalLyric(localPath: String) {
        try {
            // Looks for a file beside the audio with the extension swapped, e.g. /music/song.flac
            // becomes /music/song.lrc; a missing file leaves lyrics empty.
            val lyricFile = File(localPath.replace(".mp3", ".lrc").replace(".flac", ".lrc"))
            if (lyricFile.exists()) setLyric(lyricFile.readText())
        } catch (e: Exception) {
            Log.e(TAG, "加载本地歌词失败", e)
        }
    }

    // ==================== 监听器管理 ====================

    /**
     * 添加播放状态监听器
     */
    fun addListener(listener: PlayerStateChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * 移除播放状态监听器
     */
    fun removeListener(listener: PlayerStateChangeListener) {
        listeners.remove(listener)
    }

    // ==================== 释放资源 ====================

    fun release() {
        // The progress loop and the sleep timer are stopped before the player is released and set
        // to null.
        stopProgressUpdate()
        cancelSleepTimer()
        exoPlayer?.release()
        // The singleton object remains, but every player-backed call now does nothing; listeners
        // and the in-memory playlist are cleared below.
        exoPlayer = null
        listeners.clear()
        _playlist.clear()
        shuffleHistory.clear()
        currentIndex = -1
        lyricLines = emptyList()
        currentLyricLine = null
    }

    /**
     * 启动睡眠定时器
     * 按分钟递减，到0时暂停播放
     */
    fun startSleepTimer(minutes: Int) {
        // Any running timer is cancelled first, which also notifies listeners with 0; a value of 0
        // or less only cancels.
        cancelSleepTimer()
        if (minutes <= 0) return

        sleepTimerMinutesRemaining = minutes
        Log.d(TAG, "startSleepTimer: $minutes 分钟")
        notifySleepTimerChanged(minutes)

        // Counts down one minute per run. With minutes = 2, the run at 60 s leaves 1 and
        // reschedules; the run at 120 s reaches 0, pauses, cancels and shows a toast.
        val runnable = object : Runnable {
            override fun run() {
                sleepTimerMinutesRemaining--
                Log.d(TAG, "sleepTimer tick: remaining=$sleepTimerMinutesRemaining")
                if (sleepTimerMinutesRemaining <= 0) {
                    Log.d(TAG, "sleepTimer expired, pausing playback")
                    pause()
                    cancelSleepTimer()
                    Toast.makeText(appContext, "已到达定时时间，播放已停止", Toast.LENGTH_SHORT).show()
                } else {
                    notifySleepTimerChanged(sleepTimerMinutesRemaining)
                    mainHandler.postDelayed(this, 60_000L)
                }
            }
        }
        sleepTimerRunnable = runnable
        mainHandler.postDelayed(runnable, 60_000L)
    }

    /**
     * 取消睡眠定时器
     */
    fun cancelSleepTimer() {
        // Removes the pending tick and always notifies 0, so listeners see that no timer is
        // active.
        sleepTimerRunnable?.let { mainHandler.removeCallbacks(it) }
        sleepTimerRunnable = null
        sleepTimerMinutesRemaining = 0
        notifySleepTimerChanged(0)
        Log.d(TAG, "cancelSleepTimer")
    }

    fun getSleepTimerRemainingMinutes(): Int = sleepTimerMinutesRemaining

    /**
     * 通知睡眠定时器状态变化
     */
    private fun notifySleepTimerChanged(remainingMinutes: Int) {
        listeners.forEach { it.onSleepTimerChanged(remainingMinutes) }
    }

    // ==================== 持久化 ====================

    /**
     * 保存播放列表到 SharedPreferences（JSON 序列化）
     * 同时保存当前索引和播放位置
     */
    private fun savePlaylistToPrefs() {
        // Serializes the whole list with Gson and writes it with the current index and player
        // position in one asynchronous apply(). This runs after every playlist change and every
        // track start.
        val json = gson.toJson(_playlist)
        val position = exoPlayer?.currentPosition ?: 0L
        prefs.edit()
            .putString("playlist", json)
            .putInt("current_index", currentIndex)
            .putLong("play_position", position)
            .apply()
    }

    /**
     * 从 SharedPreferences 恢复播放列表（JSON 反序列化）
     */
    private fun loadPlaylistFromPrefs() {
        // With no saved playlist, the list stays empty and currentIndex stays -1.
        val json = prefs.getString("playlist", null) ?: return
        try {
            val type = object : TypeToken<MutableList<Music>>() {}.type
            _playlist.clear()
            // A JSON null gives an empty list; a parse error is logged and construction continues.
            _playlist.addAll(gson.fromJson(json, type) ?: mutableListOf())
            // If the restored index is out of range for the list, currentMusic returns null.
            currentIndex = prefs.getInt("current_index", -1)
            Log.d(TAG, "恢复播放列表: ${_playlist.size} 首, currentIndex=$currentIndex")
        } catch (e: Exception) {
            Log.e(TAG, "恢复播放列表失败: ${e.message}")
        }
    }

    /**
     * 保存播放状态
     */
    private fun saveIsPlayingToPrefs(isPlaying: Boolean) {
        prefs.edit()
            .putBoolean("is_playing", isPlaying)
            .apply()
        Log.d(TAG, "保存播放状态: isPlaying=$isPlaying")
    }

    private fun savePlayModeToPrefs(mode: PlayMode) {
        prefs.edit()
            .putString(PREF_PLAY_MODE, mode.name)
            .apply()
        Log.d(TAG, "保存播放模式: $mode")
    }

    private fun loadPlayModeFromPrefs() {
        val modeName = prefs.getString(PREF_PLAY_MODE, null)
        if (modeName != null) {
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, which is caught
                // below and leaves LIST_LOOP.
                _playMode = PlayMode.valueOf(modeName)
                exoPlayer?.repeatMode = when (_playMode) {
                    PlayMode.SINGLE_LOOP -> Player.REPEAT_MODE_ONE
                    else -> Player.REPEAT_MODE_OFF
                }
                Log.d(TAG, "恢复播放模式: $_playMode")
            } catch (e: Exception) {
                Log.e(TAG, "恢复播放模式失败: ${e.message}")
            }
        }
    }

    /**
     * 启动 MusicPlayerService
     */
    private fun startMusicPlayerService() {
        try {
            val serviceIntent = Intent(appContext, MusicPlayerService::class.java)
            // From API 26, startForegroundService is required to start a service for foreground
            // work; older versions use startService. Failures are logged and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent)
            } else {
                appContext.startService(serviceIntent)
            }
            Log.d(TAG, "startMusicPlayerService: 音乐播放器服务已启动")
        } catch (e: Exception) {
            Log.e(TAG, "startMusicPlayerService: 启动服务失败", e)
        }
    }

    // ==================== 播放模式逻辑 ====================

    /**
     * 播放结束时的处理逻辑
     * 单曲循环：重播当前歌曲；其他模式：自动播放下一首
     */
    private fun onPlaybackEnded() {
        when (_playMode) {
            PlayMode.SINGLE_LOOP -> {
                exoPlayer?.seekTo(0)
                exoPlayer?.play()
            }
            else -> {
                // next() chooses the following, wrapped or random index for the mode and marks
                // playback as requested.
                next()
            }
        }
    }

    /**
     * 随机播放模式下，计算下一首的随机索引（排除当前歌曲）
     */
    private fun getShuffleNextIndex(): Int {
        // With zero or one song there is nothing to choose, so 0 is returned.
        if (_playlist.size <= 1) return 0
        // Draws evenly from all other indexes; e.g. 4 songs with current 2 draws from [0, 1, 3].
        // With currentIndex -1, every index qualifies.
        val randomIndices = (0 until _playlist.size).filter { it != currentIndex }
        return randomIndices.random()
    }

    /**
     * 随机播放模式下，计算上一首的随机索引（排除当前歌曲）
     */
    private fun getShufflePreviousIndex(): Int {
        // Uses the same draw as getShuffleNextIndex, so previous also lands on a random other
        // song.
        if (_playlist.size <= 1) return 0
        val randomIndices = (0 until _playlist.size).filter { it != currentIndex }
        return randomIndices.random()
    }

    // ==================== 进度定时更新 ====================

    private val progressRunnable = object : Runnable {
        // Reschedules itself every 500 ms until removed. It is one shared object, so a single
        // removeCallbacks ends the whole chain.
        override fun run() { updateProgress(); mainHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS) }
    }

    /**
     * Removing first keeps only one chain running, even if playback starts twice in a row.
     */
    private fun startProgressUpdate() { stopProgressUpdate(); mainHandler.post(progressRunnable) }
    private fun stopProgressUpdate() { mainHandler.removeCallbacks(progressRunnable) }

    /**
     * 更新播放进度：当前播放位置和歌词行
     * 计算当前歌词行，变化时通知监听器
     */
    private fun updateProgress() {
        exoPlayer?.let { player ->
            val currentPosition = player.currentPosition
            // Duration is clamped because the player reports C.TIME_UNSET, a negative value, while
            // the duration is unknown.
            notifyPositionChanged(currentPosition, player.duration.coerceAtLeast(0))
            if (lyricLines.isNotEmpty()) {
                val newLine = LyricParser.getCurrentLine(lyricLines, currentPosition)
                // Listeners hear about a lyric line only when it changes, not on every 500 ms
                // tick.
                if (newLine != currentLyricLine) {
                    currentLyricLine = newLine
                    notifyLyricLineChanged(newLine)
                }
            }
        }
    }

    // ==================== 通知方法 ====================

    /**
     * 通知播放状态改变
     */
    private fun notifyPlaybackStateChanged(isPlaying: Boolean) {
        listeners.forEach { it.onPlaybackStateChanged(isPlaying) }
    }

    /**
     * 通知播放进度改变
     */
    private fun notifyPositionChanged(positionMs: Long, durationMs: Long) {
        listeners.forEach { it.onPositionChanged(positionMs, durationMs) }
    }

    /**
     * 通知音乐切换
     */
    private fun notifyMusicChanged(music: Music?) {
        listeners.forEach { it.onMusicChanged(music) }
    }

    /**
     * 通知播放模式改变
     */
    private fun notifyPlayModeChanged(mode: PlayMode) {
        listeners.forEach { it.onPlayModeChanged(mode) }
    }

    /**
     * 通知歌词行改变
     */
    private fun notifyLyricLineChanged(line: LyricLine?) {
        listeners.forEach { it.onLyricLineChanged(line) }
    }

    /**
     * 在应用内广播音乐切换信息
     */
    private fun broadcastMusicChangedToMediaSession(music: Music?) {
        try {
            // setPackage limits delivery to receivers inside this app; null fields are sent as
            // empty strings and a duration of 0.
            val intent = Intent("com.evdanex.video.music.MUSIC_CHANGED").apply {
                setPackage(appContext.packageName)
                putExtra("music_id", music?.id ?: "")
                putExtra("music_name", music?.name ?: "")
                putExtra("music_artist", music?.artists ?: "")
                putExtra("music_album", music?.album ?: "")
                putExtra("music_cover", music?.coverUrl ?: "")
                putExtra("music_duration", music?.duration ?: 0)
            }
            appContext.sendBroadcast(intent)
            Log.d(TAG, "broadcastMusicChangedToMediaSession: 已广播音乐切换=${music?.name}")
        } catch (e: Exception) {
            Log.e(TAG, "broadcastMusicChangedToMediaSession: 广播音乐切换失败", e)
        }
    }

    /**
     * 通知歌词加载完成
     */
    private fun notifyLyricLoaded(lines: List<LyricLine>) {
        listeners.forEach { it.onLyricLoaded(lines) }
    }
}
