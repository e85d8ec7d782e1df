package com.evdanex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the live-TV hosts the live channel screens call, over stubs/data/live.json:
 * <ul>
 * <li>the channel API ({@code live-api.migu.example}): {@code /live/v2/categories} (the category list),
 * {@code /live/v2/tv-data/<vomsID>} (a category's channels, each with the programme on air now, worked out from its
 * schedule and the clock in China's time zone) and {@code /playurl/v1/play/playurlh5?contId&rateType&xh265&xhdr}
 * (the play URL of a channel at the best rate type it carries that is not above the one asked, else its lowest);</li>
 * <li>the stream host ({@code live-cdn.example}): {@code /<stream>/<rateType>/index.m3u8} is a live HLS playlist
 * whose window of three one-second segments slides with the clock, its segments cycle through the files under
 * media/live/rate<rateType>; {@code /go/<stream>} redirects to the stream's playlist; streams not listed answer 404;</li>
 * <li>a GitHub proxy ({@code gh-proxy.com}): {@code /https://raw.githubusercontent.com/<path>} answers the file
 * data/github/<path> (the M3U channel lists).</li>
 * </ul>
 */
final class LiveApi implements StandIn.Handler {

    static final String API_HOST = "live-api.migu.example";
    static final String CDN_HOST = "live-cdn.example";
    private static final String RAW_GITHUB = "/https://raw.githubusercontent.com/";
    private static final int SEGMENTS_IN_WINDOW = 3;

    private final JsonArray categories;
    private final Map<String, List<Integer>> streams = new LinkedHashMap<>();
    private final File media;
    private final File github;
    private final Gson gson = new Gson();

    LiveApi(File data, File media, File github) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        categories = root.getAsJsonArray("categories");
        root.getAsJsonObject("streams").entrySet().forEach(e -> {
            List<Integer> rates = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(r -> rates.add(r.getAsInt()));
            streams.put(e.getKey(), rates);
        });
        this.media = media;
        this.github = github;
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        String host = String.valueOf(r.exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (host.equals(API_HOST)) return api(r);
        if (host.equals(CDN_HOST)) return cdn(r);
        // a GitHub proxy: <proxy>/<the raw file's whole address>
        String path = r.exchange.getRequestURI().getRawPath();
        // Only addresses under raw.githubusercontent.com are answered here, from the local github
        // folder; the public gh-proxy service fetches the file from GitHub itself and also proxies
        // other GitHub download addresses.
        return path.startsWith(RAW_GITHUB) && r.sendFile(github, path.substring(RAW_GITHUB.length()));
    }

    private boolean api(StandIn.Request r) throws IOException {
        if (r.path.equals("/live/v2/categories")) {
            JsonArray list = new JsonArray();
            for (JsonElement c : categories) {
                JsonObject item = new JsonObject();
                item.add("name", c.getAsJsonObject().get("name"));
                item.add("vomsID", c.getAsJsonObject().get("vomsID"));
                list.add(item);
            }
            JsonObject body = new JsonObject();
            body.add("liveList", list);
            return r.sendJson(gson.toJson(ok(body)));
        }
        if (r.path.startsWith("/live/v2/tv-data/")) {
            String vomsID = r.path.substring("/live/v2/tv-data/".length());
            for (JsonElement c : categories) {
                if (c.getAsJsonObject().get("vomsID").getAsString().equals(vomsID)) {
                    JsonArray list = new JsonArray();
                    c.getAsJsonObject().getAsJsonArray("channels").forEach(ch -> list.add(channel(ch.getAsJsonObject())));
                    JsonObject body = new JsonObject();
                    body.add("dataList", list);
                    return r.sendJson(gson.toJson(ok(body)));
                }
            }
            return r.sendJson(error("404", "分类不存在"));
        }
        if (r.path.equals("/playurl/v1/play/playurlh5")) {
            JsonObject ch = byPid(r.param("contId"));
            if (ch == null) return r.sendJson(error("410", "节目不存在"));
            List<Integer> rates = streams.get(ch.get("stream").getAsString());
            int asked = r.intParam("rateType", 3);
            int rate = rates.get(0);
            for (int candidate : rates) {
                if (candidate <= asked) rate = Math.max(rate, candidate);
            }
            JsonObject urlInfo = new JsonObject();
            urlInfo.addProperty("url", "https://" + CDN_HOST + "/" + ch.get("stream").getAsString() + "/" + rate + "/index.m3u8");
            urlInfo.addProperty("rateType", rate);
            urlInfo.addProperty("encry", "0");
            JsonObject content = new JsonObject();
            content.addProperty("contId", ch.get("pID").getAsString());
            JsonObject body = new JsonObject();
            body.add("urlInfo", urlInfo);
            body.add("content", content);
            JsonObject reply = ok(body);
            reply.addProperty("rid", Long.toHexString(System.nanoTime()));
            return r.sendJson(gson.toJson(reply));
        }
        return false;
    }

    /** The channel as the list sends it: its fields and the programme on air now. */
    private JsonObject channel(JsonObject ch) {
        JsonObject out = new JsonObject();
        for (String field : new String[] {"pID", "cid", "name", "logo", "pics"}) {
            if (ch.has(field)) out.add(field, ch.get(field));
        }
        LocalTime now = LocalTime.now(ZoneId.of("Asia/Shanghai"));
        JsonArray schedule = ch.getAsJsonArray("schedule");
        for (int i = 0; i < schedule.size(); i++) {
            LocalTime start = LocalTime.parse(schedule.get(i).getAsJsonArray().get(0).getAsString());
            LocalTime end = i + 1 < schedule.size()
                    ? LocalTime.parse(schedule.get(i + 1).getAsJsonArray().get(0).getAsString()) : LocalTime.MAX;
            if (!now.isBefore(start) && now.isBefore(end)) {
                JsonObject program = new JsonObject();
                program.addProperty("playName", schedule.get(i).getAsJsonArray().get(1).getAsString());
                program.addProperty("startTime", start.toString());
                program.addProperty("endTime", end == LocalTime.MAX ? "24:00" : end.toString());
                out.add("now", program);
            }
        }
        return out;
    }

    private JsonObject byPid(String pid) {
        for (JsonElement c : categories) {
            for (JsonElement ch : c.getAsJsonObject().getAsJsonArray("channels")) {
                if (ch.getAsJsonObject().get("pID").getAsString().equals(pid)) return ch.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean cdn(StandIn.Request r) throws IOException {
        String[] parts = r.path.substring(1).split("/");
        if (parts.length == 2 && parts[0].equals("go") && streams.containsKey(parts[1])) {
            r.exchange.getResponseHeaders().set("Location", "/" + parts[1] + "/" + streams.get(parts[1]).get(0) + "/index.m3u8");
            r.send(302, "text/plain", new byte[0]);
            return true;
        }
        if (parts.length != 3 || !streams.containsKey(parts[0])) return false;
        int rate;
        try {
            rate = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (!streams.get(parts[0]).contains(rate)) return false;
        File dir = new File(media, "live/rate" + rate);
        String[] files = dir.list((d, name) -> name.endsWith(".ts"));
        if (files == null || files.length == 0) return false;
        if (parts[2].equals("index.m3u8")) {
            long newest = System.currentTimeMillis() / 1000;
            long first = newest - SEGMENTS_IN_WINDOW + 1;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(first).append('\n');
            for (long seq = first; seq <= newest; seq++) {
                m3u8.append("#EXTINF:1.000000,\n").append(seq).append(".ts\n");
            }
            r.send(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (parts[2].matches("\\d+\\.ts")) {
            long seq = Long.parseLong(parts[2].substring(0, parts[2].length() - 3));
            return r.sendFile(dir, "seg" + (seq % files.length) + ".ts");
        }
        return false;
    }

    private JsonObject ok(JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "200");
        reply.addProperty("message", "成功");
        reply.add("body", body);
        return reply;
    }

    private String error(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return gson.toJson(reply);
    }
}
