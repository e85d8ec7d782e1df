/*
 * Shows one album: its header details and a track list from which songs can be played, queued or
 * downloaded, one at a time or as a multi-selection. onCreate reads the source and album id from
 * the intent and finishes early if either is missing. It then loads the album with loadAlbumDetail
 * on the IO dispatcher and fills the header and the list on the main thread. Per-song download
 * state lives in concurrent maps keyed by music id, which the inner adapter reads on every bind.
 * The download-manager callbacks, the database refresh in onResume and the row buttons all write
 * to those maps. The listener registered in onCreate is removed in onDestroy.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.utils.toDurationText
import com.evdanex.video.ui.music.adapter.QualitySpinnerAdapter
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 专辑详情页面
 * 展示专辑信息和专辑内所有歌曲
 *
 * 功能：
 * - 专辑信息展示（封面、名称、歌手、时间、描述）
 * - 歌曲列表（播放、下载、批量操作）
 * - 支持点击歌手名跳转到 ArtistDetailActivity
 */
class AlbumDetailActivity : AppCompatActivity(), DownloadProgressListener {

    /**
     * Set in onCreate from the intent and passed unchanged to any artist or album page opened from
     * here, so those pages query the same source.
     */
    internal lateinit var source: MusicSource
    /**
     * Never empty once onCreate gets past its checks; it is also compared against each song's
     * albumId so that links back to this same album are suppressed.
     */
    internal lateinit var albumId: String
    /**
     * Falls back to a default label when the extra is missing; displayAlbum replaces the shown
     * title only if the loaded album has a non-empty name.
     */
    private lateinit var albumName: String
    internal lateinit var neteaseHandler: NeteaseSearchHandler
    internal lateinit var playerManager: MusicPlayerManager
    internal lateinit var downloadManager: MusicDownloadManager
    internal lateinit var downloadRepository: MusicDownloadRepository
    internal lateinit var songAdapter: AlbumSongAdapter
    /**
     * The activity's own copy of the track list; download callbacks turn indexes in this list into
     * adapter positions, which holds because the adapter is given a copy of the same list in
     * displayAlbum.
     */
    internal val songs = mutableListOf<Music>()

    /** 下载任务映射：musicId -> downloadTaskId */
    private val downloadTaskMap = ConcurrentHashMap<String, Long>()

    /** 每首歌曲的下载状态：musicId -> DownloadUiState */
    internal val downloadStates = ConcurrentHashMap<String, DownloadUiState>()

    /** 每首歌曲的下载进度：musicId -> 百分比 */
    internal val downloadProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * Collapsed shows 3 lines of the description; expanded removes the limit.
     */
    private var describeExpanded = false

    // 批量选择相关
    private var isSelectionMode = false
    /**
     * The activity's selection set; the adapter keeps a separate copy that must be refreshed
     * through setSelectedIds after every change.
     */
    private val selectedMusicIds = mutableSetOf<String>()
    /**
     * Inflated on first use by showBatchActionBar, then only shown or hidden.
     */
    private var batchActionBar: View? = null

    /**
     * The order of steps matters: the intent is validated before any lateinit dependency is
     * assigned, and onDestroy checks for this. initViews must run before loadData because the
     * async load and the download callbacks use songAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_album_detail)

        // 获取路由参数
        val resolvedSource = MusicDetailIntents.readSource(intent)
        // An unresolvable source ends the screen before anything else is set up.
        if (resolvedSource == null) {
            Toast.makeText(this, "音源参数无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        source = resolvedSource
        // orEmpty turns a missing extra into "", so the emptiness check below handles both the
        // missing and the blank case.
        albumId = intent.getStringExtra("music_extra_album_id").orEmpty()
        albumName = intent.getStringExtra("music_extra_album_name") ?: "专辑"

        if (albumId.isEmpty()) {
            Toast.makeText(this, "专辑ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 初始化依赖
        neteaseHandler = NeteaseSearchHandler.getInstance(this)
        playerManager = MusicPlayerManager.getInstance(this)
        downloadManager = MusicDownloadManager.getInstance(this)
        // From here on, manager events for any task reach onProgress and the other callbacks;
        // tasks this screen does not know are filtered out there.
        downloadManager.addListener(this)

        // 初始化下载仓库
        val database = AppDatabase.getDatabase(this)
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())

        // initToolbar shows the intent's album name right away; displayAlbum may overwrite it
        // later with the loaded name.
        initToolbar()
        initViews()
        loadData()
    }

    /**
     * 初始化 Toolbar
     */
    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = albumName
        // The up arrow just closes this page.
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        findViewById<TextView>(R.id.tv_album_name).text = albumName

        // Row callbacks depend on selection mode. There, a tap toggles the row's selection instead
        // of playing, and download taps are ignored; outside it they play or download at the
        // chosen quality.
        songAdapter = AlbumSongAdapter(
            onPlayClick = { music, brType ->
                if (isSelectionMode) {
                    toggleSelection(music.id)
                } else {
                    playMusic(music, brType)
                }
            },
            onDownloadClick = { music, brType ->
                if (!isSelectionMode) {
                    startDownload(music, brType)
                }
            },
            onItemLongClick = { music, _ ->
                // 长按进入批量选择模式
                if (!isSelectionMode) {
                    // A long press on any row first switches into selection mode and then toggles
                    // that row. Returning true consumes the press, so a click does not also fire.
                    enterSelectionMode()
                }
                toggleSelection(music.id)
                true
            },
            onArtistClick = { music ->
                if (music.artistId.isNotEmpty()) {
                    // Rows without an artist id do nothing; the adapter also renders them as plain
                    // text.
                    startActivity(
                        MusicDetailIntents.putArtistExtras(
                            Intent(this, ArtistDetailActivity::class.java),
                            source,
                            music.artistId,
                            music.artists
                        )
                    )
                }
            },
            onAlbumClick = { music ->
                if (music.albumId.isNotEmpty() && music.albumId != albumId) {
                    // Album links to this same album are ignored, so a tap cannot open a duplicate
                    // of the current page.
                    startActivity(
                        MusicDetailIntents.putAlbumExtras(
                            Intent(this, AlbumDetailActivity::class.java),
                            source,
                            music.albumId,
                            music.album
                        )
                    )
                }
            },
            _downloadStates = downloadStates,
            _downloadProgressMap = downloadProgressMap
        )

        // A vertical list backed by the adapter; its contents come later from displayAlbum.
        findViewById<RecyclerView>(R.id.rv_songs).apply {
            layoutManager = LinearLayoutManager(this@AlbumDetailActivity)
            adapter = songAdapter
        }

        // 播放全部
        findViewById<View>(R.id.btn_play_all).setOnClickListener {
            // Hands the whole track list to the player in one call; it does nothing while the
            // album is still loading or has no songs.
            if (songs.isNotEmpty()) {
                playerManager.addToPlaylistAndPlay(songs)
            }
        }

        // 加入播放列表
        findViewById<View>(R.id.btn_add_all_playlist).setOnClickListener {
            if (songs.isNotEmpty()) {
                // Songs are added one by one; the toast reports songs.size whatever the player
                // does with songs it already has.
                songs.forEach { playerManager.addToPlaylist(it) }
                Toast.makeText(this, "已加入播放列表 ${songs.size} 首", Toast.LENGTH_SHORT).show()
            }
        }

        // 展开/收起简介
        findViewById<View>(R.id.btn_toggle_describe).setOnClickListener {
            // Flips between 3 visible lines and unlimited lines, and switches the button label to
            // match.
            describeExpanded = !describeExpanded
            findViewById<TextView>(R.id.tv_album_describe).maxLines = if (describeExpanded) {
                Int.MAX_VALUE
            } else {
                3
            }
            (it as TextView).text = if (describeExpanded) "收起" else "展开"
        }
    }

    /**
     * 加载专辑数据
     */
    private fun loadData() {
        // The spinner is hidden again on both the success and the failure path below.
        findViewById<View>(R.id.progress_loading).apply { visibility = View.VISIBLE }

        // lifecycleScope cancels this coroutine with the activity, so no view is touched after
        // destruction.
        lifecycleScope.launch {
            try {
                // The network or disk work runs on IO; displayAlbum then runs back on the main
                // thread, where views may be changed.
                val album = withContext(Dispatchers.IO) {
                    loadAlbumDetail(this@AlbumDetailActivity)
                }
                displayAlbum(album)
                findViewById<View>(R.id.progress_loading).apply { visibility = View.GONE }
            } catch (e: Exception) {
                findViewById<View>(R.id.progress_loading).apply { visibility = View.GONE }
                Toast.makeText(this@AlbumDetailActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 显示专辑信息
     */
    private fun displayAlbum(album: Album) {
        // 专辑名称（同时更新 Toolbar 标题）
        if (album.albumName.isNotEmpty()) {
            // Keeps the intent-provided title when the loaded name is empty.
            findViewById<TextView>(R.id.tv_album_name).text = album.albumName
            supportActionBar?.title = album.albumName
        }

        // 专辑时间
        findViewById<TextView>(R.id.tv_album_time).text = album.albumTime

        // 歌手名称（支持点击）
        val artistTv = findViewById<TextView>(R.id.tv_album_artist)
        // The artist line is hidden entirely when there is no name. It becomes a link only when an
        // artist id is also present; otherwise colour, underline and listener are set back to the
        // plain state.
        if (album.albumArtist.isNotEmpty()) {
            artistTv.text = album.albumArtist
            artistTv.visibility = View.VISIBLE

            if (album.albumArtistId.isNotEmpty()) {
                artistTv.setTextColor(getColor(R.color.primary))
                // OR-ing adds the underline bit while keeping every other paint flag; the AND with
                // the inverted mask below removes only that bit.
                artistTv.paintFlags = artistTv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                artistTv.setOnClickListener {
                    startActivity(
                        MusicDetailIntents.putArtistExtras(
                            Intent(this, ArtistDetailActivity::class.java),
                            source,
                            album.albumArtistId,
                            album.albumArtist
                        )
                    )
                }
            } else {
                artistTv.setTextColor(getColor(R.color.text_secondary))
                artistTv.paintFlags = artistTv.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                artistTv.setOnClickListener(null)
            }
        } else {
            artistTv.visibility = View.GONE
        }

        // 专辑封面
        if (album.albumImg.isNotEmpty()) {
            // Loaded only for a non-empty URL; otherwise the layout's own image stays.
            Glide.with(this)
                .load(album.albumImg)
                .placeholder(R.drawable.ic_launcher_foreground)
                .centerCrop()
                .transform(RoundedCorners(10))
                .into(findViewById<ImageView>(R.id.iv_album_cover))
        }

        // 专辑描述
        val describeTv = findViewById<TextView>(R.id.tv_album_describe)
        val toggleDescribe = findViewById<TextView>(R.id.btn_toggle_describe)
        // The description and its expand button are shown or hidden together, so the toggle never
        // appears without text.
        if (album.albumDescribe.isNotEmpty()) {
            describeTv.text = album.albumDescribe
            describeTv.visibility = View.VISIBLE
            toggleDescribe.visibility = View.VISIBLE
        } else {
            describeTv.visibility = View.GONE
            toggleDescribe.visibility = View.GONE
        }

        // 歌曲列表
        songs.clear()
        // songs is refilled in place, while the adapter receives a toList copy. Later edits to
        // songs therefore do not silently change what the adapter shows.
        songs.addAll(album.musics)
        songAdapter.submitList(songs.toList())

        // The empty-state view appears only when the album has no tracks.
        findViewById<View>(R.id.tv_songs_empty).apply {
            visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        }

        // 检查下载状态
        checkDownloadStates()
    }

    /**
     * 检查已下载的歌曲
     */
    private fun checkDownloadStates() {
        // Does only a first pass that marks songs COMPLETED; it never clears other states. It
        // matters because the first onResume runs before the async load finishes, and
        // refreshDownloadStates returns at once while songs is still empty.
        if (songs.isEmpty()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // One query fetches the whole set of downloaded canonical ids. Each song is then a
                // set lookup, and songs with an empty canonicalId are skipped.
                val canonicalIds = downloadManager.queryDownloadedCanonicalIds()
                songs.forEach { music ->
                    val canonicalId = music.canonicalId
                    if (canonicalId.isNotEmpty() && canonicalIds.contains(canonicalId)) {
                        downloadStates[music.id] = DownloadUiState.COMPLETED
                    }
                }
            }
            withContext(Dispatchers.Main) {
                // Any row may have changed, so the whole list is rebound on the main thread.
                songAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 播放歌曲
     */
    private fun playMusic(music: Music, brType: MusicBrType) {
        // Playback setup is handed to playMusicTask inside a lifecycle-bound coroutine.
        lifecycleScope.launch {
            playMusicTask(this@AlbumDetailActivity, music, brType)
        }
    }

    /**
     * 开始下载
     */
    private fun startDownload(music: Music, brType: MusicBrType) {
        // The task id is stored in downloadTaskMap before the service starts. Progress callbacks
        // for it can then be traced back to this song; without the entry, onProgress and onPaused
        // would drop them. If adding the task throws, only a toast is shown and no state changes.
        lifecycleScope.launch {
            try {
                val taskId = downloadManager.addDownloadTask(music, brType)
                downloadTaskMap[music.id] = taskId
                downloadStates[music.id] = DownloadUiState.DOWNLOADING
                // A new download starts its ring at 0 percent.
                downloadProgressMap[music.id] = 0
                MusicDownloadService.startDownload(this@AlbumDetailActivity, taskId)
                // Only this song's row is rebound.
                songAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, 0)
                Toast.makeText(this@AlbumDetailActivity, "开始下载: ${music.name}", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@AlbumDetailActivity, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Does nothing when the song has no known task id. The PAUSED state itself is set later by
     * onPaused, not here.
     */
    private fun pauseDownload(musicId: String) {
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch { downloadManager.pauseDownload(taskId) }
    }

    /**
     * Like pauseDownload, this needs a task id; the PAUSED row handler sets DOWNLOADING itself
     * right after calling this.
     */
    private fun resumeDownload(musicId: String) {
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch { downloadManager.resumeDownload(taskId) }
    }

    /**
     * Finds the song by scanning downloadTaskMap for the task id, a linear search. Tasks with no
     * entry, such as downloads started from other screens or dropped by a refresh, are ignored.
     * The maps are updated right away, and the row redraw is posted to the main thread.
     */
    override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.DOWNLOADING
        downloadProgressMap[musicId] = progress
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                songAdapter.notifyDownloadStateChanged(musicId, DownloadUiState.DOWNLOADING, progress)
            }
        }
    }

    /**
     * Finds the canonical id through this screen's task map, or failing that through the stored
     * task in the repository, so tasks unknown to this screen still count. Every song sharing that
     * canonical id is then marked done. For example, if entries A and B both have canonical id X
     * and A's task completes, both rows show COMPLETED at 100.
     */
    override fun onCompleted(taskId: Long, localPath: String) {
        lifecycleScope.launch {
            // 从映射中找对应的 musicId，或者从 task 中反查
            val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                songs.find { it.id == musicId }?.canonicalId
            } else {
                withContext(Dispatchers.IO) {
                    downloadRepository.getTaskById(taskId)
                }?.canonicalId
            }
            // No matching song or task record means nothing on this page changes.
            if (canonicalId == null) return@launch

            songs.forEach { music ->
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.COMPLETED
                    downloadProgressMap[music.id] = 100
                }
            }
            // Rows are refreshed by their index in songs, which matches the adapter's list because
            // both come from the same displayAlbum call.
            withContext(Dispatchers.Main) {
                songs.forEachIndexed { index, music ->
                    if (music.canonicalId == canonicalId) {
                        songAdapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Resolves the song the same way as onCompleted. Every song with the same canonical id goes
     * back to IDLE with its progress removed, so the download button returns; the error text is
     * not shown.
     */
    override fun onFailed(taskId: Long, error: String) {
        lifecycleScope.launch {
            // 从映射中找对应的 musicId，或者从 task 中反查
            val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                songs.find { it.id == musicId }?.canonicalId
            } else {
                withContext(Dispatchers.IO) {
                    downloadRepository.getTaskById(taskId)
                }?.canonicalId
            }
            if (canonicalId == null) return@launch

            songs.forEach { music ->
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.IDLE
                    downloadProgressMap.remove(music.id)
                }
            }
            withContext(Dispatchers.Main) {
                songs.forEachIndexed { index, music ->
                    if (music.canonicalId == canonicalId) {
                        songAdapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Only songs with a known task id are updated. The progress argument is ignored by
     * notifyDownloadStateChanged, and the PAUSED branch of bind hides the ring anyway.
     */
    override fun onPaused(taskId: Long) {
        val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.PAUSED
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                songAdapter.notifyDownloadStateChanged(musicId, DownloadUiState.PAUSED, 0)
            }
        }
    }

    /**
     * Handled exactly like a failure: matching songs return to IDLE and lose their progress entry.
     */
    override fun onCancelled(taskId: Long) {
        lifecycleScope.launch {
            // 从映射中找对应的 musicId，或者从 task 中反查
            val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                songs.find { it.id == musicId }?.canonicalId
            } else {
                withContext(Dispatchers.IO) {
                    downloadRepository.getTaskById(taskId)
                }?.canonicalId
            }
            if (canonicalId == null) return@launch

            songs.forEach { music ->
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.IDLE
                    downloadProgressMap.remove(music.id)
                }
            }
            withContext(Dispatchers.Main) {
                songs.forEachIndexed { index, music ->
                    if (music.canonicalId == canonicalId) {
                        songAdapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    // ==================== 批量操作 ====================

    private fun enterSelectionMode() {
        // The flag is set before the adapter and bar are updated, so row callbacks fired
        // afterwards take the selection path.
        isSelectionMode = true
        songAdapter.setSelectionMode(true)
        showBatchActionBar()
    }

    /**
     * setSelectionMode(false) also clears the adapter's own selected set; the activity clears its
     * set here so the two stay in step.
     */
    private fun exitSelectionMode() {
        isSelectionMode = false
        selectedMusicIds.clear()
        songAdapter.setSelectionMode(false)
        songAdapter.notifyDataSetChanged()
        hideBatchActionBar()
    }

    /**
     * Adds or removes one id, pushes a copy to the adapter and updates the counter. Removing the
     * last selected id also leaves selection mode. For example, with one row selected, tapping it
     * again gives an empty set, so exitSelectionMode runs.
     */
    private fun toggleSelection(musicId: String) {
        if (selectedMusicIds.contains(musicId)) {
            selectedMusicIds.remove(musicId)
        } else {
            selectedMusicIds.add(musicId)
        }
        songAdapter.setSelectedIds(selectedMusicIds)
        updateBatchBar()
        if (selectedMusicIds.isEmpty()) {
            exitSelectionMode()
        }
    }

    /**
     * Adding to a set ignores ids that are already selected, so repeated taps leave the count at
     * songs.size.
     */
    private fun selectAll() {
        songs.forEach { selectedMusicIds.add(it.id) }
        songAdapter.setSelectedIds(selectedMusicIds)
        songAdapter.notifyDataSetChanged()
        updateBatchBar()
    }

    /**
     * Clearing is followed by leaving selection mode, just as when the last id is toggled off.
     */
    private fun deselectAll() {
        selectedMusicIds.clear()
        songAdapter.setSelectedIds(selectedMusicIds)
        songAdapter.notifyDataSetChanged()
        updateBatchBar()
        exitSelectionMode()
    }

    /**
     * The bar is inflated once into the activity's content FrameLayout with bottom gravity, so it
     * floats over the list. Inflating with attachToRoot false gives the root's layout params, and
     * addView then attaches it with explicit params. Button listeners are set only at creation,
     * since later calls reuse the same view.
     */
    private fun showBatchActionBar() {
        if (batchActionBar == null) {
            val root = findViewById<ViewGroup>(android.R.id.content)
            batchActionBar = LayoutInflater.from(this).inflate(
                R.layout.layout_batch_action_bar_search, root, false
            )

            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.BOTTOM }

            root.addView(batchActionBar, params)

            batchActionBar?.findViewById<View>(R.id.btn_select_all)?.setOnClickListener { selectAll() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_download)?.setOnClickListener { batchDownload() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_add_playlist)?.setOnClickListener { batchAddToPlaylist() }
            batchActionBar?.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener { exitSelectionMode() }
        }
        // Runs on every entry into selection mode, including reuse of an already inflated bar.
        batchActionBar?.visibility = View.VISIBLE
        updateBatchBar()
    }

    private fun hideBatchActionBar() {
        // The bar is kept in the view tree for reuse, only hidden.
        batchActionBar?.visibility = View.GONE
    }

    private fun updateBatchBar() {
        val count = selectedMusicIds.size
        // Silently does nothing while the bar has not been inflated.
        batchActionBar?.findViewById<TextView>(R.id.tv_selected_count)?.text = "已选 $count 首"
    }

    /**
     * Only qualities that every selected song supports are offered. For example, songs with {128,
     * 320} and {128, 320, FLAC} leave 128 and 320 enabled, provided commonQualities computes the
     * intersection its name suggests. Selected songs are taken in list order.
     */
    private fun batchDownload() {
        val selected = songs.filter { it.id in selectedMusicIds }
        if (selected.isEmpty()) return

        val commonBrTypes = MusicBrType.commonQualities(selected.map { it.brTypes })
        if (commonBrTypes.isEmpty()) {
            Toast.makeText(this, "所选歌曲没有共同支持的音质", Toast.LENGTH_SHORT).show()
            return
        }

        // Inflated without a parent because the AlertDialog supplies the window.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_br_select, null)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tv_song_info)
        tvInfo.text = "批量下载 ${selected.size} 首歌曲"

        val rb128 = dialogView.findViewById<RadioButton>(R.id.rb_mp3_128)
        val rb192 = dialogView.findViewById<RadioButton>(R.id.rb_mp3_192)
        val rb320 = dialogView.findViewById<RadioButton>(R.id.rb_mp3_320)
        val rbFlac = dialogView.findViewById<RadioButton>(R.id.rb_flac)
        val rbFlac24bit = dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)

        // mapOf keeps insertion order, so the confirm handler's firstOrNull scans buttons from
        // lowest to highest in this order.
        val qualityButtons = mapOf(
            MusicBrType.MP3_128 to rb128,
            MusicBrType.MP3_192 to rb192,
            MusicBrType.MP3_320 to rb320,
            MusicBrType.FLAC to rbFlac,
            MusicBrType.FLAC_HR to rbFlac24bit
        )
        // Unsupported qualities are hidden and disabled rather than just greyed out. The empty
        // check above guarantees that commonBrTypes.last() below has an element; which quality it
        // picks depends on the order commonQualities returns.
        qualityButtons.forEach { (qualityType, radioButton) ->
            val enabled = qualityType in commonBrTypes
            radioButton.isEnabled = enabled
            radioButton.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        // 默认选中最高的共同音质
        qualityButtons[commonBrTypes.last()]?.isChecked = true

        // A custom view carries the buttons, so the dialog has no built-in positive or negative
        // actions.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        // The dialog closes first. If no enabled quality is checked, nothing is downloaded and
        // selection mode stays on. Otherwise each song gets its own startDownload coroutine, so
        // one song's failure only toasts and the others continue.
        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            val selectedQuality = qualityButtons.entries.firstOrNull { it.value.isChecked }?.key
            dialog.dismiss()
            if (selectedQuality == null || selectedQuality !in commonBrTypes) return@setOnClickListener

            selected.forEach { music ->
                startDownload(music, selectedQuality)
            }
            // Selection mode ends right away; the downloads launched above keep running on their
            // own.
            exitSelectionMode()
        }

        dialog.show()
    }

    /**
     * Adds the selected songs to the player one by one in list order and reports how many were
     * passed.
     */
    private fun batchAddToPlaylist() {
        val selected = songs.filter { it.id in selectedMusicIds }
        selected.forEach { playerManager.addToPlaylist(it) }
        Toast.makeText(this, "已添加 ${selected.size} 首到播放列表", Toast.LENGTH_SHORT).show()
        exitSelectionMode()
    }

    // ==================== 生命周期 ====================

    override fun onResume() {
        // Runs on every return to this screen, so changes made elsewhere, such as downloads
        // finished or files deleted, show up here.
        super.onResume()
        refreshDownloadStates()
    }

    /**
     * 刷新下载状态
     * 从数据库重新查询当前专辑歌曲的下载状态
     */
    private fun refreshDownloadStates() {
        // Rebuilds all three maps from the database. The first match wins in this order: empty
        // canonical id gives IDLE, a completed task gives COMPLETED, an active task sets its
        // status, a failed task gives IDLE, an existing file gives COMPLETED, and anything else is
        // IDLE. For example, a song with both a completed and a failed task shows COMPLETED. The
        // early return skips the first onResume, while the album is still loading.
        if (songs.isEmpty()) return
        lifecycleScope.launch {
            // The manager syncs and checks files before the local maps are rebuilt, so the
            // repository queries below see the corrected statuses. The maps are concurrent, which
            // lets this IO work write them while binds read them on the main thread.
            withContext(Dispatchers.IO) {
                // 第一步：从数据库重新同步所有任务状态
                downloadManager.syncAllTaskStatesFromDatabase()

                // 第二步：检查已完成的文件是否还存在（删除文件但数据库还是已完成的情况）
                downloadManager.checkCompletedFilesExist()

                // 第三步：重置本地状态
                downloadStates.clear()
                downloadProgressMap.clear()
                // After this, only active tasks get a map entry again. Callbacks for other tasks
                // are ignored by onProgress and onPaused; onCompleted, onFailed and onCancelled
                // still resolve them through the repository.
                downloadTaskMap.clear()

                songs.forEach { music ->
                    val canonicalId = music.canonicalId
                    if (canonicalId.isEmpty()) {
                        downloadStates[music.id] = DownloadUiState.IDLE
                        return@forEach
                    }

                    // 查询是否有已完成的任务
                    if (downloadRepository.hasCompletedTaskByCanonicalId(canonicalId)) {
                        downloadStates[music.id] = DownloadUiState.COMPLETED
                        downloadProgressMap[music.id] = 100
                        return@forEach
                    }

                    // 查询是否有进行中的任务
                    val activeTasks = downloadRepository.getActiveTasksByCanonicalId(canonicalId)
                    if (activeTasks.isNotEmpty()) {
                        // If several tasks are active for one song, only the first is tracked, and
                        // its id is used for pause, resume and callbacks.
                        val task = activeTasks.first()
                        downloadTaskMap[music.id] = task.id
                        // The when has no else branch, so any other status leaves no state entry,
                        // which bind reads as IDLE.
                        when (task.status) {
                            MusicDownloadRepository.STATUS_DOWNLOADING -> {
                                downloadStates[music.id] = DownloadUiState.DOWNLOADING
                                downloadProgressMap[music.id] = task.progress
                            }
                            MusicDownloadRepository.STATUS_PAUSED -> {
                                downloadStates[music.id] = DownloadUiState.PAUSED
                            }
                            // A pending task is not shown as in progress; its row keeps the plain
                            // download button.
                            MusicDownloadRepository.STATUS_PENDING -> {
                                downloadStates[music.id] = DownloadUiState.IDLE
                            }
                        }
                        return@forEach
                    }

                    // 查询是否有失败的任务
                    if (downloadRepository.hasFailedTaskByCanonicalId(canonicalId)) {
                        downloadStates[music.id] = DownloadUiState.IDLE
                        return@forEach
                    }

                    // 检查本地文件是否已存在
                    if (downloadManager.isSongDownloaded(canonicalId)) {
                        downloadStates[music.id] = DownloadUiState.COMPLETED
                        downloadProgressMap[music.id] = 100
                        return@forEach
                    }

                    // 默认为 IDLE（从未下载过）
                    downloadStates[music.id] = DownloadUiState.IDLE
                }

                // Main is entered from inside the IO block only to rebind the list after every map
                // is filled.
                withContext(Dispatchers.Main) {
                    songAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * removeListener runs only when onCreate got as far as assigning downloadManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 参数无效时 onCreate 提前结束，监听器未注册
        if (::downloadManager.isInitialized) {
            downloadManager.removeListener(this)
        }
    }

    /**
     * 下载 UI 状态枚举
     */
    enum class DownloadUiState {
        /**
         * IDLE also covers failed, cancelled and pending downloads, and it is the adapter's
         * default for any song with no entry. COMPLETED disables the download button.
         */
        IDLE,           // 空闲（从未下载）
        DOWNLOADING,    // 下载中
        PAUSED,         // 已暂停
        COMPLETED       // 已完成
    }

    /**
     * 专辑歌曲列表适配器
     */
    inner class AlbumSongAdapter(
        private val onPlayClick: (Music, MusicBrType) -> Unit,
        private val onDownloadClick: (Music, MusicBrType) -> Unit,
        private val onItemLongClick: (Music, View) -> Boolean,
        private val onArtistClick: (Music) -> Unit,
        private val onAlbumClick: (Music) -> Unit,
        private val _downloadStates: Map<String, DownloadUiState>,
        private val _downloadProgressMap: Map<String, Int>
    ) : RecyclerView.Adapter<AlbumSongAdapter.MusicViewHolder>() {

        /**
         * Replaced only as a whole through submitList, and every replacement is followed by a full
         * refresh.
         */
        private var musicList: List<Music> = emptyList()
        /**
         * Controls checkboxes, hidden download controls and disabled meta links in each bind.
         */
        private var selectionMode = false
        /**
         * The adapter's own copy of the activity's selection, used to draw checkboxes and card
         * outlines.
         */
        private val selectedIds = mutableSetOf<String>()

        /**
         * Any list change redraws the whole list; there is no diffing.
         */
        fun submitList(list: List<Music>) {
            musicList = list
            notifyDataSetChanged()
        }

        /**
         * Turning the mode off also drops the adapter's selection, so no outline stays on the
         * cards.
         */
        fun setSelectionMode(enabled: Boolean) {
            selectionMode = enabled
            if (!enabled) selectedIds.clear()
            notifyDataSetChanged()
        }

        /**
         * The ids are copied, so the adapter sees later changes to the activity's set only when
         * this is called again.
         */
        fun setSelectedIds(ids: Set<String>) {
            selectedIds.clear()
            selectedIds.addAll(ids)
            notifyDataSetChanged()
        }

        /**
         * The state and progress arguments are not used. The row rebinds and reads both from the
         * shared maps, and an id that is not in the list gives position -1 and nothing happens.
         */
        fun notifyDownloadStateChanged(musicId: String, state: DownloadUiState, progress: Int) {
            val position = musicList.indexOfFirst { it.id == musicId }
            if (position >= 0) notifyItemChanged(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            // Reuses the search-result row layout, which includes the quality spinner, download
            // button and selection checkbox.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music_search, parent, false)
            return MusicViewHolder(view)
        }

        /**
         * A row tap in selection mode passes the first quality or MP3_320 as a filler, since that
         * path only toggles selection. Otherwise the spinner position picks the quality. For
         * example, with three qualities and position 1, brTypes[1] is used; with no qualities,
         * MP3_320 is used.
         */
        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            val music = musicList[position]
            holder.bind(music)

            holder.itemView.setOnClickListener {
                if (selectionMode) {
                    onPlayClick(music, music.brTypes.firstOrNull() ?: MusicBrType.MP3_320)
                } else {
                    val position = holder.spinnerBr.selectedItemPosition
                    val brType = if (position in music.brTypes.indices) {
                        music.brTypes[position]
                    } else {
                        music.brTypes.lastOrNull() ?: MusicBrType.MP3_320
                    }
                    onPlayClick(music, brType)
                }
            }

            // The long-press result is passed through so the activity decides whether the press is
            // consumed.
            holder.itemView.setOnLongClickListener { onItemLongClick(music, holder.itemView) }
        }

        /**
         * Equals the size of the last submitted list, not of the activity's songs.
         */
        override fun getItemCount(): Int = musicList.size

        inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            private val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            /**
             * Public because the row click handler in onBindViewHolder reads the chosen quality
             * from it.
             */
            val spinnerBr: Spinner = itemView.findViewById(R.id.spinner_br)
            private val btnDownload: FrameLayout = itemView.findViewById(R.id.btn_download)
            private val pbDownload: CircularProgressIndicator = itemView.findViewById(R.id.pb_download)
            private val ivDownloadIcon: ImageView = itemView.findViewById(R.id.iv_download_icon)
            private val cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)
            private val cardView: MaterialCardView = itemView.findViewById(R.id.card_item)

            /**
             * Every view's state, listener and visibility is set in every branch, because recycled
             * holders keep whatever an earlier song left on them.
             */
            fun bind(music: Music) {
                tvSongName.text = music.name
                tvAlbum.text = music.album
                tvArtist.text = music.artists
                tvDuration.text = music.duration.toDurationText()
                // Passing an empty id for this page's own album renders it as plain text with no
                // click.
                bindClickableMeta(tvArtist, music.artistId) { onArtistClick(music) }
                bindClickableMeta(tvAlbum, music.albumId.takeIf { it != albumId }.orEmpty()) { onAlbumClick(music) }

                // 加载封面
                if (music.coverUrl.isNotEmpty()) {
                    // The row cover is cropped and its corners rounded, the same treatment as the
                    // header cover.
                    Glide.with(itemView.context)
                        .load(music.coverUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .transform(RoundedCorners(8))
                        .into(ivCover)
                } else {
                    // The placeholder is set explicitly so a recycled row does not keep the
                    // previous song's cover.
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }

                // 设置音质选择
                val adapter = QualitySpinnerAdapter(itemView.context, music.brTypes)
                // A new quality adapter is built on each bind from this song's own list.
                spinnerBr.adapter = adapter
                if (music.brTypes.isNotEmpty()) {
                    // The default is the last listed quality, which the play fallback above also
                    // uses when the position is invalid.
                    spinnerBr.setSelection(music.brTypes.size - 1)
                }

                // 根据下载状态设置按钮
                val state = _downloadStates[music.id] ?: DownloadUiState.IDLE
                // Songs without a progress entry show 0.
                val progress = _downloadProgressMap[music.id] ?: 0

                // Each state configures the ring, the icon and the button's action, and every
                // branch sets or clears the listener.
                when (state) {
                    DownloadUiState.IDLE -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        // Removes the tint that the COMPLETED branch applies, which a recycled
                        // view would otherwise keep.
                        ivDownloadIcon.clearColorFilter()
                        btnDownload.isEnabled = true
                        // An invalid spinner position, such as with an empty quality list, makes
                        // the tap do nothing.
                        btnDownload.setOnClickListener {
                            val pos = spinnerBr.selectedItemPosition
                            if (pos in music.brTypes.indices) {
                                onDownloadClick(music, music.brTypes[pos])
                            }
                        }
                    }
                    // The icon turns into a pause button. Tapping asks the manager to pause, and
                    // the row switches to PAUSED only when onPaused arrives.
                    DownloadUiState.DOWNLOADING -> {
                        pbDownload.visibility = View.VISIBLE
                        pbDownload.setProgressCompat(progress, true)
                        ivDownloadIcon.setImageResource(R.drawable.ic_pause_filled)
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener {
                            pauseDownload(music.id)
                        }
                    }
                    // With a known task id, the tap resumes it and marks the row DOWNLOADING at
                    // once, without waiting for a callback. Without one, for example after a
                    // refresh found no active task, it starts a new download at the spinner's
                    // quality.
                    DownloadUiState.PAUSED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener {
                            val pos = spinnerBr.selectedItemPosition
                            if (pos in music.brTypes.indices) {
                                // 如果有已存在的任务 ID，继续下载；否则重新开始
                                val taskId = downloadTaskMap[music.id]
                                if (taskId != null) {
                                    resumeDownload(music.id)
                                    downloadStates[music.id] = DownloadUiState.DOWNLOADING
                                    notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, progress)
                                } else {
                                    onDownloadClick(music, music.brTypes[pos])
                                }
                            }
                        }
                    }
                    // A finished song has a disabled button and no listener, so it cannot be
                    // downloaded again from this page.
                    DownloadUiState.COMPLETED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_check_circle)
                        ivDownloadIcon.setColorFilter(
                            Color.parseColor("#4CAF50"),
                            PorterDuff.Mode.SRC_IN
                        )
                        btnDownload.isEnabled = false
                        btnDownload.setOnClickListener(null)
                    }
                }

                // 选择模式
                cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
                // Checked state always comes from the adapter's copy of the selection.
                cbSelect.isChecked = selectedIds.contains(music.id)
                // A checkbox tap goes through the same callback as a row tap, which in selection
                // mode toggles this song.
                cbSelect.setOnClickListener {
                    if (selectionMode) {
                        onPlayClick(music, music.brTypes.firstOrNull() ?: MusicBrType.MP3_320)
                    }
                }

                // Download and quality controls are hidden while selecting, so row taps can only
                // change the selection.
                btnDownload.visibility = if (selectionMode) View.GONE else View.VISIBLE
                spinnerBr.visibility = if (selectionMode) View.GONE else View.VISIBLE

                // 选中效果
                val isSelected = selectedIds.contains(music.id)
                // Selected cards get a 4-pixel outline; otherwise the outline width is reset to 0
                // so a recycled card does not keep it.
                if (isSelected) {
                    cardView.strokeWidth = 4
                    cardView.strokeColor = Color.parseColor("#2196F3")
                } else {
                    cardView.strokeWidth = 0
                }
            }

            /**
             * A link is shown only when the target id is non-empty and selection mode is off. Both
             * branches set colour, underline, clickability and listener, since the view may be
             * recycled from either state.
             */
            private fun bindClickableMeta(view: TextView, targetId: String, onClick: () -> Unit) {
                if (targetId.isNotEmpty() && !selectionMode) {
                    view.setTextColor(itemView.context.getColor(R.color.primary))
                    view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    view.isClickable = true
                    view.isFocusable = true
                    view.setOnClickListener { onClick() }
                } else {
                    view.setTextColor(itemView.context.getColor(R.color.text_secondary))
                    view.paintFlags = view.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    view.isClickable = false
                    view.isFocusable = false
                    view.setOnClickListener(null)
                }
            }
        }
    }
}
