package com.evdanex.video.music.api.kw

/**
 * 音质类型枚举
 *
 * @property br 接口使用的标识
 * @property displayName 显示名称
 */
enum class MusicBrType(val br: String, val displayName: String) {
    /** 标准音质 MP3 128 kbps */
    STANDARD("128kmp3", "标准音质"),

    /** 高音质 MP3 192 kbps */
    HIGH("192kmp3", "高音质"),

    /** 超品音质 MP3 320 kbps */
    SUPER("320kmp3", "超品音质"),

    /** 无损音质 FLAC */
    LOSSLESS("2000kflac", "无损音质"),

    /** 高解析音质 FLAC 4000 kbps */
    HI_RES("4000kflac", "Hi-Res音质");

    companion object {
        /** 根据 br 值获取枚举 */
        fun fromBr(br: String): MusicBrType? = entries.find { it.br == br }
    }
}
