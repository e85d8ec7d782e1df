/*
 * Holds one watch history entry as Gson maps it from snake_case JSON keys, joining video details
 * with the ulog fields.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing JSON keys leave the defaults: text fields empty, ulogSid and ulogNid 1, ulogId 0 and
 * ulogTime 0L; vodScore and episode are strings, not numbers.
 */
data class WatchHistoryItem(
    @SerializedName("vod_id") val vodId: Int = 0,
    @SerializedName("vod_name") val vodName: String = "",
    @SerializedName("vod_pic") val vodPic: String = "",
    @SerializedName("vod_score") val vodScore: String = "",
    @SerializedName("vod_year") val vodYear: String = "",
    @SerializedName("vod_area") val vodArea: String = "",
    @SerializedName("vod_type") val vodType: String = "",
    @SerializedName("vod_content") val vodContent: String = "",
    @SerializedName("vod_remarks") val vodRemarks: String = "",
    @SerializedName("episode") val episode: String = "",
    @SerializedName("ulog_sid") val ulogSid: Int = 1,
    @SerializedName("ulog_nid") val ulogNid: Int = 1,
    @SerializedName("ulog_id") val ulogId: Int = 0,
    @SerializedName("ulog_time") val ulogTime: Long = 0L
)
