/*
 * Hosts the site's login page in a WebView and, once the site's login cookie appears, confirms the
 * session against a separate user API before saving the user's details and finishing with
 * RESULT_OK. Page loads drive the flow: onPageFinished calls checkLoginStatus, which on finding a
 * wordpress_logged_in_ cookie hides the WebView, starts a 12-second watchdog and asks the API for
 * user info. If the API reports no user, the WebView is sent once to the MacCMS user page, and
 * that page's load starts a retry loop with waits of 500, 1500 and 3000 ms. The flags isLoggingIn,
 * isCheckingLogin, hasTriggeredMacCMSLogin and isWaitingForMacCMS are shared across these steps,
 * and restoreLoginForm resets all of them along with both counters.
 */
package com.evdanex.video.ui.user

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.App
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.model.UserInfo
import com.evdanex.video.databinding.ActivityLoginBinding
import com.evdanex.video.utils.CookieUtils
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.PreferenceHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private val preferenceHelper: PreferenceHelper by lazy { App.instance.preferenceHelper }

    /**
     * At most one watchdog runs, because startLoginWatchdog cancels any earlier job before
     * launching a new one.
     */
    private var loginWatchdogJob: Job? = null

    /**
     * True from showLoggingInState until restoreLoginForm; it keeps checkLoginStatus out, and the
     * watchdog and retry loop only act while it holds.
     */
    private var isLoggingIn = false

    private var checkCount = 0
    /**
     * Caps the checks that find the login cookie at 3 per attempt; pages loaded without it are not
     * counted. restoreLoginForm sets checkCount back to 0.
     */
    private val MAX_CHECK_COUNT = 3

    /**
     * checkLoginStatus sets and clears this within one call, while
     * checkMacCMSLoginStatusAfterTrigger holds it until its coroutine ends.
     */
    private var isCheckingLogin = false

    private var hasTriggeredMacCMSLogin = false

    /**
     * Routes the next load of the MacCMS host in onPageFinished to the retry loop instead of the
     * cookie check.
     */
    private var isWaitingForMacCMS = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupWebView()
    }

    private fun setupToolbar() {
        binding.toolbar.title = "登录"
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = binding.webView
        progressBar = binding.progressBar

        // The login pages run with JavaScript and DOM storage enabled and see a fixed mobile
        // Chrome user agent.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) Chrome/91.0.4472.120"
        }

        // The whole flow reads login state from CookieManager rather than from page content, so
        // cookies must be accepted here.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Every branch returns false, so the WebView loads each link itself, whatever its
            // path.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                if (url.contains("/login")) {
                    return false
                }
                if (url.contains("/user") || url.contains("/account") || url.contains("/wp-admin")) {
                    return false
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only login and register pages change the title; other pages keep the current
                // one.
                if (url != null && url.contains("/login")) {
                    binding.toolbar.title = "登录"
                } else if (url != null && url.contains("/register")) {
                    binding.toolbar.title = "注册"
                }

                // After the MacCMS user page has loaded, poll its login state instead of the site cookie
                if (url?.contains("v.videosite.example") == true && isWaitingForMacCMS) {
                    showLoggingInState()
                    checkMacCMSLoginStatusAfterTrigger()
                    return
                }

                // Every other finished page, the login form included, triggers a cookie check; the
                // guards in checkLoginStatus stop repeated loads from starting parallel attempts.
                checkLoginStatus()
            }
        }

        CookieUtils.clearMacCmsSessionCookies()

        webView.loadUrl("${LOGIN_URL}")
    }

    private fun checkLoginStatus() {
        // Returns early while a check or an attempt is running, and once three cookie hits have
        // been counted, until restoreLoginForm resets the count.
        if (isCheckingLogin || isLoggingIn) return
        if (checkCount >= MAX_CHECK_COUNT) return

        isCheckingLogin = true

        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie("${HOME_URL}")

        // Only the name prefix is matched, so any cookie whose name starts with
        // wordpress_logged_in_ counts as a hit.
        if (cookies != null && cookies.contains("wordpress_logged_in_")) {
            checkCount++
            showLoggingInState()

            checkMacCMSLoginStatus()
        }

        // checkMacCMSLoginStatus only launches a coroutine, so this flag clears before the API
        // answers; isLoggingIn is what keeps later page loads out.
        isCheckingLogin = false
    }

    private fun showLoggingInState() {
        // The watchdog acts only if this is still true when its delay ends.
        isLoggingIn = true

        startLoginWatchdog()

        runOnUiThread {
            webView.visibility = View.GONE
            binding.loadingLayout.visibility = View.VISIBLE
            binding.toolbar.title = "正在登录中..."
        }
    }

    // Gives up and restores the login form if logging in takes longer than 12 seconds
    private fun startLoginWatchdog() {
        // Cancelling first restarts the 12 s window: the MacCMS page load calls showLoggingInState
        // again, so the timer counts from that load.
        cancelWatchdog()
        loginWatchdogJob = lifecycleScope.launch {
            delay(12000)
            // If login succeeded or the form was already restored, the timer ends without a toast.
            if (isActive && isLoggingIn) {
                Toast.makeText(this@LoginActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
                restoreLoginForm(clearWpCookies = true)
            }
        }
    }

    private fun cancelWatchdog() {
        loginWatchdogJob?.cancel()
        loginWatchdogJob = null
    }

    private var macCmsRetryCount = 0

    private fun checkMacCMSLoginStatus() {
        lifecycleScope.launch {
            try {
                // Copies the session cookies to the API host in CookieManager before the request
                // is made.
                syncCookiesToApi()

                val response = RetrofitClient.apiService.getUserInfo()
                val userInfo = response.info

                // Success needs both code 1 and a non-null info; any other answer sends the
                // WebView to the MacCMS user page.
                if (response.code == 1 && userInfo != null) {
                    saveUserInfoAndFinish(userInfo)
                } else {
                    triggerMacCMSLogin()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@LoginActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
                restoreLoginForm(clearWpCookies = true)
            }
        }
    }

    private fun saveUserInfoAndFinish(userInfo: UserInfo) {
        preferenceHelper.userId = userInfo.userId
        // The nickname is preferred over userName; null email and avatar are stored as blank
        // strings.
        preferenceHelper.userName = userInfo.userNickName ?: userInfo.userName
        preferenceHelper.userEmail = userInfo.userEmail ?: ""
        preferenceHelper.userAvatar = processAvatarUrl(userInfo.userPortrait ?: "")
        preferenceHelper.loginTime = System.currentTimeMillis()

        runOnUiThread {
            // Cancelled so the 12 s timer cannot run the failure path after a success.
            cancelWatchdog()
            Toast.makeText(this@LoginActivity, "登录成功: ${userInfo.userNickName ?: userInfo.userName}", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun triggerMacCMSLogin() {
        // The MacCMS page is loaded at most once per attempt, until restoreLoginForm clears the
        // flag.
        if (hasTriggeredMacCMSLogin) {
            return
        }
        hasTriggeredMacCMSLogin = true
        // This must be set before loadUrl so that the page's onPageFinished takes the retry
        // branch.
        isWaitingForMacCMS = true

        runOnUiThread {
            webView.loadUrl(MACCMS_USER_URL)
        }
    }

    private fun checkMacCMSLoginStatusAfterTrigger() {
        // Stops a second MacCMS page load from starting a second loop.
        if (isCheckingLogin) return
        isCheckingLogin = true

        lifecycleScope.launch {
            try {
                // Retry with growing delays until the MacCMS session is available
                val delays = longArrayOf(500, 1500, 3000)
                // macCmsRetryCount is a field, so a loop started by a later page load only uses
                // the tries left over; restoreLoginForm sets it back to 0.
                while (macCmsRetryCount < delays.size) {
                    delay(delays[macCmsRetryCount])
                    macCmsRetryCount++

                    if (!isLoggingIn) {
                        return@launch
                    }

                    syncCookiesToApi()

                    val response = RetrofitClient.apiService.getUserInfo()
                    val userInfo = response.info

                    if (response.code == 1 && userInfo != null) {
                        saveUserInfoAndFinish(userInfo)
                        return@launch
                    }
                }
                // Reached when all three tries came back without a user.
                Toast.makeText(this@LoginActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
                restoreLoginForm(clearWpCookies = true)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@LoginActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
                restoreLoginForm(clearWpCookies = true)
            } finally {
                // Runs on every exit, including the early return@launch paths.
                isCheckingLogin = false
            }
        }
    }

    private fun syncCookiesToApi() {
        val cookieManager = CookieManager.getInstance()

        val webSiteCookies = cookieManager.getCookie("${MACCMS_URL}")

        if (webSiteCookies != null) {
            // getCookie joins name=value pairs with "; ", and each matching pair is copied
            // unchanged to the API base URL.
            val cookies = webSiteCookies.split("; ")
            for (cookie in cookies) {
                if (cookie.contains("user_id=") || cookie.contains("user_check=")) {
                    cookieManager.setCookie(ApiService.BASE_URL, cookie)
                }
            }
        }
    }

    private fun restoreLoginForm(clearWpCookies: Boolean) {
        // Resets every flag and counter, so the next cookie hit starts a full attempt with three
        // checks, one MacCMS trigger and three retries.
        isLoggingIn = false
        isCheckingLogin = false
        isWaitingForMacCMS = false
        hasTriggeredMacCMSLogin = false
        checkCount = 0
        macCmsRetryCount = 0

        cancelWatchdog()

        runOnUiThread {
            webView.visibility = View.VISIBLE
            binding.loadingLayout.visibility = View.GONE
            binding.toolbar.title = "登录"

            // If the cookie were still present, the reload's onPageFinished would find it again
            // and start a new attempt at once.
            if (clearWpCookies) {
                clearWordPressLoginCookies()
            }
            webView.loadUrl("${LOGIN_URL}")
        }
    }

    private fun clearWordPressLoginCookies() {
        val cookieManager = CookieManager.getInstance()
        val wpCookieNames = mutableListOf<String>()

        val cookies = cookieManager.getCookie("${HOME_URL}")
        if (cookies != null) {
            val cookieList = cookies.split("; ")
            for (cookie in cookieList) {
                // Names are collected first, because expiring a cookie needs its exact name.
                val name = cookie.substringBefore("=").trim()
                if (name.startsWith("wordpress_logged_in_") || name.startsWith("wordpress_sec_")) {
                    wpCookieNames.add(name)
                }
            }
        }

        // Each name is expired for both the dotted and the host-only domain form, since a cookie
        // is only removed when its domain and path match.
        val domains = listOf(".videosite.example", "www.videosite.example")
        for (domain in domains) {
            for (name in wpCookieNames) {
                cookieManager.setCookie(HOME_URL, "$name=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=$domain; Path=/")
            }
            // Bare-prefix names are expired as well, whether or not they were found.
            cookieManager.setCookie(HOME_URL, "wordpress_logged_in_=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=$domain; Path=/")
            cookieManager.setCookie(HOME_URL, "wordpress_sec_=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=$domain; Path=/")
        }

        // Writes the expired cookies to persistent storage.
        cookieManager.flush()
    }

    private fun processAvatarUrl(avatarUrl: String): String {
        if (avatarUrl.isEmpty()) return ""
        if (!avatarUrl.startsWith("http://", ignoreCase = true) && !avatarUrl.startsWith("https://", ignoreCase = true)) {
            return "${MACCMS_URL}" + avatarUrl.trimStart('/')
        }
        // Absolute URLs on either Gravatar host have that host swapped for gravatar.loli.net, with
        // cn.cravatar.com checked first.
        if (avatarUrl.contains("cn.cravatar.com")) {
            return avatarUrl.replace("cn.cravatar.com", "gravatar.loli.net")
        }
        if (avatarUrl.contains("www.gravatar.com")) {
            return avatarUrl.replace("www.gravatar.com", "gravatar.loli.net")
        }
        return avatarUrl
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView history before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    /**
     * HOME_URL is where the WordPress cookies are read and expired, and MACCMS_URL is both the
     * cookie source for the API sync and the base for relative avatar paths.
     */
    companion object {
        const val LOGIN_URL = "https://www.videosite.example/login"
        const val HOME_URL = "https://www.videosite.example/"
        const val MACCMS_URL = "https://v.videosite.example/"
        const val MACCMS_USER_URL = "https://v.videosite.example/index.php/user/index"
    }
}
