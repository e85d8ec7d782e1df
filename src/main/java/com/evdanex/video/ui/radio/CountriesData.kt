/*
 * Loads countries straight from the given service, with no caching.
 */
package com.evdanex.video.ui.radio

suspend fun countriesData(service: RadioApiService): List<RadioCountry> = service.getCountries()
