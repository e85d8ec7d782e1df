/*
 * Starts one async load per category in the given scope, then awaits them in list order. Results
 * line up with cats, and a failed category shows up as null.
 */
package com.evdanex.video.ui.novel

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 排行榜按品类并发加载 */
internal class RankBoardCollector(
    private val cats: List<Pair<String, String>>,
    private val gender: Int,
    private val rankMold: Int,
) {
    suspend fun collect(scope: CoroutineScope): List<RankPage?> =
        cats.map { cat ->
            scope.async { RankCategoryPage(cat, gender, rankMold).load() }
        }.map { it.await() }
}
