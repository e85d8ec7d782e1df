/*
 * Shows a sign-up web page in a WebView and closes with RESULT_OK once the account's session is
 * also accepted by the user-info API. After every finished page load, checkLoginStatus looks for a
 * wordpress_logged_in_ cookie on the main site. If it finds one, it copies the session cookies
 * from the MACCMS_URL host to the API base URL and asks the API for the user. On success the
 * user's fields are stored in PreferenceHelper and the activity finishes. Otherwise
 * MACCMS_USER_URL is loaded once and the API is queried again three seconds later. The flags
 * isCheckingLogin and hasTriggeredMacCMSLogin and the counter checkCount gate these steps, and
 * each is read and written on the main thread.
 */
package com.evdanex.video.ui.user

import android.annotation.SuppressLint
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
import com.evdanex.video.databinding.ActivityRegisterBinding
import com.evdanex.video.utils.CookieUtils
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.PreferenceHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册页面
 * 使用WebView打开注册页面，处理注册后登录WordPress，并确保同步到MacCMS
 *
 * 登录流程：
 * 1. WordPress 注册新用户
 * 2. 自动登录 WordPress
 * 3. 触发 MacCMS 同步（访问 /index.php/user/index）
 * 4. 验证 MacCMS 登录状态
 * 5. 记录登录状态到本地
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Lazy, so App.instance is read only when the first user field is stored.
     */
    private val preferenceHelper: PreferenceHelper by lazy { App.instance.preferenceHelper }

    private lateinit var binding: ActivityRegisterBinding
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Set and cleared within one synchronous call of checkLoginStatus. checkMacCMSLoginStatus
     * returns as soon as its coroutine is launched, so the flag is already false before the API
     * reply arrives.
     */
    private var isCheckingLogin = false
    /**
     * Keeps MACCMS_USER_URL from being loaded again while a delayed re-check is pending. Only a
     * failed re-check clears it.
     */
    private var hasTriggeredMacCMSLogin = false
    private var checkCount = 0
    private val MAX_CHECK_COUNT = 3

    companion object {
        const val REGISTER_URL = "https://www.site.example/register"
        const val LOGIN_URL = "https://www.site.example/login"
        const val HOME_URL = "https://www.site.example/"
        const val MACCMS_URL = "https://v.site.example/"
        const val MACCMS_USER_URL = "https://v.site.example/index.php/user/index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 平板自适应：动态设置横竖屏
        OrientationUtils.applyTabletOrientation(this)

        // Inflating the binding must come first, because setupToolbar and setupWebView read views
        // from it.
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupWebView()
    }

    private fun setupToolbar() {
        binding.toolbar.title = "注册"
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = binding.webView
        progressBar = binding.progressBar

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Replaces the WebView's default user agent with a fixed mobile browser string.
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) Chrome/91.0.4472.120"
        }

        // 启用 Cookie 和第三方 Cookie
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so they are enabled here for this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Hides the bar only at exactly 100. At 40, for example, it is visible with 40
                // shown.
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // When the request or its URL is null, this returns false as well, so the WebView
                // handles the load itself.
                val url = request?.url?.toString() ?: return false
                // 所有链接都交给 WebView 自行加载
                return when {
                    url.contains("/login") || url.contains("/user") || url.contains("/account") -> {
                        false
                    }
                    url.contains("/wp-admin") -> {
                        false
                    }
                    else -> false
                }
            }

            // The toolbar title follows the URL. Pages matching neither substring keep the
            // previous title.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // 更新标题
                when {
                    url?.contains("/register") == true -> {
                        binding.toolbar.title = "注册"
                    }
                    url?.contains("/login") == true -> {
                        binding.toolbar.title = "登录"
                    }
                }

                // 每次页面加载完成后检查登录状态（检测注册是否成功）
                checkLoginStatus()
            }
        }

        // 注册前清空 MacCMS 登录 Cookie
        CookieUtils.clearMacCmsSessionCookies()

        // 加载注册页面
        webView.loadUrl(REGISTER_URL)
    }

    /**
     * 检查登录状态（WordPress + MacCMS）
     * 注册成功后会自动登录，需要确保 MacCMS 同步
     */
    private fun checkLoginStatus() {
        // 如果正在检查或达到最大检查次数，直接返回
        if (isCheckingLogin || checkCount >= MAX_CHECK_COUNT) {
            return
        }

        // Counted per finished page that has the WordPress cookie: once three such pages have
        // loaded, later pages never check again for this activity instance, including the MacCMS
        // page loaded by triggerMacCMSLogin.
        isCheckingLogin = true

        // 检查WordPress登录状态
        val cookieManager = CookieManager.getInstance()
        // getCookie gives null when the host has no cookies, which the next check handles.
        val cookies = cookieManager.getCookie("https://www.site.example/")

        // Substring match, because the cookie name carries a suffix after the underscore. Pages
        // without this cookie do not raise checkCount, so they use up no attempts.
        if (cookies != null && cookies.contains("wordpress_logged_in_")) {
            checkCount++
            // WordPress登录成功，检查MacCMS同步状态
            checkMacCMSLoginStatus()
        }

        isCheckingLogin = false
    }

    /**
     * 检查MacCMS登录状态
     * 注册成功后会自动登录 WordPress，需要确保 MacCMS 同步
     */
    private fun checkMacCMSLoginStatus() {
        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                // The cookies are copied first so that the getUserInfo request carries the
                // session.
                syncCookiesToApi()
                val response = RetrofitClient.apiService.getUserInfo()

                // Success needs code 1 and non-null info. For example, code 1 with null info takes
                // the else branch and triggers the sync page.
                if (response.code == 1 && response.info != null) {
                    val userInfo = response.info

                    // 保存用户信息到本地
                    preferenceHelper.userId = userInfo.userId
                    // Prefers the nickname over the user name. Missing email and avatar are stored
                    // as empty strings.
                    preferenceHelper.userName = userInfo.userNickName ?: userInfo.userName
                    preferenceHelper.userEmail = userInfo.userEmail ?: ""
                    preferenceHelper.userAvatar = userInfo.userPortrait ?: ""
                    preferenceHelper.loginTime = System.currentTimeMillis()

                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,
                            "登录成功: ${userInfo.userNickName ?: userInfo.userName}",
                            Toast.LENGTH_SHORT).show()
                        // The caller receives RESULT_OK only on this success path. Leaving through
                        // the toolbar or Back gives the default result.
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    // 如果MacCMS接口返回非1，需要触发同步
                    triggerMacCMSLogin()
                }
            } catch (e: Exception) {
                // An exception does not trigger the sync page. Another page load can retry as long
                // as checkCount is below the limit.
                e.printStackTrace()
                isCheckingLogin = false
            }
        }
    }

    /**
     * 触发MacCMS登录（通过访问用户中心页面）
     * 注册成功后需要MacCMS同步账号
     */
    private fun triggerMacCMSLogin() {
        if (hasTriggeredMacCMSLogin) {
            return
        }

        hasTriggeredMacCMSLogin = true

        // 在主线程中加载 MacCMS 用户中心页面
        runOnUiThread {
            // When this page finishes, onPageFinished runs checkLoginStatus again. That can start
            // a second API check alongside the delayed one.
            webView.loadUrl(MACCMS_USER_URL)
        }

        // 等待3秒后重新检查状态
        lifecycleScope.launch {
            // A fixed 3000 ms wait, not tied to the sync page finishing loading.
            delay(3000)
            checkMacCMSLoginStatusAfterTrigger()
        }
    }

    /**
     * Success is handled the same way as in checkMacCMSLoginStatus. Failure clears both flags
     * instead of loading the page again, so another attempt waits for the next page load.
     */
    private fun checkMacCMSLoginStatusAfterTrigger() {
        lifecycleScope.launch {
            try {
                syncCookiesToApi()
                val response = RetrofitClient.apiService.getUserInfo()

                if (response.code == 1 && response.info != null) {
                    val userInfo = response.info

                    // 保存用户信息到本地
                    preferenceHelper.userId = userInfo.userId
                    preferenceHelper.userName = userInfo.userNickName ?: userInfo.userName
                    preferenceHelper.userEmail = userInfo.userEmail ?: ""
                    preferenceHelper.userAvatar = userInfo.userPortrait ?: ""
                    preferenceHelper.loginTime = System.currentTimeMillis()

                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,
                            "登录成功: ${userInfo.userNickName ?: userInfo.userName}",
                            Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    // 允许下次页面加载后重新检查
                    hasTriggeredMacCMSLogin = false
                    isCheckingLogin = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                hasTriggeredMacCMSLogin = false
                isCheckingLogin = false
            }
        }
    }

    // The MacCMS page sets its session cookies on its own host; the API host needs them too.
    private fun syncCookiesToApi() {
        val cookieManager = CookieManager.getInstance()
        // Splits the cookie header on "; " and keeps only the user_id and user_check pairs. Each
        // is set on the API host, for example "a=1; user_id=5; user_check=x" sets user_id=5 and
        // user_check=x. If the host has no cookies, nothing is set.
        cookieManager.getCookie(MACCMS_URL)?.split("; ")?.filter { it.startsWith("user_id=") || it.startsWith("user_check=") }
            ?.forEach { cookieManager.setCookie(ApiService.BASE_URL, it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView history, for example from the login page back to the
        // sign-up page, before closing the activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the WebView along with the activity, after super.onDestroy has run.
        webView.destroy()
    }
}
