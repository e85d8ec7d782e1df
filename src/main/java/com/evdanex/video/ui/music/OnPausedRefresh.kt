/*
 * Invoking it redraws the single playlist row for musicId in the fragment.
 */
package com.evdanex.video.ui.music

class OnPausedRefresh(
    private val fragment: PlaylistBottomSheetFragment,
    private val musicId: String
) {
    operator fun invoke() {
        fragment.refreshItemByMusicId(musicId)
    }
}
