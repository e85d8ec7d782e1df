/*
 * Holds the table of allowed moves between DownloadState values, keyed by the source state. It
 * also maps error codes to states and states to the actions offered to the user. The object stores
 * no current state, so callers pass both ends of a transition and must apply the result
 * themselves. The forward path runs IDLE → PENDING → QUEUED → PREPARING → DOWNLOADING → MERGING →
 * COMPLETED.
 */
package com.evdanex.video.data.model.download

/**
 * 下载状态机
 * 管理下载状态的合法转换
 */
object DownloadStateMachine {

    /**
     * 判断是否可以从一个状态转换到另一个状态
     */
    fun canTransition(fromState: Int, toState: Int): Boolean {
        // Each call builds a fresh list and tests membership. An undefined fromState gives an
        // empty list, so the answer is false.
        val validTransitions = getValidTransitions(fromState)
        return toState in validTransitions
    }

    /**
     * 检查状态转换是否合法
     */
    fun transition(fromState: Int, toState: Int): Boolean {
        // Only checks legality; it does not record or change any state.
        return canTransition(fromState, toState)
    }

    /**
     * 获取从指定状态可以转换到的所有有效状态
     */
    fun getValidTransitions(state: Int): List<Int> {
        // Resuming from PAUSED, FAILED or either waiting state goes back through QUEUED rather
        // than straight to DOWNLOADING. For example, canTransition(PAUSED, DOWNLOADING) is false.
        return when (state) {
            DownloadState.IDLE -> listOf(
                DownloadState.PENDING
            )
            // From PENDING the task can only move into the queue or be cancelled.
            DownloadState.PENDING -> listOf(
                DownloadState.QUEUED,
                DownloadState.CANCELLED
            )
            // QUEUED cannot move to FAILED; only later processing states can fail.
            DownloadState.QUEUED -> listOf(
                DownloadState.PREPARING,
                DownloadState.PAUSED,
                DownloadState.CANCELLED,
                DownloadState.WAITING_NETWORK,
                DownloadState.WAITING_WIFI
            )
            // PREPARING and DOWNLOADING can both pause, cancel or drop into either waiting state.
            DownloadState.PREPARING -> listOf(
                DownloadState.DOWNLOADING,
                DownloadState.FAILED,
                DownloadState.PAUSED,
                DownloadState.CANCELLED,
                DownloadState.WAITING_NETWORK,
                DownloadState.WAITING_WIFI
            )
            DownloadState.DOWNLOADING -> listOf(
                DownloadState.MERGING,
                DownloadState.FAILED,
                DownloadState.PAUSED,
                DownloadState.CANCELLED,
                DownloadState.WAITING_NETWORK,
                DownloadState.WAITING_WIFI
            )
            // PAUSED and FAILED share the same two exits: back to QUEUED, or cancel.
            DownloadState.PAUSED -> listOf(
                DownloadState.QUEUED,
                DownloadState.CANCELLED
            )
            DownloadState.FAILED -> listOf(
                DownloadState.QUEUED,
                DownloadState.CANCELLED
            )
            // Both waiting states can also be paused while they wait.
            DownloadState.WAITING_NETWORK -> listOf(
                DownloadState.QUEUED,
                DownloadState.PAUSED,
                DownloadState.CANCELLED
            )
            DownloadState.WAITING_WIFI -> listOf(
                DownloadState.QUEUED,
                DownloadState.PAUSED,
                DownloadState.CANCELLED
            )
            // MERGING is the only state that leads to COMPLETED.
            DownloadState.MERGING -> listOf(
                DownloadState.COMPLETED,
                DownloadState.FAILED,
                DownloadState.PAUSED,
                DownloadState.CANCELLED
            )
            // COMPLETED and CANCELLED have no outgoing moves, so canTransition returns false for
            // any target from them.
            DownloadState.COMPLETED -> emptyList() // 终态，不能转换
            DownloadState.CANCELLED -> emptyList() // 终态，不能转换
            else -> emptyList()
        }
    }

    /**
     * 根据错误码获取对应的失败状态
     */
    fun getStateFromError(errorCode: Int): Int {
        // ERROR_WIFI_REQUIRED (1009) gives WAITING_WIFI. Codes 1001 and 1008 give WAITING_NETWORK,
        // and 1007 gives CANCELLED. Any other code, for example 1002, falls through to FAILED.
        return when {
            DownloadError.isNetworkError(errorCode) -> {
                if (errorCode == DownloadError.ERROR_WIFI_REQUIRED) {
                    DownloadState.WAITING_WIFI
                } else {
                    DownloadState.WAITING_NETWORK
                }
            }
            errorCode == DownloadError.ERROR_CANCELLED -> DownloadState.CANCELLED
            else -> DownloadState.FAILED
        }
    }

    /**
     * 获取状态对应的可用操作
     */
    fun getAvailableActions(state: Int): List<DownloadAction> {
        // IDLE is not listed, so it falls to the else branch and, like undefined states, gets no
        // actions.
        return when (state) {
            DownloadState.PENDING,
            DownloadState.QUEUED,
            DownloadState.PREPARING,
            DownloadState.DOWNLOADING,
            DownloadState.MERGING -> listOf(
                DownloadAction.PAUSE,
                DownloadAction.CANCEL
            )
            // RESUME from these states matches their transition back to QUEUED.
            DownloadState.PAUSED,
            DownloadState.WAITING_NETWORK,
            DownloadState.WAITING_WIFI -> listOf(
                DownloadAction.RESUME,
                DownloadAction.CANCEL
            )
            // RETRY from FAILED matches the FAILED → QUEUED transition.
            DownloadState.FAILED -> listOf(
                DownloadAction.RETRY,
                DownloadAction.CANCEL
            )
            // COMPLETED and CANCELLED have no transitions in the table, yet they still offer
            // actions such as DELETE.
            DownloadState.COMPLETED -> listOf(
                DownloadAction.DELETE,
                DownloadAction.PLAY
            )
            DownloadState.CANCELLED -> listOf(
                DownloadAction.DELETE
            )
            else -> emptyList()
        }
    }
}
