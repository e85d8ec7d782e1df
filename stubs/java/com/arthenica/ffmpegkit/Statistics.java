// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: one progress report of a session,
// read from ffmpeg's "size=… time=HH:MM:SS.xx bitrate=… speed=…x" status line.
package com.arthenica.ffmpegkit;

/**
 * Unlike ffmpeg-kit's Statistics, this carries no video frame number, fps or quality.
 */
public class Statistics {
    private final long sessionId;
    private final double time;
    private final long size;
    private final double bitrate;
    private final double speed;

    public Statistics(long sessionId, double time, long size, double bitrate, double speed) {
        this.sessionId = sessionId;
        this.time = time;
        this.size = size;
        this.bitrate = bitrate;
        this.speed = speed;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** Position reached in the output, in milliseconds. */
    public double getTime() {
        return time;
    }

    /** Bytes written to the output so far. */
    public long getSize() {
        return size;
    }

    /** kbit/s. */
    public double getBitrate() {
        return bitrate;
    }

    public double getSpeed() {
        return speed;
    }
}
