package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A live channel as the channel list sends it. PID is the id the play URL is asked for; external
 * channels carry their stream URL in both cid and PID.
 */
data class MiguChannel(
    @SerializedName("cid") val cid: String? = null,
    @SerializedName("pID") val PID: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("contID") val contID: String? = null,
    @SerializedName("now") val now: MiguProgram? = null,
    @SerializedName("pics") val pics: MiguPics? = null
) : Serializable
