/*
 * Shows the channels of one category in a list and opens the player for a tapped channel.
 * newInstance puts the category id into the arguments, and onCreate reads it back. onViewCreated
 * then builds the repository and adapter and calls loadChannels to fetch the list. A tap goes
 * through onChannelClick, which asks the repository for a play URL and then starts
 * MiguPlayerActivity with that URL, the channel's details and the adapter's current list. Both
 * requests share the one progress bar, which each shows before its request and hides when the
 * result arrives.
 */
package com.evdanex.video.ui.migu

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.databinding.FragmentMiguChannelBinding
import com.evdanex.video.ui.migu.adapter.MiguChannelAdapter
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.repository.MiguRepository
import kotlinx.coroutines.launch

/**
 * 咪咕TV频道列表Fragment
 */
class MiguChannelFragment : Fragment() {

    private var _binding: FragmentMiguChannelBinding? = null
    /**
     * Throws if read while no view exists, that is before onCreateView or after onDestroyView;
     * every access here comes from view callbacks or from coroutines tied to the view lifecycle.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated, so loadChannels and onChannelClick can only run after that point.
     */
    private lateinit var repository: MiguRepository
    private lateinit var adapter: MiguChannelAdapter

    private var categoryName: String = ""
    private var vomsID: String = ""

    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_VOMS_ID = "voms_id"

        /**
         * Both values go into the arguments bundle, so onCreate can read them back even when the
         * system recreates the fragment.
         */
        fun newInstance(categoryName: String, vomsID: String): MiguChannelFragment {
            return MiguChannelFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putString(ARG_VOMS_ID, vomsID)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            vomsID = it.getString(ARG_VOMS_ID, "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentMiguChannelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = MiguRepository(requireContext())

        // 初始化Adapter
        adapter = MiguChannelAdapter { channel ->
            onChannelClick(channel)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        // 加载频道数据
        loadChannels()
    }

    private fun loadChannels() {
        val vomsIDToRequest = vomsID

        // An empty or blank id stops here with a message, without showing the progress bar or
        // starting a request.
        if (vomsIDToRequest.isNullOrBlank()) {
            Toast.makeText(requireContext(), "分类ID为空", Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressBar.visibility = View.VISIBLE

        // Launched in the view lifecycle scope, so the request is cancelled when the view is
        // destroyed and the callbacks below never reach a null binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // The progress bar is hidden in also, before the success or failure branch runs, so it
            // goes away however the request ends.
            repository.getChannelsByCategory(vomsIDToRequest)
                .also { binding.progressBar.visibility = View.GONE }
                .onSuccess { channels ->
                    if (channels.isEmpty()) {
                        // An empty result still reaches submitList, which clears any rows shown
                        // before.
                        Toast.makeText(requireContext(), "暂无频道", Toast.LENGTH_SHORT).show()
                    }
                    adapter.submitList(channels)
                }
                .onFailure { error ->
                    Toast.makeText(
                        requireContext(),
                        "加载失败: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    private fun onChannelClick(channel: com.evdanex.video.ui.migu.model.MiguChannel) {
        val pid = channel.PID
        // Without a PID no play URL can be requested, so the tap ends with a message.
        if (pid.isNullOrBlank()) {
            Toast.makeText(requireContext(), "频道信息不完整", Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressBar.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            repository.getPlayUrl(pid, channel.name)
                .also { binding.progressBar.visibility = View.GONE }
                .onSuccess { url ->
                    Log.d("MiguChannelFragment", "URL长度: ${url.length}, 前100字符: ${url.take(100)}")

                    // 构建频道列表并传递给播放器
                    val channelList = (adapter.currentList)

                    // channel_logo prefers the high-resolution picture, then the plain logo, then
                    // an empty string; other missing values become empty strings, or the default
                    // title for the name.
                    val intent = Intent(requireContext(), MiguPlayerActivity::class.java).apply {
                        putExtra("play_url", url)
                        putExtra("channel_name", channel.name ?: "咪咕TV")
                        putExtra("voms_id", vomsID)
                        putExtra("channel_id", channel.cid ?: "")
                        putExtra("channel_pid", channel.PID ?: "")
                        putExtra("current_program", channel.now?.playName ?: "")
                        putExtra("channel_logo", channel.pics?.highResolutionH ?: channel.logo ?: "")
                        // 传递频道列表用于切换
                        putExtra("channels", ArrayList(channelList))
                    }
                    startActivity(intent)
                }
                .onFailure { error ->
                    Toast.makeText(
                        requireContext(),
                        "获取播放地址失败: ${error.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to the destroyed view.
        _binding = null
    }
}
