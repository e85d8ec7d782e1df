/*
 * Holds one artist record that Gson decodes from a JSON object, with each property bound to its
 * JSON key by @SerializedName.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin emits a no-arg constructor that Gson can use; absent
 * keys stay null, and callers must null-check counts like albumNum.
 */
data class KwArtistInfoResponse(
    @SerializedName("name") val name: String? = null,
    @SerializedName("pic") val pic: String? = null,
    @SerializedName("albumnum") val albumNum: Int? = null,
    @SerializedName("musicnum") val musicNum: Int? = null,
    @SerializedName("aartist") val aartist: String? = null,
    @SerializedName("desc") val desc: String? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("birthday") val birthday: String? = null,
    @SerializedName("birthplace") val birthplace: String? = null
)
