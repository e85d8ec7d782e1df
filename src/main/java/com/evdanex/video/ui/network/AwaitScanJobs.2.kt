package com.evdanex.video.ui.network

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * Suspends until every job completes; if one fails, resumes with that failure at once without
 * waiting for the rest.
 */
internal suspend fun awaitScanJobs(scanJobs: List<Deferred<Unit>>) =
    scanJobs.awaitAll()
