/*
 * Reads the catalogue JSON once into four maps keyed by id (artists, albums, songs and charts),
 * then answers each POST by its path with a JSON object built from those maps, carrying code 200
 * or an error code with a msg; non-POST requests and unknown paths return false without sending
 * anything.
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
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the NetEase music API node (NeteaseApiService through NeteaseRetrofitClient) that the app reaches at
 * the hosts of its own setting (MusicSettingsManager.neteaseApiUrls; runs set it to {@code netease-api.example}).
 * Every call is a POST with a JSON body to {@code /<path>?t=}: cloudsearch (songs, albums, artists), artist/album,
 * album, artist/detail, song/detail, song/download/url, lyric and playlist/detail (the charts), over the catalogue
 * in stubs/data/music-netease.json. Pictures and audio are files of media.example (data/media/music).
 */
final class NeteaseApi implements StandIn.Handler {

    static final String MEDIA = "https://media.example/music/";

    /** Quality levels a song can have: its catalogue bitrate, the level's name and the br it reports. */
    private static final int[][] LEVELS = {{128, 128000}, {192, 192000}, {320, 320000}, {2000, 999000}, {4000, 1999000}};
    private static final String[] LEVEL_NAMES = {"l", "m", "h", "sq", "hr"};

    private final Map<Long, JsonObject> artists = new LinkedHashMap<>();
    private final Map<Long, JsonObject> albums = new LinkedHashMap<>();
    private final Map<Long, JsonObject> songs = new LinkedHashMap<>();
    private final Map<Long, JsonObject> playlists = new LinkedHashMap<>();
    private final File media;
    private final Gson gson = new Gson();

    NeteaseApi(File data, File media) throws IOException {
        this.media = media;
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        load(root, "artists", artists);
        load(root, "albums", albums);
        load(root, "songs", songs);
        load(root, "charts", playlists);
    }

    private static void load(JsonObject root, String name, Map<Long, JsonObject> into) {
        root.getAsJsonArray(name).forEach(e -> into.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject()));
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        if (!"POST".equals(r.exchange.getRequestMethod())) {
            return false;
        }
        byte[] raw = r.exchange.getRequestBody().readAllBytes();
        JsonObject body = raw.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (r.path) {
            case "/cloudsearch": return r.sendJson(gson.toJson(search(body)));
            case "/artist/album": return r.sendJson(gson.toJson(artistAlbums(body)));
            case "/album": return r.sendJson(gson.toJson(album(body)));
            case "/artist/detail": return r.sendJson(gson.toJson(artistDetail(body)));
            case "/song/detail": return r.sendJson(gson.toJson(songDetail(body)));
            case "/song/download/url": return r.sendJson(gson.toJson(downloadUrl(body)));
            case "/lyric": return r.sendJson(gson.toJson(lyric(body)));
            case "/playlist/detail": return r.sendJson(gson.toJson(playlist(body)));
            default: return false;
        }
    }

    private JsonObject search(JsonObject body) {
        String keyword = text(body, "keywords").toLowerCase();
        int limit = Math.max(1, number(body, "limit", 30));
        int offset = Math.max(0, number(body, "offset", 0));
        JsonObject result = new JsonObject();
        JsonArray list = new JsonArray();
        switch (text(body, "type")) {
            case "10" -> {
                List<JsonObject> found = filter(albums.values(), a -> contains(keyword, text(a, "name"), artistName(a)));
                slice(found, offset, limit).forEach(a -> list.add(albumItem(a)));
                result.addProperty("albumCount", found.size());
                result.add("albums", list);
            }
            case "100" -> {
                List<JsonObject> found = filter(artists.values(),
                        a -> contains(keyword, text(a, "name"), String.join(",", aliases(a))));
                for (JsonObject a : slice(found, offset, limit)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", id(a));
                    item.addProperty("name", text(a, "name"));
                    item.addProperty("picUrl", MEDIA + text(a, "pic"));
                    item.addProperty("img1v1Url", MEDIA + text(a, "pic"));
                    item.addProperty("albumSize", albumsOf(id(a)).size());
                    item.add("alias", gson.toJsonTree(aliases(a)));
                    list.add(item);
                }
                result.addProperty("artistCount", found.size());
                result.add("artists", list);
            }
            case "1" -> {
                List<JsonObject> found = filter(songs.values(), s -> contains(keyword, text(s, "name"),
                        text(artists.get(ref(s, "artist")), "name"), text(albums.get(ref(s, "album")), "name")));
                slice(found, offset, limit).forEach(s -> list.add(song(s)));
                result.addProperty("songCount", found.size());
                result.add("songs", list);
            }
            // Only types 1, 10 and 100 are answered here; any other type gets a 400 error,
            // including 1000, which the real NetEase search uses for playlists.
            default -> {
                return error(400, "不支持的搜索类型");
            }
        }
        JsonObject out = ok();
        out.add("result", result);
        return out;
    }

    private JsonObject artistAlbums(JsonObject body) {
        JsonObject artist = artists.get(longValue(body, "id"));
        if (artist == null) return error(404, "歌手不存在");
        List<JsonObject> all = albumsOf(id(artist));
        int limit = Math.max(1, number(body, "limit", 30));
        int offset = Math.max(0, number(body, "offset", 0));
        JsonArray list = new JsonArray();
        slice(all, offset, limit).forEach(a -> list.add(albumItem(a)));
        JsonObject out = ok();
        out.addProperty("more", offset + limit < all.size());
        out.add("artist", artistInfo(artist, "picUrl"));
        out.add("hotAlbums", list);
        return out;
    }

    private JsonObject album(JsonObject body) {
        JsonObject album = albums.get(longValue(body, "id"));
        if (album == null) return error(404, "专辑不存在");
        JsonArray list = new JsonArray();
        filter(songs.values(), s -> ref(s, "album") == id(album)).forEach(s -> list.add(song(s)));
        JsonObject out = ok();
        out.add("album", albumItem(album));
        out.add("songs", list);
        return out;
    }

    private JsonObject artistDetail(JsonObject body) {
        JsonObject artist = artists.get(longValue(body, "id"));
        if (artist == null) return error(404, "歌手不存在");
        JsonObject data = new JsonObject();
        data.add("artist", artistInfo(artist, "cover"));
        JsonObject out = ok();
        out.add("data", data);
        return out;
    }

    /** ids "1,2,3": the songs in that order, with each one's privilege. */
    private JsonObject songDetail(JsonObject body) {
        JsonArray list = new JsonArray();
        JsonArray privileges = new JsonArray();
        for (String id : text(body, "ids").replaceAll("[\\[\\]\\s]", "").split(",")) {
            JsonObject s = id.matches("\\d+") ? songs.get(Long.parseLong(id)) : null;
            if (s != null) {
                list.add(song(s));
                privileges.add(privilege(s));
            }
        }
        JsonObject out = ok();
        out.add("songs", list);
        out.add("privileges", privileges);
        return out;
    }

    /** The song's file at the best level whose br is at most the asked br (else its lowest level). */
    private JsonObject downloadUrl(JsonObject body) {
        JsonObject s = songs.get(longValue(body, "id"));
        if (s == null) return error(404, "歌曲不存在");
        int asked = number(body, "br", 999000);
        int[] chosen = null;
        int[] lowest = null;
        for (int[] level : levels(s)) {
            if (lowest == null) lowest = level;
            if (level[1] <= asked) chosen = level;
        }
        if (chosen == null) chosen = lowest;
        String type = chosen[0] >= 2000 ? "flac" : "mp3";
        JsonObject data = new JsonObject();
        data.addProperty("id", id(s));
        data.addProperty("url", MEDIA + text(s, "audio") + "." + type);
        data.addProperty("br", chosen[1]);
        data.addProperty("size", new File(media, text(s, "audio") + "." + type).length());
        data.addProperty("type", type);
        data.addProperty("code", 200);
        data.addProperty("expi", 1200);
        // Every song reports fee 0 and payed 0 in this stub, whereas the real NetEase service
        // gives different fee values for paid or VIP songs.
        data.addProperty("fee", 0);
        data.addProperty("payed", 0);
        JsonObject out = ok();
        out.add("data", data);
        return out;
    }

    private JsonObject lyric(JsonObject body) {
        JsonObject s = songs.get(longValue(body, "id"));
        if (s == null) return error(404, "歌曲不存在");
        JsonObject lrc = new JsonObject();
        lrc.addProperty("version", 1);
        lrc.addProperty("lyric", text(s, "lyric"));
        JsonObject out = ok();
        out.add("lrc", lrc);
        return out;
    }

    private JsonObject playlist(JsonObject body) {
        JsonObject chart = playlists.get(longValue(body, "id"));
        if (chart == null) return error(404, "歌单不存在");
        JsonArray tracks = new JsonArray();
        chart.getAsJsonArray("songs").forEach(id -> tracks.add(song(songs.get(id.getAsLong()))));
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id(chart));
        playlist.addProperty("name", text(chart, "name"));
        playlist.addProperty("coverImgUrl", tracks.isEmpty() ? ""
                : tracks.get(0).getAsJsonObject().getAsJsonObject("al").get("picUrl").getAsString());
        playlist.addProperty("description", text(chart, "name"));
        playlist.addProperty("trackCount", tracks.size());
        playlist.add("tracks", tracks);
        JsonObject out = ok();
        out.add("playlist", playlist);
        return out;
    }

    // ==================== the shapes ====================

    private JsonObject song(JsonObject s) {
        JsonObject album = albums.get(ref(s, "album"));
        JsonObject artist = artists.get(ref(s, "artist"));
        JsonObject out = new JsonObject();
        out.addProperty("id", id(s));
        out.addProperty("name", text(s, "name"));
        JsonObject ar = new JsonObject();
        ar.addProperty("id", id(artist));
        ar.addProperty("name", text(artist, "name"));
        JsonArray ars = new JsonArray();
        ars.add(ar);
        out.add("ar", ars);
        JsonObject al = new JsonObject();
        al.addProperty("id", id(album));
        al.addProperty("name", text(album, "name"));
        al.addProperty("picUrl", MEDIA + text(album, "pic"));
        out.add("al", al);
        out.addProperty("dt", number(s, "duration", 0) * 1000L);
        for (int[] level : levels(s)) {
            out.add(LEVEL_NAMES[indexOf(level)], level(s, level));
        }
        return out;
    }

    private JsonObject privilege(JsonObject s) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id(s));
        out.addProperty("fee", 0);
        out.addProperty("payed", 0);
        int max = 0;
        for (int[] level : levels(s)) {
            out.add(LEVEL_NAMES[indexOf(level)], level(s, level));
            max = level[1];
        }
        out.addProperty("maxbr", max);
        out.addProperty("pl", max);
        out.addProperty("dl", max);
        return out;
    }

    private JsonObject level(JsonObject s, int[] level) {
        String type = level[0] >= 2000 ? "flac" : "mp3";
        JsonObject out = new JsonObject();
        out.addProperty("br", level[1]);
        out.addProperty("fid", 0);
        out.addProperty("size", new File(media, text(s, "audio") + "." + type).length());
        out.addProperty("vd", -2.0);
        out.addProperty("sr", type.equals("flac") ? 8000 : 22050);
        return out;
    }

    /** The song's levels, lowest first. */
    private static List<int[]> levels(JsonObject s) {
        List<int[]> out = new ArrayList<>();
        for (int[] level : LEVELS) {
            for (JsonElement e : s.getAsJsonArray("bitrates")) {
                if (e.getAsInt() == level[0]) out.add(level);
            }
        }
        return out;
    }

    private static int indexOf(int[] level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == level) return i;
        }
        throw new IllegalArgumentException();
    }

    private JsonObject albumItem(JsonObject a) {
        JsonObject artist = artists.get(ref(a, "artist"));
        JsonObject item = new JsonObject();
        item.addProperty("id", id(a));
        item.addProperty("name", text(a, "name"));
        item.addProperty("picUrl", MEDIA + text(a, "pic"));
        item.addProperty("publishTime", LocalDate.parse(text(a, "pub")).atTime(12, 0).atOffset(ZoneOffset.ofHours(8)).toInstant().toEpochMilli());
        item.addProperty("description", text(a, "info"));
        item.addProperty("size", filter(songs.values(), s -> ref(s, "album") == id(a)).size());
        JsonObject ar = new JsonObject();
        ar.addProperty("id", id(artist));
        ar.addProperty("name", text(artist, "name"));
        item.add("artist", ar);
        return item;
    }

    /** An artist as artist/detail ("cover") and artist/album ("picUrl") give it. */
    private JsonObject artistInfo(JsonObject a, String pictureField) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id(a));
        out.addProperty("name", text(a, "name"));
        out.addProperty(pictureField, MEDIA + text(a, "pic"));
        out.addProperty("img1v1Url", MEDIA + text(a, "pic"));
        out.addProperty("briefDesc", text(a, "desc"));
        out.add("alias", gson.toJsonTree(aliases(a)));
        out.addProperty("albumSize", albumsOf(id(a)).size());
        out.addProperty("musicSize", filter(songs.values(), s -> ref(s, "artist") == id(a)).size());
        return out;
    }

    private String artistName(JsonObject album) {
        return text(artists.get(ref(album, "artist")), "name");
    }

    private List<JsonObject> albumsOf(long artistId) {
        return filter(albums.values(), a -> ref(a, "artist") == artistId);
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("code", 200);
        return out;
    }

    private static JsonObject error(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", message);
        return out;
    }

    private static List<String> aliases(JsonObject a) {
        List<String> out = new ArrayList<>();
        if (a != null && a.has("alias")) a.getAsJsonArray("alias").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static boolean contains(String keyword, String... fields) {
        for (String field : fields) {
            // Matching is a plain case-insensitive substring test on the given fields, and results
            // keep catalogue order, unlike the real NetEase search, which ranks results by
            // relevance.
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

    private static List<JsonObject> slice(List<JsonObject> items, int offset, int limit) {
        int from = Math.min(items.size(), offset);
        return items.subList(from, Math.min(items.size(), from + limit));
    }

    private static long id(JsonObject o) {
        return o == null ? 0 : o.get("id").getAsLong();
    }

    private static long ref(JsonObject o, String field) {
        return o.get(field).getAsLong();
    }

    /** A number sent as a JSON number or string ("7", 7, 7.0); -1 when missing. */
    private static long longValue(JsonObject o, String field) {
        try {
            return o.has(field) ? o.get(field).getAsBigDecimal().longValue() : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int number(JsonObject o, String field, int fallback) {
        long value = longValue(o, field);
        return value < 0 ? fallback : (int) value;
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
