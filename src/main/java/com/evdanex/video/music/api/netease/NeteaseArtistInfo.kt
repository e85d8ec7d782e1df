package com.evdanex.video.music.api.netease

import com.google.gson.annotations.SerializedName

/**
 * 网易云音乐歌手信息数据模型
 * 
 * 该数据类用于存储歌手的详细信息，包括歌手头像、名字、简介、别名、专辑数量和单曲数量
 * 
 * 使用 @SerializedName 注解标记字段，将 API 返回的 JSON 字段名转换为 Kotlin 属性名
 * 例如：briefDesc -> briefDesc
 * 
 * @property cover 歌手头像URL
 * @property name 歌手名字
 * @property briefDesc 歌手简介
 * @property alias 歌手别名列表
 * @property albumSize 歌手专辑数量
 * @property musicSize 歌手单曲数量
 */
data class NeteaseArtistInfo(
    val cover: String? = null,  // 歌手头像URL
    val name: String? = null,  // 歌手名字
    @SerializedName("briefDesc")
    val briefDesc: String? = null,  // 歌手简介
    @SerializedName("alias")
    val alias: List<String>? = null,  // 歌手别名列表
    @SerializedName("albumSize")
    val albumSize: Int? = null,  // 歌手专辑数量
    @SerializedName("musicSize")
    val musicSize: Int? = null  // 歌手单曲数量
)
