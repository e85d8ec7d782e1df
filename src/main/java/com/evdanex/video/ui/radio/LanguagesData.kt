/*
 * Loads languages straight from the given service, with no caching.
 */
package com.evdanex.video.ui.radio

suspend fun languagesData(service: RadioApiService): List<RadioLanguage> = service.getLanguages()
