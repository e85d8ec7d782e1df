/*
 * Suspends on the API's detail request for the current vodId and returns the response unchanged.
 */
package com.evdanex.video.ui.player

/**
 * 加载视频详情API响应
 */
internal suspend fun PlayerActivity.loadVodDetailResponse(): com.evdanex.video.data.model.VodDetailResponse {
    return com.evdanex.video.data.api.RetrofitClient.apiService.getVodDetail(vodId)
}
