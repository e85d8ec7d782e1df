/*
 * Parses the catalogue once and then changes that same JsonObject in place as requests arrive.
 * Scores, comment diggs, new comments, guestbook entries and each user's favourites, history and
 * scores all live there until the process exits, and none of this code writes them back to the
 * file. handle is synchronized, so the HTTP and HTTPS thread pools reach this state one request at
 * a time. Every answer is a Reply envelope with code 1 on success. Lists pass through the same
 * filter, sort and page helpers: sort compares numerically and ranks a non-numeric field as 0, and
 * page counts from 1, clamps limit and page to at least 1, and accepts pg or page. One nextId
 * counter, starting at 10000, numbers new comments, favourites and history entries alike.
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the video site's MacCMS-style API at video.example ({@code api.php/...}), over the catalogue in
 * stubs/data/video.json: types, videos with play sources, actors, news articles, hot words, comments, scores,
 * users and the guestbook's messages with their replies. It filters, sorts, pages, searches and looks up by id for
 * real, and keeps each signed-in user's favourites, history, comments and scores, and the posted messages, in
 * memory (the user is the one named by the user_id and user_check cookies that the site sets at sign-in).
 */
final class VideoApi implements StandIn.Handler {

    private final JsonObject data;
    private final Gson gson = new Gson();
    private int nextId = 10_000;

    VideoApi(File catalogue) throws IOException {
        data = JsonParser.parseString(Files.readString(catalogue.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public synchronized boolean handle(StandIn.Request r) throws IOException {
        String path = r.path.replaceFirst("^/api\\.php/", "").replaceFirst("/$", "");
        JsonObject user = signedIn(r);
        switch (path) {
            case "provide/vod": return r.sendJson(vodList(r));
            case "provide/actor": return r.sendJson(actorList(r));
            case "provide/art": return r.sendJson(artList(r));
            case "provide/hot_search": return r.sendJson(ok("热门搜索").put("data", data.get("hot_search")).json());
            case "type/get_all_list": return r.sendJson(ok("分类").info(rows(all("types"))).json());
            case "type/get_list": {
                int parent = r.intParam("type_id", 0);
                return r.sendJson(ok("分类").info(rows(filter(all("types"), t -> num(t, "type_pid") == parent))).json());
            }
            case "vod/get_detail": {
                JsonArray found = filter(all("vods"), v -> num(v, "vod_id") == r.intParam("vod_id", -1));
                return r.sendJson(found.isEmpty() ? fail(1001, "视频不存在") : ok("获取成功").put("info", detail(found)).json());
            }
            case "vod/get_area": return r.sendJson(ok("地区").info(rows(distinct(r, "vod_area"))).json());
            case "vod/get_year": return r.sendJson(ok("年份").info(rows(distinct(r, "vod_year"))).json());
            case "vod/get_score": return r.sendJson(score(r.intParam("vod_id", -1), user, 0));
            case "vod/submit_score": {
                if (user == null) return r.sendJson(fail(1002, "请先登录"));
                return r.sendJson(score(r.intParam("vod_id", -1), user, r.intParam("score", 0)));
            }
            case "comment/get_vod_comments": return r.sendJson(comments(r));
            case "comment/save": return r.sendJson(saveComment(r, user));
            case "comment/digg": {
                JsonObject comment = byId("comments", "comment_id", r.intParam("comment_id", -1));
                if (comment == null) return r.sendJson(fail(1001, "评论不存在"));
                String field = "down".equals(r.param("type")) ? "comment_down" : "comment_up";
                comment.addProperty(field, num(comment, field) + 1);
                return r.sendJson(ok("操作成功").json());
            }
            case "comment/report":
                return r.sendJson(byId("comments", "comment_id", r.intParam("comment_id", -1)) == null
                        ? fail(1001, "评论不存在") : ok("举报成功").json());
            case "gbook/report": {
                if (r.param("content") == null) return r.sendJson(fail(1001, "内容不能为空"));
                JsonObject entry = new JsonObject();
                entry.addProperty("gbook_rid", r.intParam("vod_id", 0));
                entry.addProperty("gbook_name", user == null ? "游客" : str(user, "user_name"));
                entry.addProperty("gbook_content", r.param("content"));
                entry.addProperty("gbook_reply", "");
                entry.addProperty("gbook_time", System.currentTimeMillis() / 1000);
                list("gbook").add(entry);
                return r.sendJson(ok("提交成功").json());
            }
            case "gbook/get_list": return r.sendJson(gson.toJson(page(sort(list("gbook"), "gbook_time", true), r, g -> g)));
            default:
                if (path.startsWith("user/")) {
                    return r.sendJson(user == null ? fail(1002, "请先登录") : userCall(path.substring(5), r, user));
                }
                return false;
        }
    }

    // ---- catalogue ----

    private String vodList(StandIn.Request r) {
        Predicate<JsonObject> match = v -> true;
        if (r.param("ids") != null) {
            Set<Integer> ids = Arrays.stream(r.param("ids").split(",")).map(String::strip)
                    .filter(s -> s.matches("\\d+")).map(Integer::valueOf).collect(Collectors.toSet());
            match = v -> ids.contains(num(v, "vod_id"));
        }
        Integer type = r.param("type") != null ? (Integer) r.intParam("type", 0) : r.param("t") != null ? r.intParam("t", 0) : null;
        if (type != null) {
            match = match.and(v -> num(v, "type_id") == type || num(v, "type_id_1") == type);
        }
        match = match.and(contains("vod_name", r.param("wd")).or(contains("vod_actor", r.param("wd"))))
                .and(contains("vod_class", r.param("class"))).and(contains("vod_actor", r.param("actor")))
                .and(equal("vod_area", r.param("area"))).and(equal("vod_year", r.param("year")));
        if (r.param("level") != null) {
            int level = r.intParam("level", 0);
            match = match.and(v -> num(v, "vod_level") == level);
        }
        JsonArray rows = sort(filter(all("vods"), match), "vod_" + (r.param("sort") == null ? "time" : r.param("sort")),
                !"asc".equals(r.param("sort_direction")));
        boolean full = "detail".equals(r.param("ac"));
        JsonObject page = page(rows, r, full ? this::detailRow : this::listRow);
        JsonArray classes = new JsonArray();
        all("types").forEach(classes::add);
        page.add("class", classes);
        return gson.toJson(page);
    }

    private JsonObject listRow(JsonObject vod) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"vod_id", "vod_name", "type_id", "type_name", "vod_en", "vod_time", "vod_remarks",
                "vod_play_from", "vod_pic", "vod_pic_slide", "vod_score", "vod_year", "vod_area", "vod_class", "vod_actor",
                "vod_hits", "vod_lang"}) {
            if (vod.has(key)) row.add(key, vod.get(key));
        }
        return row;
    }

    private JsonObject detailRow(JsonObject vod) {
        JsonObject row = vod.deepCopy();
        JsonArray sources = new JsonArray();
        String[] from = str(vod, "vod_play_from").split("\\$\\$\\$");
        String[] urls = str(vod, "vod_play_url").split("\\$\\$\\$");
        for (int i = 0; i < urls.length; i++) {
            JsonObject source = new JsonObject();
            source.addProperty("sid", i + 1);
            JsonObject player = new JsonObject();
            player.addProperty("from", i < from.length ? from[i] : "");
            player.addProperty("show", i < from.length ? from[i] : "");
            source.add("player_info", player);
            JsonArray episodes = new JsonArray();
            for (String episode : urls[i].split("#")) {
                String[] parts = episode.split("\\$", 2);
                JsonObject url = new JsonObject();
                url.addProperty("name", parts.length == 2 ? parts[0] : "正片");
                url.addProperty("url", parts[parts.length - 1]);
                episodes.add(url);
            }
            source.add("urls", episodes);
            source.addProperty("url_count", episodes.size());
            sources.add(source);
        }
        row.add("vod_play_list", sources);
        return row;
    }

    private JsonArray detail(JsonArray vods) {
        JsonArray out = new JsonArray();
        vods.forEach(v -> out.add(detailRow(v.getAsJsonObject())));
        return out;
    }

    private String actorList(StandIn.Request r) {
        Predicate<JsonObject> match = a -> true;
        if (r.param("ids") != null) {
            Set<String> ids = Set.of(r.param("ids").split(","));
            match = a -> ids.contains(String.valueOf(num(a, "actor_id")));
        }
        if (r.param("t") != null) {
            int type = r.intParam("t", 0);
            match = match.and(a -> num(a, "type_id") == type);
        }
        match = match.and(contains("actor_name", r.param("wd")));
        JsonArray rows = sort(filter(all("actors"), match), "actor_" + (r.param("sort") == null ? "hits" : r.param("sort")),
                !"asc".equals(r.param("sort_direction")));
        JsonObject page = page(rows, r, a -> a);
        page.add("class", data.get("actor_types"));
        return gson.toJson(page);
    }

    private String artList(StandIn.Request r) {
        Predicate<JsonObject> match = a -> true;
        if (r.param("ids") != null) {
            Set<String> ids = Set.of(r.param("ids").split(","));
            match = a -> ids.contains(String.valueOf(num(a, "art_id")));
        }
        if (r.param("t") != null) {
            int type = r.intParam("t", 0);
            match = match.and(a -> num(a, "type_id") == type);
        }
        match = match.and(contains("art_name", r.param("wd")));
        boolean full = "detail".equals(r.param("ac"));
        return gson.toJson(page(sort(filter(all("arts"), match), "art_time", true), r, a -> {
            JsonObject row = a.deepCopy();
            if (!full) row.remove("art_content");
            return row;
        }));
    }

    /** The distinct values of a field among the videos of type_id_1 (a top type and its children). */
    private JsonArray distinct(StandIn.Request r, String field) {
        int type = r.intParam("type_id_1", 0);
        Set<String> values = new LinkedHashSet<>();
        for (JsonElement v : all("vods")) {
            JsonObject vod = v.getAsJsonObject();
            if ((type == 0 || num(vod, "type_id") == type || num(vod, "type_id_1") == type) && !str(vod, field).isEmpty()) {
                values.add(str(vod, field));
            }
        }
        JsonArray out = new JsonArray();
        values.stream().sorted(Comparator.reverseOrder()).forEach(out::add);
        return out;
    }

    // ---- scores and comments ----

    private String score(int vodId, JsonObject user, int given) {
        JsonObject vod = byId("vods", "vod_id", vodId);
        if (vod == null) return fail(1001, "视频不存在");
        if (given > 0) {
            if (given > 10) return fail(1001, "评分范围1-10");
            JsonObject scores = object(user, "scores");
            if (scores.has(String.valueOf(vodId))) return fail(1003, "您已经评过分了");
            scores.addProperty(String.valueOf(vodId), given);
            vod.addProperty("vod_score_all", num(vod, "vod_score_all") + given);
            vod.addProperty("vod_score_num", num(vod, "vod_score_num") + 1);
        }
        int count = num(vod, "vod_score_num");
        double average = count == 0 ? 0 : (double) num(vod, "vod_score_all") / count;
        vod.addProperty("vod_score", String.format("%.1f", average));
        JsonObject info = new JsonObject();
        info.addProperty("vod_score", String.format("%.1f", average));
        info.addProperty("vod_score_num", count);
        info.addProperty("vod_score_all", num(vod, "vod_score_all"));
        JsonObject mine = user == null ? null : object(user, "scores");
        info.addProperty("user_score", mine != null && mine.has(String.valueOf(vodId)) ? mine.get(String.valueOf(vodId)).getAsInt() : 0);
        return ok(given > 0 ? "评分成功" : "获取成功").put("info", info).json();
    }

    private String comments(StandIn.Request r) {
        int vodId = r.intParam("vod_id", -1);
        JsonArray top = sort(filter(all("comments"), c -> num(c, "vod_id") == vodId && num(c, "comment_pid") == 0),
                "comment_time", true);
        JsonObject page = page(top, r, c -> {
            JsonObject row = withUser(c);
            JsonArray replies = new JsonArray();
            sort(filter(all("comments"), s -> num(s, "comment_pid") == num(c, "comment_id")), "comment_time", false)
                    .forEach(s -> replies.add(withUser(s.getAsJsonObject())));
            row.add("sub_comments", replies);
            return row;
        });
        JsonObject info = new JsonObject();
        for (String key : new String[] {"page", "limit", "total", "list"}) info.add(key, page.get(key));
        return ok("获取成功").put("info", info).json();
    }

    private JsonObject withUser(JsonObject comment) {
        JsonObject row = comment.deepCopy();
        JsonObject user = byId("users", "user_id", num(comment, "user_id"));
        row.addProperty("user_name", user == null ? "游客" : str(user, "user_name"));
        row.addProperty("user_portrait", user == null ? "" : str(user, "user_portrait"));
        return row;
    }

    private String saveComment(StandIn.Request r, JsonObject user) {
        if (user == null) return fail(1002, "请先登录");
        if (r.param("content") == null) return fail(1001, "评论内容不能为空");
        if (byId("vods", "vod_id", r.intParam("vod_id", -1)) == null) return fail(1001, "视频不存在");
        JsonObject comment = new JsonObject();
        comment.addProperty("comment_id", nextId++);
        comment.addProperty("vod_id", r.intParam("vod_id", -1));
        comment.addProperty("comment_pid", r.intParam("pid", 0));
        comment.addProperty("comment_content", r.param("content"));
        comment.addProperty("comment_time", System.currentTimeMillis() / 1000);
        comment.addProperty("comment_up", 0);
        comment.addProperty("comment_down", 0);
        comment.addProperty("user_id", num(user, "user_id"));
        list("comments").add(comment);
        return ok("评论成功").json();
    }

    // ---- users ----

    /** The user whose user_id and user_check cookies came with the request, if they match. */
    private JsonObject signedIn(StandIn.Request r) {
        String id = r.cookies.get("user_id");
        if (id == null || !id.matches("\\d+")) return null;
        JsonObject user = byId("users", "user_id", Integer.parseInt(id));
        return user != null && str(user, "user_check").equals(r.cookies.get("user_check")) ? user : null;
    }

    private String userCall(String call, StandIn.Request r, JsonObject user) {
        JsonArray favorites = array(user, "favorites");
        JsonArray history = array(user, "history");
        int vodId = r.intParam("vod_id", -1);
        switch (call) {
            case "get_info": {
                JsonObject info = user.deepCopy();
                info.remove("user_check");
                info.remove("user_pass");
                info.remove("favorites");
                info.remove("history");
                info.remove("scores");
                return ok("获取成功").put("info", info).json();
            }
            case "toggle_favorite": {
                if (byId("vods", "vod_id", vodId) == null) return fail(1001, "视频不存在");
                JsonObject existing = first(favorites, f -> num(f, "vod_id") == vodId);
                if (existing != null) {
                    favorites.remove(existing);
                } else {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("ulog_id", nextId++);
                    entry.addProperty("vod_id", vodId);
                    entry.addProperty("ulog_add_time", System.currentTimeMillis() / 1000);
                    favorites.add(entry);
                }
                return ok(existing != null ? "已取消收藏" : "收藏成功").put("info", favoriteInfo(existing == null)).json();
            }
            case "check_favorite":
                return ok("获取成功").put("info", favoriteInfo(first(favorites, f -> num(f, "vod_id") == vodId) != null)).json();
            case "get_favorites":
                return ok("获取成功").put("info", userPage(favorites, r, "ulog_add_time")).json();
            case "save_history": {
                if (byId("vods", "vod_id", vodId) == null) return fail(1001, "视频不存在");
                JsonObject entry = first(history, h -> num(h, "vod_id") == vodId);
                if (entry == null) {
                    entry = new JsonObject();
                    entry.addProperty("ulog_id", nextId++);
                    entry.addProperty("vod_id", vodId);
                    history.add(entry);
                }
                entry.addProperty("episode", r.param("episode_name") == null ? "" : r.param("episode_name"));
                entry.addProperty("ulog_sid", r.intParam("sid", 1));
                entry.addProperty("ulog_nid", r.intParam("nid", 1));
                entry.addProperty("ulog_time", System.currentTimeMillis() / 1000);
                return ok("保存成功").json();
            }
            case "get_history":
                return ok("获取成功").put("info", userPage(history, r, "ulog_time")).json();
            case "delete_history": {
                JsonObject entry = first(history, h -> num(h, "ulog_id") == r.intParam("ulog_id", -1));
                if (entry == null) return fail(1001, "记录不存在");
                history.remove(entry);
                return ok("删除成功").json();
            }
            case "clear_history":
                while (history.size() > 0) history.remove(0);
                return ok("清空成功").json();
            default:
                return fail(1001, "未知操作");
        }
    }

    private JsonObject favoriteInfo(boolean favorite) {
        JsonObject info = new JsonObject();
        info.addProperty("is_favorite", favorite);
        return info;
    }

    /** A user's favourites or history, newest first, each joined with its video. */
    private JsonObject userPage(JsonArray entries, StandIn.Request r, String timeField) {
        JsonObject page = page(sort(entries, timeField, true), r, entry -> {
            JsonObject row = entry.deepCopy();
            JsonObject vod = byId("vods", "vod_id", num(entry, "vod_id"));
            if (vod != null) {
                for (String key : new String[] {"vod_name", "vod_pic", "vod_score", "vod_year", "vod_area", "vod_content", "vod_remarks"}) {
                    row.add(key, vod.get(key));
                }
                row.add("vod_type", vod.get("type_name"));
            }
            return row;
        });
        page.remove("pagecount");
        return page;
    }

    // ---- helpers ----

    private JsonObject page(JsonArray rows, StandIn.Request r, java.util.function.Function<JsonObject, JsonObject> row) {
        int limit = Math.max(1, r.intParam("limit", 20));
        int page = Math.max(1, r.intParam("pg", r.intParam("page", 1)));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) {
            list.add(row.apply(rows.get(i).getAsJsonObject()));
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 1);
        out.addProperty("msg", "数据列表");
        out.addProperty("page", page);
        out.addProperty("pagecount", (rows.size() + limit - 1) / limit);
        out.addProperty("limit", limit);
        out.addProperty("total", rows.size());
        out.add("list", list);
        return out;
    }

    private JsonObject rows(JsonArray rows) {
        JsonObject info = new JsonObject();
        info.addProperty("total", rows.size());
        info.add("rows", rows);
        return info;
    }

    private JsonArray all(String table) {
        return data.getAsJsonArray(table);
    }

    /** The users, shared with the site's sign-in and register pages (SiteApi). */
    JsonArray users() {
        return list("users");
    }

    private JsonArray list(String table) {
        if (!data.has(table)) data.add(table, new JsonArray());
        return data.getAsJsonArray(table);
    }

    private static JsonArray filter(JsonArray rows, Predicate<JsonObject> match) {
        JsonArray out = new JsonArray();
        rows.forEach(e -> {
            if (match.test(e.getAsJsonObject())) out.add(e);
        });
        return out;
    }

    private static JsonObject first(JsonArray rows, Predicate<JsonObject> match) {
        for (JsonElement e : rows) {
            if (match.test(e.getAsJsonObject())) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject byId(String table, String field, int id) {
        return first(all(table), row -> num(row, field) == id);
    }

    private static JsonArray sort(JsonArray rows, String field, boolean descending) {
        List<JsonObject> list = new ArrayList<>();
        rows.forEach(e -> list.add(e.getAsJsonObject()));
        Comparator<JsonObject> order = Comparator.comparingDouble(o -> {
            try {
                return Double.parseDouble(str(o, field));
            } catch (NumberFormatException e) {
                return 0;
            }
        });
        list.sort(descending ? order.reversed() : order);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static Predicate<JsonObject> contains(String field, String value) {
        return value == null ? o -> true : o -> str(o, field).toLowerCase().contains(value.toLowerCase());
    }

    private static Predicate<JsonObject> equal(String field, String value) {
        return value == null ? o -> true : o -> str(o, field).equals(value);
    }

    private static JsonArray array(JsonObject o, String field) {
        if (!o.has(field)) o.add(field, new JsonArray());
        return o.getAsJsonArray(field);
    }

    private static JsonObject object(JsonObject o, String field) {
        if (!o.has(field)) o.add(field, new JsonObject());
        return o.getAsJsonObject(field);
    }

    static int num(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsInt();
        } catch (NumberFormatException notInt) {
            return 0;
        }
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private Reply ok(String msg) {
        return new Reply(1, msg);
    }

    private String fail(int code, String msg) {
        return new Reply(code, msg).json();
    }

    /** The {code, msg, …} envelope of every answer. */
    private final class Reply {
        private final JsonObject body = new JsonObject();

        Reply(int code, String msg) {
            body.addProperty("code", code);
            body.addProperty("msg", msg);
        }

        Reply put(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }

        Reply info(JsonElement value) {
            return put("info", value);
        }

        String json() {
            return gson.toJson(body);
        }
    }
}
