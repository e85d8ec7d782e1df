/*
 * Maps one favorited video's snake_case JSON keys onto Kotlin properties through Gson's
 * SerializedName, giving every field a default.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * Score and year stay strings rather than numbers, and the ulog_ id and add time sit beside the
 * vod_ video fields.
 */
data class FavoriteItem(
    @SerializedName("vod_id") val vodId: Int = 0,
    @SerializedName("vod_name") val vodName: String = "",
    @SerializedName("vod_pic") val vodPic: String = "",
    @SerializedName("vod_score") val vodScore: String = "",
    @SerializedName("vod_year") val vodYear: String = "",
    @SerializedName("vod_area") val vodArea: String = "",
    @SerializedName("vod_type") val vodType: String = "",
    @SerializedName("vod_content") val vodContent: String = "",
    @SerializedName("vod_remarks") val vodRemarks: String = "",
    @SerializedName("ulog_id") val ulogId: Int = 0,
    @SerializedName("ulog_add_time") val ulogAddTime: Long = 0
)
