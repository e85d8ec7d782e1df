/*
 * Probes one subnet address for an SMB server: it skips the local address, then checks the port,
 * resolves a name and verifies the host through the fragment before adding it to the shared queue;
 * any exception is swallowed.
 */
package com.evdanex.video.ui.network

import android.util.Log
import com.evdanex.video.data.model.SmbServer
import java.util.concurrent.ConcurrentLinkedQueue

private suspend fun scanBatchHost(
    ipPrefix: String,
    i: Int,
    localIp: String,
    fragment: NetworkPlayFragment,
    devices: ConcurrentLinkedQueue<SmbServer>
) {
    // For example, prefix 192.168.1 and i 20 give 192.168.1.20.
    val ip = "$ipPrefix.$i"
    if (ip != localIp) {
        try {
            if (fragment.isSmbPortOpen(ip, 300)) {
                val hostName = fragment.resolveHostName(ip)
                val name = if (hostName != null && hostName != ip) {
                    "$hostName ($ip)"
                } else {
                    "SMB设备 ($ip)"
                }

                val device = SmbServer(
                    name = name,
                    host = ip,
                    port = 445
                )

                if (fragment.quickSmbVerify(ip)) {
                    // Adds the host only if no queued device already has that address.
                    if (devices.none { it.host == ip }) {
                        devices.add(device)
                        Log.d("NetworkPlayFragment", "扫描发现SMB设备: $ip")
                    }
                }
            }
        } catch (_: Exception) {
        }
    }
}
