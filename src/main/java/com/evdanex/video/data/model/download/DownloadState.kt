/*
 * Defines the download states as plain Int constants, with a Chinese label for each and predicates
 * that group them. The groups overlap: a state such as DOWNLOADING is both active and recoverable.
 * DownloadStateMachine builds its transition table and action lists from these constants.
 */
package com.evdanex.video.data.model.download

/**
 * 下载状态常量
 * 定义所有可能的下载状态
 */
object DownloadState {
    // 基础状态
    const val IDLE = 0           // 初始未下载
    const val PENDING = 1        // 等待下载
    const val QUEUED = 2         // 已加入队列
    const val PREPARING = 3      // 准备中
    const val DOWNLOADING = 4    // 下载中
    const val PAUSED = 5         // 已暂停
    const val COMPLETED = 6      // 已完成（最终状态）
    const val FAILED = 7         // 下载失败
    const val CANCELLED = 8      // 已取消（最终状态）

    // 特殊状态
    const val WAITING_NETWORK = 9    // 等待网络恢复
    const val WAITING_WIFI = 10      // 等待WiFi连接
    const val MERGING = 11           // 合并中

    /**
     * 获取状态描述
     */
    fun getStateDescription(state: Int): String {
        // Values outside 0–11, such as 12, get a generic "unknown state" description.
        return when (state) {
            IDLE -> "初始"
            PENDING -> "等待中"
            QUEUED -> "队列中"
            PREPARING -> "准备中"
            DOWNLOADING -> "下载中"
            PAUSED -> "已暂停"
            COMPLETED -> "已完成"
            FAILED -> "下载失败"
            CANCELLED -> "已取消"
            WAITING_NETWORK -> "等待网络"
            WAITING_WIFI -> "等待WiFi"
            MERGING -> "合并中"
            else -> "未知状态"
        }
    }

    /**
     * 判断是否为终态（不可继续的状态）
     */
    fun isTerminalState(state: Int): Boolean {
        // FAILED is not terminal here, which matches the state machine letting FAILED go back to
        // QUEUED.
        return state == COMPLETED || state == CANCELLED
    }

    /**
     * 判断是否为活跃状态（可能需要后续处理的状态）
     */
    fun isActiveState(state: Int): Boolean {
        // PENDING, PAUSED, FAILED and the two waiting states are not active. Only states that are
        // in the queue or being processed count.
        return state == QUEUED ||
               state == PREPARING ||
               state == DOWNLOADING ||
               state == MERGING
    }

    /**
     * 判断是否为可恢复状态（可以继续/重试）
     */
    fun isRecoverableState(state: Int): Boolean {
        // Every defined state except IDLE, COMPLETED and CANCELLED counts as recoverable. That is
        // 9 of the 12 constants.
        return state == PENDING ||
               state == QUEUED ||
               state == PREPARING ||
               state == DOWNLOADING ||
               state == PAUSED ||
               state == FAILED ||
               state == WAITING_NETWORK ||
               state == WAITING_WIFI ||
               state == MERGING
    }

    /**
     * 判断是否为等待状态
     */
    fun isWaitingState(state: Int): Boolean {
        // These are the two states that getStateFromError produces for network-related error
        // codes.
        return state == WAITING_NETWORK || state == WAITING_WIFI
    }
}
