/*
 * Sorts a share or download link into a short type key, then maps that key to a display label and
 * to an ARGB color. getLinkType produces the key, and getDiskTypeName and getDiskTypeColor take
 * that same key. So the three when blocks must spell every key identically. Anything unmatched
 * becomes "others", which both lookups handle in their else branches.
 */
package com.evdanex.video.utils

import java.util.regex.Pattern

object PanLinkTypeUtil {

    /**
     * getLinkType calls find(), so each pattern only has to occur somewhere in the string, and a
     * link inside surrounding text still matches. Dots in host names are escaped so they match
     * only a literal dot.
     */
    private val BAIDU_PATTERN = Pattern.compile("https?://pan\\.baidu\\.com/s/[a-zA-Z0-9_-]+", Pattern.CASE_INSENSITIVE)
    private val QUARK_PATTERN = Pattern.compile("https?://pan\\.quark\\.cn/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val ALIYUN_PATTERN = Pattern.compile("https?://(?:www\\.)?(?:alipan|aliyundrive)\\.com/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val TIANYI_PATTERN = Pattern.compile("https?://cloud\\.189\\.cn/t/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val UC_PATTERN = Pattern.compile("https?://drive\\.uc\\.cn/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val PAN123_PATTERN = Pattern.compile("https?://(?:www\\.)?123(?:684|865|685|912|pan|592)\\.(?:com|cn)/s/[a-zA-Z0-9_-]+", Pattern.CASE_INSENSITIVE)
    private val PAN115_PATTERN = Pattern.compile("https?://(?:115\\.com|115cdn\\.com|anxia\\.com)/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val XUNLEI_PATTERN = Pattern.compile("https?://pan\\.xunlei\\.com/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val GUANGYA_PATTERN = Pattern.compile("https?://(?:www\\.)?guangyapan\\.com/s/[a-zA-Z0-9_-]+", Pattern.CASE_INSENSITIVE)
    private val PIKPAK_PATTERN = Pattern.compile("https?://mypikpak\\.com/s/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val MAGNET_PATTERN = Pattern.compile("magnet:\\?xt=urn:btih:[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE)
    private val ED2K_PATTERN = Pattern.compile("ed2k://\\|file\\|[^|]+\\|\\d+\\|[A-Fa-f0-9]+", Pattern.CASE_INSENSITIVE)
    /**
     * Accepts three host forms. The path class allows slashes plus query and fragment characters,
     * so a whole share URL is captured.
     */
    private val MOBILE_PATTERN = Pattern.compile("https?://(?:(?:www\\.)?yun\\.139\\.com/shareweb|(?:www\\.)?caiyun\\.139\\.com|caiyun\\.feixin\\.10086\\.cn)/[a-zA-Z0-9/\\?#=]+", Pattern.CASE_INSENSITIVE)

    fun getLinkType(url: String): String {
        // The lowercase copy is used only by the substring fallbacks, because the patterns are
        // already case-insensitive and run on the original text.
        val lowerUrl = url.lowercase()
        // Branches are tried top to bottom and the first hit wins, so order settles overlaps: text
        // that contains hosts from two branches gets the earlier one. Each branch also accepts the
        // bare host as a substring, so a host-only link without a /s/ path still gets its type.
        return when {
            BAIDU_PATTERN.matcher(url).find() || lowerUrl.contains("pan.baidu.com") -> "baidu"
            QUARK_PATTERN.matcher(url).find() || lowerUrl.contains("pan.quark.cn") -> "quark"
            ALIYUN_PATTERN.matcher(url).find() || lowerUrl.contains("alipan.com") || lowerUrl.contains("aliyundrive.com") -> "aliyun"
            TIANYI_PATTERN.matcher(url).find() || lowerUrl.contains("cloud.189.cn") -> "tianyi"
            UC_PATTERN.matcher(url).find() || lowerUrl.contains("drive.uc.cn") -> "uc"
            MOBILE_PATTERN.matcher(url).find() || lowerUrl.contains("yun.139.com") || lowerUrl.contains("caiyun.139.com") || lowerUrl.contains("caiyun.feixin.10086.cn") -> "mobile"
            PAN115_PATTERN.matcher(url).find() || lowerUrl.contains("115.com") || lowerUrl.contains("115cdn.com") || lowerUrl.contains("anxia.com") -> "115"
            PAN123_PATTERN.matcher(url).find() || lowerUrl.contains("123684.com") || lowerUrl.contains("123685.com") || lowerUrl.contains("123pan.com") -> "123"
            XUNLEI_PATTERN.matcher(url).find() || lowerUrl.contains("pan.xunlei.com") -> "xunlei"
            GUANGYA_PATTERN.matcher(url).find() || lowerUrl.contains("guangyapan.com") -> "guangya"
            PIKPAK_PATTERN.matcher(url).find() || lowerUrl.contains("mypikpak.com") -> "pikpak"
            // The scheme-prefix fallbacks classify any string starting with magnet: or ed2k:, even
            // when the hash or field layout fails the pattern.
            MAGNET_PATTERN.matcher(url).find() || lowerUrl.startsWith("magnet:") -> "magnet"
            ED2K_PATTERN.matcher(url).find() || lowerUrl.startsWith("ed2k:") -> "ed2k"
            else -> "others"
        }
    }

    /**
     * Returns the user-facing label for a key from getLinkType. Any unknown or misspelled key gets
     * the generic label.
     */
    fun getDiskTypeName(type: String): String {
        return when (type) {
            "baidu" -> "百度网盘"
            "quark" -> "夸克网盘"
            "aliyun" -> "阿里云盘"
            "tianyi" -> "天翼云盘"
            "uc" -> "UC网盘"
            "mobile" -> "移动云盘"
            "115" -> "115网盘"
            "123" -> "123网盘"
            "xunlei" -> "迅雷网盘"
            "guangya" -> "光鸭云盘"
            "pikpak" -> "PikPak"
            "magnet" -> "磁力链接"
            "ed2k" -> "电驴链接"
            else -> "其他网盘"
        }
    }

    /**
     * Returns a packed ARGB color Int. Kotlin types these literals as Long because the top bit is
     * set, so toInt() is needed; it gives a negative Int with the same bits.
     */
    fun getDiskTypeColor(type: String): Int {
        return when (type) {
            "baidu" -> 0xFF2932E1.toInt()
            "quark" -> 0xFF00B4FF.toInt()
            "aliyun" -> 0xFF00A1E9.toInt()
            "tianyi" -> 0xFF0096FF.toInt()
            "uc" -> 0xFFFF6A00.toInt()
            "mobile" -> 0xFF0085D0.toInt()
            "115" -> 0xFFFF0000.toInt()
            "123" -> 0xFF2ECC71.toInt()
            "xunlei" -> 0xFF0099FF.toInt()
            "guangya" -> 0xFF9B59B6.toInt()
            "pikpak" -> 0xFF3498DB.toInt()
            "magnet" -> 0xFFE74C3C.toInt()
            "ed2k" -> 0xFFF39C12.toInt()
            else -> 0xFF95A5A6.toInt()
        }
    }
}
