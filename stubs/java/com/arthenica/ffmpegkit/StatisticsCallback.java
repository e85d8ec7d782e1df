// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: receives ffmpeg's progress lines.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
