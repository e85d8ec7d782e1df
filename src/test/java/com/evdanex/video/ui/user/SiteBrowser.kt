/*
 * finishLoads fetches whatever URL the app last gave the WebView. open does the HTTP exchange and
 * follows redirects by hand, so that each hop's Set-Cookie headers go into CookieManager through
 * keep before the next request sends cookies. page records the final URL of the last fetch, which
 * submit uses to resolve relative form actions, so a page must be loaded before anything is
 * submitted. waitFor mixes looper time with finishLoads so that pages the app loads on its own are
 * fetched too.
 */
package com.evdanex.video.ui.user

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Robolectric's WebView loads nothing, so this plays its part for the site's pages and no more: it fetches each
 * page the app asks the WebView to load from the stand-in, keeps the cookies the pages set in CookieManager (a
 * Domain cookie for every listed host in that domain, as a browser sends it), follows redirects, and tells the
 * app's WebViewClient each page it finished. [submit] is the user sending a form the page shows.
 */
class SiteBrowser(private val webView: WebView) {

    private val cookies = CookieManager.getInstance()
    /**
     * Blank lines and lines starting with # are dropped. The list is used only to spread Domain
     * cookies across hosts.
     */
    private val hosts = File("stubs/hosts.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    /**
     * The last URL fetched. A repeated request for the same URL is not fetched again.
     */
    private var loaded: String? = null
    /**
     * The final URL after redirects, used as the base for form actions. It stays empty until the
     * first fetch.
     */
    private var page = ""

    /** Loads the page the app last asked for, if it is a new one; returns its HTML. */
    fun finishLoads(): String? {
        val url = shadowOf(webView).lastLoadedUrl
        if (url == null || url == loaded) return null
        loaded = url
        return open(url, null)
    }

    /** Fills the page's form with [fields] (each must be one of its inputs) and sends it. */
    fun submit(html: String, fields: Map<String, String>): String {
        // Takes the action of the first form in the HTML. The !! fails the test when the page has
        // no form with a double-quoted action.
        val action = Regex("<form[^>]*action=\"([^\"]+)\"").find(html)!!.groupValues[1]
        // Only [fields] are sent. Other inputs on the form, hidden ones included, are not copied.
        fields.keys.forEach { assertTrue("the form has no input $it", html.contains("name=\"$it\"")) }
        return open(URL(URL(page), action).toString(), fields)
    }

    /** Runs the main looper, loading what the app asks for, until [done]. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        // Multiplying by 1000L keeps the product a Long.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            // The looper's clock is paused: it moves on as real time passes, so the app's delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Fetches any new page the app has asked for since the last pass.
            finishLoads()
            Thread.sleep(20)
        }
    }

    private fun open(start: String, form: Map<String, String>?): String {
        var url = start
        var body = form
        while (true) {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Redirects are followed by hand so that cookies set on each 3xx reply are stored and
            // sent on the next hop.
            connection.instanceFollowRedirects = false
            cookies.getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Only values are URL-encoded, not keys. For example, "a b" is sent as "a+b".
                val encoded = body.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                connection.outputStream.use { it.write(encoded.toByteArray()) }
            }
            val status = connection.responseCode
            // Header names are compared without regard to case, and every Set-Cookie value in the
            // reply is kept.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten().forEach { keep(url, it) }
            val location = connection.getHeaderField("Location")
            // Error replies are read from errorStream. A missing stream gives an empty body.
            val html = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().decodeToString() } ?: ""
            // A relative Location is resolved against the current URL. The body is dropped, so the
            // next hop is a GET.
            if (status / 100 == 3 && location != null) {
                url = URL(URL(url), location).toString()
                body = null
                continue
            }
            page = url
            // Only the final page is reported to the WebViewClient, not the redirect hops.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            return html
        }
    }

    private fun keep(url: String, header: String) {
        // Reads the Domain attribute without regard to case and drops a leading dot, so ";
        // Domain=.site.example" gives site.example.
        val domain = Regex("(?i);\\s*Domain=\\.?([^;]+)").find(header)?.groupValues?.get(1)?.trim()
        if (domain == null) {
            // A cookie without a Domain attribute is stored only for the URL that set it.
            cookies.setCookie(url, header)
        } else {
            // Stores the cookie on each listed host that equals the domain or ends with "." plus
            // it. site.example matches v.site.example but not othersite.example, and hosts not in
            // the file get nothing.
            hosts.filter { it == domain || it.endsWith(".$domain") }.forEach { cookies.setCookie("https://$it/", header) }
        }
    }
}
