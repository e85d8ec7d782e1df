package com.evdanex.video.music.player

import com.evdanex.video.music.model.LyricLine

/**
 * LRC 歌词解析：每行可带一个或多个时间标签 [mm:ss]、[mm:ss.x]、[mm:ss.xx]、[mm:ss.xxx]，
 * 标签行（[ar:]、[ti:] 等）与空歌词行忽略，结果按时间排序。
 */
object LyricParser {

    private val TIME_TAG = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    fun parse(lyric: String): List<LyricLine> {
        val result = ArrayList<LyricLine>()
        for (rawLine in lyric.split(Regex("\r?\n|\r"))) {
            val stamps = TIME_TAG.findAll(rawLine).map { m ->
                val frac = m.groupValues[3]
                val fracMs = when (frac.length) {
                    1 -> frac.toLong() * 100
                    2 -> frac.toLong() * 10
                    3 -> frac.toLong()
                    else -> 0L
                }
                m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toLong() * 1_000 + fracMs
            }.toList()
            if (stamps.isEmpty()) continue
            val text = TIME_TAG.replace(rawLine, "").trim()
            if (text.isEmpty()) continue
            stamps.forEach { result += LyricLine(it, text) }
        }
        return result.sortedBy { it.timeMs }
    }

    /**
     * 当前位置所在的歌词行：时间不晚于 positionMs 的最后一行；第一行之前为 null
     */
    fun getCurrentLine(lines: List<LyricLine>, positionMs: Long): LyricLine? {
        var low = 0
        var high = lines.size - 1
        var found = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (lines[mid].timeMs <= positionMs) { found = mid; low = mid + 1 } else high = mid - 1
        }
        return if (found >= 0) lines[found] else null
    }
}
