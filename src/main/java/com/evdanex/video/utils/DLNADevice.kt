package com.evdanex.video.utils

/**
 * DLNA 设备数据类
 */
data class DLNADevice(
    val name: String,        // 设备名称
    val ip: String,          // 设备 IP
    val location: String,    // 设备描述 URL
    val uuid: String = ""    // 设备 UUID
)
