/*
 * Probes candidate channel URLs concurrently on the IO dispatcher, with the semaphore capping how
 * many probes run at once. Each finished probe bumps the shared counter and reports percent
 * progress. Reachable channels whose name is new to validatedNames are appended to validChannels.
 * The call suspends until every probe job has joined.
 */
package com.evdanex.video.ui.migu.repository

import com.evdanex.video.ui.migu.model.MiguExternalChannel
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** 并发探测频道可用性，可访问的频道加入 validChannels，并通过 onProgress 回报进度。 */
internal suspend fun MiguRepository.filterAvailableChannelsFinished(
    candidates: List<MiguExternalChannel>,
    semaphore: Semaphore,
    tested: AtomicInteger,
    onProgress: (Int) -> Unit,
    total: Int,
    validatedNames: MutableSet<String>,
    validChannels: MutableList<MiguExternalChannel>,
): Boolean {
    coroutineScope {
        candidates.map { ch ->
            async(Dispatchers.IO) {
                semaphore.acquire()
                try {
                    val alive = probeUrlAlive(ch.url)
                    val count = tested.incrementAndGet()
                    onProgress((count * 100 / total).coerceIn(0, 100))
                    // A duplicate name keeps only the first reachable channel to finish.
                    if (alive && validatedNames.add(ch.name)) {
                        validChannels.add(ch)
                    }
                } finally {
                    semaphore.release()
                }
            }
        }.forEach { it.join() }
    }
    return true
}
