/*
 * Hands the whole scan for the given local address and device queue to the fragment's
 * scanNetworkSegment.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer
import java.util.concurrent.ConcurrentLinkedQueue

private suspend fun scanSegment(
    fragment: NetworkPlayFragment,
    localIp: String,
    devices: ConcurrentLinkedQueue<SmbServer>
) = fragment.scanNetworkSegment(localIp, devices)
