package com.evdanex.video.ui.migu.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Migu cover image urls
 */
data class MiguPics(
    /** High resolution H */
    @SerializedName("highResolutionH")
    val highResolutionH: String? = null,
    /** High resolution V */
    @SerializedName("highResolutionV")
    val highResolutionV: String? = null,
    /** Low resolution */
    @SerializedName("lowResolution")
    val lowResolution: String? = null
) : Serializable
