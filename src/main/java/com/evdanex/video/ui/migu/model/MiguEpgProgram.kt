package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

/**
 * Migu EPG program item
 */
data class MiguEpgProgram(
    @SerializedName("startTime")
    val startTime: String? = null,
    @SerializedName("endTime")
    val endTime: String? = null,
    /** Program title */
    @SerializedName("programName")
    val programName: String? = null,
    @SerializedName("programId")
    val programId: String? = null
)
