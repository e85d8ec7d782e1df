/*
 * Stations are loaded once and kept as mutable JSON objects, so click and vote counts grow for the
 * life of the process. handle strips the /json/ prefix, dispatches on the next one or two path
 * segments and returns false for any other path.
 */
package com.evdanex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the internet-radio directory API ({@code /json/...}) that the radio screens call, over the stations in
 * stubs/data/radio.json (their streams and icons are files of media.example). It searches, filters by country, tag
 * and language, sorts, pages, counts stations per country/language/tag, and records clicks and votes in memory.
 */
final class RadioApi implements StandIn.Handler {

    private final List<JsonObject> stations = new ArrayList<>();
    private final Gson gson = new Gson();

    RadioApi(File data) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        root.getAsJsonArray("stations").forEach(e -> stations.add(e.getAsJsonObject()));
    }

    @Override
    public synchronized boolean handle(StandIn.Request r) throws IOException {
        String[] path = r.path.replaceFirst("^/json/", "").split("/");
        String arg = path.length > 2 ? URLDecoder.decode(path[2], StandardCharsets.UTF_8) : null;
        switch (path[0]) {
            case "stations":
                // The order parameter is ignored for this list, which stays in file order, while
                // the real directory sorts it by name by default.
                if (path.length < 2) return r.sendJson(list(r, s -> true, null));
                switch (path[1]) {
                    case "search": return r.sendJson(list(r, search(r), r.param("order")));
                    // A row count given as the path segment after topclick is ignored here, so
                    // every station comes back, whereas the real directory returns only that many.
                    case "topclick": return r.sendJson(list(r, s -> true, "clickcount"));
                    case "lastchange": return r.sendJson(list(r, s -> true, "lastchangetime"));
                    case "bycountrycodeexact": return r.sendJson(list(r, s -> text(s, "countrycode").equalsIgnoreCase(arg), r.param("order")));
                    case "bytagexact": return r.sendJson(list(r, s -> tags(s).contains(arg.toLowerCase()), r.param("order")));
                    case "byuuid": return r.sendJson(list(r, s -> text(s, "stationuuid").equals(arg), null));
                    default: return false;
                }
            case "countries": return r.sendJson(counts(s -> List.of(text(s, "country")), "iso_3166_1", "countrycode"));
            case "languages": return r.sendJson(counts(s -> List.of(text(s, "language")), null, null));
            case "tags": return r.sendJson(counts(RadioApi::tags, null, null));
            case "url": return r.sendJson(count(path.length > 1 ? path[1] : "", "clickcount", "retrieved station url"));
            case "vote": return r.sendJson(count(path.length > 1 ? path[1] : "", "votes", "voted for station successfully"));
            default: return false;
        }
    }

    private Predicate<JsonObject> search(StandIn.Request r) {
        Predicate<JsonObject> match = s -> true;
        for (String field : new String[] {"name", "country", "language"}) {
            String value = r.param(field);
            if (value != null) match = match.and(s -> text(s, field).toLowerCase().contains(value.toLowerCase()));
        }
        String code = r.param("countrycode");
        if (code != null) match = match.and(s -> text(s, "countrycode").equalsIgnoreCase(code));
        String tag = r.param("tag");
        if (tag != null) match = match.and(s -> tags(s).stream().anyMatch(t -> t.contains(tag.toLowerCase())));
        String codec = r.param("codec");
        if (codec != null) match = match.and(s -> text(s, "codec").equalsIgnoreCase(codec));
        return match;
    }

    private String list(StandIn.Request r, Predicate<JsonObject> match, String order) {
        List<JsonObject> found = new ArrayList<>();
        boolean hideBroken = "true".equals(r.param("hidebroken"));
        for (JsonObject s : stations) {
            if (match.test(s) && (!hideBroken || s.get("lastcheckok").getAsInt() == 1)) found.add(s);
        }
        if ("random".equals(order)) {
            Collections.shuffle(found);
        } else if (order != null) {
            Comparator<JsonObject> by = "name".equals(order) || "lastchangetime".equals(order)
                    ? Comparator.comparing(s -> text(s, order))
                    : Comparator.comparingDouble(s -> s.has(order) ? s.get(order).getAsDouble() : 0);
            boolean reverse = "true".equals(r.param("reverse")) || r.path.endsWith("/topclick") || r.path.endsWith("/lastchange");
            found.sort(reverse ? by.reversed() : by);
        }
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = r.intParam("limit", 100000);
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) out.add(found.get(i));
        return gson.toJson(out);
    }

    /** How many working stations each value has, most first. */
    private String counts(java.util.function.Function<JsonObject, List<String>> values, String codeName, String codeField) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, String> codes = new LinkedHashMap<>();
        for (JsonObject s : stations) {
            if (s.get("lastcheckok").getAsInt() != 1) continue;
            for (String value : values.apply(s)) {
                counts.computeIfAbsent(value, v -> new int[1])[0]++;
                if (codeField != null) codes.put(value, text(s, codeField));
            }
        }
        JsonArray out = new JsonArray();
        counts.entrySet().stream().sorted((a, b) -> b.getValue()[0] - a.getValue()[0]).forEach(e -> {
            JsonObject row = new JsonObject();
            row.addProperty("name", e.getKey());
            if (codeName != null) row.addProperty(codeName, codes.get(e.getKey()));
            row.addProperty("stationcount", e.getValue()[0]);
            out.add(row);
        });
        return gson.toJson(out);
    }

    private String count(String uuid, String field, String message) {
        JsonObject reply = new JsonObject();
        for (JsonObject s : stations) {
            if (text(s, "stationuuid").equals(uuid)) {
                s.addProperty(field, s.get(field).getAsInt() + 1);
                reply.addProperty("ok", true);
                reply.addProperty("message", message);
                reply.addProperty("stationuuid", uuid);
                reply.addProperty("name", text(s, "name"));
                reply.addProperty("url", text(s, "url_resolved"));
                return gson.toJson(reply);
            }
        }
        reply.addProperty("ok", false);
        reply.addProperty("message", "station not found");
        return gson.toJson(reply);
    }

    private static List<String> tags(JsonObject s) {
        List<String> tags = new ArrayList<>();
        for (String tag : text(s, "tags").toLowerCase().split(",")) {
            if (!tag.isBlank()) tags.add(tag.strip());
        }
        return tags;
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
