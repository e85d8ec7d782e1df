/*
 * Distinct Int codes from 0 to 10 for music download states, so each stored number maps back to
 * exactly one state.
 */
package com.evdanex.video.data.db.entity

object MusicDownloadStatus {
    const val IDLE = 0
    const val PENDING = 1
    const val QUEUED = 2
    const val PREPARING = 3
    const val DOWNLOADING = 4
    const val PAUSED = 5
    const val COMPLETED = 6
    const val FAILED = 7
    const val CANCELLED = 8
    const val WAITING_NETWORK = 9
    const val WAITING_WIFI = 10
}
