/*
 * Pins down LyricParser's rules. parse turns every time tag into its own line sorted by time and
 * drops metadata tags, tags without text and untagged text. getCurrentLine returns the last line
 * starting at or before a given time, or null.
 */
package com.evdanex.video.music.player

import com.evdanex.video.music.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LyricParserTest {

    @Test
    fun parsesTimeTagsIntoSortedLinesAndFindsTheCurrentOne() {
        // Worked values: [00:01.20] is 1200 ms, [00:05.5] is 5500 ms and [00:10.123] is 10123 ms,
        // so the digits after the point are a decimal fraction. [01:02:30] is 1 min 2 s plus 30
        // hundredths, giving 62300 ms. A line with two tags yields two entries, and \r\n also
        // breaks lines.
        val lrc = "[ti:歌名]\n[ar:歌手]\n[00:05.5]第二句\n[00:01.20][00:10.123]第一句\r\n[00:07]\n[01:02:30]第三句"

        val lines = LyricParser.parse(lrc)

        assertEquals(
            listOf(
                LyricLine(1_200, "第一句"),
                LyricLine(5_500, "第二句"),
                LyricLine(10_123, "第一句"),
                LyricLine(62_300, "第三句")
            ),
            lines
        )
        // 1199 ms lies before the first line's 1200 ms, so there is no current line yet; from
        // exactly 1200 ms that line is current.
        assertNull(LyricParser.getCurrentLine(lines, 1_199))
        assertEquals("第一句", LyricParser.getCurrentLine(lines, 1_200)?.text)
        assertEquals("第二句", LyricParser.getCurrentLine(lines, 9_999)?.text)
        assertEquals("第三句", LyricParser.getCurrentLine(lines, 600_000)?.text)
    }

    @Test
    fun textWithoutTimeTagsGivesNoLines() {
        assertEquals(emptyList<LyricLine>(), LyricParser.parse("纯文本歌词\n没有时间标签"))
        assertNull(LyricParser.getCurrentLine(emptyList(), 1_000))
    }
}
