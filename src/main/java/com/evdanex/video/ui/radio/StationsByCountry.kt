/*
 * Passes the country code and paging values unchanged to the service's country query.
 */
package com.evdanex.video.ui.radio

internal suspend fun stationsByCountry(service: RadioApiService, code: String, limit: Int, offset: Int) =
    service.getStationsByCountry(code, limit, offset)
