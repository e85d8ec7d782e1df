package com.evdanex.video.music.api.netease

/**
 * 获取下载链接响应数据模型
 * 
 * 该数据类包含获取音乐下载链接所需的所有字段
 * 
 * @property id 音乐 ID
 * @property url 下载链接
 * @property br 比特率
 * @property size 文件大小（字节）
 * @property md5 文件 MD5 值
 * @property type 文件类型
 * @property code 状态码
 * @property expi 过期时间
 * @property fee 收费类型
 * @property payed 是否已付费
 */
data class NeteaseDownloadUrlData(
    val id: Long = 0,  // 音乐 ID
    val url: String? = null,  // 下载链接
    val br: Int = 0,  // 比特率
    val size: Long = 0,  // 文件大小（字节）
    val md5: String? = null,  // 文件 MD5 值
    val type: String? = null,  // 文件类型
    val code: Int = 0,  // 状态码
    val expi: Int = 0,  // 过期时间
    val fee: Int = 0,  // 收费类型
    val payed: Int = 0  // 是否已付费
)
