/*
 * Builds download file paths for a Music by filling the ${musicName}, ${artists} and ${album}
 * placeholders in a template, collapsing repeated slashes, trimming outer slashes and dropping "."
 * and ".." segments. The four-argument generateFileName also strips chosen characters from each
 * segment. The getDownloadPath overloads resolve that relative name against a base directory. The
 * settings-based methods read the path, template and character options from MusicSettingsManager.
 */
package com.evdanex.video.music.utils

import com.evdanex.video.music.settings.MusicSettingsManager
import java.io.File

/**
 * 音乐文件工具
 */
object MusicFileUtils {

    /**
     * 根据模板生成文件名
     * @param music 音乐信息
     * @param template 模板字符串，如 "${'$'}{artists}/${'$'}{album}/${'$'}{musicName}" 或 "${'$'}{musicName}"
     * @return 生成的文件名（相对路径）
     */
    fun generateFileName(music: Music, template: String): String {
        // Placeholders are replaced in sequence, so a musicName containing "${album}" text is
        // itself substituted. Example: "${artists}//${album}/${musicName}" with artists "A", album
        // "" and name "S" gives "A///S", which becomes "A/S".
        return template
            .replace("\${musicName}", music.musicName)
            .replace("\${artists}", music.artists)
            .replace("\${album}", music.album)
            .trim().replace(Regex("/{2,}"), "/").trim('/')
            .split("/")
            .filter { !isDotSegment(it) }
            .joinToString("/")
    }

    private fun isDotSegment(segment: String): Boolean {
        return segment == "." || segment == ".."
    }

    /**
     * 根据模板生成文件名并清理特殊字符
     * @param music 音乐信息
     * @param template 模板字符串
     * @param removeSpecialChars 是否移除特殊字符
     * @param specialChars 要移除的特殊字符字符串
     * @return 生成的文件名（相对路径）
     */
    fun generateFileName(
        music: Music,
        template: String,
        removeSpecialChars: Boolean,
        specialChars: String
    ): String {
        val fileName = generateFileName(music, template)
        // Backslashes are also split here, so they become "/" separators. Segments left empty by
        // removal are dropped. Dot segments are filtered again because removal can create them:
        // removing "x" from ".x." leaves "..".
        return if (removeSpecialChars && specialChars.isNotEmpty()) {
            // 对文件名的每个部分（用/分隔）分别处理特殊字符
            fileName.split("/", "\\").map { comp ->
                MusicStringUtils.removeSpecialCharacters(comp, specialChars)
            }.filter { it.isNotEmpty() && !isDotSegment(it) }.joinToString("/")
        } else {
            fileName
        }
    }

    /**
     * 组合基础路径和生成的文件名
     * @param basePath 基础路径，如 "/sdcard/Music"
     * @param music 音乐信息
     * @param template 文件名模板
     * @return 完整的文件路径
     */
    fun getDownloadPath(basePath: String, music: Music, template: String): String {
        val fileName = generateFileName(music, template)
        // absolutePath resolves a relative basePath against the process working directory.
        val path = File(basePath, fileName)
        return path.absolutePath
    }

    /**
     * 获取下载路径（带特殊字符清理）
     */
    fun getDownloadPath(
        basePath: String,
        music: Music,
        template: String,
        removeSpecialChars: Boolean,
        specialChars: String
    ): String {
        val fileName = generateFileName(music, template, removeSpecialChars, specialChars)
        val path = File(basePath, fileName)
        return path.absolutePath
    }

    /**
     * 获取完整下载路径（使用设置管理器）
     */
    fun getDownloadPath(music: Music, settingsManager: MusicSettingsManager): String {
        return getDownloadPath(
            settingsManager.downloadPath,
            music,
            settingsManager.fileNameTemplate,
            settingsManager.isRemoveSpecialChars,
            settingsManager.specialCharsToRemove
        )
    }

    /**
     * 获取文件名（不包含路径，用于显示）
     */
    fun getFileNameWithoutPath(music: Music, settingsManager: MusicSettingsManager): String {
        val template = settingsManager.fileNameTemplate
        // Only the template's last segment is kept, so "${artists}/${musicName}" becomes
        // "${musicName}". A "/" inside the substituted values still survives, because this path
        // neither splits the result nor removes separators.
        val fileNameTemplate = template.substringAfterLast("/")
        val removeSpecialChars = settingsManager.isRemoveSpecialChars
        val specialChars = settingsManager.specialCharsToRemove
        
        var fileName = generateFileName(music, fileNameTemplate)
        if (removeSpecialChars && specialChars.isNotEmpty()) {
            fileName = MusicStringUtils.removeSpecialCharacters(fileName, specialChars)
        }
        return fileName.trim()
    }
}
