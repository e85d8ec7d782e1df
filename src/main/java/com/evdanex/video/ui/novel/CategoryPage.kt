/*
 * Holds one page of NovelBook results together with a hasMore flag for paging.
 */
package com.evdanex.video.ui.novel

class CategoryPage(val books: List<NovelBook>, val hasMore: Boolean)
