package com.evdanex.video.ui.novel

// ================== 排行分页结果 ==================
class RankPage(val books: List<NovelBook>, val totalNum: Int)
