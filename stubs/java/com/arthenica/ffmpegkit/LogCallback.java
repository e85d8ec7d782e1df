// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: receives ffmpeg's console lines.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface LogCallback {
    void apply(Log log);
}
