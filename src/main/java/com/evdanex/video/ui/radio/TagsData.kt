/*
 * Returns the result of the service's getTags call without any filtering.
 */
package com.evdanex.video.ui.radio

internal suspend fun tagsData(service: RadioApiService) = service.getTags()
