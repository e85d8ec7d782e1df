/*
 * Wraps a status code, a message and an optional KwDownloadUrlData; the code defaults to 0 when
 * absent.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.annotations.SerializedName

data class KwDownloadUrlResponse(
    @SerializedName("code") val code: Int = 0, // 状态码
    @SerializedName("msg") val msg: String? = null, // 状态信息
    @SerializedName("data") val data: KwDownloadUrlData? = null
)
