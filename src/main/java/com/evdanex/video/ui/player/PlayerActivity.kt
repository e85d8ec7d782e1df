/*
 * Hosts video playback for three launch paths chosen from the Intent: an online title loaded by
 * id, a downloaded local file, or a network or SMB URL. Online playback flows from the detail
 * response into playSources and playUrls, then through the source tabs and the episode grid into
 * playOnlineEpisode. That method rebuilds the PlayManager player and records progress both locally
 * and on the server. A main-thread handler loop and the player callbacks save the watch position
 * every few seconds and on pause, and a stored resume position is applied once, on the first READY
 * state. Comments, scoring, favorites, cache clearing, casting and download queuing all share the
 * same vodId, currentSourceIndex and currentEpisodeIndex state.
 */
package com.evdanex.video.ui.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.db.dao.DownloadTaskDao
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.db.entity.WatchHistoryEntity
import com.evdanex.video.data.model.Comment
import com.evdanex.video.data.model.PlaySource
import com.evdanex.video.data.model.PlayUrl
import com.evdanex.video.data.model.SubComment
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.download.DownloadState
import com.evdanex.video.databinding.ActivityPlayerBinding
import com.evdanex.video.service.DownloadService
import com.evdanex.video.utils.CastHelper
import com.evdanex.video.utils.EmojiUtils
import com.evdanex.video.utils.PlayManager
import com.evdanex.video.utils.PreferenceHelper
import com.evdanex.video.utils.VideoCacheManager
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 手机端播放页面
 *
 * 三种进入方式：
 * - 在线播放：vod_id / vod_name，加载详情、播放源与剧集、评论、评分、收藏
 * - 离线播放：is_offline + local_video_path，播放已下载的本地文件（同一影片的其他已下载剧集可切换）
 * - 网络共享播放：play_url + play_source + is_network_play（SMB 路径）
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener or coroutine touches it; every UI method here
     * assumes it is already set.
     */
    internal lateinit var binding: ActivityPlayerBinding
    /**
     * Created in onCreate; its player is replaced by createPlayer each time an episode or mode
     * starts, and it is released only in onDestroy.
     */
    internal lateinit var playManager: PlayManager

    /**
     * Zero means there is no online title: it blocks local history saves, comment loading and
     * server history, and it makes an online launch call finish() in onCreate.
     */
    var vodId = 0
    /**
     * Taken from the Intent; it is replaced by the detail's name only when the Intent gave none.
     */
    var vodName = ""
    internal var currentVod: Vod? = null

    // 在线播放源与当前源下的剧集
    internal var playSources: List<PlaySource> = emptyList()
    /**
     * Episodes of the selected source, or of the raw play_url fallback; its indexes match
     * currentEpisodeIndex and the positions in the episode grid.
     */
    internal var playUrls: List<PlayUrl> = emptyList()
    internal var currentSourceIndex = 0
    /**
     * Index into playUrls of the episode now playing; progress saves look up the episode name
     * through it.
     */
    internal var currentEpisodeIndex = 0
    internal var episodeAdapter: EpisodeAdapter? = null

    // 离线播放
    internal var isOfflineMode = false
    /**
     * In offline mode this is the file passed at launch; the episode list built later points at
     * other downloaded files of the same vodId.
     */
    internal var localVideoPath: String? = null

    // SMB 网络播放
    internal var isNetworkPlayMode = false
    private var networkPlayUrl: String? = null

    // 当前在线播放地址（投屏、清理缓存使用）
    internal var currentPlayUrl: String = ""

    // 待恢复的本地记录播放位置，播放器就绪后跳转
    private var pendingResumePositionMs = 0L

    /**
     * Created in setupComments, before any loadComments call submits data to it.
     */
    private lateinit var commentAdapter: CommentAdapter
    private var commentPage = 1
    /**
     * Holds every page loaded so far; page 1 replaces its contents and later pages append to it.
     */
    private val commentList = mutableListOf<Comment>()

    private var isFavorite = false
    private var isFullscreen = false
    /**
     * The player container's height, saved on entering fullscreen and restored on leaving it.
     */
    private var normalPlayerHeight = 0

    private var castHelper: CastHelper? = null

    /**
     * Lazy, so the database is opened on first use, after the Activity is attached.
     */
    private val downloadTaskDao: DownloadTaskDao by lazy { AppDatabase.getDatabase(this).downloadTaskDao() }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last periodic save; startPositionUpdate resets it so the first save
     * waits a full interval.
     */
    private var lastProgressSaveTimeMs = 0L
    /**
     * Ticks every POSITION_UPDATE_INTERVAL_MS and reposts itself until it is removed. It saves
     * only while playing and not in network mode, and at most once per PROGRESS_SAVE_INTERVAL_MS,
     * so with 1000 ms ticks and 5000 ms spacing about every fifth tick writes.
     */
    private val positionUpdateRunnable = object : Runnable {
        override fun run() {
            if (playManager.isPlaying() && !isNetworkPlayMode) {
                val now = System.currentTimeMillis()
                if (now - lastProgressSaveTimeMs >= PROGRESS_SAVE_INTERVAL_MS) {
                    lastProgressSaveTimeMs = now
                    saveLocalWatchProgress(false)
                }
            }
            // It reposts even on ticks that save nothing, which keeps the loop alive through short
            // pauses.
            handler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * One callback instance is passed to every play call, so all three modes share the same
     * buffering, resume, auto-advance and error handling.
     */
    private val playerCallback = object : PlayManager.PlayerCallback {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> binding.progressBar.visibility = View.VISIBLE
                Player.STATE_READY -> {
                    binding.progressBar.visibility = View.GONE
                    // The resume position is applied on the first READY only.
                    if (pendingResumePositionMs > 0L) {
                        // The pending value is cleared before seeking, so a later READY, such as
                        // one after rebuffering or after the seek itself, does not jump back
                        // again.
                        val resumePosition = pendingResumePositionMs
                        pendingResumePositionMs = 0L
                        playManager.seekTo(resumePosition)
                    }
                    // The save loop restarts on every READY, including after buffering;
                    // startPositionUpdate removes any pending tick first, so loops never stack.
                    startPositionUpdate()
                }
                Player.STATE_ENDED -> {
                    stopPositionUpdate()
                    // Auto-advance goes through onEpisodeClicked, so a downloaded next episode
                    // plays from its file.
                    playNextEpisode()
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Pausing, buffering and stopping all report false, so each of them writes the current
            // position once.
            if (!isPlaying) saveLocalWatchProgress(false)
        }

        override fun onPlayerError(error: PlaybackException) {
            binding.progressBar.visibility = View.GONE
            Toast.makeText(this@PlayerActivity, "播放错误: ${error.message}", Toast.LENGTH_LONG).show()
        }

        override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {}
    }

    /**
     * Order matters here: the binding and PlayManager must exist before the buttons, the comments
     * and the chosen mode use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        playManager = PlayManager(this)
        // Keeps the screen on for the Activity's whole life, not only while a video plays.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        vodId = intent.getIntExtra(EXTRA_VOD_ID, 0)
        vodName = intent.getStringExtra(EXTRA_VOD_NAME) ?: ""
        isOfflineMode = intent.getBooleanExtra(EXTRA_IS_OFFLINE, false)
        localVideoPath = intent.getStringExtra(EXTRA_LOCAL_VIDEO_PATH)
        isNetworkPlayMode = intent.getBooleanExtra(EXTRA_IS_NETWORK_PLAY, false)
        networkPlayUrl = intent.getStringExtra(EXTRA_PLAY_URL)

        binding.tvTitle.text = vodName
        setupButtons()
        setupComments()

        // Network mode wins over offline mode, which wins over online mode. A mode flag with an
        // empty URL or path falls through to the next case, and an online launch without an id
        // ends the Activity.
        when {
            isNetworkPlayMode && !networkPlayUrl.isNullOrEmpty() -> setupNetworkPlayMode(
                networkPlayUrl!!, intent.getStringExtra(EXTRA_PLAY_SOURCE) ?: ""
            )
            isOfflineMode && !localVideoPath.isNullOrEmpty() -> setupOfflineMode()
            vodId == 0 -> {
                Toast.makeText(this, "影片ID无效", Toast.LENGTH_SHORT).show()
                finish()
            }
            else -> {
                // The four online loads run independently; a failure in comments, score or
                // favorite only logs and leaves the rest working.
                loadVodDetail()
                fetchComments()
                loadScore()
                checkFavorite()
            }
        }
    }

    // ---------------------------------------------------------------- 界面

    private fun setupButtons() {
        binding.btnBack.setOnClickListener {
            // Back leaves fullscreen first, matching onBackPressed.
            if (isFullscreen) toggleFullscreen() else finish()
        }
        binding.btnCast.setOnClickListener { startCast() }
        binding.btnDownload.setOnClickListener { showEpisodeSelectDialog() }
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnMore.setOnClickListener { showMoreMenu(it) }
        // The fromUser check ignores the callback fired when showScore sets the stars from the
        // server. For example, 3.5 stars submits 7.
        binding.ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            // The bar shows 5 stars; the server takes a 1-10 score.
            if (fromUser && rating > 0f) submitScore((rating * 2).toInt())
        }
        binding.playerView.setFullscreenButtonClickListener { toggleFullscreen() }
        // Episodes are laid out four to a row.
        binding.rvEpisodes.layoutManager = GridLayoutManager(this, 4)
    }

    private fun setupComments() {
        // Digg and report callbacks launch in lifecycleScope, so they are cancelled with the
        // Activity; reports run only after the confirmation dialog.
        commentAdapter = CommentAdapter(
            onUpClick = { comment -> lifecycleScope.launch { diggComment(comment, "up") } },
            onDownClick = { comment -> lifecycleScope.launch { diggComment(comment, "down") } },
            onReplyClick = { comment -> showReplyDialog(comment) },
            onReportClick = { comment ->
                confirmReport { lifecycleScope.launch { ReportCommentAction(comment, this@PlayerActivity).run() } }
            },
            onSubUpClick = { sub -> lifecycleScope.launch { diggSubComment(sub, "up") } },
            onSubDownClick = { sub -> lifecycleScope.launch { diggSubComment(sub, "down") } },
            onSubReportClick = { sub ->
                confirmReport { lifecycleScope.launch { ReportSubCommentAction(sub, this@PlayerActivity).run() } }
            }
        )
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is off, so the list scrolls with its parent instead of on its own.
        binding.rvComments.isNestedScrollingEnabled = false
        binding.rvComments.adapter = commentAdapter
        binding.btnSubmitComment.setOnClickListener { submitComment() }
        binding.btnLoadMoreComments.setOnClickListener {
            // The page number is advanced before loading; loadComments steps it back if that
            // request fails.
            commentPage++
            loadComments(commentPage)
        }
    }

    /**
     * Entering fullscreen forces sensor landscape and hides the details; leaving hands orientation
     * back to the system and restores the height saved on entry.
     */
    private fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        val params = binding.playerContainer.layoutParams
        if (isFullscreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            binding.contentScroll.visibility = View.GONE
            normalPlayerHeight = params.height
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            binding.contentScroll.visibility = View.VISIBLE
            params.height = normalPlayerHeight
        }
        // Reassigning layoutParams is what makes the container remeasure with the new height.
        binding.playerContainer.layoutParams = params
    }

    /**
     * The first Back press only exits fullscreen; a second press leaves the Activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isFullscreen) {
            toggleFullscreen()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /**
     * Error reporting is offered only for online titles, since it needs vodId and the source name.
     */
    private fun showMoreMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, MENU_CLEAR_CURRENT_CACHE, 0, "清理当前视频缓存")
        popup.menu.add(0, MENU_CLEAR_ALL_CACHE, 1, "清理所有视频缓存")
        if (!isOfflineMode && !isNetworkPlayMode) {
            popup.menu.add(0, MENU_REPORT_ERROR, 2, "播放报错")
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_CLEAR_CURRENT_CACHE -> clearCurrentVideoCache()
                // Clearing all caches runs in a coroutine launched here, while clearing the
                // current video's cache launches its own.
                MENU_CLEAR_ALL_CACHE -> lifecycleScope.launch { clearAllVideoCache() }
                MENU_REPORT_ERROR -> showErrorReportDialog()
            }
            true
        }
        popup.show()
    }

    // ---------------------------------------------------------------- 在线播放

    private fun loadVodDetail() {
        // The request runs on the IO dispatcher and the result is applied on the main thread. On
        // success the spinner stays visible into playback; it is hidden only on the failure paths.
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadVodDetailResponse() }
                val vod = response.info.firstOrNull()
                // A non-1 code and an empty info list both count as a missing title; the server
                // message is shown when it has one.
                if (response.code != 1 || vod == null) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this@PlayerActivity, response.msg.ifEmpty { "影片不存在" }, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                currentVod = vod
                if (vodName.isEmpty()) vodName = vod.name
                showVodInfo(vod)
                // Sources with no episodes are dropped, so tab positions always index sources that
                // can play.
                playSources = vod.playList.orEmpty().filter { !it.urls.isNullOrEmpty() }
                if (playSources.isEmpty()) {
                    // No structured list: fall back to the raw play_url string.
                    playUrls = vod.parsePlayUrls(0)
                }
                setupSourceTabs()
                // Called after setupSourceTabs, so playUrls already holds the first source's
                // episodes when the history is matched against them.
                restoreFromHistoryAndPlay()
            } catch (e: Exception) {
                Log.e(TAG, "loadVodDetail failed", e)
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@PlayerActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Missing optional fields become empty text. Type name and class are joined with a slash only
     * when both are present, e.g. "A / B".
     */
    private fun showVodInfo(vod: Vod) {
        binding.tvTitle.text = vod.name
        binding.tvRemarks.text = vod.remarks.orEmpty()
        binding.tvType.text = listOfNotNull(vod.typeName, vod.typeClass).filter { it.isNotEmpty() }.joinToString(" / ")
        binding.tvYear.text = vod.year.orEmpty()
        binding.tvArea.text = vod.area.orEmpty()
        binding.tvDirector.text = if (vod.directorList.isNotEmpty()) "导演：${vod.directorList.joinToString(" ")}" else ""
        binding.tvActor.text = if (vod.actorList.isNotEmpty()) "主演：${vod.actorList.joinToString(" ")}" else ""
        // Content is preferred over the blurb, and whichever is used has its HTML stripped.
        binding.tvContent.text = plainText(vod.content ?: vod.blurb ?: "")
        binding.tvScore.text = vod.score?.takeIf { it.isNotEmpty() }?.let { "评分：$it" } ?: ""
    }

    /** The description without its HTML tags, online and offline alike. */
    private fun plainText(html: String) = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /**
     * Listeners are cleared before tabs are added, so adding the preselected tab does not trigger
     * switchSource. The listener is attached only after applySource has built the grid.
     */
    private fun setupSourceTabs() {
        binding.tabLayoutSources.removeAllTabs()
        binding.tabLayoutSources.clearOnTabSelectedListeners()
        // Without structured sources, the section is hidden and the fallback playUrls fill the
        // grid.
        if (playSources.isEmpty()) {
            binding.layoutSourceSection.visibility = View.GONE
            setupEpisodesAdapter(playUrls)
            return
        }
        binding.layoutSourceSection.visibility = View.VISIBLE
        playSources.forEachIndexed { index, source ->
            binding.tabLayoutSources.addTab(
                binding.tabLayoutSources.newTab().setText(source.playerInfo?.show ?: "播放源${index + 1}"),
                index == currentSourceIndex
            )
        }
        applySource(currentSourceIndex)
        binding.tabLayoutSources.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val index = tab?.position ?: 0
                // Reselecting the active source is ignored, so playback is not restarted.
                if (index == currentSourceIndex) return
                switchSource(index)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /** 切换到指定播放源的剧集列表（不开始播放） */
    private fun applySource(index: Int) {
        // The index is set before the adapter is built, because setupEpisodesAdapter reads
        // currentSourceIndex to form the download-status key.
        currentSourceIndex = index
        playUrls = playUrlsOfSource(playSources.getOrNull(index))
        setupEpisodesAdapter(playUrls)
    }

    /** 换源：保持当前集数（新源集数不足时回到第一集） */
    internal fun switchSource(index: Int) {
        applySource(index)
        // A source without playable episodes only shows its empty grid and leaves the current
        // playback running.
        if (playUrls.isEmpty()) return
        // For example, watching index 11 and switching to an 8-episode source restarts at index 0.
        val episodeIndex = selectEpisodeIndexForSourceSwitch(currentEpisodeIndex, playUrls.size)
        // Passing true resets the local record, since a position in the old source does not carry
        // over to the new one.
        playOnlineEpisode(episodeIndex, playUrls[episodeIndex], true)
    }

    internal fun setupEpisodesAdapter(urls: List<PlayUrl>) {
        // Sources without an sid use an empty id, which then prefixes every status key.
        val sourceId = playSources.getOrNull(currentSourceIndex)?.sid?.toString() ?: ""
        val adapter = EpisodeAdapter(downloadTaskDao, vodId, urls, sourceId) { index, playUrl ->
            onEpisodeClicked(index, playUrl)
        }
        episodeAdapter = adapter
        binding.rvEpisodes.adapter = adapter
        binding.tvEpisodeCount.text = "共${urls.size}集"
        // Download-status observation needs a real vodId, and offline mode has no statuses to
        // show.
        if (!isOfflineMode && vodId != 0) adapter.startObserving()
    }

    private fun restoreFromHistoryAndPlay() {
        lifecycleScope.launch {
            // History is read on IO. The restore pair is computed before the empty check, so an
            // empty list simply yields no match.
            val history = withContext(Dispatchers.IO) { loadWatchHistory() }
            val names = playUrls.map { it.name }
            val restore = resolveHistoryRestore(history?.episodeName, history?.progress ?: 0L, history?.duration ?: 0L, names)
            if (playUrls.isEmpty()) {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@PlayerActivity, "暂无播放地址", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val index = restore?.first ?: 0
            // The position is held here and applied by playerCallback on the first READY state,
            // not at this point.
            pendingResumePositionMs = restore?.second ?: 0L
            // Passing false keeps the stored record intact, so the resume point is not overwritten
            // by a zero save.
            playOnlineEpisode(index, playUrls[index], false)
        }
    }

    /**
     * In offline mode the PlayUrl holds a local path, so it plays directly after the previous
     * episode's progress is saved.
     */
    private fun onEpisodeClicked(index: Int, playUrl: PlayUrl) {
        if (isOfflineMode) {
            saveLocalWatchProgress(false)
            currentEpisodeIndex = index
            playLocalEpisode(playUrl.url, true, index)
            binding.tvTitle.text = "$vodName - ${playUrl.name}"
            return
        }
        // Tapping the episode already loaded online does nothing; an empty currentPlayUrl means
        // nothing has started yet.
        if (index == currentEpisodeIndex && currentPlayUrl.isNotEmpty()) return
        // The outgoing episode's position is saved before currentEpisodeIndex changes.
        saveLocalWatchProgress(false)
        lifecycleScope.launch {
            // A finished download of this episode plays from the local file.
            val sourceId = playSources.getOrNull(currentSourceIndex)?.sid?.toString() ?: ""
            val task = withContext(Dispatchers.IO) {
                downloadTaskDao.getByVodIdEpisodeAndSource(vodId, playUrl.name, sourceId)
            }
            val localPath = task?.localPath
            // A COMPLETED task whose file has since been deleted falls back to streaming.
            if (task?.status == DownloadState.COMPLETED && localPath != null && File(localPath).exists()) {
                currentEpisodeIndex = index
                playLocalEpisode(localPath, true, index)
            } else {
                playEpisodeOnlineTask(index, playUrl, true)
            }
        }
    }

    internal fun playOnlineEpisode(index: Int, playUrl: PlayUrl, resetLocalProgress: Boolean) {
        // The save loop is stopped so no tick records the new episode with the old player's
        // position; it restarts on READY.
        stopPositionUpdate()
        currentEpisodeIndex = index
        currentPlayUrl = playUrl.url
        episodeAdapter?.setSelectedIndex(index)
        binding.progressBar.visibility = View.VISIBLE
        // A fresh player per episode, so listeners of the previous one do not fire twice.
        playManager.createPlayer()
        playManager.bindToPlayerView(binding.playerView)
        playManager.playNetworkVideo(playUrl.url, currentVod, playUrl.name, playerCallback)
        // Runs after currentEpisodeIndex is updated, so the record names the new episode.
        saveLocalWatchProgress(resetLocalProgress)
        saveServerHistory(index, playUrl)
    }

    private fun playNextEpisode() {
        // Past the last index it only shows a toast, and the player stays in the ended state.
        val next = currentEpisodeIndex + 1
        if (next < playUrls.size) {
            onEpisodeClicked(next, playUrls[next])
        } else {
            Toast.makeText(this, "已经是最后一集", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveServerHistory(index: Int, playUrl: PlayUrl) {
        // Skipped for launches that are not online and for users who are not logged in.
        if (vodId == 0 || !PreferenceHelper(this).isLoggedIn()) return
        // Without a source sid the history is sent with 1. The episode index is sent 1-based, so
        // index 0 becomes episode 1.
        val sid = playSources.getOrNull(currentSourceIndex)?.sid ?: 1
        lifecycleScope.launch {
            // Failures are logged and otherwise ignored; playback never waits on this request.
            try {
                RetrofitClient.apiService.saveWatchHistory(vodId, vodName, playUrl.name, sid, index + 1)
            } catch (e: Exception) {
                Log.w(TAG, "save_history failed: ${e.message}")
            }
        }
    }

    // ---------------------------------------------------------------- 离线 / SMB

    private fun setupOfflineMode() {
        // Online-only sections are hidden before the file check, so the missing-file dialog
        // appears over the reduced layout.
        binding.layoutSourceSection.visibility = View.GONE
        binding.layoutCommentsSection.visibility = View.GONE
        binding.btnDownload.visibility = View.GONE
        binding.btnFavorite.visibility = View.GONE
        binding.ratingBar.visibility = View.GONE
        binding.rvEpisodes.visibility = View.GONE
        // onCreate already checked that the path is not empty; the elvis operator only satisfies
        // nullability.
        val path = localVideoPath ?: return
        if (!File(path).exists()) {
            showLocalFileMissingDialog(path)
            return
        }
        loadLocalVideo()
        lifecycleScope.launch {
            val database = AppDatabase.getDatabase(this@PlayerActivity)
            // Both queries run together on IO and come back as a pair.
            val (downloadedVod, tasks) = withContext(Dispatchers.IO) {
                loadDownloadedVod(database) to loadOfflineTasks(database)
            }
            downloadedVod?.let { binding.tvContent.text = plainText(it.vodContent.orEmpty()) }
            // Only completed tasks with a path become episodes, sorted by
            // DownloadTaskIdComparator. Their url field holds the local path, which
            // onEpisodeClicked plays directly.
            val urls = tasks.filter { it.status == DownloadState.COMPLETED && !it.localPath.isNullOrEmpty() }
                .sortedWith(DownloadTaskIdComparator())
                .map { PlayUrl(it.episodeName, it.localPath!!) }
            // The list appears only when at least two downloaded episodes exist; a single file
            // needs no switching.
            if (urls.size > 1) showOfflineEpisodes(urls)
        }
    }

    /**
     * currentPlayUrl is set to the file path, but clearCurrentVideoCache and startCast still
     * refuse it because isOfflineMode is set.
     */
    internal fun loadLocalVideo() {
        val path = localVideoPath ?: return
        binding.progressBar.visibility = View.VISIBLE
        currentPlayUrl = path
        playManager.createPlayer()
        playManager.bindToPlayerView(binding.playerView)
        playManager.playLocalVideo(path, playerCallback)
    }

    /**
     * The dialog cannot be cancelled, so the user must choose to re-download or to leave; Cancel
     * finishes the Activity.
     */
    private fun showLocalFileMissingDialog(path: String) {
        AlertDialog.Builder(this)
            .setTitle("文件不存在")
            .setMessage("本地视频文件已被删除或移动，是否重新下载？")
            .setPositiveButton("重新下载") { _, _ -> reDownload(path) }
            .setNegativeButton("取消") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * The task is matched by its exact stored localPath; if nothing matches, not-found is reported
     * and nothing changes.
     */
    private fun reDownload(path: String) {
        lifecycleScope.launch {
            try {
                val database = AppDatabase.getDatabase(this@PlayerActivity)
                val completedTask = withContext(Dispatchers.IO) {
                    fetchDownloadTasks(database).find { it.localPath == path }
                }
                if (completedTask == null) {
                    reDownloadNotFound()
                    return@launch
                }
                // The status update runs on IO before reDownloadStarted is told about the task.
                withContext(Dispatchers.IO) { reDownloadTaskStatus(database, completedTask) }
                reDownloadStarted(completedTask)
            } catch (e: Exception) {
                // Any failure in the lookup or the update goes to reDownloadFailed.
                reDownloadFailed(e)
            }
        }
    }

    private fun setupNetworkPlayMode(url: String, source: String) {
        binding.layoutSourceSection.visibility = View.GONE
        binding.layoutCommentsSection.visibility = View.GONE
        binding.rvEpisodes.visibility = View.GONE
        binding.btnDownload.visibility = View.GONE
        binding.btnFavorite.visibility = View.GONE
        binding.ratingBar.visibility = View.GONE
        // The source label is shown in the remarks slot.
        binding.tvRemarks.text = source
        binding.progressBar.visibility = View.VISIBLE
        currentPlayUrl = url
        playManager.createPlayer(useSmbDataSource = url.startsWith("smb://"))
        playManager.bindToPlayerView(binding.playerView)
        if (url.startsWith("smb://")) {
            playManager.playSmbVideo(url, playerCallback)
        } else {
            playManager.playNetworkVideo(url, null, vodName, playerCallback)
        }
    }

    // ---------------------------------------------------------------- 观看进度

    private fun startPositionUpdate() {
        // Removing pending ticks first keeps a single loop running even when READY repeats.
        handler.removeCallbacks(positionUpdateRunnable)
        lastProgressSaveTimeMs = System.currentTimeMillis()
        handler.postDelayed(positionUpdateRunnable, POSITION_UPDATE_INTERVAL_MS)
    }

    internal fun stopPositionUpdate() {
        handler.removeCallbacks(positionUpdateRunnable)
    }

    /** 将当前集的播放进度保存到本地观看历史；reset 为 true 时进度与时长记为 0 */
    internal fun saveLocalWatchProgress(reset: Boolean) {
        // Network plays and launches without an id never write local history.
        if (isNetworkPlayMode || vodId == 0) return
        // Offline launches without a list fall back to a fixed episode name.
        val episodeName = playUrls.getOrNull(currentEpisodeIndex)?.name ?: "正片"
        // Every value is captured before the coroutine launches, so a later episode switch cannot
        // change what this save writes.
        val targetVodId = vodId
        val targetVodName = currentVod?.name?.takeIf { it.isNotEmpty() } ?: vodName
        val targetVodPic = currentVod?.pic
        // With reset, progress and duration are both zero, so the record names the episode but
        // restores from its start.
        val progress = if (reset) 0L else playManager.currentPosition
        // A negative duration, such as an unknown one, is stored as 0, which makes
        // resolveHistoryRestore skip its end-of-episode check.
        val duration = if (reset) 0L else playManager.duration.coerceAtLeast(0L)
        // Nothing played yet: keep the stored record.
        if (!reset && progress <= 0L) return
        lifecycleScope.launch {
            // NonCancellable lets a write that has started finish even if lifecycleScope is
            // cancelled while it runs, as when the Activity is destroyed.
            withContext(NonCancellable + Dispatchers.IO) {
                try {
                    val dao = AppDatabase.getDatabase(this@PlayerActivity).watchHistoryDao()
                    // The existing row's id is reused, so the insert targets the same record for
                    // this vodId instead of adding a new one.
                    val existed = dao.getByVodId(targetVodId)
                    dao.insert(
                        WatchHistoryEntity(
                            id = existed?.id ?: 0,
                            vodId = targetVodId,
                            vodName = targetVodName,
                            vodPic = targetVodPic,
                            episodeName = episodeName,
                            progress = progress,
                            duration = duration,
                            lastWatchTime = System.currentTimeMillis(),
                        )
                    )
                } catch (e: Exception) {
                    // A failed save is only logged; playback is unaffected.
                    Log.w(TAG, "save watch progress failed", e)
                }
            }
        }
    }

    // ---------------------------------------------------------------- 评论

    internal fun fetchComments() {
        // Resets paging to 1 so the list is rebuilt from scratch, as after posting a comment.
        commentPage = 1
        loadComments(1)
    }

    private fun loadComments(page: Int) {
        if (vodId == 0) return
        binding.progressComments.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getVodComments(vodId, page, COMMENT_PAGE_SIZE)
                val info = response.info
                // The list is cleared only after a successful response, so a failed refresh keeps
                // the old comments.
                if (page == 1) commentList.clear()
                info?.list?.let { commentList.addAll(it) }
                // A copy is submitted, so later appends to commentList do not change the list the
                // adapter holds.
                commentAdapter.submitList(commentList.toList())
                // When the server gives no total, the loaded count is used instead, which hides
                // Load More.
                val total = info?.total ?: commentList.size
                binding.tvEmpty.visibility = if (commentList.isEmpty()) View.VISIBLE else View.GONE
                // For example, a total of 23 with 20 loaded shows Load More; once 23 are loaded it
                // hides.
                binding.btnLoadMoreComments.visibility = if (commentList.size < total) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Log.w(TAG, "load comments failed: ${e.message}")
                // Rolling the page back lets the next Load More request the same page again.
                if (page > 1) commentPage--
                binding.tvEmpty.visibility = if (commentList.isEmpty()) View.VISIBLE else View.GONE
            } finally {
                binding.progressComments.visibility = View.GONE
            }
        }
    }

    private fun submitComment() {
        val text = binding.etComment.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The button is disabled for the duration of the request, so a double tap cannot post the
        // comment twice.
        binding.btnSubmitComment.isEnabled = false
        lifecycleScope.launch {
            try {
                // The text goes through EmojiUtils.sanitizeForSubmit before it is sent.
                val response = RetrofitClient.apiService.submitComment(vodId, EmojiUtils.sanitizeForSubmit(text))
                if (response.code == 1) {
                    binding.etComment.setText("")
                    Toast.makeText(this@PlayerActivity, "评论成功", Toast.LENGTH_SHORT).show()
                    // On success the list reloads from page 1 to include the new comment.
                    fetchComments()
                } else {
                    Toast.makeText(this@PlayerActivity, response.msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@PlayerActivity, "评论失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Re-enabling in finally means the button recovers after success, an error code or
                // an exception.
                binding.btnSubmitComment.isEnabled = true
            }
        }
    }

    private fun showReplyDialog(comment: Comment) {
        // The hint names the author of the comment being answered.
        val input = EditText(this).apply { hint = "回复 ${comment.userName}" }
        AlertDialog.Builder(this)
            .setTitle("回复评论")
            .setView(input)
            .setPositiveButton("发送") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isEmpty()) {
                    Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show()
                } else {
                    // Replies are sanitized the same way as top-level comments.
                    lifecycleScope.launch { submitReply(EmojiUtils.sanitizeForSubmit(text), comment) }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The action runs only on the positive button; Cancel does nothing.
     */
    private fun confirmReport(onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("举报评论")
            .setMessage("确定要举报这条评论吗？")
            .setPositiveButton("举报") { _, _ -> onConfirm() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showErrorReportDialog() {
        // The episode name is read when the dialog opens, while the source name is read when
        // Submit is pressed.
        val episodeName = playUrls.getOrNull(currentEpisodeIndex)?.name ?: ""
        val input = EditText(this).apply { hint = "请描述问题，例如无法播放、卡顿" }
        AlertDialog.Builder(this)
            .setTitle("播放报错")
            .setView(input)
            .setPositiveButton("提交") { _, _ ->
                val text = input.text.toString().trim().ifEmpty { "无法播放" }
                val source = playSources.getOrNull(currentSourceIndex)?.playerInfo?.show ?: ""
                lifecycleScope.launch {
                    try {
                        // The message puts the title, the source label and the episode before the
                        // text; an empty description becomes a default wording.
                        val response = RetrofitClient.apiService.submitReport(vodId, "$vodName $source $episodeName：$text")
                        Toast.makeText(this@PlayerActivity, response.msg.ifEmpty { "已提交" }, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@PlayerActivity, "提交失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------------------------------------------------------------- 评分 / 收藏

    private fun loadScore() {
        // Only a code of 1 updates the view; any failure just logs.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getVodScore(vodId)
                if (response.code == 1) showScore(response.info?.score, response.info?.userScore ?: 0)
            } catch (e: Exception) {
                Log.w(TAG, "get_score failed: ${e.message}")
            }
        }
    }

    private fun submitScore(score: Int) {
        // Users who are not logged in get a prompt, and nothing is sent.
        if (!PreferenceHelper(this).isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.submitVodScore(vodId, score)
                Toast.makeText(this@PlayerActivity, response.msg, Toast.LENGTH_SHORT).show()
                // If the server omits the user's score, the submitted value is displayed instead.
                if (response.code == 1) showScore(response.info?.score, response.info?.userScore ?: score)
            } catch (e: Exception) {
                Toast.makeText(this@PlayerActivity, "评分失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showScore(score: String?, userScore: Int) {
        // An empty score keeps the current text, and a user score of 0 leaves the stars alone. For
        // example, a user score of 7 shows 3.5 stars.
        if (!score.isNullOrEmpty()) binding.tvScore.text = "评分：$score"
        if (userScore > 0) binding.ratingBar.rating = userScore / 2f
    }

    private fun checkFavorite() {
        // For users who are not logged in, the default unfavorited icon stays and no request is
        // made.
        if (!PreferenceHelper(this).isLoggedIn()) return
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.checkFavorite(vodId)
                if (response.code == 1) {
                    // Anything other than an explicit true counts as not favorited.
                    isFavorite = response.info?.isFavorite == true
                    updateFavoriteIcon()
                }
            } catch (e: Exception) {
                Log.w(TAG, "check_favorite failed: ${e.message}")
            }
        }
    }

    private fun toggleFavorite() {
        if (!PreferenceHelper(this).isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.toggleFavorite(vodId)
                if (response.code == 1) {
                    // When the server omits the new state, the local flag is simply inverted.
                    isFavorite = response.info?.isFavorite ?: !isFavorite
                    updateFavoriteIcon()
                    Toast.makeText(this@PlayerActivity, if (isFavorite) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@PlayerActivity, response.msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@PlayerActivity, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateFavoriteIcon() {
        binding.btnFavorite.setImageResource(if (isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        binding.btnFavorite.contentDescription = if (isFavorite) "取消收藏" else "收藏"
    }

    // ---------------------------------------------------------------- 缓存 / 投屏

    private fun clearCurrentVideoCache() {
        // Offline files and playback that has not started have no online cache to clear.
        if (currentPlayUrl.isEmpty() || isOfflineMode) {
            Toast.makeText(this, "当前没有在线视频缓存", Toast.LENGTH_SHORT).show()
            return
        }
        // The cache key is built from the processed URL on the main thread, before the deletion
        // moves to IO.
        val cacheKey = VideoCacheManager.generateCacheKey(playManager.processPlayUrl(currentPlayUrl))
        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) { clearCurrentVideoCacheSuccess(cacheKey) }
            Toast.makeText(this@PlayerActivity, if (success) "已清理当前视频缓存" else "清理缓存失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startCast() {
        // Casting needs an online URL, so offline files and SMB paths are refused.
        if (currentPlayUrl.isEmpty() || isOfflineMode || currentPlayUrl.startsWith("smb://")) {
            Toast.makeText(this, "当前视频不支持投屏", Toast.LENGTH_SHORT).show()
            return
        }
        // The helper is created on the first cast and reused until onDestroy releases it.
        val helper = castHelper ?: CastHelper(this).also { castHelper = it }
        // The lambda pauses local playback; CastHelper decides when to call it.
        helper.startCast(playManager.processPlayUrl(currentPlayUrl), { playManager.pause() })
    }

    // ---------------------------------------------------------------- 下载

    private fun showEpisodeSelectDialog() {
        val vod = currentVod
        // Downloading needs loaded details and at least one structured source, so the raw play_url
        // fallback cannot be downloaded from here.
        if (vod == null || playSources.isEmpty()) {
            Toast.makeText(this, "暂无可下载的剧集", Toast.LENGTH_SHORT).show()
            return
        }
        EpisodeSelectDialog(
            playSources = playSources,
            vodId = vodId,
            vodName = vod.name,
            vodPic = vod.pic,
            downloadTaskDao = downloadTaskDao,
            onEpisodesSelected = { tasks -> addDownloadTasks(tasks, vod) }
        ).show(supportFragmentManager, "episode_select")
    }

    /**
     * Tasks are processed one after another. An episode that already exists for the same source is
     * skipped without being counted, and any exception records that episode's name as failed while
     * the loop continues.
     */
    private fun addDownloadTasks(tasks: List<DownloadTaskEntity>, vod: Vod) {
        lifecycleScope.launch {
            var addedCount = 0
            val failedTasks = mutableListOf<String>()
            for (task in tasks) {
                try {
                    val exists = withContext(Dispatchers.IO) {
                        downloadTaskDao.isEpisodeExistsWithSource(task.vodId, task.episodeName, task.playSourceId)
                    }
                    if (exists) continue
                    val taskId = withContext(Dispatchers.IO) { downloadTaskDao.insert(task) }
                    // DownloadStartAction receives the id of the newly inserted row, so the
                    // download works on the stored task.
                    DownloadStartAction(this@PlayerActivity, taskId, task, vod).run()
                    addedCount++
                } catch (e: Exception) {
                    Log.w(TAG, "add download task failed", e)
                    failedTasks.add(task.episodeName)
                }
            }
            // One summary toast covers both the added count and the failed episodes.
            DownloadResultToast(this@PlayerActivity, addedCount, failedTasks).run()
        }
    }

    /**
     * The episode URL is sent as the M3U8 extra. Descriptive vod fields are added only when a Vod
     * is given, so callers without one send just the task's own fields.
     */
    fun startDownloadService(taskId: Long, task: DownloadTaskEntity, vod: Vod? = null) {
        val intent = Intent(this, DownloadService::class.java).apply {
            action = DownloadService.ACTION_START_DOWNLOAD
            putExtra(DownloadService.EXTRA_TASK_ID, taskId)
            putExtra(DownloadService.EXTRA_M3U8_URL, task.episodeUrl)
            putExtra(DownloadService.EXTRA_VOD_NAME, task.vodName)
            putExtra(DownloadService.EXTRA_EPISODE_NAME, task.episodeName)
            putExtra(DownloadService.EXTRA_VOD_ID, task.vodId)
            putExtra(DownloadService.EXTRA_PLAY_SOURCE_ID, task.playSourceId)
            putExtra(DownloadService.EXTRA_VOD_PIC, task.vodPic)
            if (vod != null) {
                putExtra(DownloadService.EXTRA_VOD_CLASS, vod.typeClass)
                putExtra(DownloadService.EXTRA_VOD_AREA, vod.area)
                putExtra(DownloadService.EXTRA_VOD_YEAR, vod.year)
                putExtra(DownloadService.EXTRA_VOD_DIRECTOR, vod.director)
                putExtra(DownloadService.EXTRA_VOD_ACTOR, vod.actor)
                putExtra(DownloadService.EXTRA_VOD_CONTENT, vod.content)
            }
        }
        startService(intent)
    }

    // ---------------------------------------------------------------- 生命周期

    override fun onPause() {
        // Progress is saved before pausing, while the position is still current.
        super.onPause()
        saveLocalWatchProgress(false)
        playManager.pause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only if a player was created; launches that ended early never made one.
        if (playManager.player != null) playManager.play()
    }

    override fun onDestroy() {
        // Saved first, while the player still holds its position; releasePlayer runs last.
        saveLocalWatchProgress(false)
        super.onDestroy()
        stopPositionUpdate()
        // The adapter's collection job and the cast session are stopped before the player is
        // released.
        episodeAdapter?.stopObserving()
        castHelper?.release()
        playManager.releasePlayer()
    }

    /**
     * 剧集列表适配器；已下载/下载中的剧集显示状态图标（key: playSourceId_episodeName）
     */
    inner class EpisodeAdapter(
        val downloadTaskDao: DownloadTaskDao,
        val vodId: Int,
        val episodes: List<PlayUrl>,
        val playSourceId: String,
        private val onEpisodeClick: (Int, PlayUrl) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        /**
         * Download states keyed as playSourceId_episodeName, e.g. "2_Episode 1"; onBindViewHolder
         * reads icons from this map.
         */
        val episodeStatuses: MutableMap<String, Int> = mutableMapOf()
        private var selectedIndex = -1
        private var observeJob: Job? = null

        /**
         * Only the old and new rows rebind; indexes outside the list, such as the initial -1, are
         * skipped.
         */
        fun setSelectedIndex(index: Int) {
            val old = selectedIndex
            selectedIndex = index
            if (old in episodes.indices) notifyItemChanged(old)
            if (index in episodes.indices) notifyItemChanged(index)
        }

        fun getSelectedIndex(): Int = selectedIndex

        fun startObserving() {
            // Cancelling the previous job first keeps at most one observation running for this
            // adapter.
            observeJob?.cancel()
            // The job runs on IO, and the initial statuses are loaded before updates are
            // collected.
            observeJob = lifecycleScope.launch(Dispatchers.IO) {
                loadEpisodeStatuses()
                collectDownloadStatuses()
            }
        }

        fun stopObserving() {
            observeJob?.cancel()
            observeJob = null
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvEpisodeName: TextView = itemView.findViewById(R.id.tv_episode_name)
            val ivDownloadStatus: ImageView = itemView.findViewById(R.id.iv_download_status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes[position]
            holder.tvEpisodeName.text = episode.name
            // The selected episode is shown both by the item's selected state and by the brand
            // text color.
            holder.itemView.isSelected = position == selectedIndex
            holder.tvEpisodeName.setTextColor(
                getColor(if (position == selectedIndex) R.color.brand_primary else R.color.text_primary)
            )
            // A missing key means there is no task for the episode, so the icon is hidden.
            val status = episodeStatuses["${playSourceId}_${episode.name}"]
            when {
                // Completed takes precedence over active states; any other state shows no icon.
                status == DownloadState.COMPLETED -> {
                    holder.ivDownloadStatus.visibility = View.VISIBLE
                    holder.ivDownloadStatus.setImageResource(R.drawable.ic_check_circle_black)
                }
                status != null && DownloadState.isActiveState(status) -> {
                    holder.ivDownloadStatus.visibility = View.VISIBLE
                    holder.ivDownloadStatus.setImageResource(R.drawable.ic_downloading_black)
                }
                else -> holder.ivDownloadStatus.visibility = View.GONE
            }
            // The index is read at click time, so a row rebound to another position still reports
            // the right episode; NO_POSITION during removal is ignored.
            holder.itemView.setOnClickListener {
                val index = holder.bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) onEpisodeClick(index, episodes[index])
            }
        }

        override fun getItemCount(): Int = episodes.size
    }

    companion object {
        private const val TAG = "PlayerActivity"

        /**
         * Intent keys read in onCreate; launchers must use these same names.
         */
        const val EXTRA_VOD_ID = "vod_id"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_IS_OFFLINE = "is_offline"
        const val EXTRA_LOCAL_VIDEO_PATH = "local_video_path"
        const val EXTRA_PLAY_URL = "play_url"
        const val EXTRA_PLAY_SOURCE = "play_source"
        const val EXTRA_IS_NETWORK_PLAY = "is_network_play"

        /**
         * Number of comments requested per page.
         */
        private const val COMMENT_PAGE_SIZE = 10
        /**
         * Tick of the save loop; the save spacing below is a multiple of it.
         */
        private const val POSITION_UPDATE_INTERVAL_MS = 1000L
        private const val PROGRESS_SAVE_INTERVAL_MS = 5000L

        /**
         * Ids for the items that showMoreMenu adds.
         */
        private const val MENU_CLEAR_CURRENT_CACHE = 1
        private const val MENU_CLEAR_ALL_CACHE = 2
        private const val MENU_REPORT_ERROR = 3

        /** 播放源的剧集列表；名称为空的集按序号命名 */
        internal fun playUrlsOfSource(source: PlaySource?): List<PlayUrl> =
            source?.urls.orEmpty().mapIndexed { i, u ->
                PlayUrl(u.name?.takeIf { it.isNotEmpty() } ?: "第${i + 1}集", u.url)
            }.filter { it.url.isNotEmpty() }

        /** 换源后播放的集：新源有同一集则保持，否则回到第一集 */
        internal fun selectEpisodeIndexForSourceSwitch(currentIndex: Int, newSourceSize: Int): Int =
            if (currentIndex in 0 until newSourceSize) currentIndex else 0

        /**
         * 由本地观看历史决定起播的集与位置：少于5秒视为未开始，最后30秒内视为已看完（只恢复集数），
         * 集名不在列表中时从第一集开始。返回 (集索引, 起播位置毫秒)，无可恢复内容时返回 null。
         */
        internal fun resolveHistoryRestore(
            episodeName: String?,
            progress: Long,
            duration: Long,
            episodeNames: List<String>
        ): Pair<Int, Long>? {
            // A null or unknown episode name gives null, and the caller then plays index 0 from
            // the start.
            if (episodeName == null) return null
            val index = episodeNames.indexOf(episodeName)
            if (index < 0) return null
            // For example, progress 3000 ms gives 0. With duration 600000, progress 580000 is past
            // 570000 and also gives 0, keeping only the episode. Progress 120000 resumes at
            // 120000. The end check applies only when the duration is known and positive.
            val position = when {
                progress < 5000L -> 0L
                duration > 0L && progress >= duration - 30_000L -> 0L
                else -> progress
            }
            return index to position
        }
    }
}
