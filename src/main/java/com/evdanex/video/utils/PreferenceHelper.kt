/*
 * Wraps one private SharedPreferences file that holds a short search history and the signed-in
 * user's profile fields. Every write uses apply(), so the change reaches memory at once and disk
 * in the background.
 */
package com.evdanex.video.utils

import android.content.Context
import android.content.SharedPreferences

class PreferenceHelper(context: Context) {

    companion object {
        private const val PREF_NAME = "evdanex_video_prefs"
        private const val KEY_SEARCH_HISTORY = "search_history"
        /**
         * The number of history entries kept, newest first.
         */
        private const val KEY_MAX_HISTORY = 5
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_AVATAR = "user_avatar"
        private const val KEY_LOGIN_TIME = "login_time"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getSearchHistory(): List<String> {
        val historyStr = prefs.getString(KEY_SEARCH_HISTORY, "") ?: ""
        return if (historyStr.isEmpty()) {
            emptyList()
        } else {
            // Empty pieces are dropped, so a stray comma adds no blank entry.
            historyStr.split(",").filter { it.isNotEmpty() }
        }
    }

    /**
     * Moves an existing keyword to the front instead of storing it twice, then keeps only the
     * first five. For example, history [b, a, c] plus a becomes [a, b, c].
     */
    fun addSearchHistory(keyword: String) {
        val currentHistory = getSearchHistory().toMutableList()
        
        currentHistory.remove(keyword)
        
        currentHistory.add(0, keyword)
        
        val limitedHistory = currentHistory.take(KEY_MAX_HISTORY)
        
        prefs.edit()
            .putString(KEY_SEARCH_HISTORY, limitedHistory.joinToString(","))
            .apply()
    }

    fun clearSearchHistory() {
        prefs.edit().remove(KEY_SEARCH_HISTORY).apply()
    }

    /**
     * Missing values read as 0, an empty string or 0L, so after clearUser the fields show these
     * defaults.
     */
    var userId: Int
        get() = prefs.getInt(KEY_USER_ID, 0)
        set(userId) {
            prefs.edit().putInt(KEY_USER_ID, userId).apply()
        }

    var userName: String
        get() = prefs.getString(KEY_USER_NAME, "") ?: ""
        set(userName) {
            prefs.edit().putString(KEY_USER_NAME, userName).apply()
        }

    var userEmail: String
        get() = prefs.getString(KEY_USER_EMAIL, "") ?: ""
        set(email) {
            prefs.edit().putString(KEY_USER_EMAIL, email).apply()
        }

    var userAvatar: String
        get() = prefs.getString(KEY_USER_AVATAR, "") ?: ""
        set(avatar) {
            prefs.edit().putString(KEY_USER_AVATAR, avatar).apply()
        }

    var loginTime: Long
        get() = prefs.getLong(KEY_LOGIN_TIME, 0L)
        set(time) {
            prefs.edit().putLong(KEY_LOGIN_TIME, time).apply()
        }

    /**
     * Removes only the user keys, so the search history survives logout.
     */
    fun clearUser() {
        prefs.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_AVATAR)
            .remove(KEY_LOGIN_TIME)
            .apply()
    }

    /**
     * Counts as logged in only when both the stored id and the stored login time are positive.
     * Either one at its default of 0 reads as logged out.
     */
    fun isLoggedIn(): Boolean {
        return userId > 0 && loginTime > 0
    }
}
