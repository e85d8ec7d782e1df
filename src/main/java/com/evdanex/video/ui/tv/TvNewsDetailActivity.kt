/*
 * Shows one article full-screen on a TV. The article ID arrives as the "art_id" intent extra, the
 * detail is fetched in a coroutine, and the first returned item is rendered into the WebView as a
 * dark-themed HTML page. onCreate calls initWebView before loadNewsDetail, so the page-finished
 * callback is already set when the HTML is loaded. The progress bar is hidden on every outcome:
 * when the page finishes, on a non-success code, on an empty list, or on an exception. The back
 * key steps through WebView history before leaving the screen.
 */
package com.evdanex.video.ui.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.evdanex.video.App
import com.evdanex.video.databinding.ActivityTvNewsDetailBinding

import kotlinx.coroutines.launch

/**
 * TV版文章详情Activity
 * 全屏阅读,适合电视屏幕和遥控器操作
 */
class TvNewsDetailActivity : FragmentActivity() {

    /**
     * Assigned first in onCreate and read by every other method, so none of them may run before
     * setContentView.
     */
    private lateinit var binding: ActivityTvNewsDetailBinding
    private var artId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvNewsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getIntExtra returns 0 when the extra is absent, so a missing ID and an explicit 0 are
        // both rejected. The return keeps the toolbar, WebView and fetch from being set up on a
        // finishing activity.
        artId = intent.getIntExtra("art_id", 0)
        if (artId == 0) {
            Toast.makeText(this, "文章ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initToolbar()
        initWebView()
        loadNewsDetail()
    }

    private fun initToolbar() {
        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        binding.webView.apply {
            settings.apply {
                // 启用JavaScript
                javaScriptEnabled = true
                // 启用DOM存储
                domStorageEnabled = true
                // 缓存模式
                cacheMode = WebSettings.LOAD_DEFAULT
                // 页面适配与缩放
                useWideViewPort = true
                // Wide viewport plus overview mode scales the page to the screen width. Zoom stays
                // available while the on-screen zoom buttons are hidden.
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }

            webChromeClient = WebChromeClient()

            // onPageFinished also fires for later navigations inside the WebView, and the
            // visibility changes simply repeat then.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    binding.progressBar.visibility = View.GONE
                    binding.webView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun loadNewsDetail() {
        // lifecycleScope cancels the request when the activity is destroyed. It resumes on the
        // main thread, where the toasts and view updates run.
        lifecycleScope.launch {
            try {
                // The ID is sent as its decimal string, for example 42 becomes "42".
                val response = App.getInstance().apiService.getArtDetail(artId = artId.toString())

                // Only code 1 counts as success. Any other code shows the same failure toast as an
                // empty list, hides the progress bar and leaves the WebView unloaded.
                if (response.code == 1) {
                    if (response.list.isNotEmpty()) {
                        displayNewsDetail(response.list[0])
                    } else {
                        Toast.makeText(this@TvNewsDetailActivity, "获取文章详情失败", Toast.LENGTH_SHORT).show()
                        binding.progressBar.visibility = View.GONE
                    }
                } else {
                    Toast.makeText(this@TvNewsDetailActivity, "获取文章详情失败", Toast.LENGTH_SHORT).show()
                    binding.progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                Toast.makeText(this@TvNewsDetailActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * The toolbar gets the raw name, and the HTML heading escapes it separately. With a null base
     * URL the page has no http scheme for protocol-relative sources to inherit, so
     * buildHtmlContent gives them https: instead.
     */
    private fun displayNewsDetail(news: com.evdanex.video.data.model.Art) {
        // 设置标题栏标题
        binding.tvToolbarTitle.text = news.name

        // 构建HTML内容
        val htmlContent = buildHtmlContent(news)

        // 加载到WebView
        binding.webView.loadDataWithBaseURL(
            null,
            htmlContent,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * 构建HTML内容
     * 适配电视大屏,大字体,深色背景
     */
    private fun buildHtmlContent(news: com.evdanex.video.data.model.Art): String {
        // 处理协议相对的图片URL
        val processedContent = (news.content ?: "")
            .replace("src=\"//", "src=\"https://")
            .replace("src='//", "src='https://")

        // The article body is inserted as is, so its own markup renders. Before that, image
        // sources starting with // in either quote style are prefixed with https:. Title, type,
        // time and author go through htmlText. A null type shows 资讯, and the author span is left
        // out when the author is null or empty. trimIndent strips the template's common
        // indentation.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Oxygen, Ubuntu, Cantarell, sans-serif;
                        line-height: 1.8;
                        color: #E0E0E0;
                        padding: 24px;
                        margin: 0;
                        background-color: #1A1A1A;
                        font-size: 18px;
                    }
                    h1 {
                        font-size: 28px;
                        font-weight: bold;
                        margin-bottom: 16px;
                        line-height: 1.4;
                        color: #FFFFFF;
                    }
                    .meta {
                        color: #999;
                        font-size: 16px;
                        margin-bottom: 24px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid #333;
                    }
                    .meta span {
                        margin-right: 16px;
                    }
                    .tag {
                        display: inline-block;
                        background-color: #FF6B6B;
                        color: white;
                        padding: 4px 12px;
                        border-radius: 4px;
                        font-size: 14px;
                        margin-right: 8px;
                    }
                    img {
                        max-width: 100%;
                        height: auto;
                        display: block;
                        margin: 20px 0;
                        border-radius: 8px;
                    }
                    p {
                        margin: 16px 0;
                        text-align: justify;
                    }
                    strong {
                        font-weight: bold;
                        color: #FFFFFF;
                    }
                </style>
            </head>
            <body>
                <h1>${htmlText(news.name)}</h1>
                <div class="meta">
                    <span class="tag">${htmlText(news.typeName ?: "资讯")}</span>
                    <span>${htmlText(news.formattedTime)}</span>
                    ${if (!news.author.isNullOrEmpty()) "<span>作者: ${htmlText(news.author)}</span>" else ""}
                </div>
                <div class="content">
                    $processedContent
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Escapes HTML special characters, e.g. "a<b" becomes "a&lt;b". A null value becomes the text
     * "null", not an empty string.
     */
    private fun htmlText(value: Any?): String = TextUtils.htmlEncode(value.toString())

    // 处理返回键
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Links followed inside the article add WebView history. Back returns through those pages
        // first and only falls through to the default handling, which finishes the activity, once
        // there is nothing left to go back to. Returning true consumes the key.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
