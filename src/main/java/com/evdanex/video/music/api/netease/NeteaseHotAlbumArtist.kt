package com.evdanex.video.music.api.netease

/**
 * 热门专辑歌手数据模型
 * 
 * 该数据类用于存储热门专辑中歌手的基本信息
 * 
 * @property id 歌手 ID
 * @property name 歌手名字
 */
data class NeteaseHotAlbumArtist(
    val id: Long = 0,  // 歌手 ID
    val name: String = ""  // 歌手名字
)
