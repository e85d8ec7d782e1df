/*
 * Rewrites a local MP3 or FLAC file in memory with new title, artist, album, lyric, duration and
 * cover data, then overwrites it. tagAudioFile checks the format from the leading bytes,
 * normalizes the LRC timestamps and hands the bytes to tagMp3 or tagFlac. tagMp3 drops any
 * existing ID3v2 tag and puts a freshly built one in front, assembled from small byte helpers.
 * tagFlac keeps the audio and most metadata blocks but replaces the comment, picture and padding
 * blocks. Both paths use detectImageMime to decide whether a cover is written, and the LRC parser
 * feeds the MP3 synchronized-lyric frame.
 */
package com.evdanex.video.music.utils

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * 把歌曲信息写进 mp3/flac 文件：标题、歌手、专辑、歌词、封面。
 * mp3 写 ID3v2 帧（歌词同时写 USLT 和 SYLT），flac 写 Vorbis 注释块和图片块。
 */
object AudioTagger {

    /**
     * Input to tagAudioFile: an empty string, a null or empty lyric, a zero duration, or a cover
     * that is neither PNG nor JPEG leaves that field out; durationSec is used only by the MP3
     * path.
     */
    data class Meta(
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val lyric: String? = null,
        /** png/jpeg 图片字节，null → 不写封面 */
        val cover: ByteArray? = null,
        val durationSec: Int = 0,
    )

    /**
     * ID3v2 tag sizes use 7 bits per byte with the top bit clear, so only values below 2^28 fit;
     * e.g. 200 = 1·128 + 72 gives 00 00 01 48.
     */
    private fun syncsafe(n: Int): ByteArray = byteArrayOf(
        ((n shr 21) and 0x7F).toByte(),
        ((n shr 14) and 0x7F).toByte(),
        ((n shr 7) and 0x7F).toByte(),
        (n and 0x7F).toByte(),
    )

    /**
     * Big-endian 32-bit, used for ID3v2.3 frame sizes, SYLT timestamps and FLAC picture fields.
     */
    private fun be32(n: Int): ByteArray = byteArrayOf(
        ((n shr 24) and 0xFF).toByte(), ((n shr 16) and 0xFF).toByte(),
        ((n shr 8) and 0xFF).toByte(), (n and 0xFF).toByte(),
    )

    /**
     * Little-endian 32-bit, as the Vorbis comment length and count fields require.
     */
    private fun le32(n: Int): ByteArray = byteArrayOf(
        (n and 0xFF).toByte(), ((n shr 8) and 0xFF).toByte(),
        ((n shr 16) and 0xFF).toByte(), ((n shr 24) and 0xFF).toByte(),
    )

    /**
     * The ID3 helpers put encoding byte 0x01 in front of this, which marks UTF-16 text starting
     * with the FF FE byte order mark.
     */
    private fun utf16leWithBom(s: String): ByteArray = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
        s.toByteArray(Charset.forName("UTF-16LE"))

    /**
     * Magic-byte check: JPEG needs FF D8 and PNG needs 89 50 4E 47; null, a buffer under 4 bytes
     * or any other format gives null, and both taggers then skip the cover.
     */
    private fun detectImageMime(buf: ByteArray?): String? {
        if (buf == null || buf.size < 4) return null
        return when {
            buf[0] == 0xFF.toByte() && buf[1] == 0xD8.toByte() -> "image/jpeg"
            buf[0] == 0x89.toByte() && buf[1] == 0x50.toByte() &&
                buf[2] == 0x4E.toByte() && buf[3] == 0x47.toByte() -> "image/png"
            else -> null
        }
    }

    // ---------- ID3v2 ----------

    private fun id3Frame(id: String, payload: ByteArray): ByteArray =
        id.toByteArray(Charsets.US_ASCII) + be32(payload.size) + byteArrayOf(0, 0) + payload

    private fun id3TextFrame(id: String, text: String): ByteArray =
        id3Frame(id, byteArrayOf(0x01) + utf16leWithBom(text))

    /**
     * Encoding byte 0x00 with US-ASCII text, enough for the digit-only TLEN value.
     */
    private fun id3AsciiFrame(id: String, text: String): ByteArray =
        id3Frame(id, byteArrayOf(0x00) + text.toByteArray(Charsets.US_ASCII))

    private fun id3UsltFrame(lyric: String): ByteArray = id3Frame(
        "USLT",
        byteArrayOf(0x01) + "".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00, 0x00) +
            utf16leWithBom(lyric),
    )

    /**
     * After the MIME string, the three zero bytes are its terminator, picture type 0 and an empty
     * description terminator; the image bytes follow unchanged.
     */
    private fun id3ApicFrame(image: ByteArray, mime: String): ByteArray = id3Frame(
        "APIC",
        byteArrayOf(0x00) + mime.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0x00, 0x00, 0x00) + image,
    )

    /**
     * 已有 ID3v2 标签的总长度（10 字节标签头 + 标签体，带 footer 时再加 10 字节），
     * 即音频数据的起点；没有 ID3v2 标签时为 0。
     */
    private fun id3v2AudioOffset(buf: ByteArray): Int {
        if (buf.size < 10 || buf[0] != 0x49.toByte() || buf[1] != 0x44.toByte() ||
            buf[2] != 0x33.toByte()
        ) return 0
        // Bytes 6–9 hold a syncsafe size that excludes the 10-byte header, e.g. 00 00 02 01 →
        // 2·128 + 1 = 257, so the audio starts at 267.
        val tagSize = ((buf[6].toInt() and 0x7F) shl 21) or
            ((buf[7].toInt() and 0x7F) shl 14) or
            ((buf[8].toInt() and 0x7F) shl 7) or
            (buf[9].toInt() and 0x7F)
        // Flag bit 0x10 means a 10-byte footer follows the body, which turns that example into
        // 277.
        val hasFooter = (buf[5].toInt() and 0x10) != 0
        val total = 10 + tagSize + (if (hasFooter) 10 else 0)
        // Clamped, so a tag that claims more bytes than the file holds yields an empty audio slice
        // instead of an out-of-range copy.
        return total.coerceAtMost(buf.size)
    }

    /**
     * The old ID3v2 tag is discarded whole, so any frame not rebuilt here is lost; rawLyric is the
     * caller's unnormalized lyric and is used only for SYLT.
     */
    private fun tagMp3(buf: ByteArray, meta: Meta, rawLyric: String?): ByteArray {
        val frames = ArrayList<ByteArray>()
        if (meta.title.isNotEmpty()) frames += id3TextFrame("", meta.title)
        if (meta.artist.isNotEmpty()) frames += id3TextFrame("", meta.artist)
        if (meta.album.isNotEmpty()) frames += id3TextFrame("TALB", meta.album)
        if (meta.artist.isNotEmpty()) frames += id3TextFrame("", meta.artist)
        // Written in milliseconds, e.g. 215 s → "215000".
        if (meta.durationSec > 0) {
            // TLEN 是 ASCII 编码
            frames += id3AsciiFrame("TLEN", (meta.durationSec * 1000).toString())
        }
        // 常规歌词帧
        if (!meta.lyric.isNullOrEmpty()) frames += id3UsltFrame(meta.lyric)
        // SYLT：带时间戳的同步歌词
        id3SyltFrame(rawLyric)?.let { frames += it }
        // detectImageMime returns non-null only for a non-null cover, so the !! below never sees
        // null.
        detectImageMime(meta.cover)?.let { mime ->
            frames += id3ApicFrame(meta.cover!!, mime)
        }

        // Frames are joined first because the header needs the body size.
        var body = ByteArray(0)
        for (f in frames) body += f
        // 0x03 0x00 0x00 is version 2.3.0 with no flags; the syncsafe size counts only the body
        // and no padding is added.
        val header = "".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x03, 0x00, 0x00) +
            syncsafe(body.size)

        // The audio is whatever follows the old tag, or the whole buffer when the file began with
        // a bare MPEG frame.
        val audioOff = id3v2AudioOffset(buf)
        return header + body + buf.copyOfRange(audioOff, buf.size)
    }

    // ---------- FLAC ----------

    private fun buildVorbisComment(meta: Meta): ByteArray {
        val vendor = "".toByteArray(Charsets.UTF_8)
        // Each non-empty field becomes one KEY=value entry; the lyric here is the
        // timestamp-normalized text from tagAudioFile.
        val comments = ArrayList<String>()
        if (meta.title.isNotEmpty()) comments += "TITLE=${meta.title}"
        if (meta.artist.isNotEmpty()) comments += "ARTIST=${meta.artist}"
        if (meta.album.isNotEmpty()) comments += "ALBUM=${meta.album}"
        if (meta.artist.isNotEmpty()) comments += "ALBUMARTIST=${meta.artist}"
        // Vorbis 注释本身就是 UTF-8，不需要 ID3 那套 BOM
        if (!meta.lyric.isNullOrEmpty()) comments += "LYRICS=${meta.lyric}"
        // Vendor length and vendor, entry count, then each entry as a length-prefixed UTF-8
        // string; the lengths count bytes, not characters.
        var out = le32(vendor.size) + vendor + le32(comments.size)
        for (c in comments) {
            val b = c.toByteArray(Charsets.UTF_8)
            out += le32(b.size) + b
        }
        return out
    }

    /** FLAC 元数据块头 */
    private fun flacBlockHeader(type: Int, length: Int, isLast: Boolean): ByteArray =
        byteArrayOf(
            (type or (if (isLast) 0x80 else 0)).toByte(),
            ((length shr 16) and 0xFF).toByte(),
            ((length shr 8) and 0xFF).toByte(),
            (length and 0xFF).toByte(),
        )

    /**
     * PICTURE body: type 3, MIME, empty description, zeroed dimension fields, then the image
     * length and bytes, all big-endian.
     */
    private fun buildFlacPicture(image: ByteArray, mime: String): ByteArray {
        val mimeB = mime.toByteArray(Charsets.ISO_8859_1)
        return be32(3) +
            be32(mimeB.size) + mimeB +
            be32(0) +            // description length = 0
            be32(0) + be32(0) + be32(0) + be32(0) +  // width/height/depth/colors = 0
            be32(image.size) + image
    }

    private fun tagFlac(buf: ByteArray, meta: Meta): ByteArray {
        data class Block(val type: Int, val data: ByteArray)

        // Metadata blocks follow the 4-byte 'fLaC' magic
        val blocks = ArrayList<Block>()
        // Starts after the 4-byte magic; if no block carries the last flag, audioStart stays at
        // the end and no audio is copied.
        var offset = 4
        var audioStart = buf.size
        while (offset + 4 <= buf.size) {
            val header = buf[offset].toInt() and 0xFF
            val type = header and 0x7F
            val isLast = (header and 0x80) != 0
            // 24-bit big-endian body length, e.g. 00 01 00 → 256 bytes.
            val blockLen = ((buf[offset + 1].toInt() and 0xFF) shl 16) or
                ((buf[offset + 2].toInt() and 0xFF) shl 8) or
                (buf[offset + 3].toInt() and 0xFF)
            offset += 4
            // An overrunning length throws here, before copyOfRange could fail.
            if (offset + blockLen > buf.size) throw IllegalArgumentException("corrupt FLAC metadata")
            // 原有的注释块、图片块和填充块都丢掉，下面重新写
            if (type != 4 && type != 6 && type != 1) {
                blocks += Block(type, buf.copyOfRange(offset, offset + blockLen))
            }
            offset += blockLen
            if (isLast) {
                audioStart = offset
                break
            }
        }

        // STREAMINFO must be first
        if (blocks.isEmpty() || blocks[0].type != 0) {
            // STREAMINFO is never dropped by the filter, so this fails only when the input did not
            // start with it.
            throw IllegalArgumentException("FLAC STREAMINFO missing")
        }
        val withTags = ArrayList<Block>(blocks)
        // The comment block is always written, even with zero entries.
        withTags += Block(4, buildVorbisComment(meta))
        detectImageMime(meta.cover)?.let { mime ->
            withTags += Block(6, buildFlacPicture(meta.cover!!, mime))
        }

        var out = "".toByteArray(Charsets.US_ASCII)
        for ((idx, block) in withTags.withIndex()) {
            // The last flag is recomputed so that only the final block has it; e.g. STREAMINFO,
            // SEEKTABLE, old comment, padding becomes STREAMINFO, SEEKTABLE, new comment, picture.
            val isLast = idx == withTags.size - 1
            out += flacBlockHeader(block.type, block.data.size, isLast) + block.data
        }
        out += buf.copyOfRange(audioStart, buf.size)
        return out
    }

    private fun lrcToPlainText(lrc: String?): String {
        if (lrc.isNullOrEmpty()) return ""
        val stripRegex = Regex("")
        val skipRegex = Regex("")
        return lrc.split(Regex("\r?\n")).mapNotNull { rawLine ->
            val line = stripRegex.replace(rawLine, "").trim()
            if (line.isEmpty() || skipRegex.matches(line)) null else line
        }.joinToString("\n")
    }

    /** 解析 LRC，返回按时间排序的（毫秒, 歌词文本）列表。 */
    private fun parseLrcEntries(lrc: String?): List<Pair<Int, String>> {
        if (lrc.isNullOrEmpty()) return emptyList()
        val pattern = Regex("")
        val result = ArrayList<Pair<Int, String>>()
        for (rawLine in lrc.split(Regex("\r?\n"))) {
            val stamps = ArrayList<Int>()
            for (m in pattern.findAll(rawLine)) {
                // Group 3 is the fraction, scaled by digit count to milliseconds: "5" → 500, "45"
                // → 450, "456" → 456; longer fractions count as 0.
                val frac = when (m.groupValues[3].length) {
                    1 -> m.groupValues[3].toInt() * 100
                    2 -> m.groupValues[3].toInt() * 10
                    3 -> m.groupValues[3].toInt()
                    else -> 0
                }
                // Groups 1 and 2 are minutes and seconds, so 01, 02, 45 gives 60 000 + 2 000 + 450
                // = 62 450 ms.
                stamps += m.groupValues[1].toInt() * 60_000 + m.groupValues[2].toInt() * 1_000 + frac
            }
            if (stamps.isEmpty()) continue
            val text = pattern.replace(rawLine, "").trim()
            // A line with several stamps yields one entry per stamp with the same text.
            for (ms in stamps) result += ms to text
        }
        // sortedBy is stable, so entries with equal times keep their line order.
        return result.sortedBy { it.first }
    }

    /** 写文件前统一 LRC 时间戳的格式（秒以下部分换算成百分秒）。 */
    fun normalizeLrcTimestamps(lrc: String?): String {
        // Null or empty input gives "", so after tagAudioFile normalizes it, Meta.lyric is never
        // null.
        if (lrc.isNullOrEmpty()) return ""
        val pattern = Regex("")
        return pattern.replace(lrc) { m ->
            val totalSec = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
            val frac = m.groupValues[3]
            // Converted to centiseconds: "5" → 50, "45" → 45, "456" → 45.6 → 46; "995" rounds to
            // 100 and is capped at 99.
            val cs = when (frac.length) {
                1 -> frac.toInt() * 10
                2 -> frac.toInt()
                3 -> (frac.toInt() / 10.0).let { Math.round(it).toInt() }
                else -> 0
            }
            "".format(totalSec / 60, totalSec % 60, cs.coerceAtMost(99))
        }
    }

    /**
     * 同步歌词帧（SYLT），时间戳为毫秒；没有可解析的时间戳时返回 null。
     */
    private fun id3SyltFrame(lrc: String?): ByteArray? {
        // Gets the caller's original lyric, so three-digit fractions keep their millisecond value
        // instead of the rounded centiseconds.
        val entries = parseLrcEntries(lrc)
        if (entries.isEmpty()) return null
        var payload = byteArrayOf(0x01) +
            "".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00) +
            byteArrayOf(0x01, 0x00)
        for ((ms, text) in entries) {
            // Each entry is UTF-16 text with BOM, a two-byte terminator, then its time as a 4-byte
            // big-endian millisecond count.
            payload += utf16leWithBom(text) + byteArrayOf(0x00, 0x00) + be32(ms)
        }
        return id3Frame("SYLT", payload)
    }

    /**
     * 往本地音频文件写元数据，写完覆盖原文件，
     * 返回写入后文件大小。
     */
    @Throws(IOException::class)
    fun tagAudioFile(file: File, meta: Meta): Long {
        // The whole file is read and the output built in memory before a single overwrite.
        val buf = file.readBytes()
        if (buf.size < 16) throw IllegalArgumentException("audio file too small")
        val normalized = meta.copy(lyric = normalizeLrcTimestamps(meta.lyric))
        val out: ByteArray = when {
            // Order matters: fLaC magic, then an ID3 tag, then an MPEG frame sync (0xFF, then
            // three high bits set); anything else throws and leaves the file untouched.
            buf.size >= 4 && buf[0] == 'f'.code.toByte() && buf[1] == 'L'.code.toByte() &&
                buf[2] == 'a'.code.toByte() && buf[3] == 'C'.code.toByte() -> tagFlac(buf, normalized)
            buf[0] == 0x49.toByte() && buf[1] == 0x44.toByte() && buf[2] == 0x33.toByte() -> tagMp3(buf, normalized, meta.lyric)
            buf[0] == 0xFF.toByte() && (buf[1].toInt() and 0xE0) == 0xE0 -> tagMp3(buf, normalized, meta.lyric)
            else -> throw IllegalArgumentException("unknown audio format, skip tagging")
        }
        file.writeBytes(out)
        return out.size.toLong()
    }
}
