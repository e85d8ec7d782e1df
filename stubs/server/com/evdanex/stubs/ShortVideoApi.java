/*
 * Answers requests by their Host header for a fixed list of video-sharing hosts, using the posts
 * in one JSON file matched by short code or id. Short-link hosts reply with a 302 to the post's
 * page on the same scheme and port. Page hosts embed the post's stored object in a script. API
 * hosts wrap it in an envelope whose code key differs by host. Unknown hosts or paths return
 * false, so another handler may take the request.
 */
package com.evdanex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the hosts of the nine short-video platforms that the share-link parser (ui/parser/platform) calls:
 * their short-link hosts (answered with a redirect to the post's page), the post pages it scrapes (Douyin's
 * RENDER_DATA, Kuaishou's __APOLLO_STATE__ / __INIT_STATE__, Xiaohongshu's __INITIAL_STATE__, Weishi's share page,
 * Weibo's status page, Bilibili's bangumi episode page) and the JSON APIs it posts to or reads (Pipixia, PPGX and its
 * frame images, Zuiyou, Weishi, Bilibili's view / playurl / dynamic / bangumi season and playurl, Weibo's play-info
 * component), over the posts in stubs/data/parser.json looked up by id. Their media are files of media.example. A
 * redirect keeps the port the request came in on.
 */
final class ShortVideoApi implements StandIn.Handler {

    static final String[] HOSTS = {
        "v.douyin.com", "www.douyin.com",
        "v.kuaishou.com", "www.kuaishou.com",
        "xhslink.com", "www.xiaohongshu.com",
        "h5.pipix.com", "api.pipix.com",
        "h5.pipigx.com", "h5.ippzone.com", "file.ippzone.com",
        "share.xiaochuankeji.cn",
        "video.weishi.qq.com", "isee.weishi.qq.com", "m.weishi.qq.com", "h5.weishi.qq.com",
        "b23.tv", "www.bilibili.com", "api.bilibili.com",
        "weibo.com", "m.weibo.cn",
    };

    private static final String GONE = "<html><head><meta charset=\"utf-8\"></head><body>内容不存在或已删除</body></html>";

    private final JsonObject data;
    private final File media;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    ShortVideoApi(File data, File media) throws IOException {
        this.data = JsonParser.parseString(Files.readString(data.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        this.media = media;
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        String host = String.valueOf(r.exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String p = r.path;
        switch (host) {
            // Douyin: v.douyin.com/<short>/ → the post's page; the pages carry RENDER_DATA (percent-encoded JSON)
            case "v.douyin.com": {
                JsonObject post = find("douyin", "short", segment(p, 0));
                if (post == null) return false;
                boolean note = post.has("note") && post.get("note").getAsBoolean();
                return redirect(r, "www.douyin.com", (note ? "/note/" : "/video/") + text(post, "id"));
            }
            case "www.douyin.com": {
                String id = p.equals("/user/self") ? r.param("modal_id")
                        : p.startsWith("/video/") || p.startsWith("/note/") ? segment(p, 1) : null;
                JsonObject post = find("douyin", "id", id);
                if (post == null) return html(r, GONE);
                String json = URLEncoder.encode(gson.toJson(post.get("renderData")), StandardCharsets.UTF_8);
                return html(r, "<html><head><meta charset=\"utf-8\"></head><body><div id=\"root\"></div>"
                        + "<script id=\"RENDER_DATA\" type=\"application/json\">" + json + "</script></body></html>");
            }
            // Kuaishou: v.kuaishou.com/<short> → /short-video/<id>, whose page holds the Apollo state (video) or the
            // init state (image atlas)
            case "v.kuaishou.com": {
                JsonObject post = find("kuaishou", "short", segment(p, 0));
                return post != null && redirect(r, "www.kuaishou.com", "/short-video/" + text(post, "id"));
            }
            case "www.kuaishou.com": {
                JsonObject post = p.startsWith("/short-video/") ? find("kuaishou", "id", segment(p, 1)) : null;
                if (post == null) return html(r, GONE);
                String state = post.has("apollo") ? "window.__APOLLO_STATE__ = " + gson.toJson(post.get("apollo"))
                        : "window.__INIT_STATE__ = " + gson.toJson(post.get("initState"));
                return html(r, "<html><head><meta charset=\"utf-8\"></head><body><div id=\"app\"></div><script>" + state
                        + ";(function(){var s;(s=document.currentScript||document.scripts[document.scripts.length-1]).parentNode.removeChild(s);}());"
                        + "</script></body></html>");
            }
            // Xiaohongshu: xhslink.com/a/<short> → the note's page with its xsec_token; the page holds the note only
            // when the token is the note's
            case "xhslink.com": {
                JsonObject post = p.startsWith("/a/") ? find("xiaohongshu", "short", segment(p, 1)) : null;
                return post != null && redirect(r, "www.xiaohongshu.com", "/discovery/item/" + text(post, "id")
                        + "?app_platform=android&xsec_source=app_share&xsec_token=" + text(post, "token"));
            }
            case "www.xiaohongshu.com": {
                JsonObject post = p.startsWith("/discovery/item/") || p.startsWith("/explore/")
                        ? find("xiaohongshu", "id", p.substring(p.lastIndexOf('/') + 1)) : null;
                if (post == null || !text(post, "token").equals(r.param("xsec_token"))) return html(r, GONE);
                JsonObject entry = new JsonObject();
                entry.add("note", post.get("note"));
                JsonObject map = new JsonObject();
                map.add(text(post, "id"), entry);
                JsonObject note = new JsonObject();
                note.add("noteDetailMap", map);
                JsonObject state = new JsonObject();
                state.add("note", note);
                String cover = firstImage(post.getAsJsonObject("note"));
                return html(r, "<html><head><meta charset=\"utf-8\"><meta name=\"og:image\" content=\"" + cover + "\">"
                        + "</head><body><script>window.__INITIAL_STATE__=" + gson.toJson(state) + "</script></body></html>");
            }
            // Pipixia: h5.pipix.com/s/<short>/ → /item/<id>; the cell-comment API answers the item
            case "h5.pipix.com": {
                if (p.startsWith("/s/")) {
                    JsonObject post = find("pipixia", "short", segment(p, 1));
                    return post != null && redirect(r, "h5.pipix.com", "/item/" + text(post, "id"));
                }
                return p.startsWith("/item/") && html(r, "<html><body><div id=\"root\"></div></body></html>");
            }
            case "api.pipix.com": {
                if (!p.startsWith("/bds/cell/cell_comment")) return false;
                JsonObject post = find("pipixia", "id", r.param("cell_id"));
                JsonArray comments = new JsonArray();
                if (post != null) {
                    JsonObject info = new JsonObject();
                    info.add("item", post.get("item"));
                    JsonObject comment = new JsonObject();
                    comment.add("comment_info", info);
                    comments.add(comment);
                }
                JsonObject d = new JsonObject();
                d.add("cell_comments", comments);
                return json(r, "status_code", post == null ? 100 : 0, d);
            }
            // PPGX: h5.pipigx.com/s/<short> → /pp/post/<pid>; fetch_content answers the post; frames by image id
            case "h5.pipigx.com": {
                if (p.startsWith("/s/")) {
                    JsonObject post = find(data.getAsJsonObject("ppgx").getAsJsonArray("posts"), "short", segment(p, 1));
                    return post != null && redirect(r, "h5.pipigx.com", "/pp/post/" + text(post, "pid"));
                }
                return p.startsWith("/pp/post/") && html(r, "<html><body><div id=\"app\"></div></body></html>");
            }
            case "h5.ippzone.com": {
                if (!p.equals("/ppapi/share/fetch_content")) return false;
                JsonObject body = body(r);
                JsonObject post = find(data.getAsJsonObject("ppgx").getAsJsonArray("posts"), "pid", text(body, "pid"));
                JsonObject d = new JsonObject();
                if (post != null) {
                    d.add("post", post.get("post"));
                    d.add("review", post.get("review"));
                }
                return json(r, "ret", post == null ? -1 : 1, d);
            }
            case "file.ippzone.com": {
                if (!p.startsWith("/img/frame/id/")) return false;
                JsonElement file = data.getAsJsonObject("ppgx").getAsJsonObject("frames").get(segment(p, 3));
                return file != null && r.sendFile(new File(media, "parser"), file.getAsString());
            }
            // Zuiyou: the share page's API, by pid
            case "share.xiaochuankeji.cn": {
                if (!p.equals("/planck/share/post/detail_h5")) return p.startsWith("/hybrid/") && html(r, GONE);
                JsonObject post = find("zuiyou", "pid", text(body(r), "pid"));
                JsonObject d = new JsonObject();
                if (post != null) d.add("post", post.get("post"));
                return json(r, "ret", post == null ? -1 : 1, d);
            }
            // Weishi: video.weishi.qq.com/<short> → the isee share link with the feed id; the vise share page holds the
            // feed in window.Vise.initState, and the H5 play-page API answers it too
            case "video.weishi.qq.com": {
                JsonObject post = find("weishi", "short", segment(p, 0));
                return post != null && redirect(r, "isee.weishi.qq.com",
                        "/ws/app-pages/share/index.html?id=" + text(post, "id"));
            }
            case "isee.weishi.qq.com":
                return html(r, "<html><body><div id=\"app\"></div></body></html>");
            case "m.weishi.qq.com": {
                if (!p.startsWith("/vise/share/")) return false;
                JsonObject post = find("weishi", "id", r.param("id"));
                if (post == null) return html(r, GONE);
                JsonObject state = new JsonObject();
                JsonArray feeds = new JsonArray();
                feeds.add(post.get("feed"));
                state.add("feedsList", feeds);
                return html(r, "<html><head><meta charset=\"utf-8\"></head><body><script>window.Vise = window.Vise || {};"
                        + "window.Vise.initState = " + gson.toJson(state) + ";</script></body></html>");
            }
            case "h5.weishi.qq.com": {
                if (!p.equals("/webapp/json/weishi/WSH5GetPlayPage")) return false;
                JsonObject post = find("weishi", "id", text(body(r), "feedid"));
                JsonArray feeds = new JsonArray();
                if (post != null) feeds.add(post.get("feed"));
                JsonObject d = new JsonObject();
                d.add("feeds", feeds);
                return json(r, "ret", 0, d);
            }
            // Bilibili: b23.tv/<short> → the video's or the dynamic's page; the API answers view, playurl (durl for
            // fnval 1, DASH video + audio for fnval 16, each only where the video has it) and dynamic detail
            case "b23.tv": {
                JsonObject bili = data.getAsJsonObject("bilibili");
                JsonObject video = find(bili.getAsJsonArray("videos"), "short", segment(p, 0));
                if (video != null) return redirect(r, "www.bilibili.com", "/video/" + text(video.getAsJsonObject("view"), "bvid"));
                JsonObject dyn = find(bili.getAsJsonArray("dynamics"), "short", segment(p, 0));
                return dyn != null && redirect(r, "www.bilibili.com", "/opus/" + text(dyn, "id"));
            }
            case "www.bilibili.com": {
                // Any other path gets an empty page with no embedded state, whereas Bilibili's
                // real video pages carry their initial state in a script.
                if (!p.startsWith("/bangumi/play/ep")) {
                    return html(r, "<html><head><meta charset=\"utf-8\"></head><body><div id=\"app\"></div></body></html>");
                }
                JsonObject[] found = episode(p.substring("/bangumi/play/ep".length()));
                if (found == null) return html(r, GONE);
                JsonObject season = found[0].deepCopy();
                season.remove("episodes");
                JsonObject ep = found[1].deepCopy();
                JsonElement playurl = ep.remove("playurl");
                return html(r, "<html><head><meta charset=\"utf-8\"></head><body><script>window.__INITIAL_STATE__={\"mediaInfo\":"
                        + gson.toJson(season) + ",\"epInfo\":" + gson.toJson(ep) + "};window.__playinfo__={\"playurl\":"
                        + gson.toJson(playurl) + "};</script></body></html>");
            }
            case "api.bilibili.com":
                return bilibili(r, p);
            // Weibo: the status page names the video's oid; the TV component API answers its play info
            case "m.weibo.cn": {
                JsonObject post = p.startsWith("/status/") ? find("weibo", "status", segment(p, 1)) : null;
                if (post == null) return html(r, GONE);
                return html(r, "<html><head><meta charset=\"utf-8\"></head><body><script>var $render_data = [{\"status\":{"
                        + "\"page_info\":{\"type\":\"video\",\"object_type\":\"video\",\"oid\":\"1034:" + text(post, "vid")
                        + "\"}}}][0] || {};</script></body></html>");
            }
            case "weibo.com": {
                if (!p.equals("/tv/api/component")) {
                    return p.startsWith("/tv/show/") && html(r, "<html><body><div id=\"app\"></div></body></html>");
                }
                String form = r.param("data");
                JsonObject ask = form == null ? new JsonObject() : JsonParser.parseString(form).getAsJsonObject();
                JsonObject play = ask.getAsJsonObject("Component_Play_Playinfo");
                String oid = play == null ? "" : text(play, "oid");
                JsonObject post = oid.startsWith("1034:") ? find("weibo", "vid", oid.substring(5)) : null;
                JsonObject d = new JsonObject();
                if (post != null) d.add("Component_Play_Playinfo", post.get("playinfo"));
                JsonObject root = new JsonObject();
                root.addProperty("code", "100000");
                root.addProperty("msg", "succ");
                root.add("data", d);
                return r.sendJson(gson.toJson(root));
            }
            default:
                return false;
        }
    }

    private boolean bilibili(StandIn.Request r, String p) throws IOException {
        JsonObject bili = data.getAsJsonObject("bilibili");
        switch (p) {
            case "/x/web-interface/view": {
                JsonObject video = r.param("bvid") != null ? findView(bili, "bvid", r.param("bvid")) : findView(bili, "aid", r.param("aid"));
                if (video == null) return error(r, -404, "视频不存在");
                return json(r, "code", 0, video.getAsJsonObject("view"));
            }
            case "/x/player/playurl": {
                JsonObject video = findView(bili, "bvid", r.param("bvid"));
                if (video == null || !text(video.getAsJsonObject("view"), "cid").equals(r.param("cid"))) {
                    return error(r, -404, "视频不存在");
                }
                boolean dash = (r.intParam("fnval", 1) & 16) != 0;
                JsonObject d = new JsonObject();
                // The quality field echoes the requested qn (32 when absent), and accept_quality
                // is always 64 and 32. Bilibili's playurl instead reports the quality it actually
                // serves and the qualities that video offers.
                d.addProperty("quality", r.intParam("qn", 32));
                JsonArray qualities = new JsonArray();
                qualities.add(64);
                qualities.add(32);
                d.add("accept_quality", qualities);
                if (dash && video.has("dash")) d.add("dash", video.get("dash"));
                if (!dash && video.has("durl")) d.add("durl", video.get("durl"));
                return json(r, "code", 0, d);
            }
            // bangumi: the season by season_id or by one of its ep_id, and an episode's play URLs
            case "/pgc/view/web/season": {
                JsonObject season = null;
                for (JsonElement e : bili.getAsJsonArray("bangumi")) {
                    if (text(e.getAsJsonObject(), "season_id").equals(r.param("season_id"))) season = e.getAsJsonObject();
                }
                JsonObject[] found = r.param("ep_id") == null ? null : episode(r.param("ep_id"));
                if (found != null) season = found[0];
                if (season == null) return error(r, -404, "番剧不存在");
                JsonObject result = season.deepCopy();
                result.getAsJsonArray("episodes").forEach(e -> e.getAsJsonObject().remove("playurl"));
                return json(r, "code", 0, "result", result);
            }
            case "/pgc/player/web/playurl": {
                JsonObject[] found = r.param("ep_id") == null ? null : episode(r.param("ep_id"));
                if (found == null) return error(r, -404, "番剧不存在");
                return json(r, "code", 0, "result", found[1].getAsJsonObject("playurl"));
            }
            case "/x/polymer/web-dynamic/v1/detail": {
                JsonObject dyn = find(bili.getAsJsonArray("dynamics"), "id", r.param("id"));
                if (dyn == null) return error(r, 4101131, "动态不存在");
                JsonObject d = new JsonObject();
                d.add("item", dyn.get("item"));
                return json(r, "code", 0, d);
            }
            default:
                return false;
        }
    }

    /** The season and the episode whose id is given, or null. */
    private JsonObject[] episode(String id) {
        for (JsonElement season : data.getAsJsonObject("bilibili").getAsJsonArray("bangumi")) {
            for (JsonElement ep : season.getAsJsonObject().getAsJsonArray("episodes")) {
                if (text(ep.getAsJsonObject(), "id").equals(id)) return new JsonObject[] {season.getAsJsonObject(), ep.getAsJsonObject()};
            }
        }
        return null;
    }

    private JsonObject findView(JsonObject bili, String key, String value) {
        for (JsonElement e : bili.getAsJsonArray("videos")) {
            if (text(e.getAsJsonObject().getAsJsonObject("view"), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject find(String platform, String key, String value) {
        return find(data.getAsJsonArray(platform), key, value);
    }

    private static JsonObject find(JsonArray posts, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : posts) {
            if (text(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The index-th path segment, e.g. 1 of "/video/123/" is "123". */
    private static String segment(String path, int index) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        return index < parts.length ? parts[index] : null;
    }

    private static String firstImage(JsonObject note) {
        JsonObject video = note.getAsJsonObject("video");
        if (video != null && video.has("image")) return text(video.getAsJsonObject("image"), "firstFrameUrl");
        JsonArray images = note.getAsJsonArray("imageList");
        if (images == null || images.isEmpty()) return "";
        JsonArray info = images.get(0).getAsJsonObject().getAsJsonArray("infoList");
        return text(info.get(info.size() - 1).getAsJsonObject(), "url").replace("&", "&amp;");
    }

    private static JsonObject body(StandIn.Request r) throws IOException {
        String text = new String(r.exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    private boolean json(StandIn.Request r, String codeKey, int code, JsonObject d) throws IOException {
        return json(r, codeKey, code, "data", d);
    }

    private boolean json(StandIn.Request r, String codeKey, int code, String dataKey, JsonObject d) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty(codeKey, code);
        root.addProperty("message", code == 0 || code == 1 ? "0" : "not found");
        root.add(dataKey, d);
        return r.sendJson(gson.toJson(root));
    }

    private boolean error(StandIn.Request r, int code, String message) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("message", message);
        return r.sendJson(gson.toJson(root));
    }

    private static boolean html(StandIn.Request r, String page) throws IOException {
        r.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** A 302 to the same scheme, the given host and the port the request came in on. */
    private static boolean redirect(StandIn.Request r, String host, String pathAndQuery) throws IOException {
        String incoming = String.valueOf(r.exchange.getRequestHeaders().getFirst("Host"));
        String port = incoming.matches(".*:\\d+$") ? incoming.substring(incoming.lastIndexOf(':')) : "";
        String scheme = r.exchange instanceof HttpsExchange ? "https" : "http";
        r.exchange.getResponseHeaders().set("Location", scheme + "://" + host + port + pathAndQuery);
        r.send(302, "text/html; charset=utf-8", new byte[0]);
        return true;
    }
}
