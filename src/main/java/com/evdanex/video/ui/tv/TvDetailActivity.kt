/*
 * Loads one title through VodRepository, shows its details, and lets the user pick a source and an
 * episode from a grid that shows the first 24 episodes until expanded. Episode names come from the
 * chosen PlaySource, or from vod.parsePlayUrls(0) when no source has URLs. Picking an episode
 * writes a local history entry and starts TvPlayerActivity for a result. When the player returns,
 * the episode index it reports is taken over, and the progress from the app database's watch
 * history is copied into TvLocalDatabase. The favourite button toggles the title in that same
 * local database.
 */
package com.evdanex.video.ui.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.local.TvLocalDatabase
import com.evdanex.video.data.model.PlaySource
import com.evdanex.video.data.model.PlayUrl
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.repository.VodRepository
import com.evdanex.video.databinding.ActivityTvDetailBinding
import com.evdanex.video.databinding.ItemTvEpisodeBinding
import com.evdanex.video.utils.HtmlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV 端影片详情页：影片信息、播放源与剧集选择、本地收藏；选集后进入 TvPlayerActivity 播放，
 * 并把观看记录写入 TvLocalDatabase（本地历史）。
 */
class TvDetailActivity : FragmentActivity() {

    private lateinit var binding: ActivityTvDetailBinding
    /**
     * Created in onCreate before anything reads history or favourites.
     */
    private lateinit var localDatabase: TvLocalDatabase

    private val vodRepository: VodRepository by lazy { App.getInstance().vodRepository }

    /**
     * Stays 0 when no id was passed, and onCreate then closes the screen.
     */
    private var vodId = 0
    private var vodName = ""
    private var currentVod: Vod? = null
    /**
     * Holds only sources with at least one URL; empty sources are dropped when the detail loads.
     */
    private var playSources: List<PlaySource> = emptyList()
    /**
     * Filled only when no source has URLs. It then supplies the episode names and is also sent to
     * the player.
     */
    private var playUrls: List<PlayUrl> = emptyList()
    /**
     * Indices into the current source list and episode list. They are reset to 0 whenever a load
     * or a source change leaves them out of range.
     */
    private var currentSourceIndex = 0
    private var currentEpisodeIndex = 0
    /**
     * When false, the grid shows at most COLLAPSED_EPISODE_COUNT episodes.
     */
    private var isEpisodesExpanded = false
    private var isFavorite = false

    private val episodeAdapter = EpisodeAdapter()

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires.
     */
    private val playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val index = result.data?.getIntExtra(TvPlayerActivity.RESULT_EPISODE_INDEX, currentEpisodeIndex)
        // The reported index is used only when it exists in the current list. A result without the
        // extra keeps the current index, and a result without data leaves it unchanged. The
        // history is synced in every case.
        if (index != null && index in currentEpisodeNames().indices) {
            currentEpisodeIndex = index
            episodeAdapter.notifyDataSetChanged()
        }
        saveHistoryFromPlayer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        localDatabase = TvLocalDatabase(this)

        vodId = intent.getIntExtra(EXTRA_VOD_ID, 0)
        vodName = intent.getStringExtra(EXTRA_VOD_NAME) ?: ""
        // Without a valid id nothing can be loaded, so the screen closes before any views are
        // wired.
        if (vodId == 0) {
            Toast.makeText(this, "影片ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // An explicit episode/source (e.g. from the history page) wins; otherwise the local history decides.
        val history = localDatabase.getHistoryProgress(vodId)
        // For example, opening from history with an episode extra of 5 uses 5 even if local
        // history says 3. With no extra and no history, it is 0.
        currentEpisodeIndex = if (intent.hasExtra(EXTRA_EPISODE_INDEX)) intent.getIntExtra(EXTRA_EPISODE_INDEX, 0) else history?.episodeIndex ?: 0
        currentSourceIndex = if (intent.hasExtra(EXTRA_SOURCE_INDEX)) intent.getIntExtra(EXTRA_SOURCE_INDEX, 0) else history?.sourceIndex ?: 0

        binding.tvToolbarTitle.text = vodName
        binding.tvTitle.text = vodName
        binding.btnBack.setOnClickListener { finish() }
        binding.btnFavorite.setOnClickListener { toggleFavorite() }
        binding.btnSourceSelect.setOnClickListener { showSourceDialog() }
        binding.btnExpandEpisodes.setOnClickListener {
            isEpisodesExpanded = !isEpisodesExpanded
            updateEpisodes()
        }
        // Six buttons per row, so the 24 collapsed episodes fill four rows.
        binding.rvEpisodes.layoutManager = GridLayoutManager(this, EPISODE_COLUMNS)
        binding.rvEpisodes.adapter = episodeAdapter

        // Read from the local database before the detail loads, so the button is right while the
        // request runs.
        isFavorite = localDatabase.isFavorite(vodId)
        updateFavoriteButton()
        loadVodDetail()
    }

    private fun loadVodDetail() {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Runs on the IO dispatcher and returns a Result, so a failure arrives in onFailure
            // rather than as a thrown exception.
            val result = withContext(Dispatchers.IO) { vodRepository.getVodDetail(vodId) }
            binding.progressBar.visibility = View.GONE
            result.onSuccess { vod ->
                currentVod = vod
                showVodInfo(vod)
                playSources = vod.playList.orEmpty().filter { !it.urls.isNullOrEmpty() }
                // parsePlayUrls runs only when no source has URLs; otherwise playUrls keeps its
                // previous value.
                if (playSources.isEmpty()) playUrls = vod.parsePlayUrls(0)
                // The indices from the intent or from history are checked here against this
                // title's loaded data, which they may not fit.
                if (currentSourceIndex !in playSources.indices) currentSourceIndex = 0
                // Checked after the source index is settled, because the episode list depends on
                // which source is current.
                if (currentEpisodeIndex !in currentEpisodeNames().indices) currentEpisodeIndex = 0
                // A remembered episode past the collapsed part opens the whole list.
                isEpisodesExpanded = currentEpisodeIndex >= COLLAPSED_EPISODE_COUNT
                updateSourceButton()
                updateEpisodes()
                // Posted so that the grid has laid out its children before the first episode
                // button takes focus for D-pad navigation.
                binding.rvEpisodes.post { binding.rvEpisodes.getChildAt(0)?.requestFocus() }
            }.onFailure { e ->
                Toast.makeText(this@TvDetailActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showVodInfo(vod: Vod) {
        binding.tvToolbarTitle.text = HtmlUtils.sanitizeText(vod.name)
        binding.tvTitle.text = HtmlUtils.sanitizeText(vod.name)
        // Type name and class are joined only when present and not empty. A name 剧情 with an empty
        // class gives just 剧情.
        binding.tvType.text = listOfNotNull(vod.typeName, vod.typeClass).filter { it.isNotEmpty() }.joinToString(" / ")
        binding.tvYear.text = vod.year.orEmpty()
        binding.tvArea.text = vod.area.orEmpty()
        binding.tvDirector.text = if (vod.directorList.isNotEmpty()) "导演：${vod.directorList.joinToString(" ")}" else ""
        binding.tvActor.text = if (vod.actorList.isNotEmpty()) "主演：${vod.actorList.joinToString(" ")}" else ""
        // Falls back to the blurb only when content is null, not when it is an empty string.
        binding.tvContent.text = HtmlUtils.stripHtmlKeepLines(vod.content ?: vod.blurb)
        binding.tvScore.text = if (vod.scoreFloat > 0f) "评分：${vod.score}" else "暂无评分"
        // The bar shows 5 stars for a 10-point score.
        binding.ratingBar.rating = vod.scoreFloat / 2f
        Glide.with(this).load(vod.posterUrl).placeholder(R.drawable.ic_error_placeholder).into(binding.ivPoster)
    }

    /**
     * Names come from the current source's URLs, and unnamed ones are numbered from 1, so the
     * third unnamed URL is 第3集. When the index points at no source, the names of playUrls are used
     * instead.
     */
    private fun currentEpisodeNames(): List<String> =
        playSources.getOrNull(currentSourceIndex)?.urls?.mapIndexed { i, u ->
            u.name?.takeIf { it.isNotEmpty() } ?: "第${i + 1}集"
        } ?: playUrls.map { it.name }

    private fun updateSourceButton() {
        // With exactly one source, the section shows its label but the button is disabled. With
        // none, the section is hidden.
        if (playSources.size <= 1) {
            binding.layoutSourceSection.visibility = if (playSources.isEmpty()) View.GONE else View.VISIBLE
            binding.btnSourceSelect.isEnabled = false
        } else {
            binding.layoutSourceSection.visibility = View.VISIBLE
            binding.btnSourceSelect.isEnabled = true
        }
        // Falls back to a generic label when the index points at no source.
        binding.btnSourceSelect.text = playSources.getOrNull(currentSourceIndex)?.let { sourceLabel(it, currentSourceIndex) } ?: "播放源"
    }

    private fun sourceLabel(source: PlaySource, index: Int): String =
        "${source.playerInfo?.show ?: "播放源${index + 1}"} (${source.urls?.size ?: 0}集)"

    private fun showSourceDialog() {
        // With fewer than two sources there is nothing to choose, and the button is disabled then
        // as well.
        if (playSources.size <= 1) return
        val labels = playSources.mapIndexed { i, s -> sourceLabel(s, i) }.toTypedArray()
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("选择播放源")
            .setSingleChoiceItems(labels, currentSourceIndex) { dialog, which ->
                if (which != currentSourceIndex) {
                    currentSourceIndex = which
                    // The episode stays when the new source has it, otherwise the list starts again.
                    if (currentEpisodeIndex !in currentEpisodeNames().indices) currentEpisodeIndex = 0
                    updateSourceButton()
                    updateEpisodes()
                }
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateEpisodes() {
        // The expand button appears only with more than 24 episodes, and while collapsed its text
        // shows the total.
        val total = currentEpisodeNames().size
        binding.layoutEpisodesSection.visibility = if (total == 0) View.GONE else View.VISIBLE
        binding.btnExpandEpisodes.visibility = if (total > COLLAPSED_EPISODE_COUNT) View.VISIBLE else View.GONE
        binding.btnExpandEpisodes.text = if (isEpisodesExpanded) "收起" else "展开全部(${total}集)"
        // A full redraw is needed because the item count depends on isEpisodesExpanded and on the
        // current source.
        episodeAdapter.notifyDataSetChanged()
    }

    private fun playEpisode(index: Int) {
        // Nothing plays before the detail has loaded.
        val vod = currentVod ?: return
        currentEpisodeIndex = index
        episodeAdapter.notifyDataSetChanged()
        val episodeName = currentEpisodeNames().getOrNull(index) ?: ""
        val sourceName = playSources.getOrNull(currentSourceIndex)?.playerInfo?.show ?: ""
        val previous = localDatabase.getHistoryProgress(vodId)
        // Progress carries over only when the same episode of the same source is opened again.
        val sameEpisode = previous != null && previous.episodeIndex == index && previous.sourceIndex == currentSourceIndex
        // Written before the player is launched. Progress is reset to zero when the episode or
        // source differs from the stored entry.
        localDatabase.addOrUpdateHistory(
            vod, episodeName, index, currentSourceIndex,
            if (sameEpisode) previous!!.progress else 0L,
            if (sameEpisode) previous!!.duration else 0L,
            sourceName
        )
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra(TvPlayerActivity.EXTRA_VOD_ID, vodId)
            putExtra(TvPlayerActivity.EXTRA_VOD_NAME, vod.name)
            putExtra(TvPlayerActivity.EXTRA_EPISODE_INDEX, index)
            putExtra(TvPlayerActivity.EXTRA_SOURCE_INDEX, currentSourceIndex)
            // Both lists are sent as ArrayList copies.
            putExtra(TvPlayerActivity.EXTRA_PLAY_SOURCES, ArrayList(playSources))
            putExtra(TvPlayerActivity.EXTRA_PLAY_URLS, ArrayList(playUrls))
        }
        playerLauncher.launch(intent)
    }

    /** 播放返回后，把播放器写入的观看进度同步到本地历史 */
    private fun saveHistoryFromPlayer() {
        val vod = currentVod ?: return
        val names = currentEpisodeNames()
        val sourceName = playSources.getOrNull(currentSourceIndex)?.playerInfo?.show ?: ""
        lifecycleScope.launch {
            val watched = withContext(Dispatchers.IO) {
                // A failed database read gives null and is handled as no record.
                runCatching { AppDatabase.getDatabase(this@TvDetailActivity).watchHistoryDao().getByVodId(vodId) }.getOrNull()
            }
            // Read inside the coroutine, after the result callback has already moved
            // currentEpisodeIndex to the episode the player reported.
            val episodeName = names.getOrNull(currentEpisodeIndex) ?: ""
            // Progress is copied only when the app database's record names the same episode. A
            // record for another episode, or no record, saves zero progress.
            val matches = watched != null && watched.episodeName == episodeName
            withContext(Dispatchers.IO) {
                localDatabase.addOrUpdateHistory(
                    vod, episodeName, currentEpisodeIndex, currentSourceIndex,
                    if (matches) watched!!.progress else 0L,
                    if (matches) watched!!.duration else 0L,
                    sourceName
                )
            }
        }
    }

    private fun toggleFavorite() {
        // Before the detail has loaded, a Vod holding only the id and the name from the intent is
        // saved.
        val vod = currentVod ?: Vod(id = vodId, name = vodName)
        // The flag flips only when the database reports success, so the button keeps matching the
        // stored state.
        val ok = if (isFavorite) localDatabase.removeFavorite(vodId) else localDatabase.addFavorite(vod)
        if (ok) {
            isFavorite = !isFavorite
            updateFavoriteButton()
            Toast.makeText(this, if (isFavorite) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateFavoriteButton() {
        binding.btnFavorite.setImageResource(if (isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
        binding.btnFavorite.contentDescription = if (isFavorite) "取消收藏" else "收藏"
    }

    /**
     * An inner class that reads the activity's current names and selected index directly. It holds
     * no list of its own, so every change goes through notifyDataSetChanged.
     */
    private inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        inner class ViewHolder(val binding: ItemTvEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemTvEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            /**
             * A position past the end of the names leaves the row unbound.
             */
            val name = currentEpisodeNames().getOrNull(position) ?: return
            holder.binding.btnEpisode.text = name
            holder.binding.btnEpisode.isSelected = position == currentEpisodeIndex
            /**
             * The position is read when the button is clicked, not captured at binding.
             */
            holder.binding.btnEpisode.setOnClickListener { playEpisode(holder.bindingAdapterPosition) }
        }

        override fun getItemCount(): Int {
            val total = currentEpisodeNames().size
            // For example, 40 episodes show 24 when collapsed and 40 when expanded, while 10
            // episodes show 10 either way.
            return if (isEpisodesExpanded) total else minOf(total, COLLAPSED_EPISODE_COUNT)
        }
    }

    companion object {
        /**
         * Keys callers put in the intent. The episode and source extras are optional and override
         * the local history.
         */
        const val EXTRA_VOD_ID = "vod_id"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_EPISODE_INDEX = "episode_index"
        const val EXTRA_SOURCE_INDEX = "source_index"

        private const val EPISODE_COLUMNS = 6
        private const val COLLAPSED_EPISODE_COUNT = 24
    }
}
