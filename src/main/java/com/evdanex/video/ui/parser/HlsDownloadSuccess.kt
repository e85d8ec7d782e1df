/*
 * Fetches an HLS playlist from url, downloads its segments into tempDir and merges them with
 * FFmpeg into an MP4 saved to the media library. invoke reports the error on Dispatchers.Main and
 * returns false when the playlist is empty, the stream is encrypted, no segments are listed, the
 * segment download fails or FFmpeg fails. Otherwise it returns writeMp4ToMediaStore's result.
 */
package com.evdanex.video.ui.parser

import androidx.lifecycle.lifecycleScope
import com.evdanex.video.utils.M3U8Parser
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HlsDownloadSuccess(
    private val tempDir: File,
    private val fragment: VideoParserFragment,
    private val url: String,
) {
    suspend fun invoke(): Boolean {
                    // The segment files, list.txt and output.mp4 are all written into this
                    // directory.
                    if (!tempDir.exists()) {
                        tempDir.mkdirs()
                    }
        
                    // 下载M3U8内容
                    val content = fragment.downloadM3u8Text(url)
                    // An empty body counts as a failed fetch, so nothing is parsed.
                    if (content.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            emptyM3u8Error(fragment)
                        }
                        return false
                    }
        
                    // 解析M3U8内容
                    val parser = M3U8Parser()
                    val m3U8Info = parser.parseContent(content, url)
        
                    if (m3U8Info.isEncrypted()) {
                        withContext(Dispatchers.Main) {
                            encryptedStreamError(fragment)
                        }
                        return false
                    }
        
                    if (m3U8Info.tsUrls.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            noSegmentsError(fragment)
                        }
                        return false
                    }
        
                    // 下载TS片段
                    val tsFiles = fragment.downloadTsSegments(m3U8Info.tsUrls, tempDir, onFileDownloaded = { index, total ->
                        fragment.lifecycleScope.launch(Dispatchers.Main) {
                            // The callback launches on the fragment's lifecycle scope instead of
                            // suspending, so progress reaches the main thread without holding up
                            // the segment download.
                            tsFilesProgress(fragment, index, total)
                        }
                    })
                    // A null result means the segment download failed as a whole.
                    if (tsFiles == null) {
                        withContext(Dispatchers.Main) {
                            tsDownloadError(fragment)
                        }
                        return false
                    }
        
                    // 创建文件列表
                    withContext(Dispatchers.Main) { listReady(fragment) }
                    val listFile = File(tempDir, "list.txt")
                    // Each line has the concat demuxer form file 'name'. Bare names resolve
                    // relative to list.txt, which sits beside the segments in tempDir.
                    listFile.writeText(tsFiles.joinToString("\n") { "file '${it.name}'" })
        
                    // 使用FFmpeg合并
                    val outputFile = File(tempDir, "output.mp4")
                    // -safe 0 permits the listed paths, -c copy joins streams without re-encoding,
                    // and -y overwrites any output.mp4 already in tempDir.
                    val ffmpegCommand = "-f concat -safe 0 -i \"${listFile.absolutePath}\" -c copy -y \"${outputFile.absolutePath}\""
        
                    // FFmpegKit.execute blocks this thread until the merge ends.
                    val session = FFmpegKit.execute(ffmpegCommand)
        
                    return if (ReturnCode.isSuccess(session.returnCode)) {
                        // The millisecond timestamp varies the name per call, so 123 gives
                        // video_123.mp4.
                        val timestamp = System.currentTimeMillis()
                        val fileName = "video_${timestamp}.mp4"
                        
                        // 将文件写入媒体库
                        fragment.writeMp4ToMediaStore(outputFile, fileName)
                    } else {
                        withContext(Dispatchers.Main) {
                            ffmpegError(fragment)
                        }
                        false
                    }
    }
}
