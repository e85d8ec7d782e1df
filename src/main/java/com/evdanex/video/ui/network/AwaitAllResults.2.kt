package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * Results keep the input order, and the first failing deferred makes this throw.
 */
internal suspend fun List<Deferred<List<SmbServer>>>.awaitAllResults(): List<List<SmbServer>> = awaitAll()
