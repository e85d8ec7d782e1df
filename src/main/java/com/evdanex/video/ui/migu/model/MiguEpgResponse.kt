/*
 * Gson maps a Migu EPG reply here; each field defaults to null when its JSON key is absent.
 */
package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

data class MiguEpgResponse(
    /** Response code */
    @SerializedName("code")
    val code: String? = null,
    /** Message */
    @SerializedName("message")
    val message: String? = null,
    /** Response body */
    @SerializedName("body")
    val body: MiguEpgBody? = null
)
