package com.evdanex.video.ui.tv.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentTvAppsBinding
import com.evdanex.video.databinding.ItemTvMiniProgramBinding
import com.evdanex.video.ui.migu.TvMiguActivity
import com.evdanex.video.ui.novel.YangshiActivity
import com.evdanex.video.ui.pan.PanSearchActivity
import com.evdanex.video.ui.tools.MessageBoardActivity
import com.evdanex.video.ui.tools.MiniProgram
import com.evdanex.video.ui.tools.MiniProgramActivity
import com.evdanex.video.ui.tv.TvNetworkPlayActivity
import com.evdanex.video.ui.tv.music.TvMusicActivity
import com.evdanex.video.ui.tv.radio.TvRadioActivity

/**
 * TV 应用页：与手机工具页相同的工具，以遥控器可选的网格展示。
 * 有 TV 版界面的工具打开 TV 版，其余打开手机版界面。
 */
class TvAppsFragment : Fragment() {

    private var _binding: FragmentTvAppsBinding? = null
    private val binding get() = _binding!!

    private val apps = listOf(
        MiniProgram("music_downloader", "听音乐", R.drawable.ic_tv_music, "酷我/网易云音乐搜索、排行榜、播放"),
        MiniProgram("lan_network", "局域网", R.drawable.ic_lan_network, "SMB局域网共享播放，自动搜索设备"),
        MiniProgram("migu_tv", "咪咕TV", R.drawable.ic_migu_tv, "咪咕视频直播，央视卫视地方台"),
        MiniProgram("global_radio", "收音机", R.drawable.ic_radio, "全球网络电台，在线收听广播"),
        MiniProgram("fanqie_reader", "看小说", R.drawable.ic_fanqie_reader, "番茄小说阅读器，书城、书架、阅读、段评"),
        MiniProgram("pan_search", "搜网盘", R.drawable.ic_pan_search, "搜索百度网盘、阿里云盘等资源"),
        MiniProgram("video_watermark_remover", "去水印", R.drawable.ic_douyin_style, "支持主流平台短视频去水印解析下载"),
        MiniProgram("message_board", "留言板", R.drawable.ic_report, "提交留言并查看全部留言与管理员回复")
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTvAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvApps.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.rvApps.adapter = AppsAdapter(apps) { openApp(it) }
        // 网格本身不取焦点，方向键直接落到应用卡片上
        binding.rvApps.isFocusable = false
    }

    private fun openApp(app: MiniProgram) {
        val target = when (app.id) {
            "music_downloader" -> TvMusicActivity::class.java
            "lan_network" -> TvNetworkPlayActivity::class.java
            "migu_tv" -> TvMiguActivity::class.java
            "global_radio" -> TvRadioActivity::class.java
            "fanqie_reader" -> YangshiActivity::class.java
            "pan_search" -> PanSearchActivity::class.java
            "video_watermark_remover" -> MiniProgramActivity::class.java
            "message_board" -> MessageBoardActivity::class.java
            else -> return
        }
        startActivity(Intent(requireContext(), target))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private class AppsAdapter(
        private val items: List<MiniProgram>,
        private val onClick: (MiniProgram) -> Unit
    ) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemTvMiniProgramBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                // TV 焦点放大动画
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    val scale = if (hasFocus) 1.08f else 1.0f
                    itemView.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemTvMiniProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.binding.ivAppIcon.setImageResource(item.iconResId)
            holder.binding.tvAppName.text = item.name
            holder.itemView.contentDescription = item.description
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size
    }
}
