/*
 * Shows images from an SMB share in a swipeable pager. onCreate rebuilds the server and the path
 * list from the extras that createExtras writes, then gives the pager an ImageAdapter. Each holder
 * starts its own lifecycleScope coroutine, which loads the file through loadBitmap on the IO
 * dispatcher. Both page changes and the first page go through updateTitle, which reads the same
 * imagePaths list the adapter counts. The SmbClient lasts as long as the activity and is closed in
 * onDestroy.
 */
package com.evdanex.video.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdanex.video.R
import com.evdanex.video.data.model.SmbServer
import com.evdanex.video.utils.SmbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 查看 SMB 共享中的图片：左右滑动切换同一文件夹里的图片，顶部显示序号。
 * 服务器信息与图片路径由 createExtras 打包传入。
 */
class ImageViewerActivity : AppCompatActivity() {

    /**
     * createExtras and onCreate both use these keys, so renaming one keeps the writer and the
     * reader in step.
     */
    companion object {
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_PASSWORD = "password"
        private const val EXTRA_DOMAIN = "domain"
        private const val EXTRA_IMAGE_PATHS = "image_paths"
        private const val EXTRA_CURRENT_INDEX = "current_index"

        /** Longest side of a decoded image; larger files are sampled down. */
        private const val MAX_SIDE = 2048

        /**
         * Builds the Bundle that onCreate reads back. currentIndex does not have to be in range,
         * because onCreate clamps it to the list.
         */
        fun createExtras(
            host: String, port: Int, username: String, password: String, domain: String,
            imagePaths: ArrayList<String>, currentIndex: Int
        ): Bundle = Bundle().apply {
            putString(EXTRA_HOST, host)
            putInt(EXTRA_PORT, port)
            putString(EXTRA_USERNAME, username)
            putString(EXTRA_PASSWORD, password)
            putString(EXTRA_DOMAIN, domain)
            putStringArrayList(EXTRA_IMAGE_PATHS, imagePaths)
            putInt(EXTRA_CURRENT_INDEX, currentIndex)
        }
    }

    private lateinit var smbClient: SmbClient
    private lateinit var server: SmbServer
    private var imagePaths: List<String> = emptyList()
    private lateinit var tvTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // A launch with no extras still works: host and credentials are empty, the port is 445 and
        // there are no images.
        val extras = intent.extras ?: Bundle()
        server = SmbServer(
            name = "",
            host = extras.getString(EXTRA_HOST).orEmpty(),
            port = extras.getInt(EXTRA_PORT, 445),
            username = extras.getString(EXTRA_USERNAME).orEmpty(),
            password = extras.getString(EXTRA_PASSWORD).orEmpty(),
            domain = extras.getString(EXTRA_DOMAIN).orEmpty()
        )
        // A missing list becomes empty. The pager then has no pages and the title shows the
        // no-images text.
        imagePaths = extras.getStringArrayList(EXTRA_IMAGE_PATHS) ?: emptyList()
        smbClient = SmbClient(this)

        tvTitle = findViewById(R.id.tv_title)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        val pager = findViewById<ViewPager2>(R.id.view_pager)
        pager.adapter = ImageAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateTitle(position)
        })
        // The index is clamped to the last valid page. For example, 7 with 5 paths gives 4. With
        // no paths the range is 0..0, so the pager still gets 0.
        val start = extras.getInt(EXTRA_CURRENT_INDEX, 0).coerceIn(0, (imagePaths.size - 1).coerceAtLeast(0))
        pager.setCurrentItem(start, false)
        updateTitle(start)
    }

    /**
     * A trailing slash is trimmed before the last path segment is taken. For example, position 0
     * of 3 paths ending in "a.jpg" shows "1/3  a.jpg".
     */
    private fun updateTitle(position: Int) {
        val name = imagePaths.getOrNull(position)?.trimEnd('/')?.substringAfterLast('/').orEmpty()
        tvTitle.text = if (imagePaths.isEmpty()) "没有图片" else "${position + 1}/${imagePaths.size}  $name"
    }

    /** Reads the whole file, then decodes it sampled so the longest side stays within MAX_SIDE. */
    private suspend fun loadBitmap(path: String): Bitmap? = withContext(Dispatchers.IO) {
        // A failed download Result throws here, and the caller's runCatching turns that into the
        // error image. The whole file stays in memory because it is decoded twice: once for its
        // bounds and once for its pixels.
        val bytes = smbClient.downloadFile(server, path).getOrThrow().use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The sample is doubled until both sides fit. For example, 5000x3000 tries 1 (5000 >
        // 2048), then 2 (2500 > 2048), then stops at 4 (1250 and 750), giving about 1250x750.
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) sample *= 2
        // If the bytes are not an image, the bounds decode leaves outWidth and outHeight at -1, so
        // sample stays 1 and this decode returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * An inner class, so it reads the activity's imagePaths and launches in the activity's
     * lifecycleScope.
     */
    private inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.image_view)
            val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
            /**
             * The load started by the last bind, kept so a rebind or recycle can cancel it.
             */
            var job: Job? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_viewer, parent, false))

        override fun getItemCount(): Int = imagePaths.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val path = imagePaths[position]
            // The earlier page's load is cancelled and its image cleared first, so a reused holder
            // never briefly shows the previous picture.
            holder.job?.cancel()
            holder.imageView.setImageDrawable(null)
            holder.progressBar.visibility = View.VISIBLE
            holder.job = lifecycleScope.launch {
                // Any download or decode exception becomes null and then the error image.
                val bitmap = runCatching { loadBitmap(path) }.getOrNull()
                // The holder may have been rebound while the file was read.
                if (holder.bindingAdapterPosition != position) return@launch
                holder.progressBar.visibility = View.GONE
                if (bitmap != null) holder.imageView.setImageBitmap(bitmap)
                else holder.imageView.setImageResource(R.drawable.ic_error_placeholder)
            }
        }

        /**
         * Stops the download for a page that has scrolled away and been recycled.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            holder.job?.cancel()
        }
    }

    /**
     * The client is closed before the superclass call.
     */
    override fun onDestroy() {
        smbClient.close()
        super.onDestroy()
    }
}
