/*
 * Links are loaded once in the constructor and then filtered in file order. handle answers only
 * POST /api/search and returns false for anything else. Each match is copied with its type field
 * removed and grouped under that type, unless res names another mode, which gives the whole links
 * in a flat results array.
 */
package com.evdanex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the cloud-disk link search API that the 搜网盘 tool calls ({@code POST /api/search} at pansearch.example,
 * the app's placeholder host: the code names none), over the links in stubs/data/pan.json. The request is a JSON body
 * {@code {kw, res, cloud_types}}; every word of kw must occur in a link's note (tags and entities dropped), cloud_types
 * (if given) keeps only those disk types, and with res "merge" the answer groups the links by type:
 * {@code {code, message, data: {total, merged_by_type: {type: [{url, password, note, datetime, source, images}]}}}}.
 * An empty kw is refused with code 400.
 */
final class PanSearchApi implements StandIn.Handler {

    private final List<JsonObject> links = new ArrayList<>();
    private final Gson gson = new Gson();

    PanSearchApi(File data) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        root.getAsJsonArray("links").forEach(e -> links.add(e.getAsJsonObject()));
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        if (!"/api/search".equals(r.path) || !"POST".equals(r.exchange.getRequestMethod())) {
            return false;
        }
        String body = new String(r.exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String kw = request.has("kw") ? request.get("kw").getAsString().strip() : "";
        JsonObject answer = new JsonObject();
        if (kw.isEmpty()) {
            answer.addProperty("code", 400);
            answer.addProperty("message", "关键词不能为空");
            r.send(400, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        List<String> types = new ArrayList<>();
        if (request.has("cloud_types") && request.get("cloud_types").isJsonArray()) {
            request.getAsJsonArray("cloud_types").forEach(t -> types.add(t.getAsString()));
        }
        String[] words = kw.toLowerCase(Locale.ROOT).split("\\s+");
        JsonObject merged = new JsonObject();
        JsonArray flat = new JsonArray();
        int total = 0;
        for (JsonObject link : links) {
            String type = link.get("type").getAsString();
            String note = plain(link.get("note").getAsString()).toLowerCase(Locale.ROOT);
            if (!types.isEmpty() && !types.contains(type) || !allIn(words, note)) {
                continue;
            }
            JsonObject item = link.deepCopy();
            item.remove("type");
            if (!merged.has(type)) {
                merged.add(type, new JsonArray());
            }
            merged.getAsJsonArray(type).add(item);
            flat.add(link);
            total++;
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", total);
        if ("merge".equals(request.has("res") ? request.get("res").getAsString() : "merge")) {
            data.add("merged_by_type", merged);
        } else {
            data.add("results", flat);
        }
        answer.addProperty("code", 0);
        answer.addProperty("message", "success");
        answer.add("data", data);
        return r.sendJson(gson.toJson(answer));
    }

    private static boolean allIn(String[] words, String text) {
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** A note as a reader sees it: entities decoded, tags dropped. */
    private static String plain(String note) {
        return note.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("<[^>]*>", "");
    }
}
