/*
 * Hands the cancelled download's canonical id to refreshAllItemsByCanonicalId unchanged.
 */
package com.evdanex.video.ui.music

suspend fun PlaylistBottomSheetFragment.refreshCancelledItems(cancelledCanonicalId: String) {
    refreshAllItemsByCanonicalId(cancelledCanonicalId)
}
