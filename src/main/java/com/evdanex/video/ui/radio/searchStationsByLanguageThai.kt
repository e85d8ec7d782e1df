/*
 * Queries service.searchStations with language thai, converting limit and offset to decimal
 * strings first.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageThai(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "thai", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
