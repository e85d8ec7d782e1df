/*
 * Queries service.searchStations with language set to chinese, and with limit and offset converted
 * by toString.
 */
package com.evdanex.video.ui.radio

suspend fun searchStationsByLanguageChinese(service: RadioApiService, limit: Int, offset: Int): List<RadioStation> {
  val params = mapOf("language" to "chinese", "limit" to limit.toString(), "offset" to offset.toString())
  return service.searchStations(params)
}
