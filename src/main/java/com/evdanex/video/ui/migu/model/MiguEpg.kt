package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

/**
 * 咪咕EPG（节目单）信息
 */
data class MiguEpg(
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("programs")
    val programs: List<MiguEpgProgram>? = null
)
