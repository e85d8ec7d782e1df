/*
 * Gson model for one article, with two derived values: a picture URL made absolute and a display
 * time.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 资讯文章数据模型（provide/art）
 */
data class Art(
    @SerializedName("art_id") val id: Int = 0,
    @SerializedName("art_name") val name: String = "",
    @SerializedName("art_author") val author: String? = null,
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("type_name") val typeName: String? = null,
    @SerializedName("art_pic") val pic: String? = null,
    @SerializedName("art_blurb") val blurb: String? = null,
    @SerializedName("art_content") val content: String? = null,
    @SerializedName("art_remarks") val remarks: String? = null,
    @SerializedName("art_time") val time: String? = null,
    @SerializedName("art_hits") val hits: Int = 0
) {
    /**
     * 获取完整图片 URL（规则同 Actor.getFullPicUrl）
     */
    fun getFullPicUrl(): String {
        val url = pic?.takeIf { it.isNotEmpty() } ?: return ""
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> "https://media.example$url"
            else -> "https://media.example/$url"
        }
    }

    val fullPicUrl: String
        @JvmName("fullPicUrl") get() = getFullPicUrl()

    /**
     * 发布时间：art_time 为秒级时间戳时格式化为日期时间，为日期文本时原样返回
     */
    val formattedTime: String
        get() {
            val raw = time?.trim().orEmpty()
            // A numeric string counts as seconds, so "60" becomes 60000 ms shown in the device
            // time zone; any other text, such as a date already written out, is returned as is,
            // and null gives an empty string.
            val seconds = raw.toLongOrNull() ?: return raw
            return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(seconds * 1000))
        }
}
