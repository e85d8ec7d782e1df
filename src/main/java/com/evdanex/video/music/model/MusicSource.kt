/*
 * Lists the supported music providers, each with a Chinese display name.
 */
package com.evdanex.video.music.model

enum class MusicSource(val displayName: String) {
    KUWO("酷我"),
    NETEASE("网易云")
}
