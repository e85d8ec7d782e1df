package com.evdanex.video.data.model

/**
 * 版本更新配置
 * 
 * @property showWebDownload 是否显示"网页下载"按钮，默认 true
 * @property webDownloadUrl 网页下载地址
 * @property updateCheckUrl 版本更新检查地址
 * @property forceUpdate 是否强制更新，默认 false
 */
data class UpdateConfig(
    val showWebDownload: Boolean = true,
    
    val webDownloadUrl: String = "https://app.example/download",
    
    val updateCheckUrl: String = "https://app.example/appupdate/update.json",
    
    val forceUpdate: Boolean = false
)
