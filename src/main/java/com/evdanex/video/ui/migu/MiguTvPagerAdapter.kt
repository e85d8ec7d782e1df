/*
 * Feeds a ViewPager2 with one page per pair of title and category id, choosing
 * MiguExternalChannelFragment or MiguChannelFragment for each page. Item ids are the hash of the
 * category id, and containsItem checks the same hash. After updateCategories swaps both lists,
 * pages whose id is still present keep their fragment and the rest are discarded.
 */
package com.evdanex.video.ui.migu

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.evdanex.video.ui.migu.model.MiguExternalGroup

class MiguTvPagerAdapter(
    activity: FragmentActivity,
    private var categories: List<Pair<String, String>>,
    private var externalGroups: List<MiguExternalGroup> = emptyList()
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = categories.size

    override fun getItemId(position: Int): Long {
        return categories[position].second.hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return categories.any { it.second.hashCode().toLong() == itemId }
    }

    override fun createFragment(position: Int): Fragment {
        val (name, vomsID) = categories[position]

        // 检查是否为外链分类
        val isExternalCategory = vomsID.startsWith("EXTERNAL_") || vomsID.startsWith("AGGREGATED_")

        // 如果是外链或聚合频道源分类，查询对应的外链数据并显示二级分类
        if (isExternalCategory) {
            // For example "EXTERNAL_Sports" strips to "Sports", which must equal a group's name.
            // If no group matches, the id falls through to MiguChannelFragment with its prefix
            // still attached.
            val prefix = if (vomsID.startsWith("EXTERNAL_")) "EXTERNAL_" else "AGGREGATED_"
            val groupName = vomsID.removePrefix(prefix)
            val group = externalGroups.find { it.name == groupName }
            if (group != null) {
                return MiguExternalChannelFragment.newInstance(group)
            }
        }

        return MiguChannelFragment.newInstance(name, vomsID)
    }

    fun getPageTitle(position: Int): String = categories[position].first

    fun updateCategories(
        newCategories: List<Pair<String, String>>,
        newExternalGroups: List<MiguExternalGroup>
    ) {
        this.categories = newCategories
        this.externalGroups = newExternalGroups
        notifyDataSetChanged()
    }
}
