/*
 * Shows a chosen music chart from one of two sources as a song list, with a quality choice on each
 * row, and lets the user play songs, download them or select several for batch actions.
 * onViewCreated wires the shared managers and views and loads the first chart. Each chart load
 * fetches the songs on IO, fills both the fragment's musicList and the adapter's own copy, and
 * then marks the songs the database already holds as downloaded. Download state lives in two
 * concurrent maps keyed by music id, which the fragment writes and the adapter reads when it binds
 * a row, so every state change is a map write followed by a row refresh. Download events arrive
 * through DownloadProgressListener and are matched back to rows through downloadTaskMap or the
 * task's canonical id.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.databinding.FragmentMusicChartBinding
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.utils.toDurationText
import com.evdanex.video.ui.music.adapter.QualitySpinnerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds itself to the download manager in onViewCreated and removes itself in onDestroyView, so
 * download callbacks reach this fragment only between those two calls.
 */
class MusicChartFragment : Fragment(), DownloadProgressListener {

    private var _binding: FragmentMusicChartBinding? = null
    /**
     * Non-null access to the view binding, valid only between onCreateView and onDestroyView;
     * onDestroyView sets _binding back to null, and this getter then throws.
     */
    private val binding get() = _binding!!

    /**
     * These collaborators are assigned in onViewCreated and must not be used before it runs.
     */
    internal lateinit var kwSearchHandler: KwSearchHandler
    internal lateinit var neteaseSearchHandler: NeteaseSearchHandler
    internal lateinit var downloadManager: MusicDownloadManager
    internal lateinit var playerManager: MusicPlayerManager
    internal lateinit var downloadRepository: MusicDownloadRepository

    /**
     * The fragment's list of loaded songs, used for selection, batch actions and matching download
     * events to rows; the adapter keeps a separate list that it receives through submitList.
     */
    internal val musicList = mutableListOf<Music>()
    internal lateinit var chartAdapter: ChartMusicAdapter
    private lateinit var loadingContainer: FrameLayout
    internal lateinit var tvProgress: TextView

    private var isSelectionMode = false
    /**
     * The adapter copies this set in setSelectedIds, so a change made here shows on screen only
     * after that call.
     */
    private val selectedMusicIds = mutableSetOf<String>()
    private var batchActionBar: View? = null
    /**
     * The spinner listener ignores selections while this is true; setupChartSpinner sets it to
     * false once it has attached the listener.
     */
    private var isSpinnerInitializing = true
    /**
     * Passed along with the artist or album id when a detail screen is opened, and set by
     * loadChart from the chosen chart's source.
     */
    private var currentSource = MusicSource.KUWO

    /**
     * Maps music id to the task id returned by addDownloadTask, only for downloads started from
     * this fragment instance. Progress and pause events are matched by scanning its entries for
     * the task id, and pause or resume works only for ids present here.
     */
    private val downloadTaskMap = ConcurrentHashMap<String, Long>()

    /**
     * Shared with the adapter by reference, not copied, so the adapter sees these writes when it
     * next binds a row. A missing entry means IDLE and progress 0.
     */
    internal val downloadStates = ConcurrentHashMap<String, DownloadUiState>()
    internal val downloadProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * The name of each option fills the spinner, and spinner position n selects chartOptions[n].
     * The source picks the handler: exactly "netease" picks NetEase and any other value picks
     * Kuwo. The id goes unchanged to getChartSongs.
     */
    private val chartOptions = listOf(
        ChartOption("热歌榜-酷我", "kw", "16"),
        ChartOption("飙升榜-酷我", "kw", "93"),
        ChartOption("新歌榜-酷我", "kw", "17"),
        ChartOption("抖音榜-酷我", "kw", "158"),
        ChartOption("粤语榜-酷我", "kw", "182"),
        ChartOption("影视榜-酷我", "kw", "64"),
        ChartOption("DJ榜-酷我", "kw", "176"),
        ChartOption("儿歌榜-酷我", "kw", "69"),
        ChartOption("健身榜-酷我", "kw", "297"),
        ChartOption("点唱榜-酷我", "kw", "255"),
        ChartOption("热歌榜-网易云", "netease", "3778678"),
        ChartOption("飙升榜-网易云", "netease", "19723756"),
        ChartOption("新歌榜-网易云", "netease", "3779629"),
        ChartOption("原创榜-网易云", "netease", "2884035"),
        ChartOption("AI榜-网易云", "netease", "9651277674")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicChartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        kwSearchHandler = KwSearchHandler
        neteaseSearchHandler = NeteaseSearchHandler.getInstance(requireContext())
        downloadManager = MusicDownloadManager.getInstance(requireContext())
        // Paired with removeListener in onDestroyView.
        downloadManager.addListener(this)
        playerManager = MusicPlayerManager.getInstance(requireContext())
        loadingContainer = view.findViewById(R.id.loading_container)
        tvProgress = view.findViewById(R.id.tv_progress)
        val database = AppDatabase.getDatabase(requireContext())
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())
        setupChartSpinner()
        // Creates chartAdapter, which loadChart uses at once, so this must run before the first
        // load below.
        setupRecyclerView()
        setupBatchActions()
        // Loads the first option directly; a Spinner starts at position 0, so the list and the
        // spinner show the same chart.
        if (chartOptions.isNotEmpty()) {
            loadingContainer.visibility = View.VISIBLE
            tvProgress.text = "0%"
            loadChart(chartOptions[0])
        }
    }

    // ==================== 榜单选择 ====================

    private fun setupChartSpinner() {
        // The spinner shows only the option names.
        val adapter = ArrayAdapter(requireContext(), R.layout.item_spinner_centered, chartOptions.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerChart.adapter = adapter

        binding.spinnerChart.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isSpinnerInitializing) return
                loadChart(chartOptions[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        isSpinnerInitializing = false
    }

    private fun setupRecyclerView() {
        // Each callback checks isSelectionMode first. In selection mode, taps toggle selection and
        // downloads are ignored; outside it, taps play the song and the download button starts a
        // download.
        chartAdapter = ChartMusicAdapter(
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
            onItemLongClick = { music ->
                if (!isSelectionMode) {
                    enterSelectionMode()
                }
                toggleSelection(music.id)
                true
            },
            onItemClick = { music ->
                if (isSelectionMode) {
                    toggleSelection(music.id)
                }
            },
            onArtistClick = { music ->
                if (music.artistId.isNotEmpty()) {
                    startActivity(
                        MusicDetailIntents.putArtistExtras(
                            Intent(requireContext(), ArtistDetailActivity::class.java),
                            currentSource,
                            music.artistId,
                            music.artists
                        )
                    )
                }
            },
            onAlbumClick = { music ->
                if (music.albumId.isNotEmpty()) {
                    startActivity(
                        MusicDetailIntents.putAlbumExtras(
                            Intent(requireContext(), AlbumDetailActivity::class.java),
                            currentSource,
                            music.albumId,
                            music.album
                        )
                    )
                }
            },
            _downloadStates = downloadStates,
            _downloadProgressMap = downloadProgressMap
        )
        binding.rvChartSongs.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = chartAdapter
        }
    }

    // ==================== 批量操作 ====================

    private fun showBatchActionBar() {
        // The bar is inflated once, added to the root anchored at the bottom, and afterwards only
        // shown or hidden. The cast requires binding.root to be a FrameLayout.
        if (batchActionBar == null) {
            batchActionBar = LayoutInflater.from(requireContext())
                .inflate(R.layout.layout_batch_action_bar_search, binding.root as FrameLayout, false)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            batchActionBar?.layoutParams = params
            binding.root.addView(batchActionBar)

            batchActionBar?.findViewById<View>(R.id.btn_select_all)?.setOnClickListener { selectAll() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_download)?.setOnClickListener { batchDownload() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_add_playlist)?.setOnClickListener { batchAddToPlaylist() }
            batchActionBar?.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener { exitSelectionMode() }
        }
        batchActionBar?.visibility = View.VISIBLE
        // Refreshes the count text each time the bar appears.
        updateBatchBar()
    }

    private fun hideBatchActionBar() {
        // Only hides the bar; the view and its listeners stay attached for reuse.
        batchActionBar?.visibility = View.GONE
    }

    private fun updateBatchBar() {
        val tvCount = batchActionBar?.findViewById<TextView>(R.id.tv_selected_count)
        tvCount?.text = "已选 ${selectedMusicIds.size} 首"
    }

    private fun selectAll() {
        // Adds every loaded song id; ids already selected are not added twice because this is a
        // set.
        musicList.forEach { selectedMusicIds.add(it.id) }
        chartAdapter.setSelectedIds(selectedMusicIds)
        chartAdapter.notifyDataSetChanged()
        updateBatchBar()
    }

    private fun deselectAll() {
        selectedMusicIds.clear()
        chartAdapter.setSelectedIds(selectedMusicIds)
        chartAdapter.notifyDataSetChanged()
        updateBatchBar()
        exitSelectionMode()
    }

    private fun batchDownload() {
        // Keeps the order of musicList and skips selected ids that are no longer in the list.
        val selectedMusic = musicList.filter { it.id in selectedMusicIds }
        if (selectedMusic.isEmpty()) return

        // commonQualities gets one quality list per selected song. An empty result means no single
        // quality fits all of them, and the dialog is not shown.
        val commonBrTypes = MusicBrType.commonQualities(selectedMusic.map { it.brTypes })
        if (commonBrTypes.isEmpty()) {
            Toast.makeText(requireContext(), "所选歌曲没有共同支持的音质", Toast.LENGTH_SHORT).show()
            return
        }

        val brView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_br_select, null)
        val brContainer = brView.findViewById<RadioGroup>(R.id.rg_br_types)
        brView.findViewById<TextView>(R.id.tv_song_info).text = "批量下载 ${selectedMusic.size} 首歌曲"

        val brRadioBtns = mapOf(
            MusicBrType.MP3_128 to brView.findViewById<RadioButton>(R.id.rb_mp3_128),
            MusicBrType.MP3_192 to brView.findViewById<RadioButton>(R.id.rb_mp3_192),
            MusicBrType.MP3_320 to brView.findViewById<RadioButton>(R.id.rb_mp3_320),
            MusicBrType.FLAC to brView.findViewById<RadioButton>(R.id.rb_flac),
            MusicBrType.FLAC_HR to brView.findViewById<RadioButton>(R.id.rb_flac_hr)
        )
        // Buttons for qualities outside the common set are both disabled and hidden, so only a
        // shared quality can be picked.
        brRadioBtns.forEach { (brType, radioBtn) ->
            val enabled = brType in commonBrTypes
            radioBtn.isEnabled = enabled
            radioBtn.visibility = if (enabled) View.VISIBLE else View.GONE
        }
        // Pre-checks the button for the last entry of commonBrTypes; if brRadioBtns has no button
        // for that quality, nothing is pre-checked.
        brRadioBtns[commonBrTypes.last()]?.isChecked = true

        val dialog = AlertDialog.Builder(requireContext()).setView(brView).create()
        brView.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        brView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            val selectedBrType = brRadioBtns.entries.find { it.value.isChecked }?.key
            dialog.dismiss()
            // Checks again, so confirming with no button checked starts nothing and leaves
            // selection mode on. Otherwise each selected song gets its own startDownload
            // coroutine.
            if (selectedBrType != null && selectedBrType in commonBrTypes) {
                selectedMusic.forEach { music ->
                    startDownload(music, selectedBrType)
                }
                exitSelectionMode()
            }
        }

        dialog.show()
    }

    private fun batchAddToPlaylist() {
        // The toast counts the songs found in musicList, which can be fewer than the size of
        // selectedMusicIds.
        val selectedMusic = musicList.filter { it.id in selectedMusicIds }
        selectedMusic.forEach { music ->
            playerManager.addToPlaylist(music)
        }
        Toast.makeText(requireContext(), "已添加 ${selectedMusic.size} 首到播放列表", Toast.LENGTH_SHORT).show()
        exitSelectionMode()
    }

    // ==================== 核心功能 ====================

    private var loadJob: Job? = null

    /**
     * Each call replaces the previous load: it cancels that job, empties both lists and shows the
     * loading overlay until this load ends.
     */
    private fun loadChart(chart: ChartOption) {
        loadJob?.cancel()
        loadingContainer.visibility = View.VISIBLE
        tvProgress.text = "0%"
        // Set before the songs arrive, so artist or album taps use the new chart's source.
        currentSource = if (chart.source == "netease") MusicSource.NETEASE else MusicSource.KUWO

        musicList.clear()
        // Clears the adapter together with musicList, so the old rows vanish while the new chart
        // loads.
        chartAdapter.submitList(emptyList())

        var lastJob: Job? = null
        // Runs in the view's lifecycle scope, so the load is cancelled when the view is destroyed
        // as well as when a newer chart is chosen.
        lastJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // runCatching turns a fetch error into a failed Result handled by onFailure.
                    // Because it can also wrap a cancellation, the isActive checks below decide
                    // whether the result is used.
                    runCatching {
                        if (chart.source == "netease") {
                            neteaseSearchHandler.getChartSongs(chart.id)
                        } else {
                            kwSearchHandler.getChartSongs(chart.id)
                        }
                    }
                }
                // A cancelled load stops here, so its songs never replace a newer chart's songs.
                if (!isActive) return@launch
                result.onSuccess { songs ->
                    if (!isActive) return@launch
                    // The adapter gets its own copy through toList, so the two lists do not share
                    // storage.
                    musicList.clear()
                    musicList.addAll(songs)
                    chartAdapter.submitList(songs.toList())
                    // 从DB同步已下载的状态
                    withContext(Dispatchers.IO) {
                        // Each song the database reports as downloaded, looked up by canonical id,
                        // becomes COMPLETED with progress 100. Songs not found keep whatever entry
                        // the maps already hold.
                        songs.forEach { music ->
                            if (downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)) {
                                downloadStates[music.id] = DownloadUiState.COMPLETED
                                downloadProgressMap[music.id] = 100
                            }
                        }
                    }
                    if (!isActive) return@launch
                    // Rebinds all rows once after the whole batch of map writes, instead of once
                    // per song.
                    withContext(Dispatchers.Main) {
                        chartAdapter.notifyDataSetChanged()
                    }
                }.onFailure {
                    if (!isActive) return@launch
                    Toast.makeText(requireContext(), "加载榜单失败", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                if (isActive) {
                    Toast.makeText(requireContext(), "加载榜单失败", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Only the newest load hides the overlay. For example, if chart A is loading and
                // the user picks B, A is cancelled, and A's finally sees that loadJob is now B's
                // job and leaves the overlay visible for B.
                if (loadJob === lastJob) {
                    loadingContainer.visibility = View.GONE
                }
            }
        }
        // finally compares against this field to tell whether a newer load has taken over.
        loadJob = lastJob
    }

    private fun playMusic(music: Music, brType: MusicBrType) {
        // Uses the fragment's lifecycleScope, so starting playback is not tied to the view's
        // lifecycle.
        lifecycleScope.launch {
            playerManager.playMusic(music, brType)
        }
    }

    /**
     * Registers the task and marks the row DOWNLOADING at 0 before starting the service, so the
     * row shows progress before the first callback. If addDownloadTask throws, the maps stay
     * unchanged and a toast shows the exception message.
     */
    private fun startDownload(music: Music, brType: MusicBrType) {
        lifecycleScope.launch {
            try {
                val taskId = downloadManager.addDownloadTask(music, brType)
                downloadTaskMap[music.id] = taskId
                downloadStates[music.id] = DownloadUiState.DOWNLOADING
                downloadProgressMap[music.id] = 0
                MusicDownloadService.startDownload(requireContext(), taskId)
                // The row rereads its state from the maps written just above; the adapter does not
                // use the state and progress arguments.
                chartAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, 0)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "开始下载: ${music.name}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun enterSelectionMode() {
        isSelectionMode = true
        showBatchActionBar()
        chartAdapter.setSelectionMode(true)
    }

    /**
     * Clears the fragment's selection, hides the bar and resets the adapter, which also empties
     * its own copy of the selected ids.
     */
    private fun exitSelectionMode() {
        isSelectionMode = false
        selectedMusicIds.clear()
        hideBatchActionBar()
        chartAdapter.setSelectionMode(false)
        chartAdapter.setSelectedIds(emptySet())
    }

    /**
     * Deselecting the last selected song leaves selection mode automatically.
     */
    private fun toggleSelection(musicId: String) {
        if (musicId in selectedMusicIds) {
            selectedMusicIds.remove(musicId)
        } else {
            selectedMusicIds.add(musicId)
        }
        chartAdapter.setSelectedIds(selectedMusicIds)
        updateBatchBar()

        if (selectedMusicIds.isEmpty()) {
            exitSelectionMode()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener before releasing the binding.
        downloadManager.removeListener(this)
        _binding = null
    }

    // 批量操作栏在进入多选模式时按需创建
    private fun setupBatchActions() {}

    /**
     * source is compared as a plain string in loadChart.
     */
    data class ChartOption(val name: String, val source: String, val id: String)

    // ==================== 下载UI状态 ====================

    enum class DownloadUiState {
        /**
         * IDLE is also assumed for any song that has no entry in downloadStates.
         */
        IDLE,        // 未下载
        DOWNLOADING, // 下载中
        PAUSED,      // 已暂停
        COMPLETED    // 已完成
    }

    /**
     * Finds the canonical id for a task. It first tries a download started here and its song in
     * musicList, and otherwise reads the stored task from the database. If the task was started
     * here but its song is no longer in musicList, the result is null and the database is not
     * read.
     */
    private suspend fun resolveCanonicalId(taskId: Long): String? {
        val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key
        if (musicId != null) {
            return musicList.find { it.id == musicId }?.canonicalId
        }
        val task = withContext(Dispatchers.IO) { downloadRepository.getTaskById(taskId) }
        return task?.canonicalId
    }

    // ==================== 下载控制 ====================

    fun pauseDownload(musicId: String) {
        // Does nothing for songs whose download was not started from this fragment instance.
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch {
            downloadManager.pauseDownload(taskId)
        }
    }

    fun resumeDownload(musicId: String) {
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch {
            downloadManager.resumeDownload(taskId)
        }
    }

    // ==================== DownloadProgressListener ====================

    override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        // Only tasks listed in downloadTaskMap are matched, and progress for any other task is
        // ignored. The maps are written before the rebind, so the rebind shows the new percentage.
        val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.DOWNLOADING
        downloadProgressMap[musicId] = progress
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                chartAdapter.notifyDownloadStateChanged(musicId, DownloadUiState.DOWNLOADING, progress)
            }
        }
    }

    /**
     * Completion is matched by canonical id, so every row of the same song turns COMPLETED, even
     * rows under a different music id. Downloads started elsewhere are also found, through the
     * database.
     */
    override fun onCompleted(taskId: Long, localPath: String) {
        lifecycleScope.launch {
            val canonicalId = resolveCanonicalId(taskId) ?: return@launch
            musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                downloadStates[music.id] = DownloadUiState.COMPLETED
                downloadProgressMap[music.id] = 100
            }
            withContext(Dispatchers.Main) {
                // The filter runs again for the notifications, so rows are matched against
                // musicList as it stands at this point.
                musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                    chartAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.COMPLETED, 100)
                }
            }
        }
    }

    /**
     * A failure resets every row sharing the canonical id to IDLE and drops its progress, so the
     * download button starts a new download.
     */
    override fun onFailed(taskId: Long, error: String) {
        lifecycleScope.launch {
            val canonicalId = resolveCanonicalId(taskId) ?: return@launch
            musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                downloadStates[music.id] = DownloadUiState.IDLE
                downloadProgressMap.remove(music.id)
            }
            withContext(Dispatchers.Main) {
                musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                    chartAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.IDLE, 0)
                }
            }
        }
    }

    /**
     * Keeps the stored progress, so the paused row shows the last known percentage; only tasks in
     * downloadTaskMap are matched.
     */
    override fun onPaused(taskId: Long) {
        val musicId = downloadTaskMap.entries.find { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.PAUSED
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                chartAdapter.notifyDownloadStateChanged(
                    musicId,
                    DownloadUiState.PAUSED,
                    downloadProgressMap[musicId] ?: 0
                )
            }
        }
    }

    /**
     * Cancellation is handled like failure: all rows with the same canonical id become IDLE with
     * no progress.
     */
    override fun onCancelled(taskId: Long) {
        lifecycleScope.launch {
            val canonicalId = resolveCanonicalId(taskId) ?: return@launch
            musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                downloadStates[music.id] = DownloadUiState.IDLE
                downloadProgressMap.remove(music.id)
            }
            withContext(Dispatchers.Main) {
                musicList.filter { it.canonicalId == canonicalId }.forEach { music ->
                    chartAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.IDLE, 0)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the database on every resume, so downloads that finish while the fragment is
        // not resumed appear as completed.
        refreshDownloadStates()
    }

    /** 从DB重新加载下载状态 */
    private fun refreshDownloadStates() {
        // Loops over a snapshot, so a chart reload clearing musicList during the IO loop does not
        // change the loop. This path only ever sets COMPLETED and never resets a state.
        if (musicList.isEmpty()) return
        val snapshot = musicList.toList()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                snapshot.forEach { music ->
                    if (downloadRepository.isMusicDownloadedByCanonicalId(music.canonicalId)) {
                        downloadStates[music.id] = DownloadUiState.COMPLETED
                        downloadProgressMap[music.id] = 100
                    }
                }
                withContext(Dispatchers.Main) {
                    // Rebinds all rows on the main thread after the database checks.
                    chartAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    // ==================== ChartMusicAdapter（支持下载状态切换） ====================

    inner class ChartMusicAdapter(
        private val onPlayClick: (Music, MusicBrType) -> Unit,
        private val onDownloadClick: (Music, MusicBrType) -> Unit,
        private val onItemLongClick: (Music) -> Boolean,
        private val onItemClick: (Music) -> Unit,
        private val onArtistClick: (Music) -> Unit,
        private val onAlbumClick: (Music) -> Unit,
        private val _downloadStates: Map<String, DownloadUiState>,
        private val _downloadProgressMap: Map<String, Int>
    ) : RecyclerView.Adapter<ChartMusicAdapter.ChartViewHolder>() {

        /**
         * The adapter's own song list, replaced as a whole by submitList; inside the adapter, the
         * name musicList refers to this property, not the fragment's list.
         */
        private var musicList = emptyList<Music>()
        private var selectionMode = false
        private val selectedIds = mutableSetOf<String>()

        fun submitList(list: List<Music>) {
            musicList = list
            notifyDataSetChanged()
        }

        /**
         * Turning selection mode off also clears the adapter's selected ids. Every call rebinds
         * all rows, because the mode changes each row's controls and checkbox.
         */
        fun setSelectionMode(enabled: Boolean) {
            selectionMode = enabled
            if (!enabled) selectedIds.clear()
            notifyDataSetChanged()
        }

        fun setSelectedIds(ids: Set<String>) {
            selectedIds.clear()
            selectedIds.addAll(ids)
            notifyDataSetChanged()
        }

        /**
         * Ignores state and progress and only rebinds the matching row; bind reads the shared
         * maps, so callers must update the maps first. An id not in the list is ignored.
         */
        fun notifyDownloadStateChanged(musicId: String, state: DownloadUiState, progress: Int) {
            val index = musicList.indexOfFirst { it.id == musicId }
            if (index >= 0) notifyItemChanged(index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_search, parent, false)
            return ChartViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChartViewHolder, position: Int) {
            val music = musicList[position]
            holder.bind(music)

            // Listeners are set on every bind because they capture this row's song.
            holder.itemView.setOnClickListener {
                if (selectionMode) {
                    onItemClick(music)
                } else {
                    // The played quality follows the row's spinner position. For example, with
                    // three qualities and position 1 it plays brTypes[1]; an out-of-range position
                    // falls back to the last quality, or to MP3_320 when the song lists none.
                    val selectedPos = holder.spinnerBr.selectedItemPosition
                    val brType = if (selectedPos >= 0 && selectedPos < music.brTypes.size) {
                        music.brTypes[selectedPos]
                    } else {
                        music.brTypes.lastOrNull() ?: MusicBrType.MP3_320
                    }
                    onPlayClick(music, brType)
                }
            }

            holder.itemView.setOnLongClickListener {
                onItemLongClick(music)
            }
        }

        override fun getItemCount(): Int = musicList.size

        inner class ChartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            private val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            /**
             * Public so onBindViewHolder can read the chosen quality.
             */
            val spinnerBr: Spinner = itemView.findViewById(R.id.spinner_br)
            private val btnDownload: FrameLayout = itemView.findViewById(R.id.btn_download)
            private val pbDownload: CircularProgressIndicator = itemView.findViewById(R.id.pb_download)
            private val ivDownloadIcon: ImageView = itemView.findViewById(R.id.iv_download_icon)
            private val cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)
            private val cardView: MaterialCardView = itemView.findViewById(R.id.card_item)

            /**
             * Every view property is set in both branches of each check, because holders are
             * reused and would otherwise keep the previous song's state.
             */
            fun bind(music: Music) {
                tvSongName.text = music.name
                tvAlbum.text = music.album
                tvArtist.text = music.artists
                tvDuration.text = music.duration.toDurationText()
                bindClickableMeta(tvArtist, music.artistId) { onArtistClick(music) }
                bindClickableMeta(tvAlbum, music.albumId) { onAlbumClick(music) }

                // A song with an empty cover URL shows the placeholder resource instead of being
                // loaded through Glide.
                if (music.coverUrl.isNotEmpty()) {
                    Glide.with(itemView.context)
                        .load(music.coverUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .transform(RoundedCorners(8))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivCover)
                } else {
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }

                // Each bind builds a new quality adapter and selects the last quality. Every
                // rebind, including one caused by a progress update, resets the spinner to that
                // entry.
                val qualityAdapter = QualitySpinnerAdapter(
                    itemView.context,
                    music.brTypes
                )
                spinnerBr.adapter = qualityAdapter
                if (music.brTypes.isNotEmpty()) {
                    spinnerBr.setSelection(music.brTypes.size - 1)
                }

                // ==================== 下载按钮状态 ====================
                val state = _downloadStates[music.id] ?: DownloadUiState.IDLE
                val progress = _downloadProgressMap[music.id] ?: 0

                // The button's icon and action follow the state: IDLE downloads the chosen
                // quality, DOWNLOADING pauses, PAUSED resumes or restarts, and COMPLETED is
                // disabled.
                when (state) {
                    DownloadUiState.IDLE -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        // Removes the tint that a holder last bound as COMPLETED may still carry.
                        ivDownloadIcon.clearColorFilter()
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener {
                            val selectedPos = spinnerBr.selectedItemPosition
                            // A song with no qualities has no valid position, so the tap does
                            // nothing.
                            if (selectedPos >= 0 && selectedPos < music.brTypes.size) {
                                onDownloadClick(music, music.brTypes[selectedPos])
                            }
                        }
                    }
                    DownloadUiState.DOWNLOADING -> {
                        pbDownload.visibility = View.VISIBLE
                        pbDownload.setProgressCompat(progress, true)
                        ivDownloadIcon.setImageResource(R.drawable.ic_pause_filled)
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener { pauseDownload(music.id) }
                    }
                    DownloadUiState.PAUSED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener {
                            val selectedPos = spinnerBr.selectedItemPosition
                            if (selectedPos >= 0 && selectedPos < music.brTypes.size) {
                                // With a known task id, the task resumes and the row shows
                                // DOWNLOADING at once with its last progress; without one, a new
                                // download starts at the chosen quality.
                                if (downloadTaskMap[music.id] != null) {
                                    resumeDownload(music.id)
                                    downloadStates[music.id] = DownloadUiState.DOWNLOADING
                                    notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, progress)
                                } else {
                                    onDownloadClick(music, music.brTypes[selectedPos])
                                }
                            }
                        }
                    }
                    DownloadUiState.COMPLETED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_check_circle)
                        ivDownloadIcon.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN)
                        btnDownload.isEnabled = false
                        // Removes the listener as well as disabling the button.
                        btnDownload.setOnClickListener(null)
                    }
                }

                cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
                cbSelect.isChecked = music.id in selectedIds
                // A checkbox tap goes through onItemClick, like a tap on the row.
                cbSelect.setOnClickListener {
                    if (selectionMode) {
                        onItemClick(music)
                    }
                }

                // The quality and download controls are hidden during selection, so rows only
                // toggle.
                if (selectionMode) {
                    btnDownload.visibility = View.GONE
                    spinnerBr.visibility = View.GONE
                } else {
                    btnDownload.visibility = View.VISIBLE
                    spinnerBr.visibility = View.VISIBLE
                }

                // Selected rows get a stroke of width 4; other rows get width 0, which removes it
                // on reused holders.
                if (music.id in selectedIds) {
                    cardView.strokeWidth = 4
                    cardView.setStrokeColor(Color.parseColor("#2196F3"))
                } else {
                    cardView.strokeWidth = 0
                }
            }

            private fun bindClickableMeta(
                view: TextView,
                targetId: String,
                onClick: () -> Unit
            ) {
                // Artist and album become links only when an id exists and selection mode is off.
                // Both branches set the color, the underline and the listener, so reused rows do
                // not keep old link styling.
                val clickable = targetId.isNotEmpty() && !selectionMode
                if (clickable) {
                    view.setTextColor(itemView.context.getColor(R.color.primary))
                    // Adds the underline flag with OR; the else branch removes it by AND with the
                    // inverted flag, and other paint flags stay unchanged.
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
