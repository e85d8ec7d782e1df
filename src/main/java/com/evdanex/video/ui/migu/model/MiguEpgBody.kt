package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

/**
 * Migu EPG body
 */
data class MiguEpgBody(
    /** Program list */
    @SerializedName("programList")
    val programList: List<MiguEpgProgram>? = null,
    @SerializedName("date")
    val date: String? = null
)
