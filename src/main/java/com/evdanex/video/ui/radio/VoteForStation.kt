/*
 * Calls voteForStation for this uuid through RadioApiClient.withFailover and returns the string
 * map that call yields.
 */
package com.evdanex.video.ui.radio

suspend fun voteForStation(uuid: String): Map<String, String> {
    return RadioApiClient.withFailover { it.voteForStation(uuid) }
}
