/*
 * Shows a grid of tool entries that the user can reorder by long-press dragging, keeps that order
 * across launches, and opens a separate activity when an entry is tapped. On view creation the
 * fragment builds a fixed default list, rearranges it by the id string saved in SharedPreferences,
 * and gives it to the adapter. An ItemTouchHelper sends each drag step to the adapter. When a drag
 * finishes, the callback's listener calls saveOrder, which reads the current order back from the
 * adapter's items.
 */
package com.evdanex.video.ui.tools

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.ui.migu.MiguTvActivity
import com.evdanex.video.ui.music.MusicDownloaderActivity
import com.evdanex.video.ui.novel.YangshiActivity
import com.evdanex.video.ui.pan.PanSearchActivity
import com.evdanex.video.ui.radio.RadioActivity

class ToolsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MiniProgramAdapter
    /**
     * Refilled from scratch on every onViewCreated, so the default entries always come first and
     * the saved order is then applied on top of them.
     */
    private val miniPrograms = mutableListOf<MiniProgram>()

    /**
     * Supports dragging only and never swiping. Each move is forwarded to the adapter, and the end
     * of a drag is reported through a single optional listener.
     */
    private class MiniProgramDragCallback(
        private val adapter: MiniProgramAdapter
    ) : ItemTouchHelper.Callback() {

        private var dragEndListener: (() -> Unit)? = null

        fun setOnDragEndListener(listener: () -> Unit) {
            dragEndListener = listener
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // All four directions are allowed because grid cells can move sideways as well as up
            // and down. The swipe flags are 0, so onSwiped is never triggered.
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.START or ItemTouchHelper.END
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // ItemTouchHelper calls this each time the dragged item passes over a neighbour, so
            // the adapter swaps positions one step at a time. Returning true confirms the move so
            // the drag can continue from the new position.
            adapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // 不处理滑动删除
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // Scales the dragged cell up and raises its elevation while it is held. clearView
            // undoes this when the drag ends.
            viewHolder?.itemView?.apply {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    animate().scaleX(1.05f).scaleY(1.05f).translationZ(8f).setDuration(150).start()
                }
            }
            // 回到空闲状态时 viewHolder 为 null
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                dragEndListener?.invoke()
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Restores normal scale and elevation over the same 150 ms used for the lift.
            viewHolder.itemView.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(150).start()
        }

        // Dragging starts only on a long press, so a short tap still reaches the adapter's click
        // handler.
        override fun isLongPressDragEnabled(): Boolean = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tools, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.rv_mini_programs)
        // The order of these calls matters. The list must be filled before the adapter is built
        // from it, and the lateinit adapter must exist before the drag callback receives it.
        initMiniPrograms()
        setupRecyclerView()
        setupDragSort()
    }

    private fun initMiniPrograms() {
        miniPrograms.clear()
        miniPrograms.add(
            MiniProgram(
                id = "video_watermark_remover",
                name = "去水印",
                iconResId = R.drawable.ic_douyin_style,
                description = "支持主流平台短视频去水印解析下载"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "music_downloader",
                name = "下音乐",
                iconResId = R.drawable.ic_music_download,
                description = "酷我/网易云音乐搜索、下载、播放"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "lan_network",
                name = "局域网",
                iconResId = R.drawable.ic_lan_network,
                description = "SMB局域网共享播放，自动搜索设备"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "pan_search",
                name = "搜网盘",
                iconResId = R.drawable.ic_pan_search,
                description = "搜索百度网盘、阿里云盘等资源"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "global_radio",
                name = "收音机",
                iconResId = R.drawable.ic_radio,
                description = "全球网络电台，在线收听广播"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "migu_tv",
                name = "咪咕TV",
                iconResId = R.drawable.ic_migu_tv,
                description = "咪咕视频直播，央视卫视地方台"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "fanqie_reader",
                name = "看小说",
                iconResId = R.drawable.ic_fanqie_reader,
                description = "番茄小说阅读器，书城、书架、阅读、段评"
            )
        )
        miniPrograms.add(
            MiniProgram(
                id = "message_board",
                name = "留言板",
                iconResId = R.drawable.ic_report,
                description = "提交留言并查看全部留言与管理员回复"
            )
        )

        // 加载保存的顺序
        val savedOrder = loadOrder()
        // Example: the saved value "migu_tv,pan_search,foo" gives orderedList = [migu_tv,
        // pan_search]. The unknown "foo" is dropped by mapNotNull, and the other six entries are
        // appended in their default order, so newly added tools still appear.
        if (savedOrder.isNotEmpty()) {
            val orderedList = savedOrder.mapNotNull { id ->
                miniPrograms.find { it.id == id }
            }
            val missing = miniPrograms.filter { it !in orderedList }
            miniPrograms.clear()
            miniPrograms.addAll(orderedList)
            miniPrograms.addAll(missing)
        }
    }

    private fun setupRecyclerView() {
        adapter = MiniProgramAdapter(miniPrograms) { onMiniProgramClick(it) }
        // The span count comes from a resource, so the number of columns can differ by screen
        // configuration.
        val grid = GridLayoutManager(requireContext(), resources.getInteger(R.integer.grid_span_tools))
        recyclerView.layoutManager = grid
        recyclerView.adapter = adapter
    }

    private fun setupDragSort() {
        val callback = MiniProgramDragCallback(adapter)
        ItemTouchHelper(callback).apply {
            attachToRecyclerView(recyclerView)
        }
        callback.setOnDragEndListener {
            saveOrder()
        }
    }

    private fun onMiniProgramClick(miniProgram: MiniProgram) {
        // Ids with no matching branch do nothing. Each branch calls overridePendingTransition
        // right after startActivity so the new screen slides up from the bottom while this one
        // stays still.
        when (miniProgram.id) {
            "message_board" -> {
                startActivity(Intent(requireContext(), MessageBoardActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "global_radio" -> {
                startActivity(Intent(requireContext(), RadioActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "fanqie_reader" -> {
                startActivity(Intent(requireContext(), YangshiActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "video_watermark_remover" -> {
                val intent = Intent(requireContext(), MiniProgramActivity::class.java)
                startActivity(intent)
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "lan_network" -> {
                startActivity(Intent(requireContext(), LanNetworkActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "music_downloader" -> {
                startActivity(Intent(requireContext(), MusicDownloaderActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "pan_search" -> {
                startActivity(Intent(requireContext(), PanSearchActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
            "migu_tv" -> {
                startActivity(Intent(requireContext(), MiguTvActivity::class.java))
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still)
            }
        }
    }

    private fun saveOrder() {
        // Stores the ids joined by commas in their current adapter order, for example
        // "music_downloader,video_watermark_remover,…". apply() writes the value asynchronously.
        requireContext().getSharedPreferences("tools_order", Context.MODE_PRIVATE)
            .edit()
            .putString("mini_program_order", adapter.getItems().joinToString(",") { it.id })
            .apply()
    }

    private fun loadOrder(): List<String> {
        val order = requireContext().getSharedPreferences("tools_order", Context.MODE_PRIVATE)
            .getString("mini_program_order", "") ?: ""
        // A missing or empty value returns an empty list, which makes initMiniPrograms keep the
        // default order.
        if (order.isEmpty()) return emptyList()
        // Any "report_error" id in the stored string is mapped to "message_board", so that entry
        // keeps its saved position instead of being dropped and appended at the end.
        return order.split(",")
            .map { if (it == "report_error") "message_board" else it }
    }
}
