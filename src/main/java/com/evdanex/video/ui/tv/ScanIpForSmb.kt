/*
 * Builds host "prefix.i" and delegates to the activity's single-host scanIpForSmb overload.
 */
package com.evdanex.video.ui.tv

import com.evdanex.video.data.model.SmbServer

private suspend fun TvNetworkPlayActivity.scanIpForSmb(ipPrefix: String, i: Int): SmbServer? {
    val host = "$ipPrefix.$i"
    return scanIpForSmb(host)
}
