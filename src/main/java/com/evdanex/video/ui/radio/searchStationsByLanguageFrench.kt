/*
 * Queries service.searchStations with language set to french; limit and offset travel as decimal
 * strings.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageFrench(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "french", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
