package com.evdanex.video.utils

import java.net.URLEncoder

/**
 * Emoji 工具类
 * 提供 Emoji 检测、过滤和编码解码功能
 */
object EmojiUtils {

    /**
     * 过滤文本中的 Emoji
     * @param text 原始文本
     * @return 过滤后的文本
     */
    fun filterEmoji(text: String): String {
        if (text.isEmpty()) return text
        
        val sb = StringBuilder()
        // Works per UTF-16 unit: an emoji outside the BMP is a surrogate pair, and both halves are
        // dropped.
        for (i in text.indices) {
            val c = text[i]
            
            // 只判断明显的 Emoji 范围
            if (!isEmoji(c)) {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * 检查字符是否是 Emoji
     * @param c 字符
     * @return 是否是 Emoji
     */
    private fun isEmoji(c: Char): Boolean {
        // 明确的 Emoji Unicode 类型
        val type = Character.getType(c).toByte()
        // Whole general categories match here, so symbols such as '^' and '`' (MODIFIER_SYMBOL)
        // also count as emoji.
        if (type == Character.SURROGATE.toByte()) return true
        if (type == Character.OTHER_SYMBOL.toByte()) return true
        if (type == Character.MODIFIER_SYMBOL.toByte()) return true
        
        // 常见的 Emoji Unicode 范围（只包括明显的 emoji 范围）
        val codePoint = c.toInt()
        
        // U+1F600 - U+1F64F 表情符号
        if (codePoint in 0x1F600..0x1F64F) return true
        
        // U+1F300 - U+1F5FF 杂项符号和象形文字
        if (codePoint in 0x1F300..0x1F5FF) return true
        
        // U+1F680 - U+1F6FF 运输和地图符号
        if (codePoint in 0x1F680..0x1F6FF) return true
        
        // U+1F1E0 - U+1F1FF 区域指示符号
        if (codePoint in 0x1F1E0..0x1F1FF) return true
        
        // U+2600 - U+26FF 杂项符号
        if (c in '\u2600'..'\u26FF') return true
        
        // U+2700 - U+27BF 装饰符号
        if (c in '\u2700'..'\u27BF') return true
        
        // U+1F900 - U+1F9FF 补充符号和象形文字
        if (codePoint in 0x1F900..0x1F9FF) return true
        
        return false
    }

    /**
     * URL 编码
     * @param text 原始文本
     * @return 编码后的文本
     */
    fun encodeForUrl(text: String): String {
        return try {
            // Form encoding in UTF-8: a space becomes "+". On failure the text is returned
            // unchanged.
            URLEncoder.encode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
    }

    /**
     * URL 解码
     * @param text 原始文本
     * @return 解码后的文本
     */
    fun decodeFromUrl(text: String): String {
        return try {
            java.net.URLDecoder.decode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
    }

    /**
     * 提交前的内容处理
     * @param text 原始文本
     * @return 处理后的文本
     */
    fun sanitizeForSubmit(text: String): String {
        // 进行 URL 编码（保留 Emoji）
        return encodeForUrl(text)
    }

    /**
     * 过滤 Emoji 后进行 URL 编码（用于提交）
     * @param text 原始文本
     * @return 处理后的文本
     */
    fun sanitizeForSubmitFilterEmoji(text: String): String {
        // 先过滤 Emoji，再进行 URL 编码
        return encodeForUrl(filterEmoji(text))
    }

    /**
     * 清理文本（去除 HTML 标签和控制字符）
     * @param text 原始文本
     * @return 清理后的文本
     */
    fun sanitizeForDisplay(text: String): String {
        // 去除 HTML 标签
        val noHtml = text.replace(Regex("<[^>]*>"), "")
        // 去除控制字符
        val sb = StringBuilder()
        for (c in noHtml) {
            val code = c.code
            // Tab (0x09), LF (0x0A) and CR (0x0D) are kept; other C0 control characters are
            // removed.
            if (code !in 0x00..0x08 && 
                code !in 0x0B..0x0C && 
                code !in 0x0E..0x1F) {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * 检查文本是否包含 Emoji
     * @param text 文本
     * @return 是否包含 Emoji
     */
    fun containsEmoji(text: String): Boolean {
        for (c in text) {
            // Any surrogate unit counts, so any character outside the BMP makes this true.
            if (isEmoji(c)) {
                return true
            }
        }
        return false
    }

    /**
     * 检查文本是否只包含 Emoji（允许空白字符）
     * @param text 文本
     * @return 是否只有 Emoji
     */
    fun isOnlyEmoji(text: String): Boolean {
        // Empty text is false, but whitespace-only text passes the loop and returns true.
        if (text.isEmpty()) return false
        for (c in text) {
            if (!isEmoji(c) && !c.isWhitespace()) {
                return false
            }
        }
        return true
    }
}
