package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 下载任务实体
 * 对应数据库表: download_tasks
 */
@Entity(tableName = DownloadTaskEntity.TABLE_NAME)
data class DownloadTaskEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    /** 视频ID */
    val vodId: Int,

    /** 视频名称 */
    val vodName: String,

    /** 视频封面URL */
    val vodPic: String?,

    /** 选集名称 */
    val episodeName: String,

    /** 选集URL */
    val episodeUrl: String,

    /** 播放源ID */
    val playSourceId: String,

    /** 播放源名称 */
    val playSourceName: String,

    /** 下载状态 */
    // 0=空闲, 1=等待, 2=队列中, 3=预解析, 4=下载中, 5=暂停, 6=完成, 7=失败, 8=取消, 9=等待网络, 10=等待Wi-Fi, 11=合并中
    val status: Int = DownloadStatus.PENDING,

    /** 下载进度 */
    val progress: Int = 0,

    /** 本地文件路径 */
    val localPath: String? = null,

    /** 创建时间戳 */
    val createTime: Long = System.currentTimeMillis(),

    /** 更新时间戳 */
    val updateTime: Long = System.currentTimeMillis(),

    /** 错误码 */
    val errorCode: Int? = null,

    /** 错误信息 */
    val errorMessage: String? = null,

    /** 临时目录路径 */
    val tempDirPath: String? = null,

    /** 重试次数 */
    val retryCount: Int = 0,

    /** 预估文件大小 */
    val estimatedSize: Long = 0,

    /** 已下载字节数 */
    val downloadedBytes: Long = 0,

    /** 网络类型 */
    val networkType: String? = null,

    /** 是否自动恢复 */
    val autoResume: Boolean = true,

    /** 上次失败时间戳 */
    val lastErrorTime: Long? = null,

    /** 实际时长 */
    val actualDuration: Double = 0.0,

    /** 是否已播放 */
    val played: Boolean = false
) {
    /**
     * Kept in the companion so queries can name the table through the same constant as the
     * annotation.
     */
    companion object {
        const val TABLE_NAME = "download_tasks"
    }
}
