package com.evdanex.video.utils

import android.webkit.CookieManager
import kotlin.jvm.JvmStatic

/**
 * Cookie 工具类
 * 用于管理 WebView Cookie 操作
 */
object CookieUtils {
    private const val MACCMS_URL = "https://v.site.example/"
    private const val COOKIE_USER_ID = "user_id"
    private const val COOKIE_USER_CHECK = "user_check"

    @JvmStatic
    fun clearMacCmsSessionCookies() {
        val cookieManager = CookieManager.getInstance()
        
        // 获取当前所有 Cookie
        val allCookies = cookieManager.getCookie(MACCMS_URL)
        
        // 逐个删除会话 Cookie
        // 使用 Set-Cookie 方式设置 Max-Age=0 实现删除
        val cookiesToDelete = mutableListOf<String>()
        
        // CookieManager returns cookies as "name=value; name=value". A null result means nothing
        // is deleted, though flush still runs.
        allCookies?.split("; ")?.forEach { cookieStr ->
            val name = cookieStr.substringBefore("=").trim()
            // Only these two cookies are expired; every other cookie for the site is kept.
            if (name == COOKIE_USER_ID || name == COOKIE_USER_CHECK) {
                cookiesToDelete.add(name)
            }
        }
        
        // 对每个 Cookie 执行删除操作
        cookiesToDelete.forEach { name ->
            // 使用多种方式确保删除
            // 1. 通过 setCookie 设置空值并过期
            cookieManager.setCookie(MACCMS_URL, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/")
            // 2. 也尝试带 Domain 的形式
            cookieManager.setCookie(MACCMS_URL, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=v.site.example; Path=/")
        }
        
        // 立即同步
        cookieManager.flush()
    }
}
