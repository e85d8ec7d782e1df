/*
 * Dispatches on the first argument to one of three steps. prepare reuses the existing key stores
 * when hosts.list still holds the same host list and server.p12 exists; otherwise it deletes and
 * regenerates every certificate file through keytool runs that share PASSWORD, so serve must run
 * after it. serve binds one host-to-handler map behind both the HTTPS and the HTTP server, each
 * with its own 16-thread pool, so a handler may be called from several threads at once. route
 * strips any port from Host, answers 404 when no handler matches or the handler returns false, and
 * answers 500 on a RuntimeException. Request merges query and form-body parameters into one map,
 * so a body value replaces a query value with the same key.
 */
package com.evdanex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in for every server the app calls (no machine here reaches the internet). It runs as its own process
 * on 127.0.0.1:443 and :80 and routes on the Host header to one handler per host; stubs/hosts.txt lists the hosts.
 * <ul>
 * <li>{@code prepare <stubs> <out>}: writes the app JVM's hosts file (each listed host at 127.0.0.1) and, with the
 * JDK's keytool, a CA and one server certificate whose SANs cover every listed host, and the trust store that holds
 * the CA. Made again when hosts.txt changes.</li>
 * <li>{@code serve <stubs> <out>}: serves until killed. If the ports are taken by a stand-in already running, it
 * leaves that one serving.</li>
 * <li>{@code wait <out>}: returns once port 443 accepts connections (at most 30 s).</li>
 * </ul>
 */
public final class StandIn {

    static final String PASSWORD = "changeit";

    /** One host's server: answers a request, or returns false for a 404. */
    interface Handler {
        boolean handle(Request request) throws IOException;
    }

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "prepare" -> prepare(new File(args[1]), new File(args[2]));
            case "serve" -> serve(new File(args[1]), new File(args[2]));
            case "wait" -> waitForPort(443, 30_000);
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    static List<String> hosts(File stubs) throws IOException {
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(new File(stubs, "hosts.txt").toPath())) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                hosts.add(line);
            }
        }
        return hosts;
    }

    static void prepare(File stubs, File out) throws Exception {
        List<String> hosts = hosts(stubs);
        String list = String.join("\n", hosts) + "\n";
        File stamp = new File(out, "hosts.list");
        if (stamp.exists() && Files.readString(stamp.toPath()).equals(list) && new File(out, "server.p12").exists()) {
            return;
        }
        out.mkdirs();
        for (String name : new String[] {"ca.p12", "server.p12", "truststore.p12", "ca.pem", "server.pem"}) {
            new File(out, name).delete();
        }
        StringBuilder hostsFile = new StringBuilder();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) {
            hostsFile.append("127.0.0.1 ").append(host).append('\n');
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        Files.writeString(new File(out, "hosts").toPath(), hostsFile.toString());
        keytool(out, null, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Stand-in CA",
                "-ext", "bc:c", "-validity", "3650", "-keystore", "ca.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(out, null, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname",
                "CN=" + hosts.get(0), "-validity", "3650", "-keystore", "server.p12", "-storetype", "PKCS12",
                "-storepass", PASSWORD);
        byte[] request = keytool(out, null, "-certreq", "-alias", "server", "-keystore", "server.p12", "-storepass", PASSWORD);
        Files.write(new File(out, "server.pem").toPath(), keytool(out, request, "-gencert", "-alias", "ca", "-keystore",
                "ca.p12", "-storepass", PASSWORD, "-ext", san.toString(), "-ext", "EKU=serverAuth", "-validity", "3650",
                "-rfc"));
        Files.write(new File(out, "ca.pem").toPath(),
                keytool(out, null, "-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-storepass", PASSWORD, "-rfc"));
        keytool(out, null, "-importcert", "-alias", "ca", "-file", "ca.pem", "-keystore", "server.p12", "-storepass",
                PASSWORD, "-noprompt");
        keytool(out, null, "-importcert", "-alias", "server", "-file", "server.pem", "-keystore", "server.p12",
                "-storepass", PASSWORD);
        keytool(out, null, "-importcert", "-alias", "ca", "-file", "ca.pem", "-keystore", "truststore.p12", "-storetype",
                "PKCS12", "-storepass", PASSWORD, "-noprompt");
        Files.writeString(stamp.toPath(), list);
    }

    static byte[] keytool(File dir, byte[] input, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null) {
                stdin.write(input);
            }
        }
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed");
        }
        return output;
    }

    static void serve(File stubs, File out) throws Exception {
        Map<String, Handler> handlers = new HashMap<>();
        File data = new File(stubs, "data");
        VideoApi video = new VideoApi(new File(data, "video.json"));
        handlers.put("video.example", video);
        handlers.put("media.example", request -> request.sendFile(new File(data, "media"), request.path));
        handlers.put("updates.example", request -> request.sendFile(new File(data, "updates"), request.path));
        RadioApi radio = new RadioApi(new File(data, "radio.json"));
        handlers.put("nl1.radio-directory.example", radio);
        handlers.put("at1.radio-directory.example", radio);
        KuwoApi kuwo = new KuwoApi(new File(data, "music-kuwo.json"), new File(data, "media/music"));
        for (String host : new String[] {"search.kuwo.cn", "kbangserver.kuwo.cn", "artistpicserver.kuwo.cn", "mobi.kuwo.cn",
                "newlyric.kuwo.cn"}) {
            handlers.put(host, kuwo);
        }
        handlers.put("netease-api.example", new NeteaseApi(new File(data, "music-netease.json"), new File(data, "media/music")));
        for (String host : new String[] {LiveApi.API_HOST, LiveApi.CDN_HOST, "gh-proxy.com"}) handlers.put(host, new LiveApi(new File(data, "live.json"), new File(data, "media"), new File(data, "github")));
        handlers.put("reader.example", new NovelApi(new File(data, "novel.json")));
        handlers.put("pansearch.example", new PanSearchApi(new File(data, "pan.json")));
        ShortVideoApi shortVideo = new ShortVideoApi(new File(data, "parser.json"), new File(data, "media")); for (String host : ShortVideoApi.HOSTS) handlers.put(host, shortVideo);
        for (String domain : new String[] {"videosite.example", "site.example"}) {
            SiteApi site = new SiteApi(video, domain);
            handlers.put("www." + domain, site);
            handlers.put("v." + domain, site);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(out, "server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        } catch (IOException taken) {
            System.out.println("[stand-in] ports 443/80 are taken: leaving the running stand-in serving");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", exchange -> route(handlers, exchange));
            server.setExecutor(Executors.newFixedThreadPool(16));
            server.start();
        }
        DlnaRenderer.start(49152); // the DLNA renderer that CastHelper's "enter the IP" path finds at <ip>:49152
        System.out.println("[stand-in] serving " + handlers.keySet() + " on 127.0.0.1:443 and :80");
        SambaShare.start(stubs, out);
    }

    static void route(Map<String, Handler> handlers, HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Handler handler = handlers.get(host);
            Request request = new Request(exchange);
            if (handler == null || !handler.handle(request)) {
                request.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
    }

    static void waitForPort(int port, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw new IOException("the stand-in did not start on port " + port);
                }
                Thread.sleep(200);
            }
        }
    }

    /** One request: its path, query and form parameters, cookies; and the ways to answer it. */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String pair : header.split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            cookies.put(pair.substring(0, eq).strip(), pair.substring(eq + 1).strip());
                        }
                    }
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name).strip());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        void send(int status, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        }

        boolean sendJson(String json) throws IOException {
            send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            return true;
        }

        /** A file under root, with byte ranges (media players seek by range). */
        boolean sendFile(File root, String relative) throws IOException {
            File file = new File(root, relative).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                return false;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split(",")[0].split("-", -1);
                if (!bounds[0].isEmpty()) {
                    start = Long.parseLong(bounds[0]);
                    if (!bounds[1].isEmpty()) {
                        end = Math.min(end, Long.parseLong(bounds[1]));
                    }
                } else if (!bounds[1].isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(bounds[1]));
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return true;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            long count = end - start + 1;
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                return true;
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                byte[] buffer = new byte[16384];
                OutputStream body = exchange.getResponseBody();
                while (count > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    body.write(buffer, 0, read);
                    count -= read;
                }
            }
            return true;
        }

        static String contentType(String name) {
            if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
            if (name.endsWith(".ts")) return "video/mp2t";
            if (name.endsWith(".mp4")) return "video/mp4";
            if (name.endsWith(".mp3")) return "audio/mpeg";
            if (name.endsWith(".png")) return "image/png";
            if (name.endsWith(".jpg")) return "image/jpeg";
            if (name.endsWith(".json")) return "application/json; charset=utf-8";
            if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
            if (name.endsWith(".html")) return "text/html; charset=utf-8";
            return "application/octet-stream";
        }
    }
}
