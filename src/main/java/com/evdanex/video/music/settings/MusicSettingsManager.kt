/*
 * Keeps the music download and playback preferences in one private SharedPreferences file. Each
 * setting is exposed as a property or a getter/setter pair that reads with a built-in default and
 * writes through apply(). Callers get one process-wide instance from getInstance, which stores the
 * application context. A missing key always reads as its default, and the download path falls back
 * further to a directory computed at read time. resetToDefaults writes every key back in one
 * batch, so any new key has to be added there as well as to its own property.
 */
package com.evdanex.video.music.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment

/**
 * 音乐下载设置管理器
 *
 * 使用 SharedPreferences 存储音乐下载相关的设置
 */
class MusicSettingsManager private constructor(private val context: Context) {

    companion object {
        /**
         * Name of the preference file. Changing it leaves the values stored under the old name
         * unread, so every setting would read as its default.
         */
        const val PREFS_NAME = "music_download_settings"

        // Keys
        const val KEY_DOWNLOAD_CONCURRENT_COUNT = "download_concurrent_count"
        const val KEY_DOWNLOAD_PATH = "download_path"
        const val KEY_DOWNLOAD_FORMAT = "download_format"
        const val KEY_IGNORE_ACCOMPANIMENT = "ignore_accompaniment"
        const val KEY_ACCOMPANIMENT_REGEX = "accompaniment_regex"
        const val KEY_REMOVE_SPECIAL_CHARS = "remove_special_chars"
        const val KEY_SPECIAL_CHARS_TO_REMOVE = "special_chars_to_remove"
        const val KEY_FILE_NAME_TEMPLATE = "file_name_template"
        const val KEY_NETEASE_API_URLS = "netease_api_urls"
        const val KEY_NETEASE_USE_EXTENDED_DOWNLOAD = "netease_use_extended_download"
        const val KEY_NETEASE_EXTENDED_DOWNLOAD_URL = "netease_extended_download_url"
        const val KEY_CAR_BLUETOOTH_LYRICS = "car_bluetooth_lyrics"
        const val KEY_AUTO_PLAY_ON_APP_OPEN = "auto_play_on_app_open"
        const val KEY_PAUSE_MUSIC_ON_VIDEO_PLAY = "pause_music_on_video_play"

        // 默认值
        const val DEFAULT_DOWNLOAD_CONCURRENT_COUNT = 5
        /**
         * The bounds are applied both when a value is stored and when it is read, so a stored 0
         * comes back as 1 and a stored 45 as 30.
         */
        const val MIN_CONCURRENT_COUNT = 1
        const val MAX_CONCURRENT_COUNT = 30
        /**
         * An empty path means "unset". downloadPath treats it as a signal to compute the default
         * directory, not as a real location.
         */
        const val DEFAULT_DOWNLOAD_PATH = ""
        const val DEFAULT_DOWNLOAD_FORMAT = "FLAC"
        const val DEFAULT_IGNORE_ACCOMPANIMENT = true
        /**
         * Three alternatives joined by |, so a title containing any one of them matches the whole
         * pattern.
         */
        const val DEFAULT_ACCOMPANIMENT_REGEX = "(伴奏)|(录音)|(片段)"
        const val DEFAULT_REMOVE_SPECIAL_CHARS = true
        /**
         * After Kotlin escapes this is nine characters: * ? : | " \ / < >.
         */
        const val DEFAULT_SPECIAL_CHARS_TO_REMOVE = "*?:|\"\\/<>"
        /**
         * The \$ escapes stop Kotlin string templating, so the stored default keeps the literal
         * ${artists}, ${album} and ${musicName} placeholders.
         */
        const val DEFAULT_FILE_NAME_TEMPLATE = "\${artists}/\${album}/\${musicName} - \${artists}"
        /**
         * Several base addresses joined by semicolons in one string. The setter stores whatever
         * string it is given, so splitting it is left to whoever reads neteaseApiUrls.
         */
        const val DEFAULT_NETEASE_API_URLS = "https://api1.example;http://203.0.113.10:3005;https://api2.example;https://api3.example/music;http://api4.example:3000;https://api5.example;https://api6.example;https://api7.example;https://api8.example;http://api9.example:3000"
        const val DEFAULT_NETEASE_USE_EXTENDED_DOWNLOAD = true
        const val DEFAULT_NETEASE_EXTENDED_DOWNLOAD_URL = "https://download.example/api.php"

        // 支持的格式
        const val FORMAT_FLAC = "FLAC"
        const val FORMAT_MP3 = "MP3"
        const val FORMAT_AUTO = "AUTO"

        /**
         * Volatile makes a fully built instance visible to other threads without locking, which
         * the unlocked first check in getInstance relies on.
         */
        @Volatile
        private var instance: MusicSettingsManager? = null

        /**
         * Double-checked locking: once the instance is set, the fast path skips the lock. The
         * second null check inside synchronized stops two threads that both saw null from building
         * two managers.
         */
        fun getInstance(context: Context): MusicSettingsManager {
            return instance ?: synchronized(this) {
                // The application context is stored instead of the passed one, so the singleton
                // never keeps an Activity alive.
                instance ?: MusicSettingsManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Opened once per instance, and with a single instance every property shares this one file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 下载并发数
     */
    var downloadConcurrentCount: Int
        get() = prefs.getInt(KEY_DOWNLOAD_CONCURRENT_COUNT, DEFAULT_DOWNLOAD_CONCURRENT_COUNT)
            .coerceIn(MIN_CONCURRENT_COUNT, MAX_CONCURRENT_COUNT)
        set(value) {
            // Clamped on write as well, so setting 100 stores 30.
            prefs.edit().putInt(KEY_DOWNLOAD_CONCURRENT_COUNT, value.coerceIn(MIN_CONCURRENT_COUNT, MAX_CONCURRENT_COUNT)).apply()
        }

    /**
     * 下载路径（未设置时返回默认目录）
     */
    var downloadPath: String
        get() {
            // getString is declared nullable, hence the elvis fallback to the empty default.
            val customPath = prefs.getString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH) ?: DEFAULT_DOWNLOAD_PATH
            // A non-empty custom path is returned as is, without checking that it exists.
            // Otherwise getExternalFilesDir can return null when external storage is unavailable,
            // and then the fixed path string is returned.
            return if (customPath.isNotEmpty()) {
                customPath
            } else {
                // 默认使用应用专属外部存储目录
                context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.resolve("EvdaNex")?.absolutePath
                    ?: "/storage/emulated/0/Download/AiTouTou/Music"
            }
        }
        set(value) {
            // Storing an empty string sends the getter back to the computed default directory.
            prefs.edit().putString(KEY_DOWNLOAD_PATH, value).apply()
        }

    /**
     * 下载格式
     */
    var downloadFormat: String
        get() = prefs.getString(KEY_DOWNLOAD_FORMAT, DEFAULT_DOWNLOAD_FORMAT) ?: DEFAULT_DOWNLOAD_FORMAT
        set(value) {
            // The value is stored as given, with no check against the FORMAT_ constants.
            prefs.edit().putString(KEY_DOWNLOAD_FORMAT, value).apply()
        }

    /**
     * 是否忽略伴奏/录音片段
     */
    var isIgnoreAccompaniment: Boolean
        get() = prefs.getBoolean(KEY_IGNORE_ACCOMPANIMENT, DEFAULT_IGNORE_ACCOMPANIMENT)
        set(value) {
            prefs.edit().putBoolean(KEY_IGNORE_ACCOMPANIMENT, value).apply()
        }

    /**
     * 伴奏/录音正则表达式
     */
    var accompanimentRegex: String
        get() = prefs.getString(KEY_ACCOMPANIMENT_REGEX, DEFAULT_ACCOMPANIMENT_REGEX) ?: DEFAULT_ACCOMPANIMENT_REGEX
        set(value) {
            prefs.edit().putString(KEY_ACCOMPANIMENT_REGEX, value).apply()
        }

    /**
     * 是否删除特殊符号
     */
    var isRemoveSpecialChars: Boolean
        get() = prefs.getBoolean(KEY_REMOVE_SPECIAL_CHARS, DEFAULT_REMOVE_SPECIAL_CHARS)
        set(value) {
            prefs.edit().putBoolean(KEY_REMOVE_SPECIAL_CHARS, value).apply()
        }

    /**
     * 需要删除的特殊符号
     */
    var specialCharsToRemove: String
        get() = prefs.getString(KEY_SPECIAL_CHARS_TO_REMOVE, DEFAULT_SPECIAL_CHARS_TO_REMOVE) ?: DEFAULT_SPECIAL_CHARS_TO_REMOVE
        set(value) {
            prefs.edit().putString(KEY_SPECIAL_CHARS_TO_REMOVE, value).apply()
        }

    /**
     * 文件名模板
     * 支持占位符: ${artists}, ${album}, ${musicName}
     */
    var fileNameTemplate: String
        get() = prefs.getString(KEY_FILE_NAME_TEMPLATE, DEFAULT_FILE_NAME_TEMPLATE) ?: DEFAULT_FILE_NAME_TEMPLATE
        set(value) {
            prefs.edit().putString(KEY_FILE_NAME_TEMPLATE, value).apply()
        }

    /**
     * 网易云音乐API下载地址列表（分号分隔）
     */
    var neteaseApiUrls: String
        get() = prefs.getString(KEY_NETEASE_API_URLS, DEFAULT_NETEASE_API_URLS) ?: DEFAULT_NETEASE_API_URLS
        set(value) {
            prefs.edit().putString(KEY_NETEASE_API_URLS, value).apply()
        }

    /**
     * 网易云音乐是否使用扩展下载
     */
    var isNeteaseUseExtendedDownload: Boolean
        get() = prefs.getBoolean(KEY_NETEASE_USE_EXTENDED_DOWNLOAD, DEFAULT_NETEASE_USE_EXTENDED_DOWNLOAD)
        set(value) {
            prefs.edit().putBoolean(KEY_NETEASE_USE_EXTENDED_DOWNLOAD, value).apply()
        }

    /**
     * 网易云音乐扩展下载地址
     */
    var neteaseExtendedDownloadUrl: String
        get() = prefs.getString(KEY_NETEASE_EXTENDED_DOWNLOAD_URL, DEFAULT_NETEASE_EXTENDED_DOWNLOAD_URL) ?: DEFAULT_NETEASE_EXTENDED_DOWNLOAD_URL
        set(value) {
            prefs.edit().putString(KEY_NETEASE_EXTENDED_DOWNLOAD_URL, value).apply()
        }

    /**
     * 车机蓝牙歌词开关
     */
    var isCarBluetoothLyricsEnabled: Boolean
        get() = prefs.getBoolean(KEY_CAR_BLUETOOTH_LYRICS, true)
        set(value) {
            // The default true is a literal here and again in resetToDefaults, so the two must be
            // kept equal.
            prefs.edit().putBoolean(KEY_CAR_BLUETOOTH_LYRICS, value).apply()
        }

    /**
     * 车机蓝牙歌词显示开关
     */
    fun useCarBluetoothTitleAsLyric(): Boolean {
        // This key is a string literal with no constant. resetToDefaults writes the same literal,
        // so renaming one without the other leaves this setting untouched by a reset.
        return prefs.getBoolean("use_car_bluetooth_title_as_lyric", true)
    }

    /**
     * 设置车机蓝牙歌词显示开关
     */
    fun setUseCarBluetoothTitleAsLyric(value: Boolean) {
        prefs.edit().putBoolean("use_car_bluetooth_title_as_lyric", value).apply()
    }

    /**
     * 打开APP自动播放音乐开关
     */
    var isAutoPlayOnAppOpen: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PLAY_ON_APP_OPEN, false)
        set(value) {
            // Defaults to false, so auto play stays off until it is enabled. resetToDefaults also
            // writes false.
            prefs.edit().putBoolean(KEY_AUTO_PLAY_ON_APP_OPEN, value).apply()
        }

    /**
     * 视频播放自动暂停音乐开关
     */
    var isPauseMusicOnVideoPlay: Boolean
        get() = prefs.getBoolean(KEY_PAUSE_MUSIC_ON_VIDEO_PLAY, true)
        set(value) {
            // The default true is repeated as a literal in resetToDefaults.
            prefs.edit().putBoolean(KEY_PAUSE_MUSIC_ON_VIDEO_PLAY, value).apply()
        }

    /**
     * 重置为默认设置
     */
    fun resetToDefaults() {
        // Every put goes into one editor and a single apply() at the end commits them together.
        // Reads through this prefs object see the new values once apply returns, while the disk
        // write happens in the background.
        prefs.edit().apply {
            putInt(KEY_DOWNLOAD_CONCURRENT_COUNT, DEFAULT_DOWNLOAD_CONCURRENT_COUNT)
            // Writing the empty path re-enables the computed default directory rather than storing
            // a concrete location.
            putString(KEY_DOWNLOAD_PATH, DEFAULT_DOWNLOAD_PATH)
            putString(KEY_DOWNLOAD_FORMAT, DEFAULT_DOWNLOAD_FORMAT)
            putBoolean(KEY_IGNORE_ACCOMPANIMENT, DEFAULT_IGNORE_ACCOMPANIMENT)
            putString(KEY_ACCOMPANIMENT_REGEX, DEFAULT_ACCOMPANIMENT_REGEX)
            putBoolean(KEY_REMOVE_SPECIAL_CHARS, DEFAULT_REMOVE_SPECIAL_CHARS)
            putString(KEY_SPECIAL_CHARS_TO_REMOVE, DEFAULT_SPECIAL_CHARS_TO_REMOVE)
            putString(KEY_FILE_NAME_TEMPLATE, DEFAULT_FILE_NAME_TEMPLATE)
            putString(KEY_NETEASE_API_URLS, DEFAULT_NETEASE_API_URLS)
            putBoolean(KEY_NETEASE_USE_EXTENDED_DOWNLOAD, DEFAULT_NETEASE_USE_EXTENDED_DOWNLOAD)
            putString(KEY_NETEASE_EXTENDED_DOWNLOAD_URL, DEFAULT_NETEASE_EXTENDED_DOWNLOAD_URL)
            // These four values are literals that must match the defaults hard-coded in their own
            // getters.
            putBoolean(KEY_CAR_BLUETOOTH_LYRICS, true)
            putBoolean(KEY_AUTO_PLAY_ON_APP_OPEN, false)
            putBoolean(KEY_PAUSE_MUSIC_ON_VIDEO_PLAY, true)
            putBoolean("use_car_bluetooth_title_as_lyric", true)
            apply()
        }
    }
}
