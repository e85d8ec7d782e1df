/*
 * Holds one actor record that Gson fills from snake_case JSON keys, using defaults for absent
 * fields, and derives two display values from it: an absolute picture URL and a short plain-text
 * summary.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 演员数据模型
 */
data class Actor(
    @SerializedName("actor_id") val id: Int = 0,
    @SerializedName("actor_name") val name: String = "",
    @SerializedName("actor_en") val enName: String? = null,
    @SerializedName("actor_alias") val alias: String? = null,
    @SerializedName("actor_sex") val sex: String? = null,
    @SerializedName("actor_pic") val pic: String? = null,
    @SerializedName("actor_area") val area: String? = null,
    @SerializedName("actor_time") val time: String? = null,
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("type_name") val typeName: String? = null,
    @SerializedName("actor_birthday") val birthday: String? = null,
    @SerializedName("actor_birtharea") val birthArea: String? = null,
    @SerializedName("actor_height") val height: String? = null,
    @SerializedName("actor_weight") val weight: String? = null,
    @SerializedName("actor_blood") val blood: String? = null,
    @SerializedName("actor_starsign") val starSign: String? = null,
    @SerializedName("actor_school") val school: String? = null,
    @SerializedName("actor_works") val works: String? = null,
    @SerializedName("actor_content") val content: String? = null,
    @SerializedName("actor_blurb") val blurb: String? = null,
    @SerializedName("actor_hits") val hits: Int = 0
) {
    /**
     * 获取完整图片 URL
     */
    fun getFullPicUrl(): String {
        // A null or empty pic yields an empty string rather than a URL.
        val url = pic?.takeIf { it.isNotEmpty() } ?: return ""
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("//") -> "https:$url"
            // A rooted path is appended as is; the else branch inserts a slash, so "x.jpg" and
            // "/x.jpg" resolve to the same URL.
            url.startsWith("/") -> "https://media.example$url"
            else -> "https://media.example/$url"
        }
    }

    val fullPicUrl: String
        /**
         * The JvmName keeps this getter from clashing on the JVM with the getFullPicUrl method.
         */
        @JvmName("fullPicUrl") get() = getFullPicUrl()

    /**
     * 获取简短描述：优先返回简介，否则返回去除 HTML 标签后的内容
     */
    fun getSummary(): String {
        // A non-empty blurb is returned whole and is never truncated.
        blurb?.takeIf { it.isNotEmpty() }?.let { return it }
        val raw = content?.takeIf { it.isNotEmpty() } ?: return ""
        val cleaned = raw.replace(Regex("<[^>]*>"), "")
        // Length is counted after tag removal, so 250 remaining characters become the first 200
        // plus "...".
        return if (cleaned.length > 200) cleaned.substring(0, 200) + "..." else cleaned
    }
}
