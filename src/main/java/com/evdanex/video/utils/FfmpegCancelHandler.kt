/*
 * Cancels the held FFmpeg session whenever it is invoked as a (Throwable?) -> Unit handler,
 * ignoring the throwable.
 */
package com.evdanex.video.utils

import com.arthenica.ffmpegkit.FFmpegSession

internal class FfmpegCancelHandler(
    private val ffmpegSession: FFmpegSession
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        ffmpegSession.cancel()
    }
}
