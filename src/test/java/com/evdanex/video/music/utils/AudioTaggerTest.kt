/*
 * Checks that AudioTagger.tagAudioFile embeds the given cover in a temporary file: it looks for
 * the MIME text in the written bytes and expects three zero bytes right after it, then the cover
 * bytes unchanged.
 */
package com.evdanex.video.music.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.io.File

class AudioTaggerTest {

    @Test
    fun anEmbeddedCoverFollowsItsPictureTypeAndEmptyDescription() {
        val mp3 = File.createTempFile("song", ".mp3").apply {
            deleteOnExit()
            writeBytes(byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(60))
        }
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 4)

        AudioTagger.tagAudioFile(mp3, AudioTagger.Meta(album = "专辑", cover = jpeg))

        // APIC: encoding, "image/jpeg" and its terminator, picture type, the empty description's terminator, image.
        val bytes = mp3.readBytes()
        val mime = "image/jpeg".toByteArray()
        // first throws if the MIME text never appears, which fails the test; at is the index just
        // past its last byte.
        val at = (0..bytes.size - mime.size).first { i -> mime.indices.all { bytes[i + it] == mime[it] } } + mime.size
        assertArrayEquals(byteArrayOf(0, 0, 0) + jpeg, bytes.copyOfRange(at, at + 3 + jpeg.size))
    }
}
