/*
 * Holds a comment's id and text, along with its replies as plain strings.
 */
package com.evdanex.video.ui.novel

class CommentEntry(
    val id: String,
    val text: String,
    val replies: List<String>
)
