/*
 * Defines the integer error codes for downloads and turns them into user-facing Chinese text, with
 * a long form and a short form. It also sorts codes into two groups, network-related and
 * retryable. DownloadStateMachine.getStateFromError uses isNetworkError to send network codes into
 * waiting states instead of FAILED.
 */
package com.evdanex.video.data.model.download

/**
 * 下载错误码常量
 * 所有下载相关的错误码定义
 */
object DownloadError {
    // 正常
    const val ERROR_NONE = 0

    // 错误码 (1001-1099)
    const val ERROR_NETWORK = 1001           // 网络错误
    const val ERROR_STORAGE_FULL = 1002      // 存储空间不足
    const val ERROR_INVALID_URL = 1003       // 无效下载URL
    const val ERROR_PARSE_FAILED = 1004      // 视频解析失败
    const val ERROR_SEGMENT_FAILED = 1005    // 视频片段下载失败
    const val ERROR_MERGE_FAILED = 1006      // 合并文件失败
    const val ERROR_CANCELLED = 1007         // 下载已取消
    const val ERROR_NO_NETWORK = 1008        // 无网络连接
    const val ERROR_WIFI_REQUIRED = 1009     // 需要WiFi下载
    const val ERROR_UNKNOWN = 1099           // 未知错误

    /**
     * 获取错误描述
     */
    fun getErrorMessage(errorCode: Int): String {
        // Codes outside the defined set, such as 2000, fall to the else branch. That branch gives
        // a generic message, which differs from the text for ERROR_UNKNOWN (1099).
        return when (errorCode) {
            ERROR_NONE -> "正常"
            ERROR_NETWORK -> "网络连接失败，请检查网络后重试"
            ERROR_STORAGE_FULL -> "存储空间不足，请清理空间后重试"
            ERROR_INVALID_URL -> "下载链接无效，请尝试其他播放源"
            ERROR_PARSE_FAILED -> "视频解析失败，请尝试其他播放源"
            ERROR_SEGMENT_FAILED -> "视频片段下载失败，请重试"
            ERROR_MERGE_FAILED -> "视频合并失败，请重试"
            ERROR_CANCELLED -> "下载已取消"
            ERROR_NO_NETWORK -> "无网络连接，请连接网络后重试"
            ERROR_WIFI_REQUIRED -> "当前设置仅在WiFi下下载，请连接WiFi后重试"
            ERROR_UNKNOWN -> "未知错误，请重试"
            else -> "未知错误"
        }
    }

    /**
     * 获取错误简短描述（用于UI显示）
     */
    fun getShortErrorMessage(errorCode: Int): String {
        // ERROR_NONE maps to an empty string, so a UI label shows nothing when there is no error.
        // Undefined codes get a generic one-word label.
        return when (errorCode) {
            ERROR_NONE -> ""
            ERROR_NETWORK -> "网络错误"
            ERROR_STORAGE_FULL -> "存储不足"
            ERROR_INVALID_URL -> "链接无效"
            ERROR_PARSE_FAILED -> "解析失败"
            ERROR_SEGMENT_FAILED -> "片段失败"
            ERROR_MERGE_FAILED -> "合并失败"
            ERROR_CANCELLED -> "已取消"
            ERROR_NO_NETWORK -> "无网络"
            ERROR_WIFI_REQUIRED -> "需要WiFi"
            ERROR_UNKNOWN -> "未知错误"
            else -> "错误"
        }
    }

    /**
     * 判断是否为网络相关错误
     */
    fun isNetworkError(errorCode: Int): Boolean {
        // Exactly three codes count as network-related. getStateFromError relies on this group to
        // choose WAITING_WIFI or WAITING_NETWORK.
        return errorCode == ERROR_NETWORK ||
               errorCode == ERROR_NO_NETWORK ||
               errorCode == ERROR_WIFI_REQUIRED
    }

    /**
     * 判断是否可恢复（可重试）
     */
    fun isRecoverable(errorCode: Int): Boolean {
        // Storage-full and unknown errors count as retryable. Invalid URL, parse failure, merge
        // failure, cancellation, ERROR_NONE and any undefined code all return false.
        return when (errorCode) {
            ERROR_NETWORK,
            ERROR_STORAGE_FULL,
            ERROR_SEGMENT_FAILED,
            ERROR_NO_NETWORK,
            ERROR_WIFI_REQUIRED,
            ERROR_UNKNOWN -> true
            else -> false
        }
    }
}
