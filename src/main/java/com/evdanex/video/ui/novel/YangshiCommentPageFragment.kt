/*
 * Embeds the server-rendered comment page for one paragraph in a WebView, coloured with the
 * reader's background preset. onViewCreated reads the book id, chapter id and paragraph index from
 * the arguments and paints the toolbar, overlay and WebView in the preset colours. It then
 * installs clients that drive a loading overlay and push a light or dark theme into the page once
 * it finishes. The page URL is built from the Retrofit client's current base URL. onDestroyView
 * detaches those clients and destroys the WebView before the binding is released.
 */
package com.evdanex.video.ui.novel

import android.annotation.SuppressLint
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.evdanex.video.databinding.FragmentYangshiCommentPageBinding

/** Comment page shown in a WebView, loaded from the server's /api/ssr/comment-page. */
class YangshiCommentPageFragment : Fragment() {

    private var _binding: FragmentYangshiCommentPageBinding? = null
    private val binding get() = _binding!!
    private var bookId = ""
    private var chapterId = ""
    private var paraIndex = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentYangshiCommentPageBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bookId = arguments?.getString(ARG_BOOK_ID).orEmpty()
        chapterId = arguments?.getString(ARG_CHAPTER_ID).orEmpty()
        // getInt already returns 0 for a missing key, and the elvis covers a null arguments
        // Bundle.
        paraIndex = arguments?.getInt(ARG_PARA_INDEX, 0) ?: 0

        binding.btnBack.setOnClickListener {
            (requireActivity() as YangshiActivity).goBack()
        }

        val store = NovelStore.getInstance(requireContext())
        // The preset holds the background colour at index 0 and the text colour at index 1. The
        // same background goes on the root, toolbar, WebView, loading overlay and the hosting
        // activity's overlay, so one colour shows while the page loads.
        val bgColors = NovelStore.readerBgPreset(store.readerBg)
        val bgCol = bgColors[0]
        val textCol = bgColors[1]
        binding.root.setBackgroundColor(bgCol)
        binding.topToolbar.setBackgroundColor(bgCol)
        binding.tvTitle.setTextColor(textCol)
        binding.btnBack.setColorFilter(textCol)
        (activity as? YangshiActivity)?.setPageOverlayBg(bgCol)

        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) Chrome/91.0.4472.120"
            webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Every certificate error cancels the request instead of proceeding with it.
                    handler.cancel()
                }
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Hides the overlay here as well, in case onProgressChanged never reported
                    // 100.
                    binding.loadingOverlay.visibility = View.GONE
                    // Inject theme to match SSR theme toggle (body.light vs dark)
                    val isLight = store.readerBg != 3
                    // A reader background of 3 maps to dark and every other value to light. The
                    // script stores the choice in localStorage and toggles the body's light class.
                    // The try/catch keeps a missing body or unavailable storage from raising a
                    // script error.
                    val js = "try{localStorage.setItem('theme','${if (isLight) "light" else "dark"}');" +
                        "document.body.classList.toggle('light',$isLight);}catch(e){}"
                    view.evaluateJavascript(js, null)
                }
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // Also hidden on error, so a failed load does not leave the percentage overlay
                    // covering the WebView.
                    binding.loadingOverlay.visibility = View.GONE
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Below 100 the overlay shows the percentage, so 40 gives "40%". At 100 it is
                    // hidden, and since onPageFinished also only hides it, the order of the two
                    // callbacks does not matter.
                    if (newProgress < 100) {
                        binding.loadingOverlay.visibility = View.VISIBLE
                        binding.tvLoadPercent.text = "$newProgress%"
                    } else {
                        binding.loadingOverlay.visibility = View.GONE
                    }
                }
            }
            setBackgroundColor(bgCol)
        }
        binding.loadingOverlay.setBackgroundColor(bgCol)

        // A base URL that already ends in a slash is used as it is; otherwise one is appended, so
        // the path is joined with exactly one slash. The query values are inserted as given.
        val url = "${FqnovelRetrofitClient.currentBaseUrl().let { if (it.endsWith("/")) it else "$it/" }}" +
            "api/ssr/comment-page?bookId=$bookId&chapterId=$chapterId&paraIndex=$paraIndex"
        binding.webView.loadUrl(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Plain clients replace the custom ones first, so no callback reaches the binding after it
        // is nulled. Loading is then stopped and the WebView destroyed, all before _binding is
        // cleared, because the binding accessor is needed to reach the WebView.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = null
        binding.webView.stopLoading()
        binding.webView.destroy()
        _binding = null
    }

    companion object {
        private const val ARG_BOOK_ID = "bookId"
        private const val ARG_CHAPTER_ID = "chapterId"
        private const val ARG_PARA_INDEX = "paraIndex"

        /**
         * The paragraph index is stored with putInt and read back with getInt, which defaults to
         * 0.
         */
        fun newInstance(bookId: String, chapterId: String, paraIndex: Int): YangshiCommentPageFragment {
            return YangshiCommentPageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BOOK_ID, bookId)
                    putString(ARG_CHAPTER_ID, chapterId)
                    putInt(ARG_PARA_INDEX, paraIndex)
                }
            }
        }
    }
}
