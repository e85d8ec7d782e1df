/*
 * Looks up a station by UUID through RadioApiClient.withFailover, returning the first match.
 */
package com.evdanex.video.ui.radio

/**
 * firstOrNull yields null when the returned list is empty.
 */
internal suspend fun stationByUuid(uuid: String) =
    RadioApiClient.withFailover { service -> service.getStationByUUID(uuid) }.firstOrNull()
