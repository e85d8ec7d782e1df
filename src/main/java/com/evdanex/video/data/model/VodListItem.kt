/*
 * Gson model for one provide/vod row; toVod() copies each field into Vod under its Vod name, and
 * only vod_time is converted.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * provide/vod 列表中的一项。vod_time 在这里是日期文本（或秒数），toVod() 转成 Vod 的秒级时间戳。
 */
data class VodListItem(
    @SerializedName("vod_id") val vodId: Int = 0,
    @SerializedName("vod_name") val vodName: String = "",
    @SerializedName("type_id") val typeId: Int = 0,
    @SerializedName("type_name") val typeName: String? = null,
    @SerializedName("vod_class") val vodClass: String? = null,
    @SerializedName("vod_pic") val vodPic: String? = null,
    @SerializedName("vod_pic_slide") val vodPicSlide: String? = null,
    @SerializedName("vod_actor") val vodActor: String? = null,
    @SerializedName("vod_director") val vodDirector: String? = null,
    @SerializedName("vod_area") val vodArea: String? = null,
    @SerializedName("vod_lang") val vodLang: String? = null,
    @SerializedName("vod_year") val vodYear: String? = null,
    @SerializedName("vod_remarks") val vodRemarks: String? = null,
    @SerializedName("vod_score") val vodScore: String? = null,
    @SerializedName("vod_hits") val vodHits: Int = 0,
    @SerializedName("vod_blurb") val vodBlurb: String? = null,
    @SerializedName("vod_content") val vodContent: String? = null,
    @SerializedName("vod_play_from") val vodPlayFrom: String? = null,
    @SerializedName("vod_play_url") val vodPlayUrl: String? = null,
    @SerializedName("vod_play_list") val vodPlayList: List<PlaySource>? = null,
    @SerializedName("vod_time") val vodTime: String? = null
) {
    /**
     * Fields absent from the response keep their defaults here, such as vodHits 0 and null text
     * fields, and pass into Vod unchanged.
     */
    fun toVod(): Vod = Vod(
        id = vodId,
        name = vodName,
        actor = vodActor,
        director = vodDirector,
        area = vodArea,
        year = vodYear,
        typeClass = vodClass,
        pic = vodPic,
        picSlide = vodPicSlide,
        remarks = vodRemarks,
        score = vodScore,
        content = vodContent,
        blurb = vodBlurb,
        typeId = typeId,
        typeName = typeName,
        playUrl = vodPlayUrl,
        playFrom = vodPlayFrom,
        playList = vodPlayList,
        lang = vodLang,
        time = timeSeconds(),
        hits = vodHits
    )

    private fun timeSeconds(): Long {
        // Null or blank text becomes "", which fails both the number check and the parse, so the
        // result is 0.
        val raw = vodTime?.trim().orEmpty()
        // Purely numeric text is taken as seconds already, so "86400" is returned as 86400.
        raw.toLongOrNull()?.let { return it }
        return runCatching {
            // Other text must match yyyy-MM-dd HH:mm:ss and is read in the device time zone, then
            // milliseconds are divided by 1000. Locale.US keeps digit parsing steady. A date with
            // no time part, or any other mismatch, throws inside runCatching and yields 0.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw)!!.time / 1000
        }.getOrDefault(0L)
    }
}
