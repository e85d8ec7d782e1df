/*
 * One pan search hit with its link, password, disk type, source, time and images, and every field
 * defaults to empty.
 */
package com.evdanex.video.data.model.pan

data class PanSearchResult(
    val title: String = "",
    val url: String = "",
    val password: String = "",
    val diskType: String = "",
    val diskTypeName: String = "",
    val source: String = "",
    val datetime: String = "",
    val images: List<String> = emptyList()
)
