/*
 * Queries service.searchStations with language hindi, converting limit and offset to decimal
 * strings first.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageHindi(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "hindi", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
