/*
 * Holds one paragraph's text, its badge count and its index.
 */
package com.evdanex.video.ui.novel

class ReaderParagraph(val text: String, val badgeCount: Int, val paraIndex: Int)
