// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: what every session answers.
package com.arthenica.ffmpegkit;

public interface Session {
    long getSessionId();

    String getCommand();

    String[] getArguments();

    /** null while the session is still running. */
    ReturnCode getReturnCode();

    /** Everything the ffmpeg process wrote to its console (stderr and stdout), so far. */
    String getOutput();

    String getFailStackTrace();

    void cancel();
}
