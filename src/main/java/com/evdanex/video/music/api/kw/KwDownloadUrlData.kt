/*
 * Holds the data part of a download URL reply, mapped by Gson through the SerializedName keys;
 * every field is nullable and defaults to null, so absent keys stay null.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwDownloadUrlData(
    @SerializedName("url") val url: String? = null, // 音乐播放地址
    @SerializedName("bitrate") val bitrate: Int? = null, // 比特率
    @SerializedName("format") val format: String? = null, // 音乐格式
    @SerializedName("sig") val sig: String? = null, // 签名
    @SerializedName("rid") val rid: Int? = null, // 音乐ID
    @SerializedName("source") val source: String? = null, // 音源
    @SerializedName("type") val type: String? = null,
    @SerializedName("p2p_audiosourceid") val p2pAudiosourceid: String? = null,
    @SerializedName("user") val user: String? = null
)
