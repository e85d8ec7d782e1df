/*
 * Loads one category's board, keyed by the pair's first value, with the fixed arguments 0 and 20.
 * Any thrown failure becomes null.
 */
package com.evdanex.video.ui.novel

import kotlin.Pair

internal class RankCategoryPage(
    private val cat: Pair<String, String>,
    private val gender: Int,
    private val rankMold: Int,
) {
    suspend fun load(): RankPage? =
        runCatching { NovelRepo.fetchRankBoardPage(cat.first, gender, rankMold, 0, 20) }.getOrNull()
}
