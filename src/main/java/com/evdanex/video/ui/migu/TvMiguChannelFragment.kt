/*
 * Shows the TV channels of one category in a 5-column grid and opens TvMiguPlayerActivity for the
 * channel that is picked. onCreate reads the arguments set by newInstance, and onViewCreated
 * builds the repository, adapter and grid before calling loadChannels. loadChannels takes one of
 * two paths: a category fetch from the repository, or a lookup in the external or aggregated
 * groups, chosen by the isExternal flag and a prefix on vomsID. Both paths fill the adapter and
 * switch the progress bar and empty-state view. A click then either passes a URL it already has or
 * first asks the repository for one, and it sends the whole current list along.
 */
package com.evdanex.video.ui.migu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.databinding.FragmentTvMiguChannelBinding
import com.evdanex.video.ui.migu.adapter.TvMiguChannelAdapter
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.repository.MiguRepository
import kotlinx.coroutines.launch

/**
 * TV 频道列表 Fragment
 */
class TvMiguChannelFragment : Fragment() {

    /**
     * The binding exists only between onCreateView and onDestroyView, and reading it outside that
     * window makes the !! below throw.
     */
    private var _binding: FragmentTvMiguChannelBinding? = null
    private val binding get() = _binding!!

    /**
     * Both fields are created in onViewCreated, so loading and click handling must not run before
     * that.
     */
    private lateinit var adapter: TvMiguChannelAdapter
    private lateinit var repository: MiguRepository

    private var categoryName: String = ""
    /**
     * In normal mode this is the category id passed to the repository. In external mode it holds
     * "AGGREGATED_" or "EXTERNAL_" followed by a group name.
     */
    private var vomsID: String = ""
    private var isExternalChannel: Boolean = false

    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_VOMS_ID = "voms_id"
        private const val ARG_IS_EXTERNAL = "is_external"

        /**
         * The values are stored in the arguments Bundle, so they come back when the system
         * re-creates the fragment.
         */
        fun newInstance(categoryName: String, vomsID: String, isExternal: Boolean = false): TvMiguChannelFragment {
            return TvMiguChannelFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putString(ARG_VOMS_ID, vomsID)
                    putBoolean(ARG_IS_EXTERNAL, isExternal)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing string becomes empty, and loadChannels then rejects it as blank.
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME) ?: ""
            vomsID = it.getString(ARG_VOMS_ID) ?: ""
            isExternalChannel = it.getBoolean(ARG_IS_EXTERNAL, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTvMiguChannelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = MiguRepository(requireContext())

        adapter = TvMiguChannelAdapter { channel ->
            onChannelClick(channel)
        }

        // 使用5列网格布局适配电视屏幕
        val gridLayoutManager = GridLayoutManager(requireContext(), 5)
        // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
        // qualified this points at the fragment's field.
        binding.recyclerView.apply {
            layoutManager = gridLayoutManager
            adapter = this@TvMiguChannelFragment.adapter
            // The spacing is 16 raw pixels per side, so neighbouring items end up 32 apart while
            // the outer edges get 16.
            addItemDecoration(ChannelGridSpacingDecoration(16))
        }
        loadChannels()
    }

    private fun loadChannels() {
        // This check comes before the external branch, so external channels also need a non-blank
        // id.
        if (vomsID.isBlank()) {
            Toast.makeText(requireContext(), "分类ID为空", Toast.LENGTH_SHORT).show()
            return
        }

        if (isExternalChannel) {
            loadExternalChannels()
            return
        }

        showLoading()
        // The view-lifecycle scope cancels the fetch when the view is destroyed, so the result
        // never reaches a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.getChannelsByCategory(vomsID)
            // The spinner is hidden before the result is inspected, so it clears on both success
            // and failure.
            hideLoading()

            result.onSuccess { channels ->
                if (channels.isEmpty()) {
                    showEmptyState(true)
                    Toast.makeText(requireContext(), "暂无频道", Toast.LENGTH_SHORT).show()
                } else {
                    showEmptyState(false)
                }
                // The list is submitted even when it is empty, which clears any earlier items.
                adapter.submitList(channels)
            }.onFailure { error ->
                showEmptyState(true)
                Toast.makeText(requireContext(), "加载失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadExternalChannels() {
        showLoading()
        viewLifecycleOwner.lifecycleScope.launch {
            // 根据vomsID前缀判断是聚合源还是外部源
            val isLiveSource = vomsID.startsWith("AGGREGATED_")
            val result = if (isLiveSource) {
                repository.getAggregatedChannelGroups()
            } else {
                repository.getExternalChannelGroups()
            }
            hideLoading()

            result.onSuccess { groups ->
                // 从vomsID中提取分组名称，根据来源使用不同的前缀
                val groupName = if (isLiveSource) {
                    vomsID.removePrefix("AGGREGATED_")
                } else {
                    vomsID.removePrefix("EXTERNAL_")
                }

                // Only the first group whose name matches exactly is used.
                val group = groups.find { it.name == groupName }
                if (group != null) {
                    // 将MiguExternalChannel转换为MiguChannel
                    val miguChannels = group.channels.map { channel ->
                        MiguChannel(
                            PID = channel.url,  // 使用url作为播放地址
                            cid = channel.url,  // 使用url作为唯一标识
                            name = channel.name,
                            logo = channel.logo,
                            contID = channel.group
                        )
                    }

                    if (miguChannels.isEmpty()) {
                        showEmptyState(true)
                        Toast.makeText(requireContext(), "外部频道分组为空", Toast.LENGTH_SHORT).show()
                    } else {
                        showEmptyState(false)
                    }
                    adapter.submitList(miguChannels)
                } else {
                    showEmptyState(true)
                    Toast.makeText(requireContext(), "未找到外部频道分组", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { error ->
                showEmptyState(true)
                Toast.makeText(requireContext(), "外部频道加载失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
        // The empty-state text is hidden here so it never shows together with the spinner.
        binding.tvEmptyState.visibility = View.GONE
    }

    private fun hideLoading() {
        binding.progressBar.visibility = View.GONE
    }

    private fun showEmptyState(show: Boolean) {
        binding.tvEmptyState.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A channel with a null or blank PID is refused with a toast before any player is started.
     */
    private fun onChannelClick(channel: MiguChannel) {
        val pid = channel.PID
        if (pid.isNullOrBlank()) {
            Toast.makeText(requireContext(), "频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }

        // 如果是外部频道，直接播放，不需要调用playurl接口
        if (isExternalChannel) {
            // PID字段存储的是播放地址
            val intent = Intent(requireContext(), TvMiguPlayerActivity::class.java).apply {
                putExtra("play_url", pid)
                putExtra("channel_name", channel.name ?: "咪咕TV")
                putExtra("voms_id", vomsID)
                putExtra("channel_id", channel.cid ?: "")
                putExtra("channel_pid", channel.PID ?: "")
                putExtra("current_program", channel.now?.playName ?: "")
                putExtra("channel_logo", channel.pics?.highResolutionH ?: channel.logo ?: "")
                putExtra("is_external", true)
                // The list is copied into an ArrayList, which is passed as a Serializable extra so
                // the player can switch channels.
                putExtra("channels", ArrayList(adapter.currentList as List<MiguChannel>))
            }
            startActivity(intent)
            return
        }

        // 显示加载状态
        showLoading()

        viewLifecycleOwner.lifecycleScope.launch {
            // The repository turns the PID and name into a playable URL. On failure there is only
            // a toast, and the grid and empty state stay as they were.
            val result = repository.getPlayUrl(pid, channel.name)
            hideLoading()

            result.onSuccess { playUrl ->
                // 启动播放页面
                val intent = Intent(requireContext(), TvMiguPlayerActivity::class.java).apply {
                    putExtra("play_url", playUrl)
                    putExtra("channel_name", channel.name ?: "咪咕TV")
                    putExtra("voms_id", vomsID)
                    putExtra("channel_id", channel.cid ?: "")
                    putExtra("channel_pid", channel.PID ?: "")
                    putExtra("current_program", channel.now?.playName ?: "")
                    putExtra("channel_logo", channel.pics?.highResolutionH ?: channel.logo ?: "")
                    putExtra("is_external", false)
                    // 将整个频道列表传递给播放器
                    putExtra("channels", ArrayList(adapter.currentList as List<MiguChannel>))
                }
                startActivity(intent)
            }.onFailure { error ->
                Toast.makeText(requireContext(), "获取播放地址失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped so the fragment holds no views after they are destroyed.
        _binding = null
    }

    /**
     * 频道网格间距装饰器
     */
    class ChannelGridSpacingDecoration(
        private val spacing: Int
    ) : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: android.graphics.Rect,
            view: View,
            parent: androidx.recyclerview.widget.RecyclerView,
            state: androidx.recyclerview.widget.RecyclerView.State
        ) {
            // Every item gets the same inset on all four sides, whatever its column or position.
            outRect.set(spacing, spacing, spacing, spacing)
        }
    }
}
