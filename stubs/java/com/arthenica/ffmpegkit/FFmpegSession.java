// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which no registry serves: one run of Debian's ffmpeg binary
// (a child process) with the arguments of the command, its console output, statistics and return code.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession implements Session {
    private static final AtomicLong SESSION_IDS = new AtomicLong(1);
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+)\\s*([kKmMgG]i?B|B)?");
    private static final Pattern BITRATE = Pattern.compile("bitrate=\\s*([\\d.]+)kbits/s");
    private static final Pattern SPEED = Pattern.compile("speed=\\s*([\\d.]+)x");

    private final long sessionId = SESSION_IDS.getAndIncrement();
    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final StringBuilder output = new StringBuilder();
    private final List<Statistics> statistics = new ArrayList<>();

    private volatile Process process;
    private volatile boolean cancelled;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public String getCommand() {
        return String.join(" ", arguments);
    }

    @Override
    public String[] getArguments() {
        return arguments.clone();
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    @Override
    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }

    @Override
    public String getFailStackTrace() {
        return failStackTrace;
    }

    public FFmpegSessionCompleteCallback getCompleteCallback() {
        return completeCallback;
    }

    public List<Statistics> getStatistics() {
        synchronized (statistics) {
            return new ArrayList<>(statistics);
        }
    }

    /** Stops the ffmpeg process; the session then ends with {@link ReturnCode#CANCEL}. */
    @Override
    public void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    /** Runs ffmpeg to its end on the calling thread. */
    void run() {
        try {
            if (cancelled) {
                returnCode = new ReturnCode(ReturnCode.CANCEL);
                return;
            }
            List<String> cmd = new ArrayList<>();
            cmd.add(FFmpegKit.binary());
            cmd.add("-nostdin");
            for (String a : arguments) cmd.add(a);
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Process p = pb.start();
            process = p;
            if (cancelled) p.destroy();
            readConsole(p.getInputStream());
            int exit = p.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exit);
        } catch (IOException | RuntimeException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            failStackTrace = sw.toString();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : 1);
        } catch (InterruptedException e) {
            Process p = process;
            if (p != null) p.destroy();
            Thread.currentThread().interrupt();
            returnCode = new ReturnCode(ReturnCode.CANCEL);
        }
    }

    void complete() {
        if (completeCallback != null) completeCallback.apply(this);
    }

    /** ffmpeg ends its status lines with '\r' and its log lines with '\n'. */
    private void readConsole(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            for (int i = 0; i < n; i++) {
                char c = buf[i];
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) onLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append(c);
                }
            }
        }
        if (line.length() > 0) onLine(line.toString());
    }

    private void onLine(String line) {
        synchronized (output) {
            output.append(line).append('\n');
        }
        if (logCallback != null) logCallback.apply(new Log(sessionId, line));
        // Statistics here come only from console lines carrying time=, so size is only as fine as
        // the printed unit (a kB count times 1024). ffmpeg-kit instead takes these values as
        // numbers from ffmpeg's own counters.
        Matcher t = TIME.matcher(line);
        if (!t.find()) return;
        double ms = (Integer.parseInt(t.group(2)) * 3600.0 + Integer.parseInt(t.group(3)) * 60.0
                + Double.parseDouble(t.group(4))) * 1000.0;
        if (!t.group(1).isEmpty()) ms = -ms;
        long size = 0;
        Matcher s = SIZE.matcher(line);
        if (s.find()) {
            size = Long.parseLong(s.group(1));
            String unit = s.group(2) == null ? "B" : s.group(2).toLowerCase();
            if (unit.startsWith("k")) size *= 1024;
            else if (unit.startsWith("m")) size *= 1024 * 1024;
            else if (unit.startsWith("g")) size *= 1024L * 1024 * 1024;
        }
        Matcher b = BITRATE.matcher(line);
        Matcher sp = SPEED.matcher(line);
        Statistics stat = new Statistics(sessionId, ms, size,
                b.find() ? Double.parseDouble(b.group(1)) : 0.0,
                sp.find() ? Double.parseDouble(sp.group(1)) : 0.0);
        synchronized (statistics) {
            statistics.add(stat);
        }
        if (statisticsCallback != null) statisticsCallback.apply(stat);
    }
}
