package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 一个播放源（vod_play_list 的一项）：sid 为源编号，urls 为该源的剧集
 */
data class PlaySource(
    @SerializedName("sid") val sid: Int = 0,
    @SerializedName("player_info") val playerInfo: PlayerInfo? = null,
    @SerializedName("urls") val urls: List<PlaySourceUrl>? = null
) : Serializable

/**
 * 播放器信息：show 为显示名，from 为源编码（如 lzm3u8）
 */
data class PlayerInfo(
    @SerializedName("show") val show: String? = null,
    @SerializedName("from") val from: String? = null
) : Serializable
