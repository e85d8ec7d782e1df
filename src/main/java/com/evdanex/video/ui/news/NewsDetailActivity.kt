/*
 * Shows one article, picked by an id passed in the intent, as a styled HTML page in a WebView.
 * onCreate reads the id and finishes with a toast when it is zero; otherwise it sets up the
 * toolbar and WebView, then starts the fetch. loadNewsDetail requests the article on the lifecycle
 * scope and hands the first returned entry to displayNewsDetail, which builds the page with
 * buildHtmlContent and loads it. The progress bar stays up until the WebViewClient reports the
 * page finished, or until an error or empty reply hides it.
 */
package com.evdanex.video.ui.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.App
import com.evdanex.video.data.model.Art
import com.evdanex.video.databinding.ActivityNewsDetailBinding
import com.evdanex.video.utils.OrientationUtils
import kotlinx.coroutines.launch

class NewsDetailActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityNewsDetailBinding
    /**
     * Zero means no article: it is the default when the intent lacks an art_id extra, and onCreate
     * finishes in that case.
     */
    private var artId: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Runs before the layout is inflated and set as content.
        OrientationUtils.applyTabletOrientation(this)
        
        binding = ActivityNewsDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        artId = intent.getIntExtra("art_id", 0)
        
        // Checked before any view setup so no request is made without an id; the return is needed
        // because finish() only schedules closing and would not stop the rest of onCreate.
        if (artId == 0) {
            Toast.makeText(this, "文章ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        initToolbar()
        // Runs before the fetch so the client that reveals the page is installed before any HTML
        // is loaded.
        initWebView()
        loadNewsDetail()
    }
    
    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "文章详情"
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
            
            webChromeClient = WebChromeClient()
            // The only place the progress bar is swapped for the web view, once the loaded HTML
            // has finished rendering.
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
        // Tied to lifecycleScope, so the request is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                // The id is sent as text; the reply counts as a success only when code is 1 and
                // list has at least one entry.
                val response = App.instance.apiService.getArtDetail(
                    artId = artId.toString()
                )
                
                // Only the first entry is shown and any others are ignored; on failure only the
                // progress bar is hidden, leaving the web view as it was.
                if (response.code == 1 && response.list.isNotEmpty()) {
                    val art = response.list[0]
                    displayNewsDetail(art)
                } else {
                    Toast.makeText(this@NewsDetailActivity, "获取文章详情失败", Toast.LENGTH_SHORT).show()
                    binding.progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Any exception thrown by the request or by building and loading the page ends
                // here, with its message in the toast.
                Toast.makeText(this@NewsDetailActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                binding.progressBar.visibility = View.GONE
            }
        }
    }
    
    private fun displayNewsDetail(art: Art) {
        val htmlContent = buildHtmlContent(art)
        // With a null base URL the page has no origin of its own, so protocol-relative links in
        // the content would not resolve to a web scheme.
        binding.webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
    }
    
    private fun buildHtmlContent(art: Art): String {
        // A null body yields an empty content block instead of failing.
        val content = art.content ?: ""
        val processedContent = content
            .replace("src=\"//", "src=\"https://")
            .replace("src='//", "src='https://")
        
        // Title, type tag, time and author are escaped, while the processed content is inserted as
        // raw HTML; a null typeName falls back to a default tag label, and the author span is
        // emitted only when author is non-empty.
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
                        color: #333;
                        padding: 16px;
                        margin: 0;
                        background-color: #fff;
                    }
                    h1 {
                        font-size: 22px;
                        font-weight: bold;
                        margin-bottom: 12px;
                        line-height: 1.4;
                    }
                    .meta {
                        color: #666;
                        font-size: 13px;
                        margin-bottom: 20px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid #eee;
                    }
                    .meta span {
                        margin-right: 16px;
                    }
                    .tag {
                        display: inline-block;
                        background-color: #FF6B6B;
                        color: white;
                        padding: 2px 8px;
                        border-radius: 4px;
                        font-size: 12px;
                        margin-right: 8px;
                    }
                    img {
                        max-width: 100%;
                        height: auto;
                        display: block;
                        margin: 16px 0;
                    }
                    p {
                        margin: 12px 0;
                        text-align: justify;
                    }
                    strong {
                        font-weight: bold;
                    }
                </style>
            </head>
            <body>
                <h1>${escapeHtml(art.name)}</h1>
                <div class="meta">
                    <span class="tag">${escapeHtml(art.typeName ?: "资讯")}</span>
                    <span>${escapeHtml(art.formattedTime)}</span>
                    ${if (!art.author.isNullOrEmpty()) "<span>作者: ${escapeHtml(art.author)}</span>" else ""}
                </div>
                <div class="content">
                    $processedContent
                </div>
            </body>
            </html>
        """.trimIndent()
    }
    
    /**
     * Takes any value and encodes its toString() text, so characters such as <, > and & in a title
     * cannot turn into markup.
     */
    private fun escapeHtml(value: Any?): String = TextUtils.htmlEncode(value.toString())
}
