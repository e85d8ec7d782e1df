/*
 * Asks the fragment's adapter to rebind every row; main thread only.
 */
package com.evdanex.video.ui.music

suspend fun PlaylistBottomSheetFragment.notifyAdapterDataSetChanged() {
    adapter.notifyDataSetChanged()
}
