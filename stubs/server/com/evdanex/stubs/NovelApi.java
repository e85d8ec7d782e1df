/*
 * Books are read once from the data file in the constructor and kept in memory. handle splits the
 * path and URL-decodes it, then picks a route from its first three segments. It returns false for
 * any route it does not serve, so the caller can answer that request some other way.
 */
package com.evdanex.stubs;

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
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the novel reader's API ({@code reader.example}, the default of the reader's base_url setting), over the
 * books of stubs/data/novel.json (covers are files of media.example). Every answer is {code, message, data}: book
 * search by title or author (tabType 3 leaves manga out) with paging, book detail by id, a book's chapter list, a
 * chapter's text as HTML paragraphs with each paragraph's comment count, the rank board of a gender and category
 * (rankMold 2 by readers, 1 newest first) with paging, a chapter's paragraph comments and their total, and the
 * comment page of one paragraph as HTML.
 */
final class NovelApi implements StandIn.Handler {

    private final List<JsonObject> books = new ArrayList<>();

    NovelApi(File data) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        root.getAsJsonArray("books").forEach(e -> books.add(e.getAsJsonObject()));
    }

    @Override
    public synchronized boolean handle(StandIn.Request r) throws IOException {
        String[] p = r.path.replaceFirst("^/", "").split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        String route = p.length > 2 ? p[0] + "/" + p[1] + "/" + p[2] : "";
        switch (route) {
            case "api/fqsearch/books": return search(r);
            case "api/fqnovel/book": return p.length == 4 && book(p[3]) != null ? ok(r, view(book(p[3]))) : fail(r, "书籍不存在");
            case "api/fqsearch/chapters": return p.length == 4 && book(p[3]) != null ? ok(r, chapters(book(p[3]))) : fail(r, "书籍不存在");
            case "api/fqnovel/chapter": return p.length == 6 && "enriched".equals(p[3]) ? enriched(r, p[4], p[5]) : false;
            case "api/fqnovel/rank": return p.length == 4 && "board".equals(p[3]) && rankBoard(r);
            case "api/fqcomment/list": return comments(r);
            case "api/fqcomment/idea": return idea(r);
            case "api/ssr/comment-page": return commentPage(r);
            default: return false;
        }
    }

    private boolean search(StandIn.Request r) throws IOException {
        String query = r.param("query") == null ? "" : r.param("query").strip().toLowerCase();
        boolean novelsOnly = r.intParam("tabType", 0) == 3;
        List<JsonObject> found = find(b -> !query.isEmpty()
                && (text(b, "book_name").toLowerCase().contains(query) || text(b, "author").toLowerCase().contains(query))
                && (!novelsOnly || !"manga".equals(text(b, "genre"))));
        JsonObject data = page(found, r.intParam("offset", 0), r.intParam("count", 20));
        data.addProperty("has_more", r.intParam("offset", 0) + r.intParam("count", 20) < found.size());
        return ok(r, data);
    }

    private boolean rankBoard(StandIn.Request r) throws IOException {
        String category = String.valueOf(r.param("categoryId"));
        String gender = String.valueOf(r.param("gender"));
        List<JsonObject> found = find(b -> text(b, "categoryId").equals(category) && text(b, "gender").equals(gender));
        found.sort(r.intParam("rankMold", 2) == 1
                ? Comparator.comparing((JsonObject b) -> text(b, "create_time")).reversed()
                : Comparator.comparingLong((JsonObject b) -> Long.parseLong(text(b, "read_count"))).reversed());
        return ok(r, page(found, r.intParam("offset", 0), r.intParam("limit", 20)));
    }

    private boolean enriched(StandIn.Request r, String bookId, String chapterId) throws IOException {
        JsonObject book = book(bookId);
        JsonObject chapter = book == null ? null : chapter(book, chapterId);
        if (chapter == null) return fail(r, "章节不存在");
        boolean free = !chapter.has("locked") || !chapter.get("locked").getAsBoolean();
        StringBuilder html = new StringBuilder();
        JsonObject counts = new JsonObject();
        if (free) {
            JsonArray paragraphs = chapter.getAsJsonArray("paragraphs");
            for (int i = 0; i < paragraphs.size(); i++) {
                html.append("<p>").append(paragraphs.get(i).getAsString()).append("</p>");
                int n = paraComments(chapter, i).size();
                if (n > 0) counts.addProperty(String.valueOf(i), n);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("bookId", bookId);
        data.addProperty("chapterId", chapterId);
        data.addProperty("title", text(chapter, "title"));
        data.addProperty("content", html.toString());
        data.addProperty("isFree", free);
        data.add("paraCommentCounts", counts);
        return ok(r, data);
    }

    private boolean comments(StandIn.Request r) throws IOException {
        JsonObject body = body(r);
        JsonObject chapter = chapter(text(body, "chapterId"));
        if (chapter == null) return fail(r, "章节不存在");
        List<JsonObject> all = new ArrayList<>();
        if (chapter.has("comments")) chapter.getAsJsonArray("comments").forEach(c -> all.add(c.getAsJsonObject()));
        int offset = body.has("offset") ? body.get("offset").getAsInt() : 0;
        int count = body.has("count") ? body.get("count").getAsInt() : 20;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(all.size(), offset + count); i++) out.add(all.get(i));
        JsonObject data = new JsonObject();
        data.add("comments", out);
        data.addProperty("total", all.size());
        data.addProperty("has_more", offset + count < all.size());
        return ok(r, data);
    }

    private boolean idea(StandIn.Request r) throws IOException {
        JsonObject chapter = chapter(text(body(r), "chapterId"));
        if (chapter == null) return fail(r, "章节不存在");
        JsonObject data = new JsonObject();
        data.addProperty("total", chapter.has("comments") ? chapter.getAsJsonArray("comments").size() : 0);
        return ok(r, data);
    }

    /** One paragraph's comments as a page, for the reader's WebView. */
    private boolean commentPage(StandIn.Request r) throws IOException {
        JsonObject chapter = chapter(String.valueOf(r.param("chapterId")));
        if (chapter == null) return false;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>段评</title></head><body>");
        html.append("<h3>").append(escape(text(chapter, "title"))).append("</h3>");
        List<JsonObject> list = paraComments(chapter, r.intParam("paraIndex", 0));
        if (list.isEmpty()) html.append("<p>暂无段评</p>");
        for (JsonObject c : list) {
            html.append("<div class=\"comment\"><p>").append(escape(text(c, "text"))).append("</p>");
            for (JsonElement reply : c.getAsJsonArray("replies")) {
                html.append("<p class=\"reply\">").append(escape(text(reply.getAsJsonObject(), "text"))).append("</p>");
            }
            html.append("</div>");
        }
        r.send(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private List<JsonObject> find(Predicate<JsonObject> match) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : books) if (match.test(b)) found.add(b);
        return found;
    }

    private JsonObject page(List<JsonObject> found, int offset, int limit) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(found.size(), offset + limit); i++) out.add(view(found.get(i)));
        JsonObject data = new JsonObject();
        data.add("books", out);
        data.addProperty("total", found.size());
        return data;
    }

    /** A book as the API gives it: without its chapters, with their count and the last one's title. */
    private static JsonObject view(JsonObject book) {
        JsonObject out = book.deepCopy();
        JsonArray chapters = out.remove("chapters").getAsJsonArray();
        out.addProperty("serial_count", String.valueOf(chapters.size()));
        out.addProperty("last_chapter_title", text(chapters.get(chapters.size() - 1).getAsJsonObject(), "title"));
        return out;
    }

    private static JsonObject chapters(JsonObject book) {
        JsonArray out = new JsonArray();
        for (JsonElement e : book.getAsJsonArray("chapters")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("item_id", text(c, "item_id"));
            row.addProperty("title", text(c, "title"));
            if (c.has("locked")) row.add("locked", c.get("locked"));
            out.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("book_id", text(book, "book_id"));
        data.add("chapters", out);
        return data;
    }

    private JsonObject book(String id) {
        for (JsonObject b : books) if (text(b, "book_id").equals(id)) return b;
        return null;
    }

    private static JsonObject chapter(JsonObject book, String id) {
        for (JsonElement e : book.getAsJsonArray("chapters")) {
            if (text(e.getAsJsonObject(), "item_id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject chapter(String id) {
        for (JsonObject b : books) {
            JsonObject c = chapter(b, id);
            if (c != null) return c;
        }
        return null;
    }

    private static List<JsonObject> paraComments(JsonObject chapter, int paraIndex) {
        List<JsonObject> out = new ArrayList<>();
        if (!chapter.has("comments")) return out;
        for (JsonElement e : chapter.getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("paraIndex").getAsInt() == paraIndex) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject body(StandIn.Request r) throws IOException {
        String text = new String(r.exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement e = text.isBlank() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static boolean ok(StandIn.Request r, JsonObject data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("message", "success");
        reply.add("data", data);
        return r.sendJson(reply.toString());
    }

    private static boolean fail(StandIn.Request r, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 404);
        reply.addProperty("message", message);
        return r.sendJson(reply.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
