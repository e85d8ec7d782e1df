/*
 * Starts a local smbd from a generated config, with a fresh state tree and one user added through
 * pdbedit, serving copies of two sample files. A JVM shutdown hook stops smbd, its children and
 * the helper named in its pid file. start prints why and returns if smbd is missing, if the port
 * already answers, if pdbedit fails, or if the port does not open within 15 seconds while smbd is
 * still alive.
 */
package com.evdanex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a LAN file server (a PC or NAS sharing a folder over SMB) that the LAN tool browses: Debian's Samba
 * ({@code smbd}, package {@code samba}) on 127.0.0.1:445 with the config stubs/samba/smb.conf, its own state under
 * target/stubs/samba (so it runs beside a system Samba's files and as the user who runs the build), one read-only share
 * "media" (movies/sample.mp4 and cover.png, copied from stubs/data/media) and one user, {@link #USER}/{@link #PASSWORD},
 * mapped to the Unix user that runs it. smbd runs as a child of the stand-in and stops with it.
 */
final class SambaShare {

    static final String USER = "viewer";
    static final String PASSWORD = "smb-pass";

    private SambaShare() {
    }

    static void start(File stubs, File out) throws Exception {
        File smbd = new File("/usr/sbin/smbd");
        if (!smbd.canExecute()) {
            System.out.println("[stand-in] no /usr/sbin/smbd (Debian package samba): the SMB share is not served");
            return;
        }
        if (accepts(445)) {
            System.out.println("[stand-in] port 445 is taken: leaving the running SMB server serving");
            return;
        }
        File dir = new File(out, "samba").getAbsoluteFile();
        File state = new File(dir, "state");
        deleteTree(state);
        for (String name : new String[] {"private", "lock", "state", "cache", "run", "ncalrpc", "bind-dns"}) {
            new File(state, name).mkdirs();
        }
        File share = new File(dir, "share");
        new File(share, "movies").mkdirs();
        File media = new File(stubs, "data/media");
        copy(new File(media, "video/sample.mp4"), new File(share, "movies/sample.mp4"));
        copy(new File(media, "upload/vod/1.png"), new File(share, "cover.png"));

        File conf = new File(dir, "smb.conf");
        String template = Files.readString(new File(stubs, "samba/smb.conf").toPath(), StandardCharsets.UTF_8);
        Files.writeString(conf.toPath(), template.replace("@DIR@", dir.getPath()));
        String unixUser = System.getProperty("user.name");
        Files.writeString(new File(dir, "users.map").toPath(), unixUser + " = " + USER + "\n");

        Process pdbedit = new ProcessBuilder("pdbedit", "-s", conf.getPath(), "-a", "-u", unixUser, "-t")
                .redirectErrorStream(true).redirectOutput(new File(dir, "pdbedit.log")).start();
        try (OutputStream stdin = pdbedit.getOutputStream()) {
            stdin.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (pdbedit.waitFor() != 0) {
            System.out.println("[stand-in] pdbedit failed (see " + dir + "/pdbedit.log): the SMB share is not served");
            return;
        }

        Process server = new ProcessBuilder(smbd.getPath(), "--foreground", "--debug-stdout",
                "--debuglevel=1", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(server, new File(state, "run"))));
        long end = System.currentTimeMillis() + 15_000;
        while (!accepts(445)) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                System.out.println("[stand-in] smbd did not start (see " + dir + "/smbd.log)");
                return;
            }
            Thread.sleep(200);
        }
        System.out.println("[stand-in] SMB share //127.0.0.1/media (user " + USER + ") served by smbd on 127.0.0.1:445");
    }

    /** Stops smbd and what it started: its children, and the RPC helper it started apart (its pid file). */
    private static void stop(Process server, File run) {
        server.descendants().forEach(ProcessHandle::destroy);
        server.destroy();
        File helperPid = new File(run, "samba-dcerpcd.pid");
        try {
            if (helperPid.exists()) {
                long pid = Long.parseLong(Files.readString(helperPid.toPath()).strip());
                ProcessHandle.of(pid).ifPresent(helper -> {
                    helper.descendants().forEach(ProcessHandle::destroy);
                    helper.destroy();
                });
            }
            server.waitFor(5, TimeUnit.SECONDS);
        } catch (IOException | NumberFormatException | InterruptedException ignored) {
            // the helper stops by itself once idle
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    private static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!Files.isSymbolicLink(child.toPath())) {
                    deleteTree(child);
                } else {
                    child.delete();
                }
            }
        }
        file.delete();
    }
}
