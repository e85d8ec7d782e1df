/*
 * Runs the activity's subnet-segment scan as a suspend call, passing through the local address and
 * the shared devices queue that the scan fills with discovered servers.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 将单个子网段的扫描工作委托给 [NetworkPlayActivity.scanNetworkSegment]。
 */
internal suspend fun scanNetworkSegmentJob(
    activity: NetworkPlayActivity,
    localIp: String,
    devices: ConcurrentLinkedQueue<SmbServer>
) {
    activity.scanNetworkSegment(localIp, devices)
}
