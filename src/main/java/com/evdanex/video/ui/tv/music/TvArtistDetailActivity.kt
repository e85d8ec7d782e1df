/*
 * Shows one artist's page on TV: it reads the source, artist ID and name from the launching
 * Intent, then fills in the title and a five-column album grid. onCreate checks the extras first
 * and only then calls initViews and loadData, because the adapter and handler must exist before
 * loading starts. loadData fetches the cover and the album list at the same time on the IO
 * dispatcher and shows results on the main thread. Tapping an album opens TvAlbumDetailActivity
 * with the same source.
 */
package com.evdanex.video.ui.tv.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.MusicDetailIntents
import com.evdanex.video.ui.tv.music.adapter.TvAlbumGridAdapter
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV 歌手主页页面 — 展示头像和专辑列表
 */
class TvArtistDetailActivity : FragmentActivity() {

    /**
     * Chooses which handler both fetches in loadData call, so the cover and the albums always come
     * from the same source.
     */
    private lateinit var source: MusicSource
    private lateinit var artistId: String
    private lateinit var artistName: String

    // 网易云 Handler 实例: 获取歌手头像和专辑
    private lateinit var neteaseHandler: NeteaseSearchHandler

    /**
     * Created in initViews; loadData uses it, so initViews must run first.
     */
    private lateinit var albumAdapter: TvAlbumGridAdapter

    /**
     * Holds the last fetched albums; each load clears it and then refills it.
     */
    private val albums = mutableListOf<Album>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_artist_detail)

        // 读取 Intent extras
        source = MusicDetailIntents.readSource(intent)
            ?: run {
                Toast.makeText(this, "音源参数无效", Toast.LENGTH_SHORT).show()
                // The return stops onCreate before the lateinit fields below are set and before
                // any view or load is started.
                finish(); return
            }
        artistId = intent.getStringExtra("music_extra_artist_id") ?: ""
        // If the extra is missing, "歌手" is used as the name in both title views.
        artistName = intent.getStringExtra("music_extra_artist_name") ?: "歌手"

        // A missing ID was turned into "" above, so this check handles both a missing and an empty
        // ID.
        if (artistId.isEmpty()) {
            Toast.makeText(this, "歌手ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 初始化网易云Handler
        neteaseHandler = NeteaseSearchHandler.getInstance(this)

        initViews()
        loadData()
    }

    private fun initViews() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_toolbar_title).text = artistName
        findViewById<TextView>(R.id.tv_artist_name).text = artistName

        // 专辑网格(5列)
        albumAdapter = TvAlbumGridAdapter { album ->
            // 跳转专辑详情页
            val intent = MusicDetailIntents.putAlbumExtras(
                Intent(this, TvAlbumDetailActivity::class.java),
                source,
                album.albumId,
                album.albumName,
            )
            startActivity(intent)
        }
        findViewById<RecyclerView>(R.id.rv_albums).apply {
            // Five columns: 12 albums make three rows of 5, 5 and 2.
            layoutManager = GridLayoutManager(this@TvArtistDetailActivity, 5)
            adapter = albumAdapter
        }
    }

    private fun loadData() {
        findViewById<ProgressBar>(R.id.progress_loading).visibility = View.VISIBLE

        // The try/catch handles failures while fetching the album list: it hides the spinner and
        // shows the exception message.
        lifecycleScope.launch {
            try {
                // 并行请求: 歌手头像 + 专辑列表
                val coverJob = lifecycleScope.launch {
                    val coverUrl = withContext(Dispatchers.IO) {
                        when (source) {
                            MusicSource.NETEASE -> neteaseHandler.getArtistCover(artistId)
                            MusicSource.KUWO -> KwSearchHandler.queryArtistById(artistId)
                        }
                    }
                    // If the URL is null or empty, nothing is loaded and the photo view keeps its
                    // layout default.
                    if (!coverUrl.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            Glide.with(this@TvArtistDetailActivity)
                                .load(coverUrl)
                                .placeholder(R.drawable.ic_default_cover)
                                .circleCrop()
                                .into(findViewById<ImageView>(R.id.iv_artist_photo))
                        }
                    }
                }

                // 根据音源调用对应handler层获取专辑
                val fetchedAlbums = withContext(Dispatchers.IO) {
                    when (source) {
                        MusicSource.KUWO -> KwSearchHandler.queryArtistAlbums(artistId)
                        MusicSource.NETEASE -> neteaseHandler.queryArtistAlbums(artistId)
                    }
                }
                albums.clear()
                albums.addAll(fetchedAlbums)
                // toList passes a copy, so a later clear/addAll on albums does not change the list
                // the adapter was given.
                albumAdapter.submitList(albums.toList())

                // 更新空状态和专辑数量
                if (albums.isEmpty()) {
                    findViewById<View>(R.id.tv_albums_empty).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.tv_albums_empty).visibility = View.GONE
                }
                // For example, 3 albums give "3 张专辑". An empty result shows the empty view and "0
                // 张专辑".
                findViewById<TextView>(R.id.tv_album_count).text = "${albums.size} 张专辑"

                // 等待头像加载完成
                coverJob.join()

                // The spinner is hidden only after both the albums and the cover job have
                // finished.
                findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
            } catch (e: Exception) {
                findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
                Toast.makeText(this@TvArtistDetailActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
