/*
 * Keeps the video settings and the login fields in one private SharedPreferences file, reached
 * through a lazily created process-wide instance. Each getter reads its key with a fixed default,
 * so a missing key returns the same value that resetToDefaults writes. Each setter saves one key
 * with apply. getGithubProxyServerList turns the stored multi-line text into a cleaned list of
 * entries.
 */
package com.evdanex.video.ui.migu.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 咪咕TV设置管理器
 */
class MiguTvSettingsManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREFS_NAME = "migu_tv_settings"

        // 设置Key
        const val KEY_GITHUB_PROXY_SERVERS = "github_proxy_servers"
        const val KEY_RATE_TYPE = "rate_type"
        const val KEY_ENABLE_HDR = "enable_hdr"
        const val KEY_ENABLE_H265 = "enable_h265"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_TOKEN = "user_token"

        // 默认值
        const val DEFAULT_GITHUB_PROXY_SERVERS = "https://gh-proxy.org\nhttps://edgeone.gh-proxy.org\nhttps://gh-proxy.com\nhttps://hk.gh-proxy.org\nhttps://cdn.gh-proxy.org"
        // This equals the second value in the activity's rateValues list.
        const val DEFAULT_RATE_TYPE = 3  // 高清
        const val DEFAULT_ENABLE_HDR = false
        const val DEFAULT_ENABLE_H265 = false

        // Volatile makes the instance written inside the lock visible to the first, unlocked check
        // in getInstance.
        @Volatile
        private var instance: MiguTvSettingsManager? = null

        fun getInstance(context: Context): MiguTvSettingsManager {
            // This uses double-checked locking: once the instance exists the fast path skips the
            // lock, and the second check inside synchronized stops two threads from each building
            // one.
            return instance ?: synchronized(this) {
                // Using applicationContext means the singleton never holds on to the activity that
                // first called it.
                instance ?: MiguTvSettingsManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // ========== GitHub代理服务器 ==========

    fun getGithubProxyServers(): String {
        // The elvis fallback keeps the return value non-null even if getString yields null.
        return prefs.getString(KEY_GITHUB_PROXY_SERVERS, DEFAULT_GITHUB_PROXY_SERVERS) ?: DEFAULT_GITHUB_PROXY_SERVERS
    }

    fun setGithubProxyServers(servers: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        prefs.edit().putString(KEY_GITHUB_PROXY_SERVERS, servers).apply()
    }

    fun getGithubProxyServerList(): List<String> {
        // This accepts both line endings, trims each entry and drops blank ones; for example,
        // "a\r\n\n b " becomes [a, b].
        return getGithubProxyServers()
            .split("\n", "\r\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    // ========== 视频清晰度 ==========

    fun getRateType(): Int {
        return prefs.getInt(KEY_RATE_TYPE, DEFAULT_RATE_TYPE)
    }

    fun setRateType(rateType: Int) {
        prefs.edit().putInt(KEY_RATE_TYPE, rateType).apply()
    }

    // ========== HDR开关 ==========

    fun isEnableHDR(): Boolean {
        return prefs.getBoolean(KEY_ENABLE_HDR, DEFAULT_ENABLE_HDR)
    }

    fun setEnableHDR(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLE_HDR, enabled).apply()
    }

    // ========== H265开关 ==========

    fun isEnableH265(): Boolean {
        return prefs.getBoolean(KEY_ENABLE_H265, DEFAULT_ENABLE_H265)
    }

    fun setEnableH265(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLE_H265, enabled).apply()
    }

    // ========== 用户登录信息 ==========

    fun getUserId(): String {
        // This returns an empty string when the key is missing, the same value that
        // resetToDefaults writes.
        return prefs.getString(KEY_USER_ID, "") ?: ""
    }

    fun setUserId(userId: String) {
        prefs.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserToken(): String {
        return prefs.getString(KEY_USER_TOKEN, "") ?: ""
    }

    fun setUserToken(token: String) {
        prefs.edit().putString(KEY_USER_TOKEN, token).apply()
    }

    // ========== 工具方法 ==========

    /**
     * 重置为默认值
     */
    fun resetToDefaults() {
        // All six keys go into one editor, so they are applied together, and the login fields are
        // cleared along with the settings.
        prefs.edit().apply {
            putString(KEY_GITHUB_PROXY_SERVERS, DEFAULT_GITHUB_PROXY_SERVERS)
            putInt(KEY_RATE_TYPE, DEFAULT_RATE_TYPE)
            putBoolean(KEY_ENABLE_HDR, DEFAULT_ENABLE_HDR)
            putBoolean(KEY_ENABLE_H265, DEFAULT_ENABLE_H265)
            putString(KEY_USER_ID, "")
            putString(KEY_USER_TOKEN, "")
            apply()
        }
    }
}
