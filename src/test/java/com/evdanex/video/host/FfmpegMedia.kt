/*
 * Gives MediaExtractor and MediaMuxer a working body under Robolectric by running ffprobe and
 * ffmpeg as child processes. At setDataSource the extractor reads each stream's format and its
 * whole copied payload into memory, then reads the packet list. It maps each packet to a slice of
 * its track's payload through a running byte offset, and selectTrack, readSampleData and advance
 * walk those samples in file order, skipping tracks that are not selected. The muxer buffers each
 * track's bytes and presentation times in memory; only at stop does it write one raw file per
 * track and have ffmpeg copy them into one MP4. run is the process helper that both classes share.
 */
package com.evdanex.video.host

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's media extractor and muxer, which Robolectric does not have (its own shadows hold only samples a test
 * registers): here Debian's ffprobe/ffmpeg read a file's H.264/AAC tracks and their samples in file order, and write
 * the samples handed to the muxer into an MP4. Named in src/test/resources/robolectric.properties, so the tests and the
 * start command both have them (only the link parser's HLS save calls MediaExtractor/MediaMuxer).
 */
@Implements(MediaExtractor::class)
class FfmpegMediaExtractor {

    /**
     * One packet: its track, its time in microseconds, SYNC or 0, and the position of its bytes
     * within that track's payload.
     */
    private class Sample(val track: Int, val timeUs: Long, val flags: Int, val offset: Int, val size: Int)

    private val formats = mutableListOf<MediaFormat>()
    /**
     * Indexed like formats; each Sample's offset and size index into the entry of its track.
     */
    private val payloads = mutableListOf<ByteArray>()
    private var samples = listOf<Sample>()
    private val selected = mutableSetOf<Int>()
    /**
     * Index of the current sample in samples; skipUnselected keeps it on a selected track's sample
     * or at samples.size.
     */
    private var position = 0

    @Implementation
    protected fun setDataSource(path: String) {
        // Stderr from ffprobe reaches this process's stderr, and a non-zero exit throws
        // IOException from run.
        val streams = JSONObject(String(run("ffprobe", "-v", "error", "-show_entries",
            "stream=index,codec_name,width,height,sample_rate,channels", "-of", "json", path))).getJSONArray("streams")
        for (i in 0 until streams.length()) {
            val s = streams.getJSONObject(i)
            // Only h264 and aac get real formats; any other codec gets a bare MIME of the form
            // application/ followed by the codec name.
            formats += when (s.optString("codec_name")) {
                "h264" -> MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, s.optInt("width"), s.optInt("height"))
                "aac" -> MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, s.optString("sample_rate").toInt(), s.optInt("channels"))
                else -> MediaFormat().apply { setString(MediaFormat.KEY_MIME, "application/" + s.optString("codec_name")) }
            }
            // The stream is copied without re-encoding to stdout, which is buffered whole in
            // memory.
            payloads += run("ffmpeg", "-v", "error", "-i", path, "-map", "0:${s.getInt("index")}", "-c", "copy", "-f", "data", "-")
        }
        val packets = JSONObject(String(run("ffprobe", "-v", "error", "-show_entries",
            "packet=stream_index,pts_time,size,flags", "-of", "json", path))).getJSONArray("packets")
        // Running byte offset per track, where each packet starts at the end of the previous
        // packet of its track. Sizes 100 and then 40 on track 0 give offsets 0 and 100, and
        // offsets[0] ends at 140.
        val offsets = IntArray(formats.size)
        samples = (0 until packets.length()).map { i ->
            val p = packets.getJSONObject(i)
            val track = p.getInt("stream_index")
            val size = p.getString("size").toInt()
            // ffprobe packet flags begin with K for a keyframe, which maps to SAMPLE_FLAG_SYNC;
            // any other flags map to 0.
            val flags = if (p.optString("flags").startsWith("K")) MediaExtractor.SAMPLE_FLAG_SYNC else 0
            // pts_time is seconds as text and a missing one counts as 0; for example, 0.040000
            // becomes 40000 µs.
            Sample(track, (p.optString("pts_time", "0").toDouble() * 1_000_000).toLong(), flags, offsets[track], size)
                .also { offsets[track] += size }
        }
    }

    @Implementation protected fun getTrackCount() = formats.size

    @Implementation protected fun getTrackFormat(index: Int) = formats[index]

    @Implementation
    protected fun selectTrack(index: Int) {
        selected += index
        // Selecting a track rewinds to the first sample of any selected track, so reading starts
        // over.
        position = 0
        skipUnselected()
    }

    private fun skipUnselected() {
        // Leaves position on the first sample at or after it whose track is selected, or at
        // samples.size when there is none.
        while (position < samples.size && samples[position].track !in selected) position++
    }

    private val current get() = samples.getOrNull(position)

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        // -1 means there are no more samples, as the platform extractor reports the end of input.
        val sample = current ?: return -1
        buffer.clear()
        // The sample's bytes are written at offset, and the buffer is then left with its position
        // at offset and its limit at offset + size, so the caller reads exactly this sample.
        buffer.position(offset)
        buffer.put(payloads[sample.track], sample.offset, sample.size)
        buffer.position(offset).limit(offset + sample.size)
        return sample.size
    }

    @Implementation protected fun getSampleTrackIndex() = current?.track ?: -1

    @Implementation protected fun getSampleTime() = current?.timeUs ?: -1L

    @Implementation protected fun getSampleFlags() = current?.flags ?: 0

    @Implementation
    protected fun advance(): Boolean {
        // Moves to the next selected sample. Past the last one, readSampleData returns -1 and the
        // getters return -1, -1 and 0.
        position++
        skipUnselected()
        return current != null
    }

    @Implementation protected fun release() {}
}

@Implements(MediaMuxer::class)
class FfmpegMediaMuxer {

    private lateinit var path: String
    /**
     * Per track index, its MIME type and all of its sample bytes in the order they were written.
     */
    private val tracks = mutableListOf<Pair<String, ByteArrayOutputStream>>()
    /**
     * Per track, the presentation times of its samples; stop uses only their span and count.
     */
    private val times = mutableListOf<MutableList<Long>>()

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        tracks += format.getString(MediaFormat.KEY_MIME)!! to ByteArrayOutputStream()
        times += mutableListOf<Long>()
        // Indices are handed out as 0, 1, … in addTrack order and match the positions in tracks
        // and times.
        return tracks.size - 1
    }

    @Implementation protected fun start() {}

    @Implementation
    protected fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size)
        // duplicate() leaves the caller's buffer position untouched, and info.size bytes are read
        // from info.offset.
        buffer.duplicate().apply { position(info.offset) }.get(bytes)
        tracks[track].second.write(bytes)
        times[track] += info.presentationTimeUs
    }

    /** Writes the MP4: H.264 samples are Annex-B and AAC samples ADTS frames, as the extractor reads them from TS. */
    @Implementation
    protected fun stop() {
        val args = mutableListOf("ffmpeg", "-v", "error", "-y")
        // The raw track files are written next to the output and deleted once ffmpeg has returned.
        val dir = File(path).parentFile
        tracks.forEachIndexed { i, (mime, bytes) ->
            val raw = File(dir, "track$i.raw").apply { writeBytes(bytes.toByteArray()) }
            if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) {
                val t = times[i]
                // Raw H.264 carries no timing, so a frame rate is derived as frames minus one over
                // the time span. For example, 76 frames from 0 to 3000000 µs give 75 / 3.0 =
                // 25.000. The span is at least 1 ms and the count at least 1, so a single frame
                // gives 1 / 0.001 = 1000.
                val seconds = ((t.max() - t.min()) / 1_000_000.0).coerceAtLeast(0.001)
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
                args += listOf("-f", "h264", "-framerate", "%.3f".format(java.util.Locale.ROOT, (t.size - 1).coerceAtLeast(1) / seconds))
            } else {
                args += listOf("-f", "aac")
            }
            args += listOf("-i", raw.path)
        }
        // Each input i holds one stream, so i:0 maps the tracks in addTrack order; -c copy writes
        // the samples into the MP4 without re-encoding.
        tracks.indices.forEach { args += listOf("-map", "$it:0") }
        args += listOf("-c", "copy", "-f", "mp4", path)
        run(*args.toTypedArray())
        tracks.indices.forEach { File(dir, "track$it.raw").delete() }
    }

    @Implementation protected fun release() {}
}

private fun run(vararg command: String): ByteArray {
    // Stderr passes straight through and only stdout is buffered; stdout is read to the end before
    // waitFor, so a large output cannot stall the child on a full pipe.
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val out = process.inputStream.readBytes()
    if (process.waitFor() != 0) throw IOException("${command[0]} failed")
    return out
}
