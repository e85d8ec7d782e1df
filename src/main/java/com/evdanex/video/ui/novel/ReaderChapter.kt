/*
 * Holds one chapter for the reader as named paragraphs with a free flag.
 */
package com.evdanex.video.ui.novel

class ReaderChapter(val name: String, val paragraphs: List<ReaderParagraph>, val isFree: Boolean)
