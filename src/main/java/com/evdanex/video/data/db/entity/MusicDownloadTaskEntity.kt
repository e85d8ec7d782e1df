/*
 * Stores one music download task as a Room row: which song it is (musicId within its source,
 * canonicalId across sources), how far the download has got (status code, progress,
 * downloadedBytes against fileSize) and where the file was saved (localPath). The id default of 0
 * lets Room assign a key on insert. Both timestamps default to the moment the object is built, and
 * copy() keeps the old values unless new ones are passed.
 */
package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 音乐下载任务实体
 * 对应数据库表: music_download_tasks
 * status holds a MusicDownloadStatus code.
 */
@Entity(tableName = MusicDownloadTaskEntity.TABLE_NAME)
data class MusicDownloadTaskEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    /** 歌曲ID（来源平台内的ID） */
    val musicId: String,

    /** 歌曲名 */
    val musicName: String,

    /** 歌手名 */
    val artistName: String,

    /** 专辑名 */
    val albumName: String,

    /** 来源平台（MusicSource 名称） */
    val source: String,

    /** 音质 */
    val brType: String,

    /** 时长 */
    val duration: Int = 0,

    /** 下载状态 */
    val status: Int = MusicDownloadStatus.PENDING,

    /** 下载进度 */
    val progress: Int = 0,

    /** 本地文件路径 */
    val localPath: String? = null,

    /** 文件大小 */
    val fileSize: Long = 0,

    /** 已下载字节数 */
    val downloadedBytes: Long = 0,

    /** 下载地址 */
    val downloadUrl: String? = null,

    /** 封面URL */
    val coverUrl: String? = null,

    /** 歌手ID */
    val artistId: String? = null,

    /** 专辑ID */
    val albumId: String? = null,

    /** 歌词 */
    val lyric: String? = null,

    /** 跨平台的歌曲标识 */
    val canonicalId: String = "",

    /** 创建时间戳 */
    val createTime: Long = System.currentTimeMillis(),

    /** 更新时间戳 */
    val updateTime: Long = System.currentTimeMillis()
) {
    companion object {
        const val TABLE_NAME = "music_download_tasks"
    }
}
