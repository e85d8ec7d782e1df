/*
 * Passes the tag and paging values unchanged to the service's tag query.
 */
package com.evdanex.video.ui.radio

internal suspend fun stationsByTag(service: RadioApiService, tag: String, limit: Int, offset: Int) =
    service.getStationsByTag(tag, limit, offset)
