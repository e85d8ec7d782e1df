/*
 * Asks service.searchStations for stations with countrycode KR, sending limit and offset as
 * decimal text.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByCountryKr(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("countrycode" to "KR", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
