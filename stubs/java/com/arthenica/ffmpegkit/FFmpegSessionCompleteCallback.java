// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: called once when an async session ends.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
