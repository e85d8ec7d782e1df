/*
 * Maps one song's JSON onto Kotlin names: the keys "ar" and "dt" become artists and duration, and
 * the other annotated keys keep their own names.
 */
package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

/**
 * Every nested object and list is nullable, so callers must null-check artists, privilege and each
 * quality level before use.
 */
data class NeteaseSong(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("ar")
    val artists: List<NeteaseArtist>? = null,
    @SerializedName("al")
    val al: NeteaseAlbum? = null,
    @SerializedName("dt")
    val duration: Long = 0,
    @SerializedName("privilege")
    val privilege: NeteasePrivilege? = null,
    @SerializedName("h")
    val h: NeteaseQualityLevel? = null,
    @SerializedName("m")
    val m: NeteaseQualityLevel? = null,
    @SerializedName("l")
    val l: NeteaseQualityLevel? = null,
    @SerializedName("sq")
    val sq: NeteaseQualityLevel? = null,
    @SerializedName("hr")
    val hr: NeteaseQualityLevel? = null
)
