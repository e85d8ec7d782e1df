/*
 * Serves the login, register and home pages of one host, and the user page of a second host under
 * the same domain. Sign-in sessions are kept in memory, and users are read from and added to the
 * list owned by the VideoApi instance, on which every request synchronizes. Signing in or
 * registering sets a cookie on the whole domain and redirects home. The user page then turns that
 * cookie into two more cookies taken from the user's record.
 */
package com.evdanex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video site's web pages that the sign-in and register WebViews load: the WordPress site
 * ({@code www.<domain>}: the login and register forms, and the home page they lead to) and the MacCMS site
 * ({@code v.<domain>}: the user page, which turns a WordPress session into the MacCMS session cookies user_id and
 * user_check). The site is served under both names the app uses for it (videosite.example, site.example). The users
 * are the video API's (VideoApi): signing in checks their passwords, registering adds one, and the session cookies
 * set here are the ones the API then accepts.
 */
final class SiteApi implements StandIn.Handler {

    private final VideoApi api;
    private final String domain;
    /** WordPress sessions: the token in the wordpress_logged_in_ cookie, to the user id. */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    SiteApi(VideoApi api, String domain) {
        this.api = api;
        this.domain = domain;
    }

    @Override
    public boolean handle(StandIn.Request r) throws IOException {
        synchronized (api) {
            String host = String.valueOf(r.exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            boolean post = "POST".equals(r.exchange.getRequestMethod());
            JsonObject user = wordPressUser(r);
            if (host.equals("v." + domain)) {
                if (!r.path.startsWith("/index.php/user")) return false;
                if (user == null) return page(r, "会员中心", "<p>请先登录</p><a href=\"https://www." + domain + "/login\">登录</a>");
                // The MacCMS side of the single sign-on: its own session cookies for the WordPress user.
                r.exchange.getResponseHeaders().add("Set-Cookie", "user_id=" + num(user, "user_id") + "; Path=/");
                r.exchange.getResponseHeaders().add("Set-Cookie", "user_check=" + str(user, "user_check") + "; Path=/");
                return page(r, "会员中心", "<p>" + escape(str(user, "user_nick_name")) + "，欢迎回来</p>");
            }
            switch (r.path) {
                case "/": return page(r, "首页", user == null ? "<a href=\"/login\">登录</a> <a href=\"/register\">注册</a>"
                        : "<p>已登录：" + escape(str(user, "user_name")) + "</p>");
                case "/login": {
                    if (!post) return loginForm(r, "");
                    JsonObject found = find(r.param("log"));
                    // Passwords are compared as stored plain text, whereas WordPress compares
                    // against a stored hash.
                    if (found == null || !str(found, "user_pass").equals(r.param("pwd"))) {
                        return loginForm(r, "用户名或密码错误");
                    }
                    return signIn(r, found);
                }
                case "/register": {
                    if (!post) return registerForm(r, "");
                    String name = r.param("user_login");
                    String email = r.param("user_email");
                    String password = r.param("user_pass");
                    if (name == null || email == null || password == null) return registerForm(r, "请填写用户名、邮箱和密码");
                    if (!name.matches("[A-Za-z0-9_.-]{3,30}")) return registerForm(r, "用户名只能包含字母、数字和 _ . -");
                    if (find(name) != null || find(email) != null) return registerForm(r, "用户名或邮箱已被注册");
                    return signIn(r, addUser(name, email, password));
                }
                default: return false;
            }
        }
    }

    /** The user named by a valid wordpress_logged_in_ cookie, if any. */
    private JsonObject wordPressUser(StandIn.Request r) {
        String value = r.cookies.get(cookieName());
        if (value == null) return null;
        // A three-part value is accepted on its last part, the token, and the name and expiry
        // parts are never checked. WordPress's cookie has a fourth HMAC part and is rejected once
        // it has expired.
        String[] parts = value.split("%7C|\\|");
        Integer id = parts.length == 3 ? sessions.get(parts[2]) : null;
        return id == null ? null : byId(id);
    }

    /** Starts a WordPress session (its cookie covers every host of the domain) and goes to the home page. */
    private boolean signIn(StandIn.Request r, JsonObject user) throws IOException {
        String token = new BigInteger(128, random).toString(16);
        sessions.put(token, num(user, "user_id"));
        long expiry = System.currentTimeMillis() / 1000 + 14 * 24 * 3600;
        r.exchange.getResponseHeaders().add("Set-Cookie", cookieName() + "=" + str(user, "user_name") + "%7C" + expiry + "%7C"
                + token + "; Domain=." + domain + "; Path=/; HttpOnly");
        r.exchange.getResponseHeaders().set("Location", "https://www." + domain + "/");
        r.exchange.sendResponseHeaders(302, -1);
        return true;
    }

    private JsonObject addUser(String name, String email, String password) {
        JsonArray users = api.users();
        int id = 0;
        for (JsonElement e : users) id = Math.max(id, num(e.getAsJsonObject(), "user_id"));
        JsonObject user = new JsonObject();
        user.addProperty("user_id", id + 1);
        user.addProperty("user_name", name);
        user.addProperty("user_nick_name", name);
        user.addProperty("user_email", email);
        user.addProperty("user_portrait", "");
        user.addProperty("group_name", "普通会员");
        user.addProperty("user_login_time", System.currentTimeMillis() / 1000);
        user.addProperty("user_check", Long.toHexString(random.nextLong() & 0xfffffffL));
        user.addProperty("user_pass", password);
        users.add(user);
        return user;
    }

    /** A user by name or email. */
    private JsonObject find(String login) {
        if (login == null) return null;
        for (JsonElement e : api.users()) {
            JsonObject user = e.getAsJsonObject();
            if (login.equalsIgnoreCase(str(user, "user_name")) || login.equalsIgnoreCase(str(user, "user_email"))) return user;
        }
        return null;
    }

    private JsonObject byId(int id) {
        for (JsonElement e : api.users()) {
            if (num(e.getAsJsonObject(), "user_id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** WordPress names its cookie after a hash of the site's address. */
    private String cookieName() {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(("https://www." + domain).getBytes(StandardCharsets.UTF_8));
            return "wordpress_logged_in_" + String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean loginForm(StandIn.Request r, String error) throws IOException {
        return page(r, "登录", error(error) + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"log\" placeholder=\"用户名或邮箱\"><input name=\"pwd\" type=\"password\" placeholder=\"密码\">"
                + "<button type=\"submit\">登录</button></form><a href=\"/register\">注册</a>");
    }

    private boolean registerForm(StandIn.Request r, String error) throws IOException {
        return page(r, "注册", error(error) + "<form method=\"post\" action=\"/register\">"
                + "<input name=\"user_login\" placeholder=\"用户名\"><input name=\"user_email\" type=\"email\" placeholder=\"邮箱\">"
                + "<input name=\"user_pass\" type=\"password\" placeholder=\"密码\"><button type=\"submit\">注册</button></form>");
    }

    private static String error(String message) {
        return message.isEmpty() ? "" : "<p class=\"error\">" + escape(message) + "</p>";
    }

    private static boolean page(StandIn.Request r, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
                + "</body></html>";
        r.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int num(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsInt() : 0;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
