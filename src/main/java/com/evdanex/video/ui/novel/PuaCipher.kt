/*
 * Two fixed rank-category tables. rankCategories returns the female list only for gender 0; every
 * other value, not just 1, gets the male list, in the order written.
 */
package com.evdanex.video.ui.novel

/**
 * The bookstore's rank categories per gender (1 男生, 0 女生), as (category id, name). The ids are
 * what the rank board is asked for.
 */
object PuaCipher {

    private val MALE = listOf(
        "1" to "都市",
        "7" to "玄幻",
        "8" to "科幻",
        "10" to "悬疑",
        "12" to "历史",
        "27" to "仙侠"
    )

    private val FEMALE = listOf(
        "3" to "古风世情",
        "5" to "豪门总裁",
        "23" to "现言甜宠",
        "24" to "宫斗宅斗",
        "25" to "青春校园",
        "28" to "幻想言情"
    )

    fun rankCategories(gender: Int): List<Pair<String, String>> = if (gender == 0) FEMALE else MALE
}
