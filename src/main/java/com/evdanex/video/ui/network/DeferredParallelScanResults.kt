/*
 * Suspending extension that returns the SMB servers found by the given fragment's parallel scan.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deferredParallelScanResults(
    fragment: NetworkPlayFragment
): List<SmbServer> = fragment.discoverByParallelScan()
