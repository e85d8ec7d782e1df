/*
 * Turns pasted share text into a parsed media result and lets the user play, save or cast it. A
 * click takes the first http(s) URL from the input and sends it to VideoParserEngine on an IO
 * coroutine. The returned ParseResult then fills cards for the author, title, player, video links,
 * image grid, audio and cover. showResult stores the platform, first video, cover and audio URLs
 * in fields, and the later player, download-header and cast code reads them, so showResult must
 * run before any of those. Downloads, HLS remuxing and the "哔哩哔哩" cached playback use shared HTTP
 * helpers and a shared progress dialog. Casting finds renderers over SSDP on a single-thread
 * executor and then sends SOAP commands to the chosen device.
 */
package com.evdanex.video.ui.parser

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.databinding.FragmentVideoParserBinding
import com.evdanex.video.ui.parser.engine.ParseResult
import com.evdanex.video.ui.parser.engine.VideoLink
import com.evdanex.video.ui.parser.engine.VideoParserEngine
import com.evdanex.video.utils.VideoCacheManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment owns all per-view state: one binding, at most one ExoPlayer, one parse job, one
 * cast-search dialog and one progress dialog, each replaced or cleared before a new one is made.
 */
class VideoParserFragment : Fragment() {

    /**
     * Set in onCreateView and cleared at the end of onDestroyView. The binding getter throws
     * outside that window, so coroutine callbacks check _binding == null before touching views.
     */
    private var _binding: FragmentVideoParserBinding? = null
    /**
     * Non-null view of _binding for code that runs while the view exists; calling it after
     * onDestroyView throws a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Records the URL last handed to parseVideo; resetUI clears it.
     */
    private var currentVideoUrl = ""
    /**
     * First video URL from the last successful result; performCast sends this URL to the device,
     * not the URL of whatever the player is showing.
     */
    private var currentDownloadUrl = ""
    /**
     * Cover URL from the last result; the cover copy, tap and long-press handlers read it and do
     * nothing useful while it is empty.
     */
    private var currentCoverUrl = ""
    /**
     * Separate audio stream URL from the last result; setupBilibiliPlayer downloads it next to the
     * video when it is not blank.
     */
    private var currentAudioUrl = ""
    /**
     * Platform string of the last result; it chooses request headers in setupExoPlayer and
     * applyDownloadHeaders, so it must be set before either runs, which is why showResult assigns
     * it first.
     */
    private var currentPlatform = ""
    /**
     * Handle to the running parse so a new parse or onDestroyView can cancel it.
     */
    private var parseJob: Job? = null
    /**
     * Device picked in the last cast dialog.
     */
    private var currentCastDevice: DLNADevice? = null
    /**
     * The single active player; releaseExoPlayer always runs before a new one is built, so two
     * players never hold the view at once.
     */
    private var exoPlayer: ExoPlayer? = null

    // 投屏搜索与发送使用的后台线程
    private val executor = Executors.newSingleThreadExecutor()

    // 投屏设备列表
    private val discoveredDevices = mutableListOf<DLNADevice>()

    /**
     * One renderer found by SSDP. ip is the key used to drop duplicate replies, and location is
     * the URL of the device description XML that holds the control URL.
     */
    data class DLNADevice(
        val name: String,
        val ip: String,
        val location: String,
        val uuid: String
    )

    // 平台配置
    private val platforms = listOf(
        Platform("抖音", "douyin", 0xFF1C1C1C.toInt()),
        Platform("快手", "kuaishou", 0xFFFF6600.toInt()),
        Platform("小红书", "xiaohongshu", 0xFFFF2442.toInt()),
        Platform("皮皮虾", "pipixia", 0xFFFF6B35.toInt()),
        Platform("皮皮搞笑", "ppgx", 0xFFFF9500.toInt()),
        Platform("最右", "zuiyou", 0xFF00D26A.toInt()),
        Platform("微视", "weishi", 0xFF00CFFF.toInt()),
        Platform("哔哩哔哩", "bilibili", 0xFF00A1D6.toInt()),
        Platform("微博", "weibo", 0xFFE6162D.toInt())
    )

    /**
     * Rows send an action string with the URL: "copy" goes to the clipboard and "download" to
     * downloadVideo; any other string is ignored.
     */
    private val videoLinksAdapter = VideoLinksAdapter { action, url ->
        when (action) {
            "copy" -> copyToClipboard(url)
            "download" -> downloadVideo(url)
        }
    }

    /**
     * Tapping a thumbnail opens the full-screen preview and a long press asks before saving the
     * image.
     */
    private val imagesAdapter = ImagesAdapter(
        onClick = { url -> showImagePreview(url) },
        onLongClick = { url -> showImageDownloadDialog(url) }
    )

    /**
     * Audio rows use the same action strings as video rows, so a download here also goes through
     * downloadVideo.
     */
    private val audioAdapter = AudioLinksAdapter { action, url ->
        when (action) {
            "copy" -> copyToClipboard(url)
            "download" -> downloadVideo(url)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentVideoParserBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adapters are attached here, before any result can arrive, so showResult can submit lists
        // straight away.
        setupRecyclerViews()
        setupClickListeners()
    }

    private fun setupRecyclerViews() {
        // Video links show as a vertical list.
        binding.rvVideoLinks.layoutManager = LinearLayoutManager(requireContext())
        binding.rvVideoLinks.adapter = videoLinksAdapter

        // Images show in a two-column grid.
        binding.rvImages.layoutManager = GridLayoutManager(requireContext(), 2)
        // The decoration's span count must match the grid's two columns; spacing 8 is in raw
        // pixels, not dp, and includeEdge adds the gap on the outer edges too.
        binding.rvImages.addItemDecoration(GridSpacingItemDecoration(2, 8, true))
        binding.rvImages.adapter = imagesAdapter

        // The audio list holds at most the single background track showResult submits.
        binding.rvAudio.layoutManager = LinearLayoutManager(requireContext())
        binding.rvAudio.adapter = audioAdapter
    }

    private fun setupClickListeners() {
        // Copies the clipboard text into the input without parsing it.
        binding.btnPaste.setOnClickListener {
            pasteFromClipboard()
        }

        binding.btnClear.setOnClickListener {
            // Only clears the input; results and the player stay until btnParseAnother resets
            // them.
            binding.etVideoUrl.text?.clear()
        }

        binding.btnParse.setOnClickListener {
            // Trims the text so input made only of spaces counts as empty.
            val input = binding.etVideoUrl.text.toString().trim()
            if (input.isEmpty()) {
                Toast.makeText(requireContext(), "请输入视频链接", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val url = extractUrl(input)
            if (url.isEmpty()) {
                Toast.makeText(requireContext(), "未找到有效的视频链接", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only a non-empty extracted URL reaches the parser.
            parseVideo(url)
        }

        binding.btnCopyCover.setOnClickListener {
            // The cover handlers read the field, not the image view, so they act on the URL of the
            // last successful result.
            if (currentCoverUrl.isNotEmpty()) {
                copyToClipboard(currentCoverUrl)
            } else {
                Toast.makeText(requireContext(), "暂无封面链接", Toast.LENGTH_SHORT).show()
            }
        }

        // A tap with no cover URL does nothing.
        binding.ivCover.setOnClickListener {
            if (currentCoverUrl.isNotEmpty()) {
                showImagePreview(currentCoverUrl)
            }
        }

        // Returning true consumes the long press so no click follows; false leaves the event
        // unhandled when there is no cover.
        binding.ivCover.setOnLongClickListener {
            if (currentCoverUrl.isNotEmpty()) {
                showImageDownloadDialog(currentCoverUrl)
                true
            } else {
                false
            }
        }

        binding.btnParseAnother.setOnClickListener {
            // Clears the input and fields, hides the results and stops playback.
            resetUI()
        }
    }

    /**
     * Reads only the first clip item. A clip without text, such as a URI-only item, gives null
     * text and shows the same empty-clipboard toast as a missing clip.
     */
    private fun pasteFromClipboard() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            // A null text becomes "" so both empty cases reach the same toast.
            val text = clip.getItemAt(0).text?.toString() ?: ""
            if (text.isNotEmpty()) {
                binding.etVideoUrl.setText(text)
                Toast.makeText(requireContext(), "已粘贴", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "剪贴板为空", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), "剪贴板为空", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds the first http or https URL in free text. The host must contain a dot and end in two
     * or more letters, and the path runs up to the next whitespace. A host ending in digits, such
     * as a bare IPv4 address, does not match and the method returns "".
     */
    private fun extractUrl(text: String): String {
        val pattern = Pattern.compile("(https?://[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(/[^\\s]*)?)", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(text)
        return if (matcher.find()) {
            // group(1) cannot be null after a successful find, but the elvis keeps the return type
            // a plain String.
            matcher.group(1) ?: ""
        } else {
            ""
        }
    }

    /**
     * Locks the button while parsing and runs the engine off the main thread; the result is
     * applied only if the fragment still has a view when it returns.
     */
    private fun parseVideo(url: String) {
        // Stored before the request starts, so it holds the URL even if parsing fails.
        currentVideoUrl = url

        // 禁用按钮防止重复点击
        binding.btnParse.isEnabled = false
        // The button is re-enabled and relabelled on both the success and the exception paths
        // below.
        binding.btnParse.text = "解析中..."

        // Cancelling the previous job keeps an older, slower parse from rendering over the newer
        // one.
        parseJob?.cancel()
        // Uses the view lifecycle scope so the job is cancelled when the view is destroyed, not
        // only when the fragment goes away.
        parseJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The engine call does network work, so it runs on the IO dispatcher while this
                // coroutine waits on the main thread.
                val result = withContext(Dispatchers.IO) {
                    parseVideoInternal(url)
                }

                // After the suspension the view may be gone; touching binding then would throw, so
                // the coroutine stops here.
                if (!isAdded || _binding == null) return@launch

                // The button is restored before the result is shown so a failed result still
                // leaves it usable.
                binding.btnParse.isEnabled = true
                binding.btnParse.text = "开始解析"

                // A failed result shows the engine's message, or a generic one when that message
                // is null.
                if (result.success) {
                    showResult(result)
                } else {
                    Toast.makeText(requireContext(), result.errorMessage ?: "解析失败", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Same view check as the success path, since the exception may come after the view
                // is destroyed.
                if (!isAdded || _binding == null) return@launch
                binding.btnParse.isEnabled = true
                binding.btnParse.text = "开始解析"
                Toast.makeText(requireContext(), "解析失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Thin wrapper that runs on whatever thread calls it; parseVideo calls it inside the IO
     * context.
     */
    private fun parseVideoInternal(url: String): ParseResult {
        return VideoParserEngine.parse(url)
    }

    private fun detectPlatform(url: String): String {
        return when {
            // Plain contains checks, so the hosts also match inside paths or query strings of
            // other URLs.
            url.contains("douyin.com") || url.contains("iesdouyin.com") || url.contains("v.douyin.com") -> "douyin"
            url.contains("kuaishou.com") || url.contains("chenzhongtech.com") ||
            url.contains("v.kuaishou") || url.contains("kuaishouapp.com") -> "kuaishou"
            url.contains("xiaohongshu.com") || url.contains("xhslink.com") ||
            url.contains("xhslink.cn") || url.contains("xhs.cn") -> "xiaohongshu"
            url.contains("pipix.com") || url.contains("pipixia") || url.contains("h5.pipix.com") -> "pipixia"
            url.contains("ppgx.com") || url.contains("pipigao") || url.contains("h5.pipigao.com") ||
            url.contains("neihanshenqi.com") || url.contains("pipigx.com") || url.contains("h5.pipigx.com") ||
            url.contains("ippzone.com") || url.contains("h5.ippzone.com") -> "ppgx"
            url.contains("zuiyou.com") || url.contains("izuiyou") || url.contains("h5.zuiyou.com") ||
            url.contains("zuiyouxi.cn") || url.contains("xiaochuankeji.cn") || url.contains("share.xiaochuankeji.cn") -> "zuiyou"
            url.contains("weishi.com") || url.contains("weishi.qq") || url.contains("isee.weishi") -> "weishi"
            url.contains("bilibili.com") || url.contains("b23.tv") || url.contains("bili.im") -> "bilibili"
            url.contains("weibo.com") || url.contains("weibo.cn") -> "weibo"
            else -> "unknown"
        }
    }

    /**
     * Builds a ParseResult from a JSON object with Chinese keys. The video and image fields are
     * comma-separated lists, and the type field decides which lists must be non-empty.
     */
    private fun parseApiResponse(response: String, platform: String): ParseResult {
        return try {
            val json = JSONObject(response)

            // optString with a default means missing keys give empty strings instead of throwing.
            val name = json.optString("名字", "")
            val cover = json.optString("封面", "")
            val author = json.optString("作者", "")
            val authorAvatar = json.optString("头像", "")
            val publishTime = json.optString("发布时间", "")
            // Type defaults to "视频", so a response without a type needs at least one video.
            val type = json.optString("类型", "视频")
            val videoStr = json.optString("视频", "")
            val videos = if (videoStr.isNotEmpty()) {
                // Splits on commas, trims and drops blanks, so "a.mp4, ,b.mp4" becomes ["a.mp4",
                // "b.mp4"].
                videoStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            } else emptyList()

            val imageStr = json.optString("图片", "")
            val images = if (imageStr.isNotEmpty()) {
                imageStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            } else emptyList()

            // Audio is a single URL, not a list.
            val audioUrl = json.optString("MP3", "")

            val videoLinks = mutableListOf<VideoLink>()
            // Labels count from one, so the list above gives "视频1" and "视频2".
            videos.forEachIndexed { index, url ->
                videoLinks.add(VideoLink(url, "视频${index + 1}", "video"))
            }

            // "视频" needs a video and "图片" needs an image; "混合" and any other type accept either.
            val hasContent = when (type) {
                "视频" -> videos.isNotEmpty()
                "图片" -> images.isNotEmpty()
                "混合" -> videos.isNotEmpty() || images.isNotEmpty()
                else -> videos.isNotEmpty() || images.isNotEmpty()
            }

            // A response with only images but type "视频" fails here even though it has content.
            if (!hasContent) {
                ParseResult(success = false, errorMessage = "未找到视频或图片内容")
            } else {
                // videoUrl is the first video so the player and cast use the same stream as the
                // top link.
                ParseResult(
                    success = true,
                    videoUrl = videos.firstOrNull() ?: "",
                    title = name,
                    cover = cover,
                    author = author,
                    authorAvatar = authorAvatar,
                    publishTime = publishTime,
                    platform = platform,
                    images = images,
                    audioUrl = audioUrl,
                    videoLinks = videoLinks
                )
            }
        } catch (e: Exception) {
            // Malformed JSON or a non-object response becomes a failed result instead of throwing
            // to the caller.
            ParseResult(success = false, errorMessage = "数据解析错误: ${e.message}")
        }
    }

    /**
     * Copies the result into the shared fields, then shows or hides each card by whether its data
     * is empty, and finally scrolls to the results.
     */
    private fun showResult(result: ParseResult) {
        // Must come before setupExoPlayer below, which picks headers from currentPlatform.
        currentPlatform = result.platform
        currentDownloadUrl = result.videoUrl
        currentCoverUrl = result.cover
        currentAudioUrl = result.audioUrl

        // The whole section becomes visible even when every card inside ends up hidden.
        binding.resultSection.visibility = View.VISIBLE

        // 显示作者信息
        if (result.author.isNotEmpty()) {
            // The author card depends only on the author name; publish time and avatar are shown
            // inside it when present.
            binding.authorCard.visibility = View.VISIBLE
            binding.tvAuthorName.text = result.author
            binding.tvPublishTime.text = result.publishTime

            // Matches the result's platform against Platform.id; with no match the badge shows the
            // raw platform string on a grey background.
            val platformInfo = platforms.find { it.id == result.platform }
            binding.tvPlatformBadge.text = platformInfo?.name ?: result.platform
            binding.tvPlatformBadge.setBackgroundColor(platformInfo?.color ?: 0xFF666666.toInt())
            binding.tvPlatformBadge.setTextColor(Color.WHITE)

            if (result.authorAvatar.isNotEmpty()) {
                // circleCrop crops the avatar to a circle; the placeholder shows while it loads.
                Glide.with(this)
                    .load(result.authorAvatar)
                    .circleCrop()
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .into(binding.ivAuthorAvatar)
            }
        } else {
            // Hiding the card leaves its old text in the views, but they are not visible.
            binding.authorCard.visibility = View.GONE
        }

        // 显示标题
        if (result.title.isNotEmpty()) {
            // The title text is also read later by setupBilibiliPlayer as the cache entry title.
            binding.titleCard.visibility = View.VISIBLE
            binding.tvVideoTitle.text = result.title
        } else {
            binding.titleCard.visibility = View.GONE
        }

        // 显示视频播放器
        if (result.videoUrl.isNotEmpty()) {
            binding.videoCard.visibility = View.VISIBLE
            // Builds a new player for the first video; setupExoPlayer releases any old one first.
            setupExoPlayer(result.videoUrl)
        } else {
            binding.videoCard.visibility = View.GONE
            // Stops the previous result's playback and clears the keep-screen-on flag when the new
            // result has no video.
            releaseExoPlayer()

            // 特殊处理B站平台
            if (result.platform == "哔哩哔哩" || result.platform == "bilibili") {
                // Shows how many video links came back when a "哔哩哔哩" or "bilibili" result has no
                // main video URL.
                Toast.makeText(requireContext(), "B站: videoUrl为空, videoLinks=${result.videoLinks.size}", Toast.LENGTH_LONG).show()
            }
        }

        // 显示视频链接列表 - 如果videoLinks为空但视频链接存在，也显示
        val displayVideoLinks = if (result.videoLinks.isNotEmpty()) {
            // The parser's own link list wins when it has entries.
            result.videoLinks
        } else if (result.videoUrl.isNotBlank()) {
            // With no link list but a video URL, a single "视频" row is made so the URL can still be
            // copied or downloaded.
            listOf(VideoLink(result.videoUrl, "视频", "video"))
        } else {
            emptyList()
        }

        if (displayVideoLinks.isNotEmpty()) {
            binding.linksCard.visibility = View.VISIBLE
            // Replaces the whole list; the adapter redraws every row.
            videoLinksAdapter.submitList(displayVideoLinks)
        } else {
            binding.linksCard.visibility = View.GONE
        }

        // 显示图片列表
        if (result.images.isNotEmpty()) {
            binding.imagesCard.visibility = View.VISIBLE
            // Images go to the two-column grid; each entry is one URL.
            imagesAdapter.submitList(result.images)
        } else {
            binding.imagesCard.visibility = View.GONE
        }

        // 显示音频链接
        if (result.audioUrl.isNotEmpty()) {
            binding.audioCard.visibility = View.VISIBLE
            // The audio card always holds exactly one row when shown.
            audioAdapter.submitList(listOf(AudioLink(result.audioUrl, "背景音乐")))
        } else {
            binding.audioCard.visibility = View.GONE
        }

        // 显示封面
        if (result.cover.isNotEmpty()) {
            binding.coverCard.visibility = View.VISIBLE
            // The cover loader checks the "微博" and "哔哩哔哩" strings and sends a Referer header for
            // each through GlideUrl; every other value loads the plain URL.
            if (result.platform == "微博") {
                // 微博封面图加载时附带Referer请求头
                val glideUrl = GlideUrl(
                    result.cover,
                    LazyHeaders.Builder()
                        .addHeader("Referer", "https://weibo.com/")
                        .build()
                )
                // A GlideUrl with headers is also a separate cache key from the plain URL.
                Glide.with(this)
                    .load(glideUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(binding.ivCover)
            } else if (result.platform == "哔哩哔哩") {
                // B站封面附带Referer请求头
                val glideUrl = GlideUrl(
                    result.cover,
                    LazyHeaders.Builder()
                        .addHeader("Referer", "https://www.bilibili.com/")
                        .build()
                )
                Glide.with(this)
                    .load(glideUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(binding.ivCover)
            } else {
                // Plain load with no extra headers for all other platform strings.
                Glide.with(this)
                    .load(result.cover)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(binding.ivCover)
            }
        } else {
            // With no cover the card is hidden, and the cover handlers see an empty
            // currentCoverUrl.
            binding.coverCard.visibility = View.GONE
        }

        // Posted so the scroll runs after layout, when resultSection.top reflects the section that
        // was just made visible; the root view must support smoothScrollTo.
        binding.root.post {
            binding.root.smoothScrollTo(0, binding.resultSection.top)
        }
    }

    /**
     * Builds an ExoPlayer for a remote URL with headers chosen by currentPlatform, hooks size
     * changes to adjustPlayerSize, wires the cast button and keeps the screen on. For "哔哩哔哩" it
     * hands over to setupBilibiliPlayer instead.
     */
    private fun setupExoPlayer(videoUrl: String) {
        // 释放已有播放器
        releaseExoPlayer()

        // 按平台设置播放请求头
        val dataSourceFactory = when (currentPlatform) {
            "weibo", "微博" -> {
                // 微博：Referer、Cookie和User-Agent
                DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(
                        mapOf(
                            "Referer" to "https://weibo.com/",
                            "Cookie" to "<WEIBO_COOKIE>",
                            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"
                        )
                    )
            }
            "kuaishou", "快手" -> {
                // 快手：User-Agent
                DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(
                        mapOf(
                            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36"
                        )
                    )
            }
            "哔哩哔哩" -> {
                // B站视频先下载到本地再播放，使用专用的B站播放方法
                setupBilibiliPlayer(videoUrl)
                // Returns early so no streaming player is built; the "哔哩哔哩" path creates its own
                // player after the download.
                return
            }
            else -> {
                // Default factory with no extra request properties.
                DefaultHttpDataSource.Factory()
            }
        }

        // The same header factory feeds both the HLS and progressive sources.
        val mediaSource: BaseMediaSource = createMediaSourceByFormat(videoUrl, dataSourceFactory)

        // apply configures the new player before the field holds it; prepare starts loading and
        // playWhenReady starts playback once ready.
        exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true
            // REPEAT_MODE_ONE loops the single item.
            repeatMode = Player.REPEAT_MODE_ONE

            // 监听视频大小
            addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    super.onVideoSizeChanged(videoSize)
                    // Runs on the player's application thread, which here is the main thread it
                    // was built on, so it can change layout params.
                    adjustPlayerSize(videoSize)
                }
            })
        }

        // The player view shows frames and controls only after the player is assigned.
        binding.videoPlayer.player = exoPlayer
        // No subtitle tracks are expected, so the button is hidden.
        binding.videoPlayer.setShowSubtitleButton(false)

        // 投屏按钮
        val castButton = binding.videoPlayer.findViewById<ImageButton>(R.id.btn_cast)
        castButton?.setOnClickListener {
            // Each tap starts a fresh device search.
            discoverAndShowCastDevices()
        }

        // 保持屏幕常亮
        keepScreenOn(true)
    }

    /**
     * 判断URL是否为HLS流（兼容URL带查询参数的情况）
     */
    private fun isHlsUrl(url: String): Boolean {
        val path = url.substringBefore('?')
        return path.endsWith(".m3u8", ignoreCase = true)
    }

    /**
     * 根据URL格式创建合适的MediaSource（HLS或MP4 Progressive）
     */
    @OptIn(UnstableApi::class)
    private fun createMediaSourceByFormat(videoUrl: String, dataSourceFactory: DefaultHttpDataSource.Factory): BaseMediaSource {
        // Chooses the source type only from the URL; a stream served without the .m3u8 suffix goes
        // to the progressive source.
        return if (isHlsUrl(videoUrl)) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUrl))
        } else {
            // Progressive sources cover single-file formats such as MP4.
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUrl))
        }
    }

    /**
     * 根据视频大小调整播放器尺寸
     */
    private fun adjustPlayerSize(videoSize: VideoSize) {
        // Zero sizes come before the first frame is known; returning early also avoids dividing by
        // zero.
        if (videoSize.width == 0 || videoSize.height == 0) return

        // Uses the whole display size, not the parent view's size.
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // 计算播放器宽度（屏幕宽度 - 32dp）
        val playerWidth = screenWidth - (32 * displayMetrics.density).toInt()

        // 根据视频宽高比计算播放器高度
        val videoRatio = videoSize.width.toFloat() / videoSize.height
        // Height follows the video's ratio at the padded width. With a 1080x2400 screen at density
        // 3 the width is 1080 - 96 = 984; a 1920x1080 video gives 984 / 1.777 ≈ 553.
        var playerHeight = (playerWidth / videoRatio).toInt()

        // 限制最大高度为屏幕高度的60%
        val maxHeight = (screenHeight * 0.6).toInt()
        // Tall videos are capped at 60% of screen height: a 1080x1920 video at width 984 would
        // need 1749 pixels, so on a 2400-pixel screen it gets 1440. The width is not shrunk to
        // match.
        if (playerHeight > maxHeight) {
            playerHeight = maxHeight
        }

        // Only the height is changed; the width keeps its layout value.
        binding.videoPlayer.layoutParams.height = playerHeight
        // Needed so the new height takes effect on the next layout pass.
        binding.videoPlayer.requestLayout()
    }

    /**
     * 保持屏幕常亮
     */
    private fun keepScreenOn(keepOn: Boolean) {
        // The flag is on the activity window, so it affects the whole screen, not just this
        // fragment; releaseExoPlayer and onPause clear it.
        if (keepOn) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * 投屏相关方法
     */
    private fun discoverAndShowCastDevices() {
        // The waiting dialog is shown on the main thread before the search starts on the executor
        // thread.
        showCastSearchDialog()

        // The executor has one thread, so a second search queues behind the first and behind any
        // cast sends.
        executor.execute {
            try {
                // Cleared so the list holds only devices from this round.
                discoveredDevices.clear()
                // Blocks for about a second of sending plus up to about five seconds of listening.
                discoverDLNADevices()

                // 显示搜索结果
                showCastSearchComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                // The executor thread cannot touch UI, so dialog work is posted to the main-thread
                // handler.
                handler.post {
                    castSearchDialog?.dismiss()
                    castSearchDialog = null
                    try {
                        // 如果搜索失败，显示手动投屏提示
                        showManualCastDialog()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Holds the one waiting dialog so a new search or onDestroyView can dismiss it.
     */
    private var castSearchDialog: Dialog? = null

    private fun showCastSearchDialog() {
        // Dismisses any dialog left from an earlier search before showing a new one.
        castSearchDialog?.dismiss()
        val dialog = Dialog(requireContext())
        castSearchDialog = dialog
        dialog.setContentView(R.layout.dialog_cast_search)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps cannot close it; only the cancel button does.
        dialog.setCancelable(false)

        // 设置取消按钮
        val cancelButton = dialog.findViewById<MaterialButton>(R.id.btn_cancel)
        // Dismissing does not stop the executor search; when it ends, showCastSearchComplete still
        // dismisses the field and shows the results.
        cancelButton?.setOnClickListener {
            dialog.dismiss()
        }

        // Shown on the main thread before the executor task starts.
        dialog.show()
    }

    /**
     * 搜索结束：有设备时显示设备列表，否则显示手动投屏提示
     */
    private fun showCastSearchComplete() {
        // Runs on the main thread after the search so the device list can be shown in a dialog.
        handler.post {
            castSearchDialog?.dismiss()
            castSearchDialog = null
            try {
                // Reads the list after the executor task has finished adding to it.
                if (discoveredDevices.isNotEmpty()) {
                    showCastDeviceDialog()
                } else {
                    showManualCastDialog()
                }
            } catch (e: Exception) {
                // Dialog errors, for example after the fragment has detached, are printed and
                // dropped.
                e.printStackTrace()
            }
        }
    }

    private fun showCastDeviceDialog() {
        // Each row shows the device name with its IP on a second line; the row index matches the
        // position in discoveredDevices.
        val deviceNames = discoveredDevices.map { device ->
            "${device.name}\n(${device.ip})"
        }.toTypedArray<CharSequence>()

        AlertDialog.Builder(requireContext())
            .setTitle("选择投屏设备 (${discoveredDevices.size}个)")
            .setItems(deviceNames) { _, which ->
                val selectedDevice = discoveredDevices[which]
                // The selection is remembered before sending starts.
                currentCastDevice = selectedDevice
                // performCast sends currentDownloadUrl to the chosen device.
                performCast(selectedDevice)
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("手动输入") { _, _ ->
                showManualCastDialog()
            }
            .show()
    }

    /**
     * 显示手动投屏提示对话框
     */
    private fun showManualCastDialog() {
        // Fallback when the search fails or finds nothing; it only points the user to system
        // settings.
        AlertDialog.Builder(requireContext())
            .setTitle("投屏")
            .setMessage("请确保您的手机和投屏设备连接在同一WiFi网络下。")
            .setPositiveButton("打开系统投屏设置") { _, _ ->
                openSystemCastSettings()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 打开系统投屏设置
     */
    private fun openSystemCastSettings() {
        // Tries the cast settings screen and then Wi-Fi settings; if neither opens, only a toast
        // is shown.
        try {
            // 尝试打开系统投屏设置
            val intent = Intent("android.settings.CAST_SETTINGS")
            // startActivity throws ActivityNotFoundException when no app handles the action, which
            // drops to the Wi-Fi fallback.
            startActivity(intent)
        } catch (e: Exception) {
            // 打开失败时尝试打开WiFi设置
            try {
                // The Wi-Fi settings action is a standard platform action.
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            } catch (e2: Exception) {
                // Reached only when neither settings screen can be opened.
                Toast.makeText(requireContext(), "无法打开投屏设置", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts work from the executor thread back to the main thread; it is a property, so it already
     * exists before any method in the class runs.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Checks that a video URL exists on the main thread, then does the network work on the
     * executor and posts a toast back.
     */
    private fun performCast(device: DLNADevice) {
        // Read once so a later result cannot change the URL while it is being sent.
        val videoUrl = currentDownloadUrl

        if (videoUrl.isEmpty()) {
            Toast.makeText(requireContext(), "视频地址为空", Toast.LENGTH_SHORT).show()
            return
        }

        // Queued on the same single-thread executor as discovery, so a cast waits for a running
        // search.
        executor.execute {
            try {
                val success = sendVideoToDevice(device, videoUrl)
                // The result toast is posted to the main thread; isAdded stops it once the
                // fragment has detached.
                handler.post {
                    if (!isAdded) return@post
                    if (success) {
                        Toast.makeText(requireContext(), "已投屏到: ${device.name}", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(requireContext(), "投屏失败，请检查设备连接", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown out of sendVideoToDevice also end in a toast instead of
                // crashing the executor thread.
                handler.post {
                    if (!isAdded) return@post
                    Toast.makeText(requireContext(), "投屏失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 读取设备描述，找到控制地址并发送视频地址
     */
    private fun sendVideoToDevice(device: DLNADevice, videoUrl: String): Boolean {
        // Fetches the device description, finds the AVTransport control URL and sends
        // SetAVTransportURI, then Play; it returns true only when both replies are HTTP 200. Any
        // exception gives false.
        try {
            // 访问location获取描述XML
            val deviceUrl = URL(device.location)
            // Plain GET of the description XML with 5-second connect and read timeouts.
            val connection = deviceUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", "Android UPnP/1.0")

            // Reads the whole body as text; a non-2xx reply throws here and the catch returns
            // false.
            val descXml = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            // 解析控制URL
            val controlUrlPattern = Regex("<controlURL>([^<]+)</controlURL>", RegexOption.IGNORE_CASE)
            // The <controlURL> of the AVTransport service is used, matched case-insensitively;
            // without such a service the first one in the description is used.
            val avTransportXml = Regex("<service>(.*?)</service>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .findAll(descXml)
                .map { it.groupValues[1] }
                .firstOrNull { it.contains("AVTransport", ignoreCase = true) } ?: descXml
            // find returns the first match, so only one control URL is used.
            val controlUrlMatch = controlUrlPattern.find(avTransportXml)
            // An empty path means no control URL was found.
            val controlPath = controlUrlMatch?.groupValues?.get(1) ?: ""

            if (controlPath.isNotEmpty()) {
                // 构建完整的控制URL（沿用描述地址的主机和端口）
                val controlUrl = if (controlPath.startsWith("/")) {
                    URL(URL(device.location), controlPath).toString()
                } else {
                    // A path without a leading slash is used unchanged, which suits absolute URLs.
                    controlPath
                }

                // 发送SOAP请求到SetAVTransportURI，然后发送Play
                return sendAVTransportURI(controlUrl, videoUrl) && sendAVTransportPlay(controlUrl)
            }

            // False when the description has no control URL.
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Posts a SetAVTransportURI SOAP request to the control URL; only an HTTP 200 reply counts as
     * success.
     */
    private fun sendAVTransportURI(controlUrl: String, videoUrl: String): Boolean {
        return try {
            // The URL is escaped for XML with & replaced first, so the & in the &lt; and &gt;
            // added afterwards is not escaped again. For example, "a?x=1&y=2" becomes
            // "a?x=1&amp;y=2".
            val soapBody = """<?xml version="1.0" encoding="utf-8"?>
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
                    <s:Body>
                        <u:SetAVTransportURI xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
                            <InstanceID>0</InstanceID>
                            <CurrentURI>${videoUrl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</CurrentURI>
                            <CurrentURIMetaData></CurrentURIMetaData>
                        </u:SetAVTransportURI>
                    </s:Body>
                </s:Envelope>""".trimIndent()

            // The control URL must be absolute here; a malformed one throws and returns false.
            val url = URL(controlUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The SOAPAction value is wrapped in double quotes and names the service type and
            // action, as UPnP SOAP requests use.
            connection.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"")
            connection.connectTimeout = 10000
            // Ten-second timeouts, longer than the five used for the description fetch.
            connection.readTimeout = 10000

            // Writing the body sends the request; reading responseCode afterwards waits for the
            // reply.
            connection.outputStream.use { os ->
                os.write(soapBody.toByteArray())
            }

            val responseCode = connection.responseCode
            connection.disconnect()

            // Other 2xx codes also count as failure.
            responseCode == 200
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Posts Play at speed 1 to the same control URL after the URI has been set; success again
     * means exactly HTTP 200.
     */
    private fun sendAVTransportPlay(controlUrl: String): Boolean {
        return try {
            val soapBody = """<?xml version="1.0" encoding="utf-8"?>
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
                    <s:Body>
                        <u:Play xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
                            <InstanceID>0</InstanceID>
                            <Speed>1</Speed>
                        </u:Play>
                    </s:Body>
                </s:Envelope>""".trimIndent()

            // A fresh connection per request; none of the HTTP connections here are reused.
            val connection = URL(controlUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:AVTransport:1#Play\"")
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // The body bytes use the platform default charset from toByteArray, which is UTF-8 on
            // Android.
            connection.outputStream.use { os ->
                os.write(soapBody.toByteArray())
            }
            val responseCode = connection.responseCode
            connection.disconnect()
            responseCode == 200
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 发现DLNA设备
     */
    private fun discoverDLNADevices() {
        // Sends an SSDP M-SEARCH for media renderers and collects replies into discoveredDevices.
        // It listens for up to about five seconds or until ten devices are known, and always
        // closes both sockets.
        var multicastSocket: MulticastSocket? = null
        var unicastSocket: DatagramSocket? = null

        try {
            // 创建单播socket用于发送
            unicastSocket = DatagramSocket(null)
            // reuseAddress lets this unbound socket share ports with other listeners once it is
            // bound on first send.
            unicastSocket.reuseAddress = true
            unicastSocket.broadcast = true
            // The 800 ms timeout makes receive return regularly so the loop can check its time and
            // device limits.
            unicastSocket.soTimeout = 800

            // 创建组播socket用于接收，失败时只使用单播
            try {
                // The multicast socket is optional; any error while creating it or joining the
                // group leaves it null and discovery uses only the unicast socket.
                val socket = MulticastSocket(null)
                socket.reuseAddress = true
                socket.soTimeout = 800
                // Joining the group lets this socket also receive traffic sent to the group.
                socket.joinGroup(InetAddress.getByName("239.255.255.250"))
                multicastSocket = socket
            } catch (e: Exception) {
            }

            // The SSDP group address and port used for both sending and the HOST header.
            val ssdpAddr = InetAddress.getByName("239.255.255.250")
            val ssdpPort = 1900

            // 搜索媒体渲染设备
            val msearch = buildString {
                // The request line and headers follow SSDP form, with CRLF endings and a blank
                // line at the end.
                append("M-SEARCH * HTTP/1.1\r\n")
                append("HOST: 239.255.255.250:1900\r\n")
                append("MAN: \"ssdp:discover\"\r\n")
                // MX 3 asks devices to reply within up to 3 seconds, inside the 5-second listening
                // window.
                append("MX: 3\r\n")
                // ST limits replies to MediaRenderer devices, the kind that accept AVTransport
                // commands.
                append("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n")
                append("\r\n")
            }
            // The length is the string's character count, which equals its byte count for this
            // all-ASCII text.
            val packet = DatagramPacket(msearch.toByteArray(), msearch.length, ssdpAddr, ssdpPort)

            // UDP can drop packets, so the search is sent three times, 300 ms apart, from both
            // sockets.
            for (i in 0 until 3) {
                try {
                    // A send failure on one round is ignored and the next round tries again.
                    unicastSocket.send(packet)
                    multicastSocket?.send(packet)
                } catch (e: Exception) {
                    // 忽略发送错误
                }
                Thread.sleep(300)
            }

            // 接收响应
            val buffer = ByteArray(4096)
            // The 5-second listening window starts after the sends finish.
            val startTime = System.currentTimeMillis()

            // The loop ends after 5000 ms or ten devices; with both sockets idle one pass can wait
            // 800 ms on each, so the last pass can run past the 5-second mark.
            while (System.currentTimeMillis() - startTime < 5000 && discoveredDevices.size < 10) {
                try {
                    // 先尝试单播socket
                    try {
                        val response = DatagramPacket(buffer, buffer.size)
                        // Replies to the M-SEARCH come back to the sending port, so the unicast
                        // socket is read first.
                        unicastSocket.receive(response)
                        processSSDPResponse(response)
                    } catch (e: Exception) {
                        // 单播失败，尝试组播socket
                        if (multicastSocket != null) {
                            try {
                                val response = DatagramPacket(buffer, buffer.size)
                                // Read only after the unicast receive fails or times out.
                                multicastSocket.receive(response)
                                processSSDPResponse(response)
                            } catch (e2: Exception) {
                                // 都失败了，继续尝试
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 接收超时或失败，继续尝试
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 清理资源
            try {
                // Leaving the group and closing are each wrapped so one failure cannot skip the
                // other closes.
                multicastSocket?.leaveGroup(InetAddress.getByName("239.255.255.250"))
            } catch (e: Exception) {}
            try { multicastSocket?.close() } catch (e: Exception) {}
            try { unicastSocket?.close() } catch (e: Exception) {}
        }
    }

    /**
     * Reads one SSDP reply. A "HTTP/1.1 200" message with a LOCATION header adds a device keyed by
     * the location host. Parse errors, including a bad location URL, are ignored.
     */
    private fun processSSDPResponse(packet: DatagramPacket) {
        try {
            // Decodes only the bytes received, not the whole 4096-byte shared buffer.
            val response = String(packet.data, 0, packet.length)
            // Requires a 200 status line, so announcements and other messages on the group are
            // skipped.
            if (response.contains("HTTP/1.1 200")) {
                // Header names are matched without regard to case, since devices differ in how
                // they write them.
                val locationHeader = response.lines().find { it.trim().startsWith("LOCATION:", ignoreCase = true) }
                if (locationHeader != null) {
                    val location = locationHeader.substringAfter(":", "").trim()
                    if (location.isEmpty()) return
                    val url = URL(location)
                    val ip = url.host

                    // 检查是否已存在
                    val existing = discoveredDevices.find { it.ip == ip }
                    if (existing == null) {
                        var deviceName = "未知设备"
                        val serverHeader = response.lines().find { it.trim().startsWith("SERVER:", ignoreCase = true) }
                        if (serverHeader != null) {
                            val server = serverHeader.substringAfter(":", "").trim()
                            if (server.isNotEmpty()) {
                                // Takes the first space-separated token of SERVER, for example
                                // "Linux/3.0 UPnP/1.0 X/1" gives "Linux/3.0"; with no SERVER
                                // header the name stays "未知设备".
                                deviceName = server.split(" ").firstOrNull() ?: "UPnP设备"
                            }
                        }

                        // 提取UUID
                        var uuid = ""
                        val usnHeader = response.lines().find { it.trim().startsWith("USN:", ignoreCase = true) }
                        if (usnHeader != null) {
                            // Takes the text after "uuid:" up to "::", so "uuid:abcd::urn:x" gives
                            // "abcd"; a USN without "uuid:" leaves it empty.
                            val usn = usnHeader.substringAfter("uuid:", "")
                            uuid = usn.substringBefore("::").trim()
                        }

                        discoveredDevices.add(DLNADevice(
                            name = deviceName,
                            ip = ip,
                            location = location,
                            uuid = uuid
                        ))

                        // 更新搜索对话框显示
                        updateCastSearchDialog(discoveredDevices.size)
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略解析错误
        }
    }

    private fun updateCastSearchDialog(deviceCount: Int) {
        handler.post {
        }
    }

    /**
     * Stops and releases the player, drops the reference and clears the screen flag; with no
     * player it only clears the flag, so callers can use it unconditionally.
     */
    private fun releaseExoPlayer() {
        exoPlayer?.apply {
            stop()
            // A released player cannot be reused, so the field is nulled right after.
            release()
        }
        exoPlayer = null

        // 取消保持屏幕常亮
        keepScreenOn(false)
    }

    /**
     * Bilibili视频专用播放方法
     * B站视频需要下载视频流到本地，然后播放本地文件
     */
    private fun setupBilibiliPlayer(videoUrl: String) {
        // 显示播放器
        binding.videoPlayer.visibility = View.VISIBLE

        // 创建缓存目录
        val cacheKey = VideoCacheManager.generateCacheKey(videoUrl)
        // Each URL gets its own directory under the global cache, named by the key
        // VideoCacheManager generates for it.
        val cacheSubDir = File(VideoCacheManager.globalCacheDir, cacheKey)
        if (!cacheSubDir.exists()) {
            // mkdirs also creates missing parent directories; its result is not checked, and a
            // failure shows up later as a failed download.
            cacheSubDir.mkdirs()
        }

        // Fixed file names mean a second play of the same URL writes over the earlier files.
        val videoFile = File(cacheSubDir, "video.mp4")
        val audioFile = File(cacheSubDir, "audio.m4a")

        // 注册缓存记录
        VideoCacheManager.registerCacheEntry(
            cacheKey,
            videoUrl,
            binding.tvVideoTitle.text?.toString() ?: "Bilibili视频",
            "Bilibili",
            ""
        )

        // Shows the progress dialog on the main thread; this launch runs separately from the
        // download below.
        lifecycleScope.launch(Dispatchers.Main) {
            showDownloadProgress()
        }

        // Runs the downloads on IO in the fragment's lifecycleScope, which outlives the view, so
        // the Main block checks the view before using it.
        lifecycleScope.launch(Dispatchers.IO) {
            // Video and audio download one after the other and both drive the same dialog, so the
            // percentage runs from 0 to 100 twice when audio exists.
            val (videoSuccess, videoError) = downloadBilibiliToFile(videoUrl, videoFile) { percent ->
                // 进度回调
                lifecycleScope.launch(Dispatchers.Main) {
                    // Each progress update is its own Main launch; after hideDownloadProgress the
                    // view references are null and updates do nothing.
                    updateDownloadProgress(percent)
                }
            }

            // 下载单独的音频流
            val audioUrl = currentAudioUrl
            // Stays null unless audio downloaded and is non-empty, so playback falls back to video
            // alone.
            var downloadedAudioFile: File? = null
            if (audioUrl.isNotBlank()) {
                val (audioSuccess, _) = downloadBilibiliToFile(audioUrl, audioFile) { percent ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        updateDownloadProgress(percent)
                    }
                }
                // A failed audio download is not reported; it only drops the audio track.
                if (audioSuccess && audioFile.exists() && audioFile.length() > 0) {
                    downloadedAudioFile = audioFile
                }
            }

            // 回到主线程播放
            withContext(Dispatchers.Main) {
                // The dialog is hidden before the view check so it never stays on screen after the
                // fragment's view is gone.
                hideDownloadProgress()
                // Stops here if the view was destroyed during the download.
                if (!isAdded || _binding == null) return@withContext

                // Plays only when the download succeeded and left a non-empty file.
                if (videoSuccess && videoFile.exists() && videoFile.length() > 0) {
                    // Clears any previous player before the local one is built.
                    releaseExoPlayer()

                    // 播放本地文件，有音频文件时与视频合并播放
                    val dataSourceFactory = DefaultDataSource.Factory(requireContext())
                    val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.fromFile(videoFile)))
                    // MergingMediaSource plays the video and audio files together as one item, so
                    // a separate audio stream plays alongside the picture.
                    val mediaSource: MediaSource = downloadedAudioFile?.let { file ->
                        MergingMediaSource(
                            videoSource,
                            ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
                        )
                    } ?: videoSource

                    // Same player setup as setupExoPlayer: loops, starts when ready and resizes on
                    // the first frame size.
                    exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
                        setMediaSource(mediaSource)
                        prepare()
                        playWhenReady = true
                        repeatMode = Player.REPEAT_MODE_ONE
                        addListener(object : Player.Listener {
                            override fun onVideoSizeChanged(videoSize: VideoSize) {
                                super.onVideoSizeChanged(videoSize)
                                adjustPlayerSize(videoSize)
                            }
                        })
                    }

                    binding.videoPlayer.player = exoPlayer
                    binding.videoPlayer.setShowSubtitleButton(false)
                    // Set after the player is attached, matching the streaming path.
                    keepScreenOn(true)
                } else {
                    // Uses the download's error text when present, such as "HTTP 403" with the
                    // start of the body.
                    val errorMsg = videoError.ifEmpty { "无法播放B站视频" }
                    AlertDialog.Builder(requireContext())
                        .setTitle("播放失败")
                        .setMessage(errorMsg)
                        .setPositiveButton("确定", null)
                        .show()
                    // Hides the video card after a failed download; the links stay available.
                    binding.videoCard.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 显示视频下载进度
     */
    internal fun showDownloadProgress() {
        // 检查是否已在显示中
        if (downloadProgressDialog != null && downloadProgressDialog?.isShowing == true) {
            // One dialog at a time, so starting a second download keeps the existing dialog, and
            // both downloads update it.
            return
        }

        // Sizes are converted from dp: at density 3 the ring is 360 pixels wide with a 24-pixel
        // track.
        val density = resources.displayMetrics.density
        val dialogSize = (120 * density).toInt()
        val strokeWidth = (8 * density).toInt()

        // 创建全屏容器
        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The container fills the dialog and dims the screen behind the ring.
            setBackgroundColor(Color.parseColor("#CC000000")) // 半透明黑色背景
        }

        // 创建圆形进度指示器
        val progressIndicator = CircularProgressIndicator(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(dialogSize, dialogSize).apply {
                gravity = Gravity.CENTER
            }
            // Determinate with max 100 so the whole-number percentages from the download code map
            // straight onto the ring.
            isIndeterminate = false
            max = 100
            progress = 0
            this.indicatorSize = dialogSize
            this.trackThickness = strokeWidth
            // Zero inset keeps the ring at the full indicator size.
            this.indicatorInset = 0
            setIndicatorColor(Color.WHITE)
            this.trackColor = Color.parseColor("#33FFFFFF") // 半透明白色作为轨道颜色
        }

        // 创建百分比文字
        val percentText = TextView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setTextColor(Color.WHITE)
            // textSize in sp, with fake bold for the centred percentage.
            textSize = 24f
            paint.isFakeBoldText = true
            text = "0%"
        }

        container.addView(progressIndicator)
        // Added after the ring so the text draws on top of it.
        container.addView(percentText)

        // 使用全屏半透明Dialog显示进度
        downloadProgressDialog = Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            setContentView(container)
            setCancelable(false)
            show()
        }

        // Kept so updateDownloadProgress can reach the views without looking them up.
        this.downloadProgressText = percentText
        this.downloadProgressIndicator = progressIndicator
    }

    /**
     * Non-null only while the dialog is showing; hideDownloadProgress resets it and both view
     * references.
     */
    private var downloadProgressDialog: Dialog? = null
    private var downloadProgressIndicator: CircularProgressIndicator? = null
    internal var downloadProgressText: TextView? = null

    /**
     * 更新下载进度
     */
    internal fun updateDownloadProgress(progress: Int) {
        // Null-safe, so progress that arrives after the dialog is hidden does nothing.
        downloadProgressIndicator?.progress = progress
        downloadProgressText?.text = "$progress%"
    }

    /**
     * 隐藏下载进度
     */
    internal fun hideDownloadProgress() {
        // Can be called whether or not a dialog exists, which is why onDestroyView calls it
        // unconditionally.
        downloadProgressDialog?.dismiss()
        downloadProgressDialog = null
        downloadProgressText = null
        downloadProgressIndicator = null
    }

    /**
     * 下载Bilibili视频到文件
     */
    private fun downloadBilibiliToFile(videoUrl: String, outputFile: File, onProgress: ((Int) -> Unit)? = null): Pair<Boolean, String> {
        // Downloads a URL to a file, following redirects by hand, and returns a success flag with
        // an error message instead of throwing. The video downloads, HLS segments and the cached
        // playback path all use it.
        return try {
            // 手动处理重定向，最多请求11次
            var currentUrl = videoUrl
            // Allows up to 11 requests: ten redirects followed by a 2xx succeed, while an eleventh
            // redirect ends the loop with no connection.
            var maxRedirects = 11
            var connection: HttpURLConnection? = null

            while (maxRedirects > 0) {
                val conn = createBilibiliConnection(currentUrl)
                // connect plus responseCode sends the request; redirects are not followed
                // automatically because createBilibiliConnection turns that off.
                conn.connect()

                val responseCode = conn.responseCode
                // Any 3xx is treated as a redirect, including codes that carry no Location.
                if (responseCode in 300..399) {
                    // 处理重定向
                    val location = conn.getHeaderField("Location")
                    // The redirect's connection is closed before the next request is opened.
                    conn.disconnect()

                    if (location == null) {
                        return Pair(false, "重定向无Location: $responseCode")
                    }

                    currentUrl = if (location.startsWith("http")) {
                        location
                    } else if (location.startsWith("//")) {
                        "https:$location"
                    } else {
                        currentUrl.substringBeforeLast('/') + "/" + location
                    }
                    maxRedirects--
                } else if (responseCode in 200..299) {
                    // The 2xx connection is kept open and read after the loop.
                    connection = conn
                    break
                } else {
                    // 读取错误信息
                    var errorMsg: String? = null
                    // Reads up to 200 characters of the error body into the message; errors while
                    // reading it are ignored.
                    try {
                        val errorStream = conn.errorStream
                        if (errorStream != null) {
                            val text = errorStream.bufferedReader().use { it.readText() }
                            errorMsg = text.take(200)
                        }
                    } catch (e: Exception) {}
                    conn.disconnect()
                    return Pair(false, "HTTP $responseCode\n${errorMsg ?: ""}")
                }
            }

            // Null here only when every allowed request was a redirect.
            if (connection == null) {
                return Pair(false, "重定向次数过多")
            }

            // 获取内容长度
            val contentLength = connection.contentLength.toLong().coerceAtLeast(0)
            var downloadedBytes = 0L
            var lastProgress = -1
            var lastProgressUpdateTime = 0L

            // 下载文件并报告进度
            connection.inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int

                    // Copies in 8 KB chunks until the stream ends with -1.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        // 报告进度（限制更新频率）
                        if (contentLength > 0 && onProgress != null) {
                            val currentTime = System.currentTimeMillis()
                            // Whole-number percent: 250,000 of 1,000,000 bytes gives 25.
                            val progress = (downloadedBytes * 100 / contentLength).toInt()

                            // 只在进度变化且距离上次更新超过200ms时才更新UI
                            if (progress != lastProgress && (currentTime - lastProgressUpdateTime) >= 200) {
                                onProgress(progress)
                                lastProgress = progress
                                lastProgressUpdateTime = currentTime
                            }
                        }
                    }
                }
            }

            // Closed after the streams, which the use blocks have already closed.
            connection.disconnect()
            // 验证文件是否存在且有内容
            if (outputFile.exists() && outputFile.length() > 0) {
                Pair(true, "")
            } else {
                Pair(false, "文件为空")
            }
        } catch (e: Exception) {
            // Any exception becomes a failed result carrying its class name and message.
            Pair(false, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * 创建下载请求的连接（不自动跟随重定向）
     */
    private fun createBilibiliConnection(videoUrl: String): HttpURLConnection {
        // Builds a GET connection with 30-second timeouts and platform headers; it is not
        // connected yet, so the caller controls when the request goes out.
        val url = URL(videoUrl)
        val connection = url.openConnection() as HttpURLConnection

        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        // Off so each 3xx reaches the redirect loop in downloadBilibiliToFile, which re-applies
        // headers on every hop.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "GET"

        // 应用下载请求头
        applyDownloadHeaders(connection)

        return connection
    }

    /**
     * Clears the input, hides results, clears the video, download and cover URLs and releases the
     * player; currentAudioUrl and currentPlatform keep their old values.
     */
    private fun resetUI() {
        binding.etVideoUrl.text?.clear()
        binding.resultSection.visibility = View.GONE
        currentVideoUrl = ""
        currentDownloadUrl = ""
        currentCoverUrl = ""
        releaseExoPlayer()
    }

    /**
     * Chooses the save path: HLS URLs on Android N and above are downloaded and remuxed to MP4,
     * and everything else goes through the MediaStore download.
     */
    private fun downloadVideo(url: String) {
        // HLS流：下载分段并转换为MP4
        if (isHlsUrl(url) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only URLs whose path ends in .m3u8 take this path; the remux runs in
            // downloadHlsAsMp4.
            downloadHlsAsMp4(url)
            return
        }

        // The millisecond timestamp keeps file names distinct between downloads.
        val fileName = "video_${System.currentTimeMillis()}.mp4"

        // Android 10+ 使用 MediaStore API 保存到相册
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Q and above save through MediaStore.
            downloadVideoUsingMediaStore(url, fileName)
            return
        }

        // Below Q the call forwards to the same MediaStore download, whose writer then copies into
        // the public Movies folder.
        downloadVideoUsingDownloadManager(url, fileName)
    }

    /**
     * 旧版系统的视频下载入口
     */
    private fun downloadVideoUsingDownloadManager(url: String, fileName: String) {
        // 统一使用MediaStore流程来保存到相册
        downloadVideoUsingMediaStore(url, fileName)
    }

    /**
     * 根据文件扩展名获取MIME类型
     */
    private fun getMimeTypeFromUrl(url: String): String {
        // Picks a MIME type from the URL ending, falling back to "video/mp4": "clip.MOV" gives
        // "video/quicktime".
        return when {
            url.endsWith(".webm", ignoreCase = true) -> "video/webm"
            url.endsWith(".mov", ignoreCase = true) -> "video/quicktime"
            url.endsWith(".mkv", ignoreCase = true) -> "video/x-matroska"
            url.endsWith(".avi", ignoreCase = true) -> "video/avi"
            url.endsWith(".flv", ignoreCase = true) -> "video/x-flv"
            url.endsWith(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
            else -> "video/mp4"
        }
    }

    /**
     * 使用 MediaStore API 下载视频到系统相册
     */
    private fun downloadVideoUsingMediaStore(url: String, fileName: String) {
        // Downloads into a cache file with progress, copies it into the gallery and always deletes
        // the cache file. The launch runs on the main thread, so the toasts after the IO block are
        // on the main thread too.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    showDownloadProgress()
                }

                val success = withContext(Dispatchers.IO) {
                    // 先下载到缓存文件，再写入相册
                    val tempFile = File(requireContext().cacheDir, fileName)
                    try {
                        val (downloaded, _) = downloadBilibiliToFile(url, tempFile) { percent ->
                            lifecycleScope.launch(Dispatchers.Main) {
                                updateDownloadProgress(percent)
                            }
                        }
                        // && skips the gallery write when the download failed; the download's
                        // error message is dropped here.
                        downloaded && writeMp4ToMediaStore(tempFile, fileName)
                    } finally {
                        // Runs on success, failure and exceptions, so the cache file never
                        // outlives the call.
                        tempFile.delete()
                    }
                }

                // Reached on the main thread after the IO block returns.
                hideDownloadProgress()
                if (success) {
                    Toast.makeText(requireContext(), "视频已保存到相册", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions from the IO block, such as a failed gallery insert, hide the dialog
                // and show their message.
                hideDownloadProgress()
                Toast.makeText(requireContext(), "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 下载HLS流（.m3u8）并转换为MP4。
     * 主线程显示进度，IO线程下载、合并并写入相册，最后清理临时目录。
     */
    private fun downloadHlsAsMp4(url: String) {
        // The temp directory name uses a timestamp so concurrent HLS downloads do not share files;
        // the finally block deletes it in every case.
        lifecycleScope.launch {
            val tempDir = File(requireContext().cacheDir, "hls_${System.currentTimeMillis()}")
            try {
                withContext(Dispatchers.Main) {
                    showDownloadProgress()
                }

                val success = withContext(Dispatchers.IO) {
                    tempDir.mkdirs()

                    // 解析播放列表中的分段地址，相对地址按m3u8地址补全
                    var playlistUrl = url
                    // Downloads the playlist text; an HTTP error throws and lands in the catch
                    // below.
                    var playlist = downloadM3u8Text(url)
                    // A master playlist lists variants with #EXT-X-STREAM-INF, so the first URI
                    // line, the first listed variant, is fetched as the media playlist.
                    if (playlist.contains("#EXT-X-STREAM-INF")) {
                        val variant = playlist.lines()
                            .map { it.trim() }
                            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                        if (variant != null) {
                            playlistUrl = URL(URL(url), variant).toString()
                            playlist = downloadM3u8Text(playlistUrl)
                        }
                    }
                    // Every non-blank line not starting with '#' is a segment URI, resolved
                    // against the media playlist URL so relative and absolute entries both work.
                    val tsUrls = playlist.lines()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("#") }
                        .map { URL(URL(playlistUrl), it).toString() }
                    // An empty playlist ends the IO block with false and the "下载失败" toast.
                    if (tsUrls.isEmpty()) return@withContext false

                    // Progress counts finished segments: 3 of 7 gives 3 * 100 / 7 = 42.
                    val segments = downloadTsSegments(tsUrls, tempDir) { done, total ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            updateDownloadProgress(done * 100 / total)
                        }
                    }

                    // 按顺序拼接TS分段
                    val tsFile = File(tempDir, "merged.ts")
                    // Segments are joined byte for byte in playlist order into one TS file for the
                    // extractor.
                    FileOutputStream(tsFile).use { output ->
                        segments.forEach { segment ->
                            FileInputStream(segment).use { it.copyTo(output) }
                        }
                    }

                    // 将TS中的音视频轨道转封装为MP4
                    val mp4File = File(tempDir, "output.mp4")
                    // Remuxes TS into MP4 without re-encoding: samples are copied from the
                    // extractor to the muxer as they are.
                    val extractor = MediaExtractor()
                    val muxer = MediaMuxer(mp4File.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    try {
                        extractor.setDataSource(tsFile.absolutePath)
                        // Maps extractor track index to muxer track index; only audio and video
                        // tracks are added.
                        val trackMap = mutableMapOf<Int, Int>()
                        for (i in 0 until extractor.trackCount) {
                            val format = extractor.getTrackFormat(i)
                            // Tracks without a MIME type are skipped.
                            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                            if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                                extractor.selectTrack(i)
                                trackMap[i] = muxer.addTrack(format)
                            }
                        }
                        // The muxer needs every addTrack call before start, which is why tracks
                        // are added in the loop above first.
                        muxer.start()

                        // One 1 MB buffer is reused for every sample.
                        val buffer = ByteBuffer.allocate(1024 * 1024)
                        val info = MediaCodec.BufferInfo()
                        while (true) {
                            // A negative size means no samples are left.
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) break
                            // Samples from unselected tracks have no mapping and are skipped.
                            val track = trackMap[extractor.sampleTrackIndex]
                            if (track != null) {
                                // Offset 0 and the sample's size, presentation time in
                                // microseconds and flags, such as key frame, go into the muxer.
                                info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                                muxer.writeSampleData(track, buffer, info)
                            }
                            // Moves to the next sample in file order across all selected tracks.
                            extractor.advance()
                        }
                        // stop writes the MP4 index; without it the output file cannot be played.
                        muxer.stop()
                    } finally {
                        // Released in finally even when setDataSource or the copy throws.
                        muxer.release()
                        extractor.release()
                    }

                    // The IO block's result is the gallery write's result.
                    writeMp4ToMediaStore(mp4File, "video_${System.currentTimeMillis()}.mp4")
                }

                withContext(Dispatchers.Main) {
                    hideDownloadProgress()
                    if (success) {
                        Toast.makeText(requireContext(), "视频已保存到相册", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideDownloadProgress()
                    Toast.makeText(requireContext(), "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Deletes the temp directory on IO after every outcome, including the early false
                // return.
                withContext(Dispatchers.IO) {
                    tempDir.deleteRecursively()
                }
            }
        }
    }

    /**
     * 下载m3u8播放列表文本（IO线程）
     */
    private suspend fun downloadM3u8Text(url: String): String {
        // Reads the whole playlist as UTF-8 with the current platform's headers; a non-2xx reply
        // throws from inputStream.
        return withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            applyDownloadHeaders(connection)
            try {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                // Disconnects even when reading throws.
                connection.disconnect()
            }
        }
    }

    /**
     * 逐个下载TS分段到临时目录（IO线程），每完成一个分段回调一次进度。
     */
    private suspend fun downloadTsSegments(
        tsUrls: List<String>,
        tempDir: File,
        onProgress: (Int, Int) -> Unit
    ): List<File> {
        // Downloads segments one at a time in playlist order into seg_N.ts files. The first failed
        // segment throws an IOException with the download's error text and stops the whole
        // download.
        return withContext(Dispatchers.IO) {
            val segFiles = mutableListOf<File>()
            tsUrls.forEachIndexed { index, segUrl ->
                val segFile = File(tempDir, "seg_$index.ts")
                // No per-byte progress callback is passed; progress moves only when a segment
                // finishes.
                val (success, error) = downloadBilibiliToFile(segUrl, segFile)
                if (!success) throw IOException(error)
                segFiles.add(segFile)

                // Reports the count of finished segments and the total after each segment.
                onProgress(index + 1, tsUrls.size)
            }
            segFiles
        }
    }

    /**
     * 将MP4文件写入系统相册（IO线程）。Android 10+使用MediaStore；旧版使用公共目录。
     */
    private suspend fun writeMp4ToMediaStore(mp4File: File, fileName: String): Boolean {
        // On Q and above the file is copied into a pending MediaStore video entry under
        // Movies/EvdaNex, which then becomes visible. It returns false if the entry or its output
        // stream cannot be created.
        return withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentResolver = requireContext().contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/EvdaNex")
                    // IS_PENDING 1 hides the entry from other apps until the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                // A null insert result ends the block with false.
                val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: return@withContext false

                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    FileInputStream(mp4File).use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }

                    // Clearing the values before the update changes only IS_PENDING, which
                    // publishes the finished file.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, contentValues, null, null)
                    // A null output stream skips the copy and returns false, leaving the pending
                    // entry in place.
                    true
                } ?: false
            } else {
                // Below Q the file is copied straight into the public Movies/EvdaNex folder.
                val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                val destDir = File(publicDir, "EvdaNex")
                // mkdirs creates Movies/EvdaNex on first use.
                if (!destDir.exists()) destDir.mkdirs()
                val destFile = File(destDir, fileName)

                FileInputStream(mp4File).use { inputStream ->
                    FileOutputStream(destFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                // The scan broadcast asks the media scanner to index the new file so the gallery
                // shows it.
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(destFile)
                }
                requireContext().sendBroadcast(scanIntent)
                true
            }
        }
    }

    /**
     * 根据视频播放平台为下载连接设置必要的请求头。
     */
    private fun applyDownloadHeaders(connection: HttpURLConnection) {
        // Adds request headers by currentPlatform for "微博", "kuaishou" or "快手", and "哔哩哔哩"; any
        // other value, including "weibo", sends the connection's defaults.
        when (currentPlatform) {
            "微博" -> {
                connection.setRequestProperty("Cookie", "<WEIBO_COOKIE>")
                connection.setRequestProperty("Referer", "https://weibo.com/")
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            }
            "kuaishou", "快手" -> {
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            }
            "哔哩哔哩" -> {
                connection.setRequestProperty("Referer", "https://www.bilibili.com/")
                connection.setRequestProperty("Origin", "https://www.bilibili.com")
                // The "哔哩哔哩" branch sends Referer and Origin together with a desktop browser
                // User-Agent.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Safari/537.36")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                // keep-alive asks the server to keep the connection open for reuse.
                connection.setRequestProperty("Connection", "keep-alive")
            }
        }
    }

    /**
     * Shows the image full screen on black with a floating download button; tapping the image
     * closes the dialog.
     */
    private fun showImagePreview(imageUrl: String) {
        // A full-screen black theme with no title bar.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        
        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
        
        // 大图ImageView
        val imageView = ImageView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // CENTER_INSIDE, together with fitCenter below, shows the whole image without
            // cropping.
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        
        // Loads with no extra headers, unlike the cover, whatever the platform.
        Glide.with(requireContext())
            .load(imageUrl)
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_gallery)
            .fitCenter()
            .into(imageView)
        
        // 点击关闭
        imageView.setOnClickListener {
            // Only taps on the image close the dialog; the back key also closes it because it is
            // cancelable by default.
            dialog.dismiss()
        }
        
        // 下载按钮
        val bottomMargin = (16 * resources.displayMetrics.density).toInt()
        
        val downloadButton = FloatingActionButton(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Puts the button in the bottom-right corner in left-to-right layouts.
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins(bottomMargin, bottomMargin, bottomMargin, bottomMargin)
            }
            setImageResource(R.drawable.ic_download)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.primary)
            )
            size = FloatingActionButton.SIZE_NORMAL
        }
        
        downloadButton.setOnClickListener {
            // Saves the image without closing the preview.
            downloadImage(imageUrl)
        }
        
        // The button is added after the image so it draws on top.
        container.addView(imageView)
        container.addView(downloadButton)
        
        dialog.setContentView(container)
        dialog.show()
    }

    private fun showImageDownloadDialog(imageUrl: String) {
        // Confirmation before saving, reached by long-pressing a thumbnail or the cover.
        AlertDialog.Builder(requireContext())
            .setTitle("下载图片")
            .setMessage("确定要下载这张图片到相册吗？")
            .setPositiveButton("下载") { _, _ ->
                downloadImage(imageUrl)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Streams the image straight from HTTP into the gallery without a temp file. The file is named
     * .jpg and saved as image/jpeg whatever the real format is. The progress dialog shows during
     * the transfer but gets no updates.
     */
    private fun downloadImage(imageUrl: String) {
        val fileName = "image_${System.currentTimeMillis()}.jpg"
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    showDownloadProgress()
                }
                val success = withContext(Dispatchers.IO) {
                    // Uses the current platform's download headers.
                    val connection = URL(imageUrl).openConnection() as HttpURLConnection
                    applyDownloadHeaders(connection)
                    try {
                        // Q and above write into a pending MediaStore image entry under
                        // Pictures/EvdaNex.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val contentResolver = requireContext().contentResolver
                            val contentValues = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EvdaNex")
                                put(MediaStore.MediaColumns.IS_PENDING, 1)
                            }

                            // A null insert ends the IO block with false.
                            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                                ?: return@withContext false

                            // The HTTP body is copied directly into the gallery entry; a network
                            // error throws and shows the failure toast, leaving the pending entry.
                            contentResolver.openOutputStream(uri)?.use { outputStream ->
                                connection.inputStream.use { it.copyTo(outputStream) }

                                // Publishes the entry by clearing IS_PENDING once the copy is
                                // done.
                                contentValues.clear()
                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                contentResolver.update(uri, contentValues, null, null)
                                true
                            } ?: false
                        } else {
                            // Below Q the image is written into the public Pictures/EvdaNex
                            // folder.
                            val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            val destDir = File(publicDir, "EvdaNex")
                            if (!destDir.exists()) destDir.mkdirs()
                            val destFile = File(destDir, fileName)

                            connection.inputStream.use { inputStream ->
                                FileOutputStream(destFile).use { outputStream ->
                                    inputStream.copyTo(outputStream)
                                }
                            }

                            // The scan broadcast makes the gallery index the new file.
                            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                                data = Uri.fromFile(destFile)
                            }
                            requireContext().sendBroadcast(scanIntent)
                            true
                        }
                    } finally {
                        // Disconnects on every path, including exceptions.
                        connection.disconnect()
                    }
                }
                // Back on the main thread after the IO block.
                hideDownloadProgress()
                if (success) {
                    Toast.makeText(requireContext(), "图片已保存到相册", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                hideDownloadProgress()
                Toast.makeText(requireContext(), "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "视频链接" for every copied URL, including covers and audio.
        val clip = ClipData.newPlainText("视频链接", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(requireContext(), "链接已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback and drops the screen flag when the fragment leaves the foreground.
        exoPlayer?.pause()
        // 暂停时取消屏幕常亮
        keepScreenOn(false)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the player if one exists; with no player this does nothing.
        exoPlayer?.play()
        // 恢复播放时重新保持屏幕常亮
        if (exoPlayer?.isPlaying == true) {
            keepScreenOn(true)
        }
    }

    override fun onDestroyView() {
        // Tears down in order: the parse job first so no callback renders, then dialogs and the
        // player, and the binding last.
        super.onDestroyView()
        // 取消正在进行的解析任务，防止回调访问已销毁的视图
        parseJob?.cancel()
        // Nulled so a later parse starts from a clean handle.
        parseJob = null
        // 隐藏下载进度
        hideDownloadProgress()
        castSearchDialog?.dismiss()
        castSearchDialog = null
        // 释放播放器
        releaseExoPlayer()
        // Nulled last so the steps above could still use the views.
        _binding = null
    }

    // ===== Adapters =====

    inner class PlatformsAdapter(
        private val platforms: List<Platform>,
        private val onClick: (Platform) -> Unit
    ) : RecyclerView.Adapter<PlatformsAdapter.ViewHolder>() {

        /**
         * Wraps the built-in one-line list item and reads its text1 view.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val textView: TextView = itemView.findViewById(android.R.id.text1)

            fun bind(platform: Platform) {
                textView.text = platform.name
                textView.setBackgroundColor(platform.color)
                textView.setTextColor(Color.WHITE)
                // Padding in raw pixels, not dp.
                textView.setPadding(24, 16, 24, 16)
                textView.gravity = Gravity.CENTER
                // The listener is set on every bind so a recycled row calls back with its current
                // platform.
                itemView.setOnClickListener { onClick(platform) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions come from RecyclerView and stay within the list's size.
            holder.bind(platforms[position])
        }

        override fun getItemCount() = platforms.size
    }

    inner class VideoLinksAdapter(
        private val onAction: (String, String) -> Unit
    ) : RecyclerView.Adapter<VideoLinksAdapter.ViewHolder>() {

        /**
         * Replaced as a whole by submitList; rows hold no other state.
         */
        private var items: List<VideoLink> = emptyList()

        fun submitList(newItems: List<VideoLink>) {
            items = newItems
            // Redraws every row instead of computing changes, which is enough for short result
            // lists.
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Uses the built-in two-line item: text1 holds the label and text2 the shortened URL.
             */
            private val tvLabel: TextView = itemView.findViewById(android.R.id.text1)
            private val tvUrl: TextView = itemView.findViewById(android.R.id.text2)

            fun bind(link: VideoLink) {
                tvLabel.text = "🎬 ${link.label}"
                // Shows at most 50 characters and always appends "...", even for shorter URLs.
                tvUrl.text = "${link.url.take(50)}..."
                // Tapping a row opens a menu instead of acting right away.
                itemView.setOnClickListener { showLinkOptions(link.url) }
            }

            private fun showLinkOptions(url: String) {
                val options = arrayOf("复制链接", "下载视频")
                AlertDialog.Builder(requireContext())
                    .setTitle("选择操作")
                    .setItems(options) { _, which ->
                        when (which) {
                            // Option index 0 copies and index 1 downloads, matching the order of
                            // the options array.
                            0 -> onAction("copy", url)
                            1 -> onAction("download", url)
                        }
                    }
                    .show()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binds the link at this position.
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }

    inner class ImagesAdapter(
        private val onClick: (String) -> Unit,
        private val onLongClick: (String) -> Unit
    ) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

        private var items: List<String> = emptyList()

        /**
         * Replaces all image URLs and redraws the grid.
         */
        fun submitList(newItems: List<String>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * The holder keeps the ImageView it was built with, so binding needs no view lookup inside
         * the card.
         */
        inner class ViewHolder(itemView: View, private val imageView: ImageView) : RecyclerView.ViewHolder(itemView) {

            fun bind(url: String, index: Int) {
                // Glide cancels the previous request on a reused view, so a recycled cell does not
                // show an older image.
                Glide.with(imageView.context)
                    .load(url)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(imageView)

                // Listeners are reset on each bind so they always use this cell's current URL.
                itemView.setOnClickListener { onClick(url) }
                itemView.setOnLongClickListener { onLongClick(url); true }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            // The image fills the card and is cropped to it with CENTER_CROP.
            val imageView = ImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }

            // Cells are 200 raw pixels tall whatever the screen density.
            val card = MaterialCardView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    200
                )
                // Radius and stroke are converted from dp: 8 dp and 1 dp.
                radius = 8 * context.resources.displayMetrics.density
                strokeColor = 0xFFE0E0E0.toInt()
                strokeWidth = (1 * context.resources.displayMetrics.density).toInt()
                // No elevation, so the card draws only its stroke as a border.
                cardElevation = 0f
                addView(imageView)
            }

            return ViewHolder(card, imageView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The second argument is the 1-based position.
            holder.bind(items[position], position + 1)
        }

        override fun getItemCount() = items.size
    }

    inner class AudioLinksAdapter(
        private val onAction: (String, String) -> Unit
    ) : RecyclerView.Adapter<AudioLinksAdapter.ViewHolder>() {

        private var items: List<AudioLink> = emptyList()

        fun submitList(newItems: List<AudioLink>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Same two-line row as the video list, with a music note before the label.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvLabel: TextView = itemView.findViewById(android.R.id.text1)
            private val tvUrl: TextView = itemView.findViewById(android.R.id.text2)

            fun bind(link: AudioLink) {
                tvLabel.text = "🎵 ${link.label}"
                tvUrl.text = "${link.url.take(50)}..."
                itemView.setOnClickListener { showAudioOptions(link.url) }
            }

            /**
             * Option order here also maps index 0 to copy and index 1 to download.
             */
            private fun showAudioOptions(url: String) {
                val options = arrayOf("复制链接", "下载音频")
                AlertDialog.Builder(requireContext())
                    .setTitle("选择操作")
                    .setItems(options) { _, which ->
                        when (which) {
                            0 -> onAction("copy", url)
                            1 -> onAction("download", url)
                        }
                    }
                    .show()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }

    /**
     * Sets item offsets for a grid so columns get even gaps. With includeEdge the outer edges get
     * the full spacing too; without it only the gaps between items do.
     */
    class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The adapter position decides the column and whether the item is in the first row.
            val position = parent.getChildAdapterPosition(view)
            // Assumes items fill columns in order, as GridLayoutManager does with a span size of
            // 1.
            val column = position % spanCount

            if (includeEdge) {
                // With 2 columns and spacing 8, column 0 gets left 8 and right 4, and column 1
                // gets left 4 and right 8, so every gap adds up to 8.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only the first row gets top spacing; later rows rely on the bottom spacing of
                // the row above.
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // Without edges, 2 columns and spacing 8 give column 0 left 0 and right 4, and
                // column 1 left 4 and right 0.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                // Top spacing goes on every row after the first, so there is no space above the
                // first row.
                if (position >= spanCount) {
                    outRect.top = spacing
                }
            }
        }
    }

    /**
     * id is compared with ParseResult.platform for the badge; name and color are what the badge
     * shows.
     */
    data class Platform(
        val name: String,
        val id: String,
        val color: Int
    )

    /**
     * One row of the audio list; showResult builds it with the label "背景音乐".
     */
    data class AudioLink(
        val url: String,
        val label: String
    )
}
