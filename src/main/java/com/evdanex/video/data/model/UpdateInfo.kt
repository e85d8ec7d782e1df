/*
 * Describes an available app update as read from JSON by Gson, with each property bound by
 * @SerializedName to a key of the same name.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; only
 * updateTitle and showWebDownload default to a non-empty or true value.
 */
data class UpdateInfo(
    @SerializedName("versionCode")
    val versionCode: Int = 0,
    
    @SerializedName("versionName")
    val versionName: String = "",
    
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean = false,
    
    @SerializedName("downloadUrl")
    val downloadUrl: String = "",
    
    @SerializedName("fileSize")
    val fileSize: Long = 0,
    
    @SerializedName("fileMd5")
    val fileMd5: String = "",
    
    @SerializedName("updateTitle")
    val updateTitle: String = "发现新版本",
    
    @SerializedName("updateMessage")
    val updateMessage: String = "",
    
    @SerializedName("updateLog")
    val updateLog: String = "",
    
    @SerializedName("minVersionCode")
    val minVersionCode: Int = 0,
    
    @SerializedName("showWebDownload")
    val showWebDownload: Boolean = true,
    
    @SerializedName("webDownloadUrl")
    val webDownloadUrl: String = ""
)
