/*
 * Sends clickStation for this uuid through RadioApiClient.withFailover and drops whatever the call
 * returns.
 */
package com.evdanex.video.ui.radio

suspend fun recordClick(uuid: String) {
    RadioApiClient.withFailover { it.clickStation(uuid) }
}
