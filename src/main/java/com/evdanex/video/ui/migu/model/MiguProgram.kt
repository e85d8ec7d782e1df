/*
 * Gson model of a programme entry whose start and end times stay unparsed strings; it and its
 * fields are Serializable.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MiguProgram(
    @SerializedName("startTime") val startTime: String? = null,
    @SerializedName("endTime") val endTime: String? = null,
    @SerializedName("playName") val playName: String? = null
) : Serializable
