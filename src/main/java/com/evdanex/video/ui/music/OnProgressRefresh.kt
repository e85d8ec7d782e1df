/*
 * Invoking it asks the fragment to redraw only the row for musicId.
 */
package com.evdanex.video.ui.music

class OnProgressRefresh(
    private val fragment: PlaylistBottomSheetFragment,
    private val musicId: String
) {
    operator fun invoke() {
        fragment.refreshItemByMusicId(musicId)
    }
}
