package com.evdanex.video.music.utils

import java.util.regex.Pattern

object MusicStringUtils {
    /**
     * This matches one bracketed tail at the end that contains live, 现场, 演唱会 or concert, e.g.
     * "Song (Live)". Opening and closing brackets need not pair, and nested brackets are not
     * matched.
     */
    private val LIVE_TAIL_PATTERN: Pattern = Pattern.compile(
        "\\s*[（(\\[【][^()（）\\[\\]【】]*(?:live|现场|演唱会|concert)[^()（）\\[\\]【】]*[)）\\]】]\\s*$",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * 移除文本中的特殊字符
     * @param text 原始文本
     * @param chars 要移除的特殊字符字符串
     * @return 清理后的文本
     */
    fun removeSpecialCharacters(text: String, chars: String): String {
        if (text.isEmpty() || chars.isEmpty()) {
            return text
        }
        val sb = StringBuilder(text.length)
        for (element in text) {
            // Each char of chars is tested on its own, so order and duplicates in chars do not
            // matter.
            if (!chars.contains(element)) {
                sb.append(element)
            }
        }
        return sb.toString()
    }

    /**
     * 判断内容是否包含伴奏关键字
     * @param name 内容
     * @param regex 正则表达式
     * @return 是否包含伴奏关键字
     */
    fun isAccompaniment(name: String, regex: String): Boolean {
        if (name.isEmpty() || regex.isEmpty()) {
            return false
        }
        // An invalid regex gives false instead of throwing. find() matches anywhere in name.
        try {
            val pattern = Pattern.compile(regex)
            return pattern.matcher(name).find()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 转换文本为规范化Canonical格式
     * @param value 转换的文本
     * @return 规范的文本
     */
    fun canonicalText(value: String?): String {
        val normalized = if (value != null) value else ""
        // "  Hello   World " becomes "hello world".
        return normalized.replace(Regex("\\s+"), " ")
            .trim()
            .lowercase()
    }

    /**
     * 转换歌曲名为规范化Canonical格式
     * @param value 转换的歌曲名
     * @return 规范的歌曲名
     */
    fun canonicalName(value: String?): String {
        var normalized: String? = canonicalText(value)
        // At most four tails are stripped, e.g. "song (live) [concert]" becomes "song".
        for (i in 0..3) {
            val stripped: String? = LIVE_TAIL_PATTERN.matcher(normalized).replaceFirst("").trim()
            if (stripped == normalized) {
                break
            }
            normalized = stripped
        }
        return normalized!!
    }

    /**
     * 构建规范化id
     * @param name 歌曲名
     * @param artists 艺术家
     * @param album 专辑
     * @return 规范化id
     */
    fun buildCanonicalId(name: String?, artists: String?, album: String?): String {
        // Unlike legacyCanonicalId, this collapses whitespace and strips live tails, so the two
        // ids of one song can differ.
        return canonicalName(name) + "|" +
                canonicalText(artists) + "|" +
                canonicalText(album)
    }

    /**
     * 构建旧版本规范化id
     * @param name 歌曲名
     * @param artists 艺术家
     * @param album 专辑
     * @return 规范化id
     */
    fun legacyCanonicalId(name: String?, artists: String?, album: String?): String {
        return (name ?: "").trim().lowercase() + "|" +
                (artists ?: "").trim().lowercase() + "|" +
                (album ?: "").trim().lowercase()
    }
}
