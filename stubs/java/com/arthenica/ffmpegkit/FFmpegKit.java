// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: runs a command line through
// Debian's ffmpeg binary (/usr/bin/ffmpeg, or the one named by -Dffmpegkit.binary), synchronously or on a
// background thread with completion and statistics callbacks.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpeg-kit-async");
        t.setDaemon(true);
        return t;
    });

    private FFmpegKit() {
    }

    static String binary() {
        String configured = System.getProperty("ffmpegkit.binary");
        if (configured != null && !configured.isEmpty()) return configured;
        return new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";
    }

    /** Runs the command and returns when ffmpeg has ended. */
    public static FFmpegSession execute(String command) {
        return executeWithArguments(parseArguments(command));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments, null, null, null);
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeAsync(command, completeCallback, null, null);
    }

    /** Starts the command on a background thread; completeCallback is called there when ffmpeg has ended. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(parseArguments(command), completeCallback, logCallback,
                statisticsCallback);
        ASYNC.execute(() -> {
            session.run();
            session.complete();
        });
        return session;
    }

    /** Splits a command line on spaces, keeping text inside single or double quotes together. */
    public static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean hasToken = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
                hasToken = true;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
                hasToken = true;
            } else if (c == ' ' && !inSingle && !inDouble) {
                if (hasToken) args.add(current.toString());
                current.setLength(0);
                hasToken = false;
            } else {
                current.append(c);
                hasToken = true;
            }
        }
        if (hasToken) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
