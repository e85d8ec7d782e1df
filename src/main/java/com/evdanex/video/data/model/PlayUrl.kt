package com.evdanex.video.data.model

import java.io.Serializable

/**
 * 一集的名称与播放地址（Vod.parsePlayUrls 的结果）
 */
data class PlayUrl(
    val name: String = "",
    val url: String = ""
) : Serializable
