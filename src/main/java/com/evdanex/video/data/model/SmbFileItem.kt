/*
 * Describes one entry of an SMB listing, classifies it by file extension, and supplies a size
 * label and an ordering for lists.
 */
package com.evdanex.video.data.model

import java.io.Serializable
import java.util.Locale

/**
 * SMB 共享中的一个文件或文件夹（SmbClient.listRoot/listFiles 的结果）。
 * path 是完整的 smb:// 地址；排序时文件夹在前，同类按名称（不分大小写）。
 */
data class SmbFileItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long = 0L,
    val lastModified: Long = 0L,
    val serverId: String = ""
) : Comparable<SmbFileItem>, Serializable {

    /**
     * Trailing slashes are dropped first; "Movie.MKV" gives "mkv", and a name with no dot gives
     * "", which matches neither set.
     */
    private val extension: String
        get() = name.trimEnd('/').substringAfterLast('.', "").lowercase(Locale.ROOT)

    val isVideoFile: Boolean
        get() = !isDirectory && extension in VIDEO_EXTENSIONS

    val isImageFile: Boolean
        get() = !isDirectory && extension in IMAGE_EXTENSIONS

    /**
     * 1536 bytes gives "1.5 KB"; Locale.US keeps a dot as the decimal mark on every device.
     */
    val formattedSize: String
        get() = when {
            size < 1024 -> "$size B"
            size < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", size / 1024.0)
            size < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024))
            else -> String.format(Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024))
        }

    override fun compareTo(other: SmbFileItem): Int {
        // Any directory sorts before any file, whatever the names.
        if (isDirectory != other.isDirectory) return if (isDirectory) -1 else 1
        return name.compareTo(other.name, ignoreCase = true)
    }

    companion object {
        val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "ts", "m2ts", "webm", "m4v", "rmvb", "rm", "3gp", "mpg", "mpeg", "vob", "iso")
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")
    }
}
