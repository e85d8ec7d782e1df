/*
 * Carries one song's details as Gson-mapped nullable strings that default to null.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwMusicDetailData(
    @SerializedName("rid") val rid: String? = null, // 音乐ID
    @SerializedName("name") val name: String? = null, // 歌名
    @SerializedName("artist") val artist: String? = null, // 歌手
    @SerializedName("album") val album: String? = null, // 专辑
    @SerializedName("pic") val pic: String? = null, // 歌曲封面
    @SerializedName("url") val url: String? = null, // 歌曲地址
    @SerializedName("songTimeMinutes") val songTimeMinutes: String? = null // 时长
)
