/*
 * Lists the channels of one external group that the caller already holds, so no request is made.
 * newInstance stores the group's name and a copy of its channels in the arguments, onCreate reads
 * them back, and onViewCreated hands the list straight to the adapter. A tap starts
 * MiguPlayerActivity with the channel's URL, which serves as both the play address and its ids.
 * The intent is marked as external and also carries every channel of the group, converted to
 * MiguChannel, for switching.
 */
package com.evdanex.video.ui.migu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdanex.video.databinding.FragmentMiguChannelBinding
import com.evdanex.video.ui.migu.adapter.MiguExternalChannelAdapter
import com.evdanex.video.ui.migu.model.MiguChannel
import com.evdanex.video.ui.migu.model.MiguExternalChannel
import com.evdanex.video.ui.migu.model.MiguExternalGroup

/**
 * 外链频道列表 Fragment
 */
class MiguExternalChannelFragment : Fragment() {

    private var _binding: FragmentMiguChannelBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: MiguExternalChannelAdapter

    private var groupName: String = ""
    private var channels: List<MiguExternalChannel> = emptyList()

    companion object {
        private const val ARG_GROUP_NAME = "group_name"
        private const val ARG_CHANNELS = "channels"

        fun newInstance(group: MiguExternalGroup): MiguExternalChannelFragment {
            return MiguExternalChannelFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_GROUP_NAME, group.name)
                    putSerializable(ARG_CHANNELS, ArrayList(group.channels))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            groupName = it.getString(ARG_GROUP_NAME, "")
            // The safe cast falls back to an empty list, so a missing or mismatched argument shows
            // no rows instead of failing.
            channels = it.getSerializable(ARG_CHANNELS) as? List<MiguExternalChannel> ?: emptyList()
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

        // 初始化Adapter
        adapter = MiguExternalChannelAdapter { channel ->
            onChannelClick(channel)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        // 显示频道数据
        binding.progressBar.visibility = View.GONE
        // The list is already complete, so the progress bar is hidden and the rows are shown at
        // once.
        adapter.submitList(channels)
    }

    private fun onChannelClick(channel: MiguExternalChannel) {
        // 构建频道列表并传递给播放器（包含所有频道用于切换）
        val channelList = channels.map {
            // Each external channel becomes a MiguChannel whose cid and PID are both its URL. This
            // matches the play_url, channel_pid and channel_id extras below, keeping the extra
            // layout that MiguChannelFragment sends.
            MiguChannel(
                cid = it.url,
                PID = it.url,
                name = it.name,
                logo = it.logo
            )
        }

        val intent = Intent(requireContext(), MiguPlayerActivity::class.java).apply {
            putExtra("play_url", channel.url)
            putExtra("channel_name", channel.name)
            putExtra("channel_pid", channel.url)
            // External channels have no category id, so voms_id is empty and current_program
            // carries the group name instead of a programme title.
            putExtra("voms_id", "")
            putExtra("channel_id", channel.url)
            putExtra("current_program", channel.group)
            putExtra("channel_logo", channel.logo ?: "")
            // 标记为外链频道
            putExtra("is_external", true)
            // 传递频道列表用于切换
            putExtra("channels", ArrayList(channelList))
        }
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
