package com.evdanex.video.ui.tools

import androidx.annotation.DrawableRes

/**
 * One tile of the tools grid. The id is what ToolsFragment saves in the order and branches on when
 * the tile is tapped.
 */
data class MiniProgram(
    val id: String,
    val name: String,
    @DrawableRes val iconResId: Int,
    val description: String
)
