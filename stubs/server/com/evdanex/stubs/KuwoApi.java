/*
 * Loads the catalogue once into four id-keyed maps that nothing changes afterwards. Each request
 * is then routed on its Host header, stripped of any port, plus its path. Each endpoint reads
 * query parameters and filters the maps; search matches a lowercased substring of names or
 * aliases. Results are paged with pn counted from 0 and rn, and written as Gson JSON or plain
 * text. An unknown host, path, stype, ft or chart type, and some missing ids, return false instead
 * of a reply.
 */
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the Kuwo music hosts that the music screens call (KwApiService through KwRetrofitClient): search
 * ({@code search.kuwo.cn/r.s}: songs, albums, artists; artist info, an artist's albums, album info), charts
 * ({@code kbangserver.kuwo.cn/ksong.s}), song pictures ({@code artistpicserver.kuwo.cn/pic.web}), play URLs
 * ({@code mobi.kuwo.cn/mobi.s}) and lyrics ({@code newlyric.kuwo.cn/newlyric.lrc}), over the catalogue in
 * stubs/data/music-kuwo.json. Pictures and audio are files of media.example (data/media/music).
 */
final class KuwoApi implements StandIn.Handler {

    static final String MEDIA = "https://media.example/music/";

    private final Map<String, JsonObject> artists = new LinkedHashMap<>();
    private final Map<String, JsonObject> albums = new LinkedHashMap<>();
    private final Map<String, JsonObject> songs = new LinkedHashMap<>();
    private final Map<String, JsonObject> charts = new LinkedHashMap<>();
    private final File media;
    private final Gson gson = new Gson();

    KuwoApi(File data, File media) throws IOException {
        this.media = media;
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        load(root, "artists", artists);
        load(root, "albums", albums);
        load(root, "songs", songs);
        load(root, "charts", charts);
    }

    private static void load(JsonObject root, String name, Map<String, JsonObject> into) {
        root.getAsJsonArray(name).forEach(e -> into.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        String host = String.valueOf(r.exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        switch (host + r.path) {
            case "search.kuwo.cn/r.s": return search(r);
            case "kbangserver.kuwo.cn/ksong.s": return chart(r);
            case "artistpicserver.kuwo.cn/pic.web": return picture(r);
            case "mobi.kuwo.cn/mobi.s": return playUrl(r);
            case "newlyric.kuwo.cn/newlyric.lrc": return lyric(r);
            default: return false;
        }
    }

    // ==================== search.kuwo.cn ====================

    private boolean search(StandIn.Request r) throws IOException {
        String stype = r.param("stype");
        if (stype != null) {
            switch (stype) {
                case "artistinfo": return artistInfo(r);
                case "albumlist": return artistAlbums(r);
                case "albuminfo": return albumInfo(r);
                default: return false;
            }
        }
        String keyword = r.param("all") == null ? "" : r.param("all").toLowerCase();
        int pn = Math.max(0, r.intParam("pn", 0));
        int rn = Math.max(1, r.intParam("rn", 30));
        String ft = r.param("ft");
        if ("album".equals(ft)) {
            List<JsonObject> found = filter(albums.values(), a -> contains(keyword, text(a, "name"), artistName(a)));
            JsonArray list = new JsonArray();
            page(found, pn, rn).forEach(a -> list.add(albumItem(a)));
            JsonObject out = new JsonObject();
            out.addProperty("total", String.valueOf(found.size()));
            out.addProperty("pn", String.valueOf(pn));
            out.addProperty("rn", String.valueOf(rn));
            out.add("albumlist", list);
            return r.sendJson(gson.toJson(out));
        }
        if ("artist".equals(ft)) {
            List<JsonObject> found = filter(artists.values(),
                    a -> contains(keyword, text(a, "name"), String.join(",", aliases(a))));
            JsonArray list = new JsonArray();
            for (JsonObject a : page(found, pn, rn)) {
                JsonObject item = new JsonObject();
                item.addProperty("ARTIST", text(a, "name"));
                item.addProperty("ARTISTID", text(a, "id"));
                item.addProperty("ALBUMNUM", String.valueOf(albumsOf(text(a, "id")).size()));
                item.addProperty("hts_PICPATH", MEDIA + text(a, "pic"));
                item.addProperty("desc", text(a, "desc"));
                item.addProperty("AARTIST", String.join("&nbsp;", aliases(a)));
                list.add(item);
            }
            JsonObject out = new JsonObject();
            out.addProperty("TOTAL", String.valueOf(found.size()));
            out.addProperty("PN", String.valueOf(pn));
            out.addProperty("RN", String.valueOf(rn));
            out.add("abslist", list);
            return r.sendJson(gson.toJson(out));
        }
        if (!"music".equals(ft)) {
            return false;
        }
        List<JsonObject> found = filter(songs.values(), s -> contains(keyword, text(s, "name"),
                text(artists.get(text(s, "artist")), "name"), text(albums.get(text(s, "album")), "name")));
        JsonArray list = new JsonArray();
        for (JsonObject s : page(found, pn, rn)) {
            JsonObject album = albums.get(text(s, "album"));
            JsonObject artist = artists.get(text(s, "artist"));
            JsonObject item = new JsonObject();
            item.addProperty("MUSICRID", "MUSIC_" + text(s, "id"));
            item.addProperty("NAME", text(s, "name"));
            item.addProperty("ARTIST", text(artist, "name"));
            item.addProperty("ALBUM", text(album, "name"));
            item.addProperty("ALBUMID", text(album, "id"));
            item.addProperty("ARTISTID", text(artist, "id"));
            item.addProperty("DURATION", text(s, "duration"));
            item.addProperty("N_MINFO", minfo(s));
            item.addProperty("web_albumpic_short", MEDIA + text(album, "pic"));
            item.addProperty("web_artistpic_short", MEDIA + text(artist, "pic"));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("TOTAL", found.size());
        out.addProperty("PN", pn);
        out.addProperty("RN", rn);
        out.add("abslist", list);
        return r.sendJson(gson.toJson(out));
    }

    private boolean artistInfo(StandIn.Request r) throws IOException {
        JsonObject a = artists.get(String.valueOf(r.param("artistid")));
        if (a == null) {
            return r.sendJson("{}");
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", text(a, "id"));
        out.addProperty("name", text(a, "name"));
        out.addProperty("pic", MEDIA + text(a, "pic"));
        out.addProperty("albumnum", albumsOf(text(a, "id")).size());
        out.addProperty("musicnum", filter(songs.values(), s -> text(s, "artist").equals(text(a, "id"))).size());
        out.addProperty("aartist", String.join("&nbsp;", aliases(a)));
        out.addProperty("desc", text(a, "desc"));
        return r.sendJson(gson.toJson(out));
    }

    private boolean artistAlbums(StandIn.Request r) throws IOException {
        List<JsonObject> found = albumsOf(String.valueOf(r.param("artistid")));
        JsonArray list = new JsonArray();
        page(found, Math.max(0, r.intParam("pn", 0)), Math.max(1, r.intParam("rn", 100))).forEach(a -> list.add(albumItem(a)));
        JsonObject out = new JsonObject();
        out.addProperty("total", String.valueOf(found.size()));
        out.addProperty("pn", String.valueOf(r.intParam("pn", 0)));
        out.add("albumlist", list);
        return r.sendJson(gson.toJson(out));
    }

    private boolean albumInfo(StandIn.Request r) throws IOException {
        JsonObject album = albums.get(String.valueOf(r.param("albumid")));
        if (album == null) {
            return r.sendJson("{}");
        }
        JsonObject artist = artists.get(text(album, "artist"));
        List<JsonObject> tracks = filter(songs.values(), s -> text(s, "album").equals(text(album, "id")));
        JsonArray list = new JsonArray();
        for (JsonObject s : page(tracks, Math.max(0, r.intParam("pn", 0)), Math.max(1, r.intParam("rn", 100)))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", text(s, "id"));
            item.addProperty("musicrid", "MUSIC_" + text(s, "id"));
            item.addProperty("name", text(s, "name"));
            item.addProperty("artist", text(artist, "name"));
            item.addProperty("album", text(album, "name"));
            item.addProperty("albumid", text(album, "id"));
            item.addProperty("allartistid", text(artist, "id"));
            item.addProperty("duration", text(s, "duration"));
            item.addProperty("N_MINFO", minfo(s));
            item.addProperty("web_albumpic_short", MEDIA + text(album, "pic"));
            item.addProperty("web_artistpic_short", MEDIA + text(artist, "pic"));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("albumid", text(album, "id"));
        out.addProperty("name", text(album, "name"));
        out.addProperty("artist", text(artist, "name"));
        out.addProperty("artistid", text(artist, "id"));
        out.addProperty("img", MEDIA + text(album, "pic"));
        out.addProperty("pub", text(album, "pub"));
        out.addProperty("info", text(album, "info"));
        out.addProperty("songnum", String.valueOf(tracks.size()));
        out.add("musiclist", list);
        return r.sendJson(gson.toJson(out));
    }

    // ==================== kbangserver / artistpicserver / mobi / newlyric ====================

    private boolean chart(StandIn.Request r) throws IOException {
        JsonObject chart = charts.get(String.valueOf(r.param("id")));
        if (!"bang".equals(r.param("type")) || chart == null) {
            return false;
        }
        List<JsonObject> ranked = new ArrayList<>();
        chart.getAsJsonArray("songs").forEach(id -> ranked.add(songs.get(id.getAsString())));
        JsonArray list = new JsonArray();
        for (JsonObject s : page(ranked, Math.max(0, r.intParam("pn", 0)), Math.max(1, r.intParam("rn", 100)))) {
            JsonObject album = albums.get(text(s, "album"));
            JsonObject artist = artists.get(text(s, "artist"));
            JsonObject item = new JsonObject();
            item.addProperty("id", text(s, "id"));
            item.addProperty("name", text(s, "name"));
            item.addProperty("artist", text(artist, "name"));
            item.addProperty("artistid", text(artist, "id"));
            item.addProperty("album", text(album, "name"));
            item.addProperty("albumid", text(album, "id"));
            item.addProperty("song_duration", text(s, "duration"));
            item.addProperty("pay", "0");
            item.addProperty("online", "1");
            item.addProperty("N_MINFO", minfo(s));
            item.addProperty("formats", formats(s));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("name", text(chart, "name"));
        out.addProperty("pic", MEDIA + text(albums.get(text(ranked.get(0), "album")), "pic"));
        out.addProperty("pub", "2026-12-14");
        out.addProperty("num", String.valueOf(ranked.size()));
        out.add("musiclist", list);
        return r.sendJson(gson.toJson(out));
    }

    /** The song's album picture as a plain-text URL. */
    private boolean picture(StandIn.Request r) throws IOException {
        JsonObject s = songs.get(String.valueOf(r.param("rid")));
        String body = s == null ? "NO_PIC" : MEDIA + text(albums.get(text(s, "album")), "pic");
        r.send(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * The play URL of a song at the asked quality ("320kmp3", "2000kflac"): the best the song has at or below it,
     * else its lowest.
     */
    private boolean playUrl(StandIn.Request r) throws IOException {
        if (!"convert_url_with_sign".equals(r.param("type"))) {
            return false;
        }
        String rid = String.valueOf(r.param("rid")).replaceFirst("^MUSIC_", "");
        JsonObject s = songs.get(rid);
        String br = String.valueOf(r.param("br"));
        int asked = br.matches("\\d+k.*") ? Integer.parseInt(br.substring(0, br.indexOf('k'))) : 128;
        JsonObject out = new JsonObject();
        if (s == null) {
            out.addProperty("code", 404);
            out.addProperty("msg", "资源不存在");
            return r.sendJson(gson.toJson(out));
        }
        int chosen = -1;
        int lowest = Integer.MAX_VALUE;
        for (JsonElement e : s.getAsJsonArray("bitrates")) {
            int rate = e.getAsInt();
            lowest = Math.min(lowest, rate);
            if (rate <= asked) chosen = Math.max(chosen, rate);
        }
        if (chosen < 0) chosen = lowest;
        String format = chosen >= 2000 ? "flac" : "mp3";
        String file = text(s, "audio") + "." + format;
        JsonObject data = new JsonObject();
        data.addProperty("url", MEDIA + file);
        data.addProperty("bitrate", chosen);
        data.addProperty("format", format);
        data.addProperty("sig", Long.toHexString(Integer.toUnsignedLong((rid + chosen).hashCode())));
        data.addProperty("rid", Integer.parseInt(rid));
        data.addProperty("type", String.valueOf(r.param("type")));
        data.addProperty("user", String.valueOf(r.param("user")));
        out.addProperty("code", 200);
        out.addProperty("msg", "success");
        out.add("data", data);
        return r.sendJson(gson.toJson(out));
    }

    private boolean lyric(StandIn.Request r) throws IOException {
        JsonObject s = songs.get(String.valueOf(r.param("id")).replaceFirst("^MUSIC_", ""));
        if (s == null) {
            return false;
        }
        r.send(200, "text/plain; charset=utf-8", text(s, "lyric").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    // ==================== helpers ====================

    private JsonObject albumItem(JsonObject a) {
        JsonObject item = new JsonObject();
        item.addProperty("albumid", text(a, "id"));
        item.addProperty("name", text(a, "name"));
        item.addProperty("artist", artistName(a));
        item.addProperty("artistid", text(a, "artist"));
        item.addProperty("pic", MEDIA + text(a, "pic"));
        item.addProperty("pub", text(a, "pub"));
        item.addProperty("info", text(a, "info"));
        item.addProperty("musiccnt", String.valueOf(filter(songs.values(), s -> text(s, "album").equals(text(a, "id"))).size()));
        return item;
    }

    private String artistName(JsonObject album) {
        return text(artists.get(text(album, "artist")), "name");
    }

    private List<JsonObject> albumsOf(String artistId) {
        return filter(albums.values(), a -> text(a, "artist").equals(artistId));
    }

    /** "level:ff,bitrate:2000,format:flac,size:0.02Mb;level:p,bitrate:320,format:mp3,size:0.02Mb", best first. */
    private String minfo(JsonObject s) {
        List<String> entries = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("bitrates")) {
            int rate = e.getAsInt();
            String format = rate >= 2000 ? "flac" : "mp3";
            String level = switch (rate) {
                case 4000 -> "hr";
                case 2000 -> "ff";
                case 320 -> "p";
                case 192 -> "h";
                default -> "s";
            };
            double mb = new File(media, text(s, "audio") + "." + format).length() / 1048576.0;
            entries.add(0, String.format("level:%s,bitrate:%d,format:%s,size:%.2fMb", level, rate, format, mb));
        }
        return String.join(";", entries);
    }

    /** The chart's formats field: "MP3128|MP3192|MP3H|ALFLAC|HIRFLAC". */
    private static String formats(JsonObject s) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("bitrates")) {
            names.add(switch (e.getAsInt()) {
                case 4000 -> "HIRFLAC";
                case 2000 -> "ALFLAC";
                case 320 -> "MP3H";
                case 192 -> "MP3192";
                default -> "MP3128";
            });
        }
        return String.join("|", names);
    }

    private static List<String> aliases(JsonObject a) {
        List<String> out = new ArrayList<>();
        if (a != null && a.has("alias")) a.getAsJsonArray("alias").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static boolean contains(String keyword, String... fields) {
        for (String field : fields) {
            if (field.toLowerCase().contains(keyword)) return true;
        }
        return false;
    }

    private static List<JsonObject> filter(Iterable<JsonObject> items, Predicate<JsonObject> match) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            if (match.test(item)) out.add(item);
        }
        return out;
    }

    private static List<JsonObject> page(List<JsonObject> items, int pn, int rn) {
        int from = (int) Math.min(items.size(), (long) pn * rn);
        return items.subList(from, Math.min(items.size(), from + rn));
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
