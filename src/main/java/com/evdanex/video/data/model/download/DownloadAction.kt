package com.evdanex.video.data.model.download

/**
 * 下载操作类型枚举
 */
enum class DownloadAction {
    /**
     * DownloadStateMachine.getAvailableActions maps states to these; it never returns START.
     */
    START,      // 开始下载
    PAUSE,      // 暂停下载
    RESUME,     // 恢复下载
    RETRY,      // 重试下载
    CANCEL,     // 取消下载
    DELETE,     // 删除记录
    PLAY        // 播放视频
}
