package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

/**
 * 视频数据模型
 */
data class Vod(
    @SerializedName("vod_id")
    val id: Int = 0,
    
    @SerializedName("vod_name")
    val name: String = "",
    
    @SerializedName("vod_actor")
    val actor: String? = null,
    
    @SerializedName("vod_director")
    val director: String? = null,
    
    @SerializedName("vod_area")
    val area: String? = null,
    
    @SerializedName("vod_year")
    val year: String? = null,
    
    // 视频分类（如：动作,科幻,剧情,喜剧,爱情,动画）
    @SerializedName("vod_class")
    val typeClass: String? = null,
    
    // 封面图片URL
    @SerializedName("vod_pic")
    val pic: String? = null,
    
    // 幻灯片封面（横版）
    @SerializedName("vod_pic_slide")
    val picSlide: String? = null,
    
    // 剧集备注
    @SerializedName("vod_remarks")
    val remarks: String? = null,
    
    // 评分
    @SerializedName("vod_score")
    val score: String? = null,
    
    // 剧情简介
    @SerializedName("vod_content")
    val content: String? = null,
    
    // 简介（短版）
    @SerializedName("vod_blurb")
    val blurb: String? = null,
    
    // 分类ID（API返回整数类型）
    @SerializedName("type_id")
    val typeId: Int = 0,
    
    @SerializedName("type_name")
    val typeName: String? = null,
    
    // 播放链接（格式：来源1$$$来源2）
    @SerializedName("vod_play_url")
    val playUrl: String? = null,
    
    // 播放来源名
    @SerializedName("vod_play_from")
    val playFrom: String? = null,
    
    // 播放列表（多播放源，每个源包含多集）
    @SerializedName("vod_play_list")
    val playList: List<PlaySource>? = null,
    
    // 语言
    @SerializedName("vod_lang")
    val lang: String? = null,
    
    // 更新时间
    @SerializedName("vod_time")
    val time: Long = 0,
    
    // 热度
    @SerializedName("vod_hits")
    val hits: Int = 0
) {
    /**
     * 获取封面URL（兼容旧代码）
     */
    val coverUrl: String
        get() = posterUrl
    
    /**
     * 获取海报URL
     */
    val posterUrl: String
        get() = when {
            pic.isNullOrEmpty() -> ""
            // "http" also matches "https", so both absolute forms pass through unchanged.
            pic.startsWith("http") -> pic
            pic.startsWith("/") -> "https://media.example$pic"
            else -> "https://media.example/$pic"
        }
    
    /**
     * 获取横版幻灯片URL
     */
    val slideUrl: String
        get() = when {
            // A missing slide image falls back to the portrait poster, which may itself be "".
            picSlide.isNullOrEmpty() -> posterUrl
            picSlide.startsWith("http") -> picSlide
            picSlide.startsWith("/") -> "https://media.example$picSlide"
            else -> "https://media.example/$picSlide"
        }
    
    /**
     * 获取评分（Float类型，兼容旧代码）
     */
    val scoreFloat: Float
        get() = score?.toFloatOrNull() ?: 0f
    
    /**
     * 解析播放链接
     * 格式：第1集$url#第2集$url 或 url1#url2（无剧集名）
     * 返回指定播放源的播放链接，该源不存在时使用第一个源
     */
    fun parsePlayUrls(sourceIndex: Int = 0): List<PlayUrl> {
        val urls = mutableListOf<PlayUrl>()
        if (playUrl.isNullOrEmpty()) return urls
        
        // 分割多个播放源
        val sources = playUrl.split("\$\$\$")
        // An out-of-range sourceIndex falls back to the first source, so a bad index still yields
        // episodes instead of an empty list.
        val targetSource = sources.getOrNull(sourceIndex) ?: sources.getOrNull(0) ?: playUrl
        
        // 获取播放来源名称（用于确定URL前缀）
        val playFromList = playFrom?.split("\$\$\$")
        // Names are matched to sources by the same index, with their own fallback to the first
        // name; a null playFrom leaves no prefix.
        val currentPlayFrom = playFromList?.getOrNull(sourceIndex) ?: playFromList?.getOrNull(0) ?: playFrom
        
        // 判断是否为 lzm3u8 源
        val urlPrefix = if (currentPlayFrom?.contains("lzm3u8") == true) {
            "https://parser.example/parse/v/lzm3u8.php?url="
        } else {
            null
        }
        
        // 分割剧集
        val episodes = targetSource.split("#")
        episodes.forEachIndexed { index, episode ->
            val trimmedEpisode = episode.trim()
            if (trimmedEpisode.isEmpty()) return@forEachIndexed
            val parts = trimmedEpisode.split("$")
            
            // 支持两种格式：
            // 1. 格式 "剧集名$URL" - 有 $ 分隔符
            // 2. 格式 "URL" - 只有链接，自动生成剧集名
            val episodeName: String
            val rawUrl: String
            // Only the text between the first and second "$" is used as the URL; any later "$"
            // parts are ignored.
            if (parts.size >= 2 && parts[1].trim().isNotEmpty()) {
                // 格式1：有剧集名和分隔符
                val rawEpisodeName = parts[0].trim()
                // The index counts every "#" segment, including skipped blank ones, so "a$u1##b"
                // names nothing missing but "$u1##$u2" gives 第1集 and 第3集.
                episodeName = if (rawEpisodeName.isEmpty()) {
                    "第${index + 1}集"
                } else {
                    rawEpisodeName
                }
                
                rawUrl = parts[1].trim()
            } else {
                // 格式2：只有URL，自动生成剧集名
                episodeName = "第${index + 1}集"
                rawUrl = parts[0].trim()
            }
            
            // Segments without a usable URL are dropped rather than kept as empty entries.
            if (rawUrl.isNotEmpty()) {
                // 如果需要添加前缀且URL不以前缀开头
                val finalUrl = if (urlPrefix != null && !rawUrl.startsWith(urlPrefix)) {
                    urlPrefix + rawUrl
                } else {
                    rawUrl
                }
                
                urls.add(PlayUrl(
                    name = episodeName,
                    url = finalUrl
                ))
            }
        }
        
        return urls
    }
    
    /**
     * 获取演员列表
     */
    val actorList: List<String>
        get() = actor?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    
    /**
     * 获取导演列表
     */
    val directorList: List<String>
        get() = director?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
