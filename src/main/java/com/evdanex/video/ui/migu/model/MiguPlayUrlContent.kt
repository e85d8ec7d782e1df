/*
 * Gson model of the body's content object, carrying only contId.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguPlayUrlContent(
    @SerializedName("contId") val contId: String? = null
)
