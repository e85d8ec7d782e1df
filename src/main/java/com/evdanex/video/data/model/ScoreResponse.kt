package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 评分查询/提交的结果；info 为影片当前评分
 */
data class ScoreResponse(
    val code: Int = 0,
    val msg: String = "",
    val info: ScoreInfo? = null
)

/**
 * score 为平均分，scoreNum 为评分人数，scoreAll 为总分，userScore 为当前用户的评分（0 表示未评）
 */
data class ScoreInfo(
    @SerializedName("vod_score") val score: String = "0.0",
    @SerializedName("vod_score_num") val scoreNum: Int = 0,
    @SerializedName("vod_score_all") val scoreAll: Int = 0,
    @SerializedName("user_score") val userScore: Int = 0
)
