/*
 * Shows one artist's photo, alias, description and album grid, fetched from the music source named
 * in the launching Intent. onCreate checks the source and artist id, finishing the screen if
 * either is invalid, then sets up the toolbar and views before starting loadData. loadData fetches
 * the artist info and the album list at the same time in lifecycleScope. Network calls run on the
 * IO dispatcher and view updates run on Main, with bindArtistInfo filling the text fields once the
 * info arrives. Tapping an album opens AlbumDetailActivity with the same source.
 */
package com.evdanex.video.ui.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.Artist
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.adapter.AlbumGridAdapter
import com.evdanex.video.utils.OrientationUtils
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArtistDetailActivity : AppCompatActivity() {

    private lateinit var source: MusicSource
    private lateinit var artistId: String
    private lateinit var artistName: String
    /**
     * Assigned only after both checks in onCreate pass, and used only when the source is NETEASE.
     */
    private lateinit var neteaseHandler: NeteaseSearchHandler

    private lateinit var albumAdapter: AlbumGridAdapter

    /**
     * Holds the last loaded albums; the adapter is given a copy via toList, so a later clear here
     * does not change the list it already holds.
     */
    private val albums = mutableListOf<Album>()

    /**
     * False keeps the description capped at 3 lines; each tap on the toggle flips it.
     */
    private var describeExpanded = false

    private var fullDescribe = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        setContentView(R.layout.activity_artist_detail)

        val intent = intent
        // A null result means the Intent carries no usable source, so the screen closes; the
        // return keeps the lateinit fields below unassigned and skips setup.
        val resolvedSource = MusicDetailIntents.readSource(intent)
        if (resolvedSource == null) {
            Toast.makeText(this, "音源参数无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        source = resolvedSource
        // A missing id becomes an empty string, which the check below rejects; a missing name
        // falls back to a default label instead.
        artistId = intent.getStringExtra("music_extra_artist_id") ?: ""
        artistName = intent.getStringExtra("music_extra_artist_name") ?: "歌手"

        if (artistId.isEmpty()) { 
            Toast.makeText(this, "歌手ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Must be assigned before loadData, which calls it for NETEASE sources.
        neteaseHandler = NeteaseSearchHandler.getInstance(this)

        initToolbar()
        initViews()
        loadData()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = artistName
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_artist_name).text = artistName

        albumAdapter = AlbumGridAdapter { album ->
            startActivity(
                MusicDetailIntents.putAlbumExtras(
                    Intent(this, AlbumDetailActivity::class.java),
                    source,
                    album.albumId,
                    album.albumName
                )
            )
        }

        val rvAlbums = findViewById<RecyclerView>(R.id.rv_albums)
        // Albums are laid out three per row.
        rvAlbums.layoutManager = GridLayoutManager(this, 3)
        rvAlbums.adapter = albumAdapter

        findViewById<View>(R.id.btn_toggle_describe).setOnClickListener {
            describeExpanded = !describeExpanded
            val tvDesc = findViewById<TextView>(R.id.tv_artist_describe)
            // Int.MAX_VALUE removes the line cap, and 3 restores the collapsed height.
            tvDesc.maxLines = if (describeExpanded) Int.MAX_VALUE else 3
            (it as TextView).text = if (describeExpanded) "收起" else "展开"
        }
    }

    private fun loadData() {
        findViewById<View>(R.id.progress_loading).visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // Launched as a separate job in lifecycleScope, so the artist info request runs
                // alongside the album query below rather than before it.
                val infoJob = lifecycleScope.launch {
                    val artist = withContext(kotlinx.coroutines.Dispatchers.IO) {
                        when (source) {
                            MusicSource.KUWO    -> KwSearchHandler.getArtistInfo(artistId)
                            MusicSource.NETEASE -> neteaseHandler.getArtistInfo(artistId)
                        }
                    }
                    // A null artist skips both the photo and the text binding, leaving the layout
                    // defaults in place.
                    artist?.let {
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            // An empty photo URL leaves the ImageView unchanged instead of loading
                            // the placeholder.
                            if (it.photo.isNotEmpty()) {
                                Glide.with(this@ArtistDetailActivity)
                                    .load(it.photo)
                                    .placeholder(R.drawable.ic_launcher_foreground)
                                    .circleCrop()
                                    .into(findViewById<ImageView>(R.id.iv_artist_photo))
                            }
                            bindArtistInfo(it)
                        }
                    }
                }

                val albumList = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    when (source) {
                        MusicSource.KUWO    -> KwSearchHandler.queryArtistAlbums(artistId)
                        MusicSource.NETEASE -> neteaseHandler.queryArtistAlbums(artistId)
                    }
                }
                // Clearing first means a reload replaces the albums instead of appending
                // duplicates.
                albums.clear()
                albums.addAll(albumList)
                albumAdapter.submitList(albums.toList())

                findViewById<View>(R.id.tv_albums_empty).visibility =
                    if (albums.isEmpty()) View.VISIBLE else View.GONE

                findViewById<TextView>(R.id.tv_album_count).text =
                    "${albums.size} 张专辑"

                // Waits for the info request, so the spinner hides only when both the albums and
                // the artist info are done.
                infoJob.join()

                findViewById<View>(R.id.progress_loading).visibility = View.GONE

            } catch (e: Exception) {
                // Any exception thrown by the album query lands here: the spinner is hidden and
                // the message is shown in a toast.
                findViewById<View>(R.id.progress_loading).visibility = View.GONE
                Toast.makeText(this@ArtistDetailActivity,
                    "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindArtistInfo(artist: Artist) {
        val tvAlias = findViewById<TextView>(R.id.tv_artist_alias)
        if (artist.alias.isNotEmpty()) {
            tvAlias.text = "别名：${artist.alias}"
            tvAlias.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so an artist with no alias leaves no blank row.
            tvAlias.visibility = View.GONE
        }

        val tvDesc    = findViewById<TextView>(R.id.tv_artist_describe)
        val btnToggle = findViewById<TextView>(R.id.btn_toggle_describe)
        val desc = artist.describe.trim()
        if (desc.isNotEmpty()) {
            fullDescribe = desc
            tvDesc.text = desc
            tvDesc.visibility = View.VISIBLE
            // Show the toggle only when the description is cut off
            tvDesc.post {
                // post defers the check until after the next layout pass, when tvDesc.layout
                // reflects the new text. If the last visible line has ellipsized characters, the
                // text was cut off; for example, a five-line description under the 3-line cap
                // shows the toggle. A null layout hides the toggle.
                val layout = tvDesc.layout
                val hasEllipsis = layout != null &&
                        layout.getEllipsisCount(layout.lineCount - 1) > 0
                btnToggle.visibility = if (hasEllipsis) View.VISIBLE else View.GONE
            }
        } else {
            // Without a description, the toggle is hidden too, so it cannot expand empty text.
            tvDesc.visibility = View.GONE
            btnToggle.visibility = View.GONE
        }
    }
}
