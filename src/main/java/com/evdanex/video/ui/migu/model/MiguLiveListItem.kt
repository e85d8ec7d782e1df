package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

/**
 * Migu live list item
 */
data class MiguLiveListItem(
    /** Name */
    @SerializedName("name")
    val name: String? = null,
    /** Migu vomsID */
    @SerializedName("vomsID")
    val vomsID: String? = null
)
