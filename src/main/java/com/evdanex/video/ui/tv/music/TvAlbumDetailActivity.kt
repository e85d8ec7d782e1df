/*
 * Shows one album's header and track list on a TV screen, fetched from one of two music sources
 * named by the intent extras. onCreate checks the source and album id and finishes early if either
 * is missing. It then gets the shared manager instances, wires the views in initViews and fetches
 * the album in loadData on the IO dispatcher. displayAlbum fills the header and copies the tracks
 * into songs, which the play-all and add-all buttons read. Playing a track prefers a downloaded
 * file and otherwise resolves a URL from that track's source, downloads are queued and handed to a
 * service, and failures are shown as toasts.
 */
package com.evdanex.video.ui.tv.music

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.api.netease.NeteaseSearchHandler
import com.evdanex.video.music.download.MusicDownloadManager
import com.evdanex.video.music.download.MusicDownloadService
import com.evdanex.video.music.model.Album
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.ui.music.MusicDetailIntents
import com.evdanex.video.ui.tv.music.adapter.TvMusicSongListAdapter
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvAlbumDetailActivity : FragmentActivity() {

    /**
     * These three are assigned in onCreate only after the checks pass; on a failed check the
     * activity returns before initViews, so nothing reads them unset.
     */
    private lateinit var source: MusicSource
    private lateinit var albumId: String
    private lateinit var albumName: String

    /**
     * Only the Netease handler is held as an instance; Kuwo calls go through KwSearchHandler
     * directly.
     */
    private lateinit var neteaseHandler: NeteaseSearchHandler

    private lateinit var playerManager: MusicPlayerManager

    private lateinit var downloadManager: MusicDownloadManager
    private lateinit var downloadRepository: MusicDownloadRepository

    private lateinit var songAdapter: TvMusicSongListAdapter
    /**
     * Replaced as a whole on each displayAlbum call; the buttons read it directly, while the
     * adapter gets a copy.
     */
    private val songs = mutableListOf<Music>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.evdanex.video.R.layout.activity_tv_album_detail)

        // A local is used so the null check happens before anything is stored in the lateinit
        // field.
        val source = MusicDetailIntents.readSource(intent)
        if (source == null) {
            android.widget.Toast.makeText(this, "音源参数无效", android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        this.source = source
        // A missing id becomes an empty string and is rejected below; a missing name falls back to
        // a default title that a non-empty fetched name later replaces.
        albumId = intent.getStringExtra("music_extra_album_id") ?: ""
        albumName = intent.getStringExtra("music_extra_album_name") ?: "专辑"

        if (albumId.isEmpty()) {
            android.widget.Toast.makeText(this, "专辑ID无效", android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        neteaseHandler = NeteaseSearchHandler.getInstance(this)
        playerManager = MusicPlayerManager.getInstance(this)
        downloadManager = MusicDownloadManager.getInstance(this)

        val database = AppDatabase.getDatabase(this)
        downloadRepository = MusicDownloadRepository(database.musicDownloadTaskDao())

        // initViews must run first, because displayAlbum, which loadData reaches, calls submitList
        // on songAdapter, which is only assigned in initViews.
        initViews()
        loadData()
    }

    private fun initViews() {
        findViewById<android.widget.ImageButton>(com.evdanex.video.R.id.btn_back).setOnClickListener {
            finish()
        }

        // Both titles show the intent-supplied name until the fetched album arrives.
        findViewById<TextView>(com.evdanex.video.R.id.tv_toolbar_title).text = albumName
        findViewById<TextView>(com.evdanex.video.R.id.tv_album_name).text = albumName

        // Each callback sends a row action back to this activity; the last argument is passed as
        // null.
        songAdapter = TvMusicSongListAdapter(
            onItemClick = { music, brType ->
                playMusic(music, brType)
            },
            onDownloadClick = { music, brType ->
                startDownload(music, brType)
            },
            onAddToPlaylistClick = { music ->
                playerManager.addToPlaylist(music)
                android.widget.Toast.makeText(
                    this,
                    "已加入播放列表: ${music.name}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            },
            onArtistClick = { music ->
                if (music.artistId.isNotEmpty()) {
                    // The artist screen is opened with the activity's source, not the track's own
                    // source, and only when the track carries an artist id.
                    val intent = MusicDetailIntents.putArtistExtras(
                        Intent(this, TvArtistDetailActivity::class.java),
                        source,
                        music.artistId,
                        music.artists
                    )
                    startActivity(intent)
                }
            },
            null
        )
        findViewById<RecyclerView>(com.evdanex.video.R.id.rv_songs).apply {
            layoutManager = LinearLayoutManager(this@TvAlbumDetailActivity)
            adapter = songAdapter
        }

        // Does nothing while songs is empty, such as before the load finishes or after it fails.
        findViewById<View>(com.evdanex.video.R.id.btn_play_all).setOnClickListener {
            if (songs.isNotEmpty()) {
                playerManager.addToPlaylistAndPlay(songs)
            }
        }

        findViewById<View>(com.evdanex.video.R.id.btn_add_all_playlist).setOnClickListener {
            if (songs.isNotEmpty()) {
                // Tracks are added one at a time, and the toast reports songs.size, so for a
                // 12-track album it reads 12.
                songs.forEach { playerManager.addToPlaylist(it) }
                android.widget.Toast.makeText(
                    this,
                    "已加入播放列表 ${songs.size} 首",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun loadData() {
        findViewById<ProgressBar>(com.evdanex.video.R.id.progress_loading).visibility = View.VISIBLE

        // lifecycleScope runs this block on the main thread, so only the query moves to IO, and
        // the view updates below happen back on the main thread.
        lifecycleScope.launch {
            try {
                val album = withContext(Dispatchers.IO) {
                    when (source) {
                        MusicSource.KUWO -> KwSearchHandler.queryAlbumById(albumId)
                        MusicSource.NETEASE -> neteaseHandler.queryAlbumById(albumId)
                    }
                }
                // If displayAlbum throws, the catch below still hides the spinner and reports the
                // message.
                displayAlbum(album)
                findViewById<ProgressBar>(com.evdanex.video.R.id.progress_loading).visibility = View.GONE
            } catch (e: Exception) {
                findViewById<ProgressBar>(com.evdanex.video.R.id.progress_loading).visibility = View.GONE
                android.widget.Toast.makeText(
                    this@TvAlbumDetailActivity,
                    "加载失败: ${e.message}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun displayAlbum(album: Album) {
        // An empty fetched name keeps the intent-supplied title in both views.
        if (album.albumName.isNotEmpty()) {
            findViewById<TextView>(com.evdanex.video.R.id.tv_album_name).text = album.albumName
            findViewById<TextView>(com.evdanex.video.R.id.tv_toolbar_title).text = album.albumName
        }
        // Set even when empty, which clears any earlier text.
        findViewById<TextView>(com.evdanex.video.R.id.tv_album_time).text = album.albumTime

        findViewById<TextView>(com.evdanex.video.R.id.tv_album_artist).apply {
            if (album.albumArtist.isNotEmpty()) {
                text = album.albumArtist
                visibility = View.VISIBLE
                // The artist line is clickable only when an artist id exists; otherwise any
                // listener set by an earlier call is removed.
                if (album.albumArtistId.isNotEmpty()) {
                    setOnClickListener {
                        val intent = MusicDetailIntents.putArtistExtras(
                            Intent(this@TvAlbumDetailActivity, TvArtistDetailActivity::class.java),
                            source,
                            album.albumArtistId,
                            album.albumArtist
                        )
                        startActivity(intent)
                    }
                } else {
                    setOnClickListener(null)
                }
            } else {
                visibility = View.GONE
            }
        }

        // With no image URL, Glide is not called and the cover view keeps whatever it already
        // shows.
        if (album.albumImg.isNotEmpty()) {
            Glide.with(this)
                .load(album.albumImg)
                .placeholder(com.evdanex.video.R.drawable.ic_default_cover)
                .centerCrop()
                .into(findViewById<ImageView>(com.evdanex.video.R.id.iv_album_cover))
        }

        findViewById<TextView>(com.evdanex.video.R.id.tv_album_describe).apply {
            if (album.albumDescribe.isNotEmpty()) {
                text = album.albumDescribe
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // Clearing and refilling keeps the same list object that the button listeners capture.
        songs.clear()
        songs.addAll(album.musics)
        // The adapter gets a separate copy, so later changes to songs don't change the list it was
        // handed.
        songAdapter.submitList(songs.toList())

        findViewById<View>(com.evdanex.video.R.id.tv_songs_empty).visibility =
            if (songs.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun playMusic(music: Music, brType: MusicBrType) {
        lifecycleScope.launch {
            try {
                // Look up a downloaded file by id first, then by canonical id
                val downloadedPath = withContext(Dispatchers.IO) {
                    // The canonical-id lookup runs only when the id lookup returns null; an empty
                    // string from the first lookup does not fall through and is rejected by the
                    // check below.
                    downloadRepository.getDownloadedPath(music.id)
                        ?: downloadRepository.getDownloadedPathByCanonicalId(music.canonicalId)
                }

                // A record whose file no longer exists on disk falls through to the online URL
                // path instead of playing.
                if (!downloadedPath.isNullOrEmpty() && File(downloadedPath).exists()) {
                    // The local path goes under the same playUrl key as the online URL below, with
                    // brTypes narrowed to the chosen quality, so the player gets one shape in both
                    // cases.
                    val localMusic = music.copy(
                        brTypes = listOf(brType),
                        originalData = mapOf("playUrl" to downloadedPath)
                    )
                    playerManager.play(localMusic)
                    android.widget.Toast.makeText(
                        this@TvAlbumDetailActivity,
                        "正在播放本地文件: ${music.name}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    // Skips the online lookup once local playback has started.
                    return@launch
                }

                // This branches on the track's own source rather than the activity's source.
                val playUrl = when (music.source) {
                    MusicSource.KUWO -> {
                        // Kuwo expects the bare id, so "MUSIC_12345" becomes "12345"; replace
                        // removes every occurrence of the prefix, not just a leading one.
                        val rid = music.id.replace("MUSIC_", "")
                        KwSearchHandler.getDownloadUrl(rid, brType)
                    }
                    MusicSource.NETEASE -> {
                        neteaseHandler.getDownloadUrl(music.id, brType)
                    }
                }
                // A null or empty URL is treated as a failed lookup and only shows a toast.
                if (!playUrl.isNullOrEmpty()) {
                    val musicWithUrl = music.copy(
                        brTypes = listOf(brType),
                        originalData = mapOf("playUrl" to playUrl)
                    )
                    playerManager.play(musicWithUrl)
                    android.widget.Toast.makeText(
                        this@TvAlbumDetailActivity,
                        "正在播放: ${music.name}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    android.widget.Toast.makeText(
                        this@TvAlbumDetailActivity,
                        "获取播放链接失败",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                android.widget.Toast.makeText(
                    this@TvAlbumDetailActivity,
                    "播放失败: ${e.message}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun startDownload(music: Music, brType: MusicBrType) {
        lifecycleScope.launch {
            try {
                // The task is added first and its returned id is passed to the service; if adding
                // throws, the service is never started and the failure toast is shown.
                val taskId = downloadManager.addDownloadTask(music, brType)
                MusicDownloadService.startDownload(this@TvAlbumDetailActivity, taskId)
                android.widget.Toast.makeText(
                    this@TvAlbumDetailActivity,
                    "开始下载: ${music.name}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                android.widget.Toast.makeText(
                    this@TvAlbumDetailActivity,
                    "下载失败: ${e.message}",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
