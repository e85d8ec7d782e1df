/*
 * Resumes the waiting coroutine with the finished FFmpeg session. The isActive check skips
 * resuming once the continuation has been cancelled or already resumed.
 */
package com.evdanex.video.utils

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.Session
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SessionCompletionListener(
    private val cont: CancellableContinuation<Session>
) : FFmpegSessionCompleteCallback {
    override fun apply(session: FFmpegSession) {
        if (cont.isActive) cont.resume(session)
    }
}
