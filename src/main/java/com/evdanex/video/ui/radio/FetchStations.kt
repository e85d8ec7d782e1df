/*
 * Passes a caller-built query map unchanged to searchStations and returns its station list.
 */
package com.evdanex.video.ui.radio

suspend fun RadioApiService.fetchStations(
    query: Map<String, String>
): List<RadioStation> {
    return searchStations(query)
}
