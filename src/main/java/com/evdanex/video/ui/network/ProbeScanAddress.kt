/*
 * Probes one address for an SMB service and, when the port answers within a 300 ms timeout and a
 * quick verification passes, adds a server record on port 445 to a queue shared with other probes.
 */
package com.evdanex.video.ui.network

import android.util.Log
import com.evdanex.video.data.model.SmbServer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 探测单个地址的SMB服务，发现则加入 [devices] 集合。
 */
internal fun probeScanAddress(
    activity: NetworkPlayActivity,
    ipPrefix: String,
    i: Int,
    localIp: String,
    devices: ConcurrentLinkedQueue<SmbServer>
) {
    val host = "$ipPrefix.$i"
    // The device's own address is never probed.
    if (host == localIp) return
    try {
        if (activity.isSmbPortOpen(host, 300)) {
            val deviceName = activity.resolveHostName(host)
            val displayName = if (deviceName != null && deviceName != host) {
                "$deviceName ($host)"
            } else {
                "SMB设备 ($host)"
            }

            val server = SmbServer(
                name = displayName,
                host = host,
                port = 445
            )

            if (activity.quickSmbVerify(host)) {
                // Entries are keyed by host, so a host already in the queue is not added again.
                if (!devices.any { it.host == host }) {
                    devices.add(server)
                    Log.d("NetworkPlayActivity", "扫描发现SMB设备: $host")
                }
            }
        }
    } catch (e: Exception) {
    }
}
