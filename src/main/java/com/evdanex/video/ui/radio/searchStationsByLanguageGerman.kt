/*
 * Queries service.searchStations with language set to german; limit and offset travel as decimal
 * strings.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageGerman(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "german", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
