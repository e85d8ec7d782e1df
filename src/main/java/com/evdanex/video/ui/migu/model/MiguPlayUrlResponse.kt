/*
 * Top-level Gson model of a play-URL reply: code, message and rid, with the payload nested in
 * body.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguPlayUrlResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("rid") val rid: String? = null,
    @SerializedName("body") val body: MiguPlayUrlBody? = null
)
