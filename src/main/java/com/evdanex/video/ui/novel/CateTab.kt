package com.evdanex.video.ui.novel

/** A bookstore channel: its label and the value the boards are asked for. */
data class CateTab(val name: String, val value: String)
