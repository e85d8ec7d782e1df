/*
 * Exposes discoverByParallelScan under another name for the activity and passes its server list
 * straight through.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer

suspend fun NetworkPlayActivity.discoverServersByParallelScan(): List<SmbServer> {
    return discoverByParallelScan()
}
