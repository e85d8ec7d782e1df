/*
 * Pairs each sort order with a key string and a label; unknown keys fall back to LATEST.
 */
package com.evdanex.video.data.model

/**
 * 排序方式枚举
 */
enum class SortType(val value: String, val displayName: String) {
    LATEST("time", "最新"),
    HOTTEST("hits", "最热"),
    RATING("score", "评分");

    companion object {
        fun fromValue(value: String): SortType {
            return values().firstOrNull { it.value == value } ?: LATEST
        }
    }
}
