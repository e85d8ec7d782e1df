/*
 * Runs a music search screen: a keyword, a source from two segments and a result type (song,
 * artist or album) start a coroutine that calls the matching search on the IO dispatcher and
 * passes the result, with a generation number, to result appliers on the main thread. Scrolling
 * near the end asks for the next page under the same generation. Song rows offer quality choice,
 * play, download and multi-select. Download state lives in concurrent maps: the fragment writes
 * them from download-manager callbacks and click handlers, and the song adapter reads them on
 * every bind. Managers and adapters are set up in onViewCreated before any handler runs, and
 * onDestroyView removes the listener and drops the binding.
 */
package com.evdanex.video.ui.music

import com.evdanex.video.ui.music.searchKuwo as requestKuwoSongs
import com.evdanex.video.ui.music.searchNetease as requestNeteaseSongs
import com.evdanex.video.ui.music.showQueuedToast as onDownloadStarted
import com.evdanex.video.ui.music.showAddFailedToast as showDownloadError
import com.evdanex.video.ui.music.showDownloadingState as onProgressUi
import com.evdanex.video.ui.music.loadCompletedTask as loadTaskEntity
import com.evdanex.video.ui.music.showDownloadFailure as onDownloadFailedUi
import com.evdanex.video.ui.music.showPausedState as onPausedUi
import com.evdanex.video.ui.music.refreshDownloadStatesTask as syncDownloadStates
import com.evdanex.video.ui.music.playMusicTask as playMusicRequest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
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
import com.evdanex.video.databinding.FragmentMusicSearchBinding
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.DownloadProgressListener
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.AlbumSearchResult
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.ArtistSearchResult
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSearchResult
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.music.utils.toDurationText
import com.evdanex.video.ui.music.adapter.AlbumSearchAdapter
import com.evdanex.video.ui.music.adapter.ArtistSearchAdapter
import com.evdanex.video.ui.music.adapter.QualitySpinnerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself with the shared download manager as a progress listener. The overrides map task
 * ids back to song rows through downloadTaskMap. For tasks not in that map, the completion,
 * failure and cancel callbacks fall back to the stored task entity.
 */
class MusicSearchFragment : Fragment(), DownloadProgressListener {

    /**
     * Per-song state the row binder switches on: IDLE offers download, DOWNLOADING shows progress
     * and pauses on tap, PAUSED resumes or restarts, and COMPLETED disables the button.
     */
    enum class DownloadUiState { IDLE, DOWNLOADING, PAUSED, COMPLETED }
    /**
     * The declaration order matches spinner positions 0, 1 and 2 in setupSearchType and
     * updateSearchTypeUI, so both mappings must change together.
     */
    enum class SearchType { SONG, ARTIST, ALBUM }

    /**
     * Non-null only between onCreateView and onDestroyView. Reading binding outside that window
     * throws through the !! operator.
     */
    private var _binding: FragmentMusicSearchBinding? = null

    internal val binding get() = _binding!!

    /**
     * Assigned in onViewCreated, so any access before that throws
     * UninitializedPropertyAccessException. They are internal so module code that receives this
     * fragment as an argument, such as the result appliers, can reach them.
     */
    internal lateinit var neteaseHandler: NeteaseSearchHandler
    internal lateinit var downloadManager: MusicDownloadManager
    internal lateinit var playerManager: MusicPlayerManager
    internal lateinit var downloadRepository: MusicDownloadRepository
    internal lateinit var searchAdapter: MusicSearchAdapter
    internal lateinit var artistAdapter: ArtistSearchAdapter
    internal lateinit var albumAdapter: AlbumSearchAdapter

    /**
     * Read when a search coroutine runs and when artist or album detail intents are built.
     */
    private var currentSource = MusicSource.KUWO
    private var currentSearchType = SearchType.SONG
    /**
     * The last submitted keyword, not the live text in the field. Refresh and type or source
     * changes re-run it, and an empty value means no search has run since the last reset.
     */
    private var currentKeyword = ""
    /**
     * Zero-based page index. It is reset to 0 for each fresh search and advanced only by loadMore.
     */
    private var currentPage = 0
    internal val pageSize = 30
    /**
     * Set true at the start of every request. While it is true, the scroll trigger and loadMore
     * start no further page, and updateEmptyView keeps the empty view hidden.
     */
    internal var isLoading = false
    /**
     * Paging is allowed only while this is true. clearCurrentResults and resetSearchPage clear it.
     */
    internal var hasMore = false
    /**
     * Job of the most recently launched search or page request. It is cancelled by a new search, a
     * reset, or destruction of the view.
     */
    private var searchJob: Job? = null
    /**
     * Bumped for each fresh search, refresh, type change, source change and reset, but not for
     * loadMore. Each request carries the value current at launch, so an applier can compare it
     * with this field. Example: a reply launched at 3 arrives after a source switch, when the
     * field already reads 4.
     */
    internal var searchGeneration = 0
    /**
     * Re-entrancy guard for resetSearchPage, which clears the text field and so fires the text
     * watcher that calls it.
     */
    private var isResetting = false

    /**
     * The fragment's own song list, separate from the adapter's field of the same name. Selection,
     * batch actions and the download callbacks scan this one.
     */
    internal val musicList = mutableListOf<Music>()
    internal val artistList = mutableListOf<Artist>()
    internal val albumList = mutableListOf<Album>()

    /**
     * Maps music id to download task id, only for tasks started by this instance. The callbacks
     * scan its entries by value to turn a task id back into a music id. Downloading the same id
     * again replaces the earlier task id.
     */
    private val downloadTaskMap = ConcurrentHashMap<String, Long>()

    /**
     * The same map instances are handed to the song adapter, which reads them on each bind.
     * Concurrent maps allow the listener callbacks and coroutines to write while rows are being
     * bound.
     */
    internal val downloadStates = ConcurrentHashMap<String, DownloadUiState>()
    internal val downloadProgressMap = ConcurrentHashMap<String, Int>()

    /**
     * Selection applies only to song results. Every change to selectedMusicIds is copied into the
     * adapter with setSelectedIds.
     */
    private var isSelectionMode = false
    private val selectedMusicIds = mutableSetOf<String>()
    /**
     * Inflated on first use and then reused. Leaving selection mode hides it but does not remove
     * it.
     */
    private var batchActionBar: View? = null

    /**
     * While true, the spinner listener ignores selections. It is raised around programmatic
     * setSelection calls.
     */
    private var isSpinnerInitializing = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMusicSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The managers and repository must be assigned before the setup calls, because the adapters
     * and click lambdas built there use them. The listener added here is removed in onDestroyView,
     * so registration follows the view's lifetime.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        neteaseHandler = NeteaseSearchHandler.getInstance(requireContext())
        downloadManager = MusicDownloadManager.getInstance(requireContext())
        downloadManager.addListener(this)
        playerManager = MusicPlayerManager.getInstance(requireContext())
        val db = AppDatabase.getDatabase(requireContext())
        downloadRepository = MusicDownloadRepository(db.musicDownloadTaskDao())

        // setupRecyclerView creates the three adapters that every later handler submits to, so it
        // runs first.
        setupRecyclerView()
        setupSearch()
        setupSourceSwitch()
        setupSearchType()
        setupSwipeRefresh()
    }

    private fun setupRecyclerView() {
        // In selection mode a row tap arrives here as a play click and becomes a selection toggle
        // instead of playback. Download clicks are ignored while selecting.
        searchAdapter = MusicSearchAdapter(
            onPlayClick = { music, brType ->
                if (isSelectionMode) {
                    toggleSelection(music.id)
                } else {
                    playMusic(music, brType)
                }
            },
            onDownloadClick = { music, brType ->
                if (!isSelectionMode) startDownload(music, brType)
            },
            onItemLongClick = { music, _ ->
                if (!isSelectionMode) {
                    enterSelectionMode()
                }
                toggleSelection(music.id)
                true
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

        // Both adapters receive the source at construction, which is why onSourceChanged replaces
        // them.
        artistAdapter = ArtistSearchAdapter(currentSource)
        albumAdapter = AlbumSearchAdapter(currentSource)

        binding.rvResults.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = currentAdapter()

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Every type applies the same test to whichever adapter is attached: load the
                    // next page once the last visible position is within five of the end. With 30
                    // rows, position 25 or later triggers it, provided hasMore is true and nothing
                    // is loading. Without an adapter the count falls back to Int.MAX_VALUE, so the
                    // test cannot pass.
                    when (currentSearchType) {
                        SearchType.SONG -> {
                            val totalItemCount = recyclerView.adapter?.itemCount ?: Int.MAX_VALUE
                            if (lastVisibleItem >= totalItemCount - 5 && hasMore && !isLoading) {
                                loadMore()
                            }
                        }
                        SearchType.ARTIST -> {
                            val totalItemCount = recyclerView.adapter?.itemCount ?: Int.MAX_VALUE
                            if (lastVisibleItem >= totalItemCount - 5 && hasMore && !isLoading) {
                                loadMore()
                            }
                        }
                        SearchType.ALBUM -> {
                            val totalItemCount = recyclerView.adapter?.itemCount ?: Int.MAX_VALUE
                            if (lastVisibleItem >= totalItemCount - 5 && hasMore && !isLoading) {
                                loadMore()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun currentAdapter(): RecyclerView.Adapter<*> = when (currentSearchType) {
        SearchType.SONG -> searchAdapter
        SearchType.ARTIST -> artistAdapter
        SearchType.ALBUM -> albumAdapter
    }

    private fun setupSearchType() {
        // The labels are in SearchType order, which the position mapping below relies on.
        val types = listOf("歌曲", "歌手", "专辑")
        val adapter = ArrayAdapter(requireContext(), R.layout.item_spinner_centered, types)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerSearchType.adapter = adapter

        binding.spinnerSearchType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips selections made while the flag is raised.
                if (isSpinnerInitializing) return
                // Positions beyond the third also map to ALBUM.
                val newType = when (position) {
                    0 -> SearchType.SONG
                    1 -> SearchType.ARTIST
                    2 -> SearchType.ALBUM
                    else -> SearchType.ALBUM
                }
                // Re-selecting the current type does nothing, so results are rebuilt only on a
                // real change.
                if (newType != currentSearchType) {
                    currentSearchType = newType
                    applySearchTypeChange()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Cleared once the listener is attached, so later user selections are handled.
        isSpinnerInitializing = false

        // Brings the spinner to currentSearchType, which starts as SONG.
        updateSearchTypeUI()
    }

    private fun updateSearchTypeUI() {
        val position = when (currentSearchType) {
            SearchType.SONG -> 0
            SearchType.ARTIST -> 1
            SearchType.ALBUM -> 2
        }
        // Skips setSelection when the spinner already shows the type. If the listener still fires
        // afterwards, the chosen type already equals currentSearchType and the change check in
        // onItemSelected does nothing.
        if (binding.spinnerSearchType.selectedItemPosition != position) {
            isSpinnerInitializing = true
            binding.spinnerSearchType.setSelection(position)
            isSpinnerInitializing = false
        }
    }

    /**
     * Selection mode is dropped first because it applies only to song rows. The caller has already
     * updated currentSearchType, so clearCurrentResults empties the newly chosen type's list, and
     * the previous type's list stays as it was.
     */
    private fun applySearchTypeChange() {
        if (isSelectionMode) exitSelectionMode()

        updateSearchTypeUI()
        binding.rvResults.adapter = currentAdapter()
        clearCurrentResults()

        // A stored keyword is searched again from page 0 under a new generation. Otherwise the
        // empty view is shown.
        if (currentKeyword.isNotEmpty()) {
            currentPage = 0
            searchGeneration++
            doSearch(keyword = currentKeyword, page = currentPage, generation = searchGeneration, isLoadMore = false)
        } else {
            updateEmptyView(true)
        }
    }

    /**
     * Empties only the list and adapter of the current type and turns paging off. resetSearchPage
     * clears all three.
     */
    private fun clearCurrentResults() {
        when (currentSearchType) {
            SearchType.SONG -> {
                musicList.clear()
                searchAdapter.submitList(emptyList())
            }
            SearchType.ARTIST -> {
                artistList.clear()
                artistAdapter.submitList(emptyList())
            }
            SearchType.ALBUM -> {
                albumList.clear()
                albumAdapter.submitList(emptyList())
            }
        }
        hasMore = false
    }

    /**
     * Switches the adapter to show checkboxes and shows the batch bar with its count.
     */
    private fun enterSelectionMode() {
        isSelectionMode = true
        searchAdapter.setSelectionMode(true)
        showBatchActionBar()
    }

    /**
     * setSelectionMode(false) also clears the adapter's own id set and refreshes the rows.
     */
    private fun exitSelectionMode() {
        isSelectionMode = false
        selectedMusicIds.clear()
        searchAdapter.setSelectionMode(false)
        searchAdapter.notifyDataSetChanged()
        hideBatchActionBar()
    }

    /**
     * Adds or removes the id, pushes the set to the adapter and updates the count. Removing the
     * last id leaves selection mode, which hides the bar.
     */
    private fun toggleSelection(musicId: String) {
        if (selectedMusicIds.contains(musicId)) {
            selectedMusicIds.remove(musicId)
        } else {
            selectedMusicIds.add(musicId)
        }
        searchAdapter.setSelectedIds(selectedMusicIds)
        updateBatchBar()

        if (selectedMusicIds.isEmpty()) {
            exitSelectionMode()
        }
    }

    /**
     * Adds every song in the fragment's musicList. Ids already selected stay once because this is
     * a set.
     */
    private fun selectAll() {
        for (music in musicList) {
            selectedMusicIds.add(music.id)
        }
        searchAdapter.setSelectedIds(selectedMusicIds)
        searchAdapter.notifyDataSetChanged()
        updateBatchBar()
    }

    /**
     * Clears the ids, refreshes the rows and count, then leaves selection mode.
     */
    private fun deselectAll() {
        selectedMusicIds.clear()
        searchAdapter.setSelectedIds(selectedMusicIds)
        searchAdapter.notifyDataSetChanged()
        updateBatchBar()
        exitSelectionMode()
    }

    /**
     * The bar is inflated with attachToRoot false and added to binding.root explicitly, which
     * requires the root to be a ViewGroup. Its buttons are wired once, at inflation.
     */
    private fun showBatchActionBar() {
        if (batchActionBar == null) {
            batchActionBar = LayoutInflater.from(requireContext()).inflate(
                R.layout.layout_batch_action_bar_search,
                binding.root as ViewGroup,
                false
            )
            (binding.root as ViewGroup).addView(batchActionBar!!)

            batchActionBar?.findViewById<View>(R.id.btn_select_all)?.setOnClickListener { selectAll() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_download)?.setOnClickListener { batchDownload() }
            batchActionBar?.findViewById<View>(R.id.btn_batch_add_playlist)?.setOnClickListener { batchAddToPlaylist() }
            batchActionBar?.findViewById<View>(R.id.btn_close_selection)?.setOnClickListener { exitSelectionMode() }
        }
        batchActionBar?.visibility = View.VISIBLE
        updateBatchBar()
    }

    private fun hideBatchActionBar() {
        batchActionBar?.visibility = View.GONE
    }

    private fun updateBatchBar() {
        val countText = batchActionBar?.findViewById<TextView>(R.id.tv_selected_count)
        countText?.text = "已选 ${selectedMusicIds.size} 首"
    }

    /**
     * Offers only the qualities that every selected song supports, as computed by commonQualities
     * from each song's brTypes, and pre-checks the last of them. On confirm it starts one download
     * per song with the chosen type, then leaves selection mode.
     */
    private fun batchDownload() {
        // Keeps musicList order. Selected ids that are no longer in musicList are skipped.
        val selectedMusics = musicList.filter { it.id in selectedMusicIds }
        if (selectedMusics.isEmpty()) return

        val commonBrTypes = MusicBrType.commonQualities(selectedMusics.map { it.brTypes })
        // With no shared quality, only a toast is shown and no dialog opens.
        if (commonBrTypes.isEmpty()) {
            Toast.makeText(requireContext(), "所选歌曲没有共同支持的音质", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_br_select, null)
        val rgBrTypes = dialogView.findViewById<RadioGroup>(R.id.rg_br_types)
        val tvSongInfo = dialogView.findViewById<TextView>(R.id.tv_song_info)
        tvSongInfo.text = "批量下载 ${selectedMusics.size} 首歌曲"

        val rbTypes = mapOf(
            MusicBrType.MP3_128 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_128),
            MusicBrType.MP3_192 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_192),
            MusicBrType.MP3_320 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_320),
            MusicBrType.FLAC to dialogView.findViewById<RadioButton>(R.id.rb_flac),
            MusicBrType.FLAC_HR to dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)
        )

        // Hides and disables every radio button whose type is outside the common set.
        for ((type, rb) in rbTypes) {
            rb.isEnabled = type in commonBrTypes
            rb.visibility = if (type in commonBrTypes) View.VISIBLE else View.GONE
        }

        // last() cannot throw here, because the empty set returned above.
        val defaultType = commonBrTypes.last()
        rbTypes[defaultType]?.isChecked = true

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // The first checked button in map order gives the type. If none is checked, nothing
            // starts.
            val selectedBrTypeRadioButton = rbTypes.entries.firstOrNull { it.value.isChecked }
            val selectedBrType = selectedBrTypeRadioButton?.key
            dialog.dismiss()
            // The type is checked against the common set again before any download starts.
            if (selectedBrType != null && selectedBrType in commonBrTypes) {
                for (music in selectedMusics) {
                    startDownload(music, selectedBrType)
                }
                exitSelectionMode()
            }
        }

        dialog.show()
    }

    /**
     * Adds the selected songs in list order, reports the count, and leaves selection mode.
     */
    private fun batchAddToPlaylist() {
        val selectedMusics = musicList.filter { it.id in selectedMusicIds }
        for (music in selectedMusics) {
            playerManager.addToPlaylist(music)
        }
        Toast.makeText(requireContext(), "已添加 ${selectedMusics.size} 首到播放列表", Toast.LENGTH_SHORT).show()
        exitSelectionMode()
    }

    private fun setupSearch() {
        // Both the keyboard search action and the search button run performSearch. Returning true
        // consumes only the search action.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }

        binding.btnSearch.setOnClickListener {
            performSearch()
        }

        // Emptying the field fires afterTextChanged, which resets the whole page.
        binding.btnClear.setOnClickListener {
            binding.etSearch.setText("")
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is visible only while the field has text.
                binding.btnClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            // Emptying the field by any means resets the page, except during resetSearchPage
            // itself.
            override fun afterTextChanged(s: Editable?) {
                if (isResetting) return
                if (s.isNullOrEmpty()) {
                    resetSearchPage()
                }
            }
        })
    }

    /**
     * setText("") calls the text watcher synchronously. The isResetting flag makes that nested
     * afterTextChanged return, so this method does not re-enter itself.
     */
    private fun resetSearchPage() {
        isResetting = true

        // Cancels the running request, so its finally block skips finishSearchLoading and this
        // method resets the indicators itself.
        searchJob?.cancel()
        searchJob = null

        binding.etSearch.setText("")

        isResetting = false

        currentKeyword = ""
        currentPage = 0
        // isLoading must be false before updateEmptyView(true), which shows the empty view only
        // when nothing is loading.
        isLoading = false
        hasMore = false
        // Any reply still in flight now carries an older generation than the fragment.
        searchGeneration++

        if (isSelectionMode) exitSelectionMode()

        // Unlike clearCurrentResults, this clears all three result types.
        musicList.clear()
        searchAdapter.submitList(emptyList())
        artistList.clear()
        artistAdapter.submitList(emptyList())
        albumList.clear()
        albumAdapter.submitList(emptyList())

        binding.swipeRefresh.isRefreshing = false
        binding.progressLoadMore.visibility = View.GONE

        updateEmptyView(true)
    }

    /**
     * Tapping the source that is already active does nothing.
     */
    private fun setupSourceSwitch() {
        updateSourceSwitchUI()

        binding.tvSourceKuwo.setOnClickListener {
            if (currentSource != MusicSource.KUWO) {
                currentSource = MusicSource.KUWO
                onSourceChanged()
            }
        }

        binding.tvSourceNetease.setOnClickListener {
            if (currentSource != MusicSource.NETEASE) {
                currentSource = MusicSource.NETEASE
                onSourceChanged()
            }
        }
    }

    /**
     * Artist and album adapters are rebuilt for the new source. The song adapter is kept. The rest
     * mirrors a type change: clear the current list, then re-run the stored keyword from page 0 or
     * show the empty view.
     */
    private fun onSourceChanged() {
        updateSourceSwitchUI()

        artistAdapter = ArtistSearchAdapter(currentSource)
        albumAdapter = AlbumSearchAdapter(currentSource)
        binding.rvResults.adapter = currentAdapter()

        clearCurrentResults()

        if (currentKeyword.isNotEmpty()) {
            currentPage = 0
            searchGeneration++
            doSearch(keyword = currentKeyword, page = currentPage, generation = searchGeneration, isLoadMore = false)
        } else {
            updateEmptyView(true)
        }
    }

    private fun updateSourceSwitchUI() {
        when (currentSource) {
            MusicSource.KUWO -> {
                binding.tvSourceKuwo.setBackgroundResource(R.drawable.bg_segment_selected)
                // Selected and unselected segments swap background and text color, and the two
                // branches are exact mirrors.
                binding.tvSourceKuwo.setTextColor(resources.getColor(R.color.white, null))
                binding.tvSourceNetease.setBackgroundResource(R.drawable.bg_segment_unselected)
                binding.tvSourceNetease.setTextColor(resources.getColor(R.color.text_secondary, null))
            }
            MusicSource.NETEASE -> {
                binding.tvSourceKuwo.setBackgroundResource(R.drawable.bg_segment_unselected)
                binding.tvSourceKuwo.setTextColor(resources.getColor(R.color.text_secondary, null))
                binding.tvSourceNetease.setBackgroundResource(R.drawable.bg_segment_selected)
                binding.tvSourceNetease.setTextColor(resources.getColor(R.color.white, null))
            }
        }
    }

    private fun setupSwipeRefresh() {
        // Pull-to-refresh re-runs page 0 under a new generation. With no keyword yet, the
        // indicator is stopped at once.
        binding.swipeRefresh.setOnRefreshListener {
            if (currentKeyword.isNotEmpty()) {
                currentPage = 0
                searchGeneration++
                doSearch(keyword = currentKeyword, page = currentPage, generation = searchGeneration, isLoadMore = false)
            } else {
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Trims the input. A blank keyword shows a toast and changes no state.
     */
    private fun performSearch() {
        val keyword = binding.etSearch.text?.toString()?.trim() ?: ""
        if (keyword.isEmpty()) {
            Toast.makeText(requireContext(), "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }

        // The source and type are captured only for the log line. The coroutine reads the fields
        // again when it runs.
        val source = currentSource
        val searchType = currentSearchType
        Log.d("MusicSearch", "performSearch: keyword=$keyword, source=$source, type=$searchType")

        // The previous request is cancelled before the generation moves on.
        searchJob?.cancel()

        currentKeyword = keyword
        currentPage = 0
        searchGeneration++

        clearCurrentResults()

        // The list and the empty view both stay hidden until results arrive. Until then, the
        // refresh indicator started by doSearch is the only feedback.
        binding.rvResults.visibility = View.GONE
        binding.emptyView.visibility = View.GONE

        doSearch(keyword = keyword, page = currentPage, generation = searchGeneration, isLoadMore = false)
    }

    /**
     * Advances the page before launching but keeps the generation, so page results belong to the
     * search that started them. doSearch then replaces searchJob, so a later fresh search cancels
     * this page request.
     */
    private fun loadMore() {
        if (isLoading) return
        currentPage++
        doSearch(keyword = currentKeyword, page = currentPage, generation = searchGeneration, isLoadMore = true)
    }

    /**
     * Marks the fragment as loading and shows the pull indicator for a first page or the bottom
     * spinner for a further page. It then launches in the view's lifecycle scope, so the request
     * dies with the view. Keyword, page and generation are fixed by the caller, while type and
     * source are read inside the coroutine.
     */
    private fun doSearch(keyword: String, page: Int, generation: Int, isLoadMore: Boolean) {
        isLoading = true

        if (!isLoadMore) {
            binding.swipeRefresh.isRefreshing = true
        } else {
            binding.progressLoadMore.visibility = View.VISIBLE
        }

        // This local name shadows the fragment's lifecycleScope with the view's scope.
        val lifecycleScope = viewLifecycleOwner.lifecycleScope
        searchJob = lifecycleScope.launch {
            try {
                when (currentSearchType) {
                    SearchType.SONG -> {
                        val result = when (currentSource) {
                            // Song searches go through suspend wrappers that switch to the IO
                            // dispatcher.
                            MusicSource.KUWO -> searchKuwo(keyword, page)
                            MusicSource.NETEASE -> searchNetease(keyword, page)
                        }
                        // If the job was cancelled during the request, the result is dropped here
                        // and never applied.
                        if (!isActive) return@launch
                        handleSearchResult(result, isLoadMore, generation)
                    }
                    SearchType.ARTIST -> {
                        val result = when (currentSource) {
                            // Artist and album searches are helpers that take this fragment as
                            // their first argument and run on the IO dispatcher.
                            MusicSource.KUWO -> withContext(Dispatchers.IO) { searchKwArtists(this@MusicSearchFragment, keyword, page) }
                            MusicSource.NETEASE -> withContext(Dispatchers.IO) { searchNeteaseArtists(this@MusicSearchFragment, keyword, page) }
                        }
                        if (!isActive) return@launch
                        handleArtistSearchResult(result, isLoadMore, generation)
                    }
                    SearchType.ALBUM -> {
                        val result = when (currentSource) {
                            MusicSource.KUWO -> withContext(Dispatchers.IO) { searchKwAlbums(this@MusicSearchFragment, keyword, page) }
                            MusicSource.NETEASE -> withContext(Dispatchers.IO) { searchNeteaseAlbums(this@MusicSearchFragment, keyword, page) }
                        }
                        if (!isActive) return@launch
                        handleAlbumSearchResult(result, isLoadMore, generation)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures are shown on the main thread, unless the job was cancelled
                // meanwhile.
                if (!isActive) return@launch
                withContext(Dispatchers.Main) { showSearchError(this@MusicSearchFragment, e) }
            } finally {
                // A cancelled job skips finishing the loading state, because whatever cancelled it
                // (a new request, a reset or view destruction) sets that state itself. Success and
                // failure both end here.
                if (!isActive) return@launch
                withContext(Dispatchers.Main) { finishSearchLoading(this@MusicSearchFragment) }
            }
        }
    }

    /**
     * Runs the Kuwo song search alias on the IO dispatcher and returns its result to the caller's
     * context.
     */
    private suspend fun searchKuwo(keyword: String, page: Int): MusicSearchResult {
        return withContext(Dispatchers.IO) {
            requestKuwoSongs(keyword, page)
        }
    }

    private suspend fun searchNetease(keyword: String, page: Int): MusicSearchResult {
        return withContext(Dispatchers.IO) {
            requestNeteaseSongs(keyword, page)
        }
    }

    /**
     * When the download-format setting equals "FLAC", keeps only songs that offer a type whose
     * extension is "flac". Any other setting returns the input list unchanged.
     */
    internal fun filterByFormat(musics: List<Music>): List<Music> {
        val settings = MusicSettingsManager.getInstance(requireContext())
        return if (settings.downloadFormat == "FLAC") {
            musics.filter { music -> music.brTypes.any { it.extension == "flac" } }
        } else {
            musics
        }
    }

    /**
     * Applies the song result on the main thread with its generation. The follow-up task is
     * launched as a separate job in the view's scope, so the search coroutine does not wait for it
     * and searchJob.cancel does not stop it.
     */
    private suspend fun handleSearchResult(result: MusicSearchResult, isLoadMore: Boolean, generation: Int) {
        withContext(Dispatchers.Main) {
            HandleSearchResultUpdate(generation, this@MusicSearchFragment, result, isLoadMore).run(this)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            HandleSearchResultTask(result, this@MusicSearchFragment).run()
        }
    }

    /**
     * Artist and album results are applied on the main thread with the generation captured at
     * launch.
     */
    private suspend fun handleArtistSearchResult(result: ArtistSearchResult, isLoadMore: Boolean, generation: Int) {
        withContext(Dispatchers.Main) {
            applyArtistResult(generation, this@MusicSearchFragment, result, isLoadMore)
        }
    }

    private suspend fun handleAlbumSearchResult(result: AlbumSearchResult, isLoadMore: Boolean, generation: Int) {
        withContext(Dispatchers.Main) {
            applyAlbumResult(generation, this@MusicSearchFragment, result, isLoadMore)
        }
    }

    /**
     * While a request is loading, the list stays visible even for an empty result, so the empty
     * view cannot appear mid-request.
     */
    internal fun updateEmptyView(isEmpty: Boolean) {
        if (isEmpty && !isLoading) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvResults.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvResults.visibility = View.VISIBLE
        }
    }

    /**
     * Per-song quality dialog. Only the song's own types are shown, the type declared last in
     * MusicBrType among them is pre-checked, and confirm either downloads or plays depending on
     * isDownload.
     */
    private fun showBrSelectDialog(music: Music, isDownload: Boolean) {
        if (music.brTypes.isEmpty()) {
            Toast.makeText(requireContext(), "该歌曲暂无可用音质", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_br_select, null)
        val rgBrTypes = dialogView.findViewById<RadioGroup>(R.id.rg_br_types)
        val tvSongInfo = dialogView.findViewById<TextView>(R.id.tv_song_info)
        tvSongInfo.text = music.displayName

        val rbTypes = mapOf(
            MusicBrType.MP3_128 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_128),
            MusicBrType.MP3_192 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_192),
            MusicBrType.MP3_320 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_320),
            MusicBrType.FLAC to dialogView.findViewById<RadioButton>(R.id.rb_flac),
            MusicBrType.FLAC_HR to dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)
        )

        for ((type, rb) in rbTypes) {
            rb.isEnabled = type in music.brTypes
            rb.visibility = if (type in music.brTypes) View.VISIBLE else View.GONE
        }

        // The MP3_128 fallback cannot apply, since brTypes was checked as non-empty above.
        val defaultType = music.brTypes.maxByOrNull { it.ordinal } ?: MusicBrType.MP3_128
        rbTypes[defaultType]?.isChecked = true

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            val selectedBrTypeRadioButton = rbTypes.entries.firstOrNull { it.value.isChecked }
            val selectedBrType = selectedBrTypeRadioButton?.key
            dialog.dismiss()

            // If no button is checked, the dialog just closes.
            selectedBrType?.let {
                if (isDownload) {
                    startDownload(music, it)
                } else {
                    playMusic(music, it)
                }
            }
        }

        dialog.show()
    }

    /**
     * Uses the fragment's lifecycle scope rather than the view's, so playback requests are not
     * cancelled when the view is destroyed.
     */
    private fun playMusic(music: Music, brType: MusicBrType) {
        lifecycleScope.launch {
            playMusicRequest(music, brType)
        }
    }

    /**
     * Creates the task, records it, marks the row DOWNLOADING at 0 and starts the service. A
     * failure in creation or start goes to the error toast alias.
     */
    private fun startDownload(music: Music, brType: MusicBrType) {
        lifecycleScope.launch {
            try {
                val taskId = downloadManager.addDownloadTask(music, brType)
                // Recorded before the service starts, so listener callbacks for this task can find
                // its music id.
                downloadTaskMap[music.id] = taskId

                downloadStates[music.id] = DownloadUiState.DOWNLOADING
                downloadProgressMap[music.id] = 0
                MusicDownloadService.startDownload(requireContext(), taskId)

                // Rebinding the row makes it read the new state and show the progress ring at 0.
                searchAdapter.notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, 0)

                withContext(Dispatchers.Main) {
                    onDownloadStarted(music)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showDownloadError(e)
                }
            }
        }
    }

    private fun addToPlaylist(music: Music) {
        playerManager.addToPlaylist(music)
        Toast.makeText(requireContext(), "已添加到播放列表: ${music.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ids with no known task are ignored. The row switches to PAUSED only when onPaused arrives.
     */
    fun pauseDownload(musicId: String) {
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch {
            downloadManager.pauseDownload(taskId)
        }
    }

    /**
     * Does not change the row state. The PAUSED row click sets DOWNLOADING itself.
     */
    fun resumeDownload(musicId: String) {
        val taskId = downloadTaskMap[musicId] ?: return
        lifecycleScope.launch {
            downloadManager.resumeDownload(taskId)
        }
    }

    /**
     * Same effect as onDownloadDeleted.
     */
    fun resetDownloadState(musicId: String) {
        onDownloadDeleted(musicId)
    }

    /**
     * Stores IDLE explicitly rather than removing the entry, forgets the progress and task id, and
     * rebinds the row.
     */
    fun onDownloadDeleted(musicId: String) {
        downloadStates[musicId] = DownloadUiState.IDLE
        downloadProgressMap.remove(musicId)
        downloadTaskMap.remove(musicId)
        searchAdapter.notifyDownloadStateChanged(musicId, DownloadUiState.IDLE, 0)
    }

    /**
     * Finds the music id by scanning the task map for this task id, and ignores tasks this
     * instance did not start. The maps are updated at once, and the row refresh runs in a
     * coroutine on the main thread.
     */
    override fun onProgress(taskId: Long, progress: Int, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        val musicId = downloadTaskMap.entries.firstOrNull { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.DOWNLOADING
        downloadProgressMap[musicId] = progress
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                onProgressUi(musicId, progress)
            }
        }
    }

    /**
     * Gets the canonical id from musicList when the task is known here, and otherwise from the
     * stored task entity loaded on IO. Every song sharing that canonical id is marked COMPLETED at
     * 100, so rows with ids a and b and the same canonicalId both switch. A known id no longer in
     * musicList yields null, and nothing changes.
     */
    override fun onCompleted(taskId: Long, localPath: String) {
        lifecycleScope.launch {
            val musicId = downloadTaskMap.entries.firstOrNull { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                musicList.firstOrNull { it.id == musicId }?.canonicalId
            } else {
                val task = withContext(Dispatchers.IO) { loadTaskEntity(taskId) }
                task?.canonicalId
            }
            if (canonicalId == null) return@launch
            for (music in musicList) {
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.COMPLETED
                    downloadProgressMap[music.id] = 100
                }
            }
            withContext(Dispatchers.Main) {
                NotifyCompletedItem(this@MusicSearchFragment, canonicalId).run(this)
            }
        }
    }

    /**
     * Resolves the canonical id the same way as onCompleted, then returns each matching song to
     * IDLE with no progress. The failure message uses the first matching song's name, or an empty
     * string.
     */
    override fun onFailed(taskId: Long, error: String) {
        lifecycleScope.launch {
            val musicId = downloadTaskMap.entries.firstOrNull { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                musicList.firstOrNull { it.id == musicId }?.canonicalId
            } else {
                val task = withContext(Dispatchers.IO) { loadTaskEntity(taskId) }
                task?.canonicalId
            }
            if (canonicalId == null) return@launch
            for (music in musicList) {
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.IDLE
                    downloadProgressMap.remove(music.id)
                }
            }
            val songName = musicList.firstOrNull { it.canonicalId == canonicalId }?.name ?: ""
            withContext(Dispatchers.Main) {
                onDownloadFailedUi(songName, error, canonicalId)
            }
        }
    }

    /**
     * Only tasks known to this instance are marked PAUSED, and the row refresh runs on the main
     * thread.
     */
    override fun onPaused(taskId: Long) {
        val musicId = downloadTaskMap.entries.firstOrNull { it.value == taskId }?.key ?: return
        downloadStates[musicId] = DownloadUiState.PAUSED
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                onPausedUi(musicId)
            }
        }
    }

    /**
     * Resolves the canonical id like onFailed and resets every matching song to IDLE, then
     * notifies the rows through NotifyCancelledItem.
     */
    override fun onCancelled(taskId: Long) {
        lifecycleScope.launch {
            val musicId = downloadTaskMap.entries.firstOrNull { it.value == taskId }?.key
            val canonicalId = if (musicId != null) {
                musicList.firstOrNull { it.id == musicId }?.canonicalId
            } else {
                val task = withContext(Dispatchers.IO) { loadTaskEntity(taskId) }
                task?.canonicalId
            }
            if (canonicalId == null) return@launch
            for (music in musicList) {
                if (music.canonicalId == canonicalId) {
                    downloadStates[music.id] = DownloadUiState.IDLE
                    downloadProgressMap.remove(music.id)
                }
            }
            withContext(Dispatchers.Main) {
                NotifyCancelledItem(this@MusicSearchFragment, canonicalId).run(this)
            }
        }
    }

    /**
     * Re-syncs download states whenever the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        refreshDownloadStates()
    }

    /**
     * Does nothing when there are no song results. Otherwise the sync alias runs on the IO
     * dispatcher.
     */
    private fun refreshDownloadStates() {
        if (musicList.isEmpty()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                syncDownloadStates()
            }
        }
    }

    /**
     * Cancels the search first, removes this fragment from the manager so callbacks stop arriving,
     * and drops the binding last.
     */
    override fun onDestroyView() {
        searchJob?.cancel()
        searchJob = null
        super.onDestroyView()
        downloadManager.removeListener(this)
        _binding = null
    }

    // ==================== Adapter ====================

    inner class MusicSearchAdapter(
        private val onPlayClick: (Music, MusicBrType) -> Unit,
        private val onDownloadClick: (Music, MusicBrType) -> Unit,
        private val onItemLongClick: (Music, View) -> Boolean,
        private val onArtistClick: (Music) -> Unit,
        private val onAlbumClick: (Music) -> Unit,
        private val _downloadStates: Map<String, DownloadUiState>,
        private val _downloadProgressMap: Map<String, Int>
    ) : RecyclerView.Adapter<MusicSearchAdapter.MusicViewHolder>() {

        /**
         * The adapter's own list, replaced whole by submitList. It is not the fragment's
         * musicList.
         */
        private var musicList: List<Music> = emptyList()
        private var selectionMode = false
        private val selectedIds = mutableSetOf<String>()

        /**
         * Stores the given reference and redraws every row, with no diffing.
         */
        fun submitList(list: List<Music>) {
            musicList = list
            notifyDataSetChanged()
        }

        /**
         * Turning selection off also clears the adapter's selected ids.
         */
        fun setSelectionMode(enabled: Boolean) {
            selectionMode = enabled
            if (!enabled) selectedIds.clear()
            notifyDataSetChanged()
        }

        /**
         * Copies the ids, so later changes to the caller's set need another call.
         */
        fun setSelectedIds(ids: Set<String>) {
            selectedIds.clear()
            selectedIds.addAll(ids)
            notifyDataSetChanged()
        }

        /**
         * Looks up the row by id and rebinds it, which reads state and progress from the shared
         * maps. Songs not in the list are ignored.
         */
        fun notifyDownloadStateChanged(musicId: String, state: DownloadUiState, progress: Int) {
            val position = musicList.indexOfFirst { it.id == musicId }
            if (position >= 0) notifyItemChanged(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_search, parent, false)
            return MusicViewHolder(view)
        }

        /**
         * Click listeners are attached again on every bind, so they capture the song now at this
         * position.
         */
        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            val music = musicList[position]
            holder.bind(music)

            holder.itemView.setOnClickListener {
                // In selection mode the first type, or MP3_320 when the song has none, is passed,
                // and the fragment turns the click into a selection toggle.
                if (selectionMode) {
                    val defaultBrType = music.brTypes.firstOrNull() ?: MusicBrType.MP3_320
                    onPlayClick(music, defaultBrType)
                } else {
                    // Otherwise the spinner position indexes brTypes. An out-of-range position,
                    // such as -1 with no selection, falls back to the last type, or MP3_320 for a
                    // song without types.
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
                onItemLongClick(music, holder.itemView)
            }
        }

        override fun getItemCount(): Int = musicList.size

        /**
         * Child views are looked up once per holder and reused across binds.
         */
        inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
            private val tvSongName: TextView = itemView.findViewById(R.id.tv_song_name)
            private val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
            private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
            private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
            /**
             * Public because onBindViewHolder reads its selected position.
             */
            val spinnerBr: Spinner = itemView.findViewById(R.id.spinner_br)
            private val btnDownload: FrameLayout = itemView.findViewById(R.id.btn_download)
            private val pbDownload: CircularProgressIndicator =
                itemView.findViewById(R.id.pb_download)
            private val ivDownloadIcon: ImageView = itemView.findViewById(R.id.iv_download_icon)
            private val cbSelect: CheckBox = itemView.findViewById(R.id.cb_select)
            private val cardView: MaterialCardView = itemView.findViewById(R.id.card_item)

            fun bind(music: Music) {
                tvSongName.text = music.name
                tvAlbum.text = music.album
                tvArtist.text = music.artists
                tvDuration.text = music.duration.toDurationText()

                // Artist and album text act as links only when the song has the matching id.
                bindClickableMeta(tvArtist, music.artistId) { onArtistClick(music) }
                bindClickableMeta(tvAlbum, music.albumId) { onAlbumClick(music) }

                // An empty cover URL shows the placeholder directly. Otherwise Glide loads a
                // centre-cropped, rounded image.
                if (music.coverUrl.isNotEmpty()) {
                    Glide.with(itemView.context)
                        .load(music.coverUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .transform(RoundedCorners(8))
                        .into(ivCover)
                } else {
                    ivCover.setImageResource(R.drawable.ic_launcher_foreground)
                }

                // A new quality adapter is built on every bind, and the last quality is
                // preselected. With three types, index 2 is selected.
                val qualityAdapter = QualitySpinnerAdapter(itemView.context, music.brTypes)
                spinnerBr.adapter = qualityAdapter

                if (music.brTypes.isNotEmpty()) {
                    spinnerBr.setSelection(music.brTypes.size - 1)
                }

                // Songs missing from the maps are treated as IDLE at 0.
                val state = _downloadStates[music.id] ?: DownloadUiState.IDLE
                val progress = _downloadProgressMap[music.id] ?: 0

                when (state) {
                    DownloadUiState.IDLE -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        ivDownloadIcon.clearColorFilter()
                        btnDownload.isEnabled = true
                        // Downloads with the spinner's type. Nothing happens when the position is
                        // out of range.
                        btnDownload.setOnClickListener {
                            val selectedPos = spinnerBr.selectedItemPosition
                            if (selectedPos >= 0 && selectedPos < music.brTypes.size) {
                                onDownloadClick(music, music.brTypes[selectedPos])
                            }
                        }
                    }
                    DownloadUiState.DOWNLOADING -> {
                        pbDownload.visibility = View.VISIBLE
                        // Shows the ring and animates it to the stored percentage. A tap pauses
                        // the task.
                        pbDownload.setProgressCompat(progress, true)
                        ivDownloadIcon.setImageResource(R.drawable.ic_pause_filled)
                        btnDownload.isEnabled = true
                        btnDownload.setOnClickListener { pauseDownload(music.id) }
                    }
                    DownloadUiState.PAUSED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_download)
                        btnDownload.isEnabled = true
                        // If this instance knows the task, it resumes it and marks the row
                        // DOWNLOADING at once, without waiting for the manager. Otherwise it
                        // starts a fresh download at the selected quality.
                        btnDownload.setOnClickListener {
                            val selectedPos = spinnerBr.selectedItemPosition
                            if (selectedPos >= 0 && selectedPos < music.brTypes.size) {
                                val taskId = downloadTaskMap[music.id]
                                if (taskId != null) {
                                    resumeDownload(music.id)
                                    downloadStates[music.id] = DownloadUiState.DOWNLOADING
                                    notifyDownloadStateChanged(music.id, DownloadUiState.DOWNLOADING, progress)
                                } else {
                                    onDownloadClick(music, music.brTypes[selectedPos])
                                }
                            }
                        }
                    }
                    // Shows a tinted check icon and removes the click listener, so a finished song
                    // cannot be downloaded again from this row.
                    DownloadUiState.COMPLETED -> {
                        pbDownload.visibility = View.GONE
                        ivDownloadIcon.setImageResource(R.drawable.ic_check_circle)
                        ivDownloadIcon.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_IN)
                        btnDownload.isEnabled = false
                        btnDownload.setOnClickListener(null)
                    }
                }

                cbSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
                cbSelect.isChecked = music.id in selectedIds
                // A checkbox tap also goes through onPlayClick, which the fragment turns into a
                // toggle while selecting.
                cbSelect.setOnClickListener {
                    if (selectionMode) {
                        val defaultBrType = music.brTypes.firstOrNull() ?: MusicBrType.MP3_320
                        onPlayClick(music, defaultBrType)
                    }
                }

                // Download and quality controls are hidden while selecting.
                val buttonVisibility = if (selectionMode) View.GONE else View.VISIBLE
                btnDownload.visibility = buttonVisibility
                spinnerBr.visibility = buttonVisibility

                // Selected rows get a thick stroke. Width 0 hides the stroke on others without
                // resetting its color.
                if (music.id in selectedIds) {
                    cardView.strokeWidth = 4
                    cardView.setStrokeColor(Color.parseColor("#2196F3"))
                } else {
                    cardView.strokeWidth = 0
                }
            }

            /**
             * Sets link or plain style on every call because views are recycled. The else branch
             * removes the underline by ANDing with the inverted flag and drops the listener. Links
             * stay off in selection mode, so taps there reach the row.
             */
            private fun bindClickableMeta(view: TextView, rawId: String, onClick: () -> Unit) {
                if (rawId.isNotEmpty() && !selectionMode) {
                    view.setTextColor(itemView.context.getColor(R.color.primary))
                    view.paintFlags = view.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
                    view.isClickable = true
                    view.isFocusable = true
                    view.setOnClickListener { onClick() }
                } else {
                    view.setTextColor(itemView.context.getColor(R.color.text_secondary))
                    view.paintFlags = view.paintFlags and android.graphics.Paint.UNDERLINE_TEXT_FLAG.inv()
                    view.isClickable = false
                    view.isFocusable = false
                    view.setOnClickListener(null)
                }
            }
        }
    }
}
