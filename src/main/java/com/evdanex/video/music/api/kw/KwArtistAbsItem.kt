/*
 * Gson model for one artist entry that maps the service's JSON keys onto Kotlin properties; every
 * field is a nullable String defaulting to null.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwArtistAbsItem(
    @SerializedName("ARTIST") val artist: String? = null,
    @SerializedName("ARTISTID") val artistid: String? = null,
    @SerializedName("ALBUMNUM") val albumnum: String? = null,
    @SerializedName("hts_PICPATH") val htsPicpath: String? = null,
    @SerializedName("PICPATH") val picpath: String? = null,
    @SerializedName("desc") val desc: String? = null,
    @SerializedName("AARTIST") val aartist: String? = null
)
