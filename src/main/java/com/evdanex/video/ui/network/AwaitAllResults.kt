/*
 * Suspends until every deferred server list completes, then returns the lists in input order.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

suspend fun awaitAllResults(deferredResults: List<Deferred<List<SmbServer>>>): List<List<SmbServer>> {
    return deferredResults.awaitAll()
}
