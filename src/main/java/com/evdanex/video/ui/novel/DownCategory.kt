/*
 * Holds a category's id, display name and cover image URL.
 */
package com.evdanex.video.ui.novel

class DownCategory(
    val id: String,
    val name: String,
    val coverUrl: String
)
