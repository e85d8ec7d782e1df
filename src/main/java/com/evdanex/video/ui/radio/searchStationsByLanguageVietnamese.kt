/*
 * Queries service.searchStations with language set to vietnamese; limit and offset travel as
 * decimal strings.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageVietnamese(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "vietnamese", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
