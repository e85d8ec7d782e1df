/*
 * Shows a list of songs as RecyclerView rows and turns row taps into play, download and
 * add-to-playlist callbacks. The primary constructor serves the phone layout, where artist and
 * album text opens detail screens for the given source; the secondary one switches to the TV row
 * layout and hands those taps to optional callbacks instead. submitList must be called to fill the
 * rows, and each bind rewires every listener because row views are recycled. When a song offers
 * several qualities, a radio dialog picks one before play or download runs.
 */
package com.evdanex.video.ui.music.adapter

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.music.model.Music
import com.evdanex.video.music.model.MusicBrType
import com.evdanex.video.music.model.MusicSource
import com.evdanex.video.ui.music.AlbumDetailActivity
import com.evdanex.video.ui.music.ArtistDetailActivity
import com.evdanex.video.ui.music.MusicDetailIntents
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * 音乐歌曲列表适配器
 */
class MusicSongListAdapter(
    private val source: MusicSource,
    private val onPlay: (Music, MusicBrType) -> Unit,
    private val onDownload: (Music, MusicBrType) -> Unit,
    private val onAddToPlaylist: (Music) -> Unit
) : RecyclerView.Adapter<MusicSongListAdapter.SongViewHolder>() {

    /**
     * Replaced wholesale by submitList; onBindViewHolder indexes it directly.
     */
    private var songs: List<Music> = emptyList()
    /**
     * Read on every inflate, so it has to be set before the first row is created, as the secondary
     * constructor does.
     */
    private var layoutRes = R.layout.item_music_song_list
    private var isTv = false
    private var onArtistClick: ((Music) -> Unit)? = null
    private var onAlbumClick: ((Music) -> Unit)? = null

    /**
     * TV 端（TvMusicSongListAdapter）：使用 TV 行布局，歌手/专辑点击交给调用方，为 null 时不可点
     */
    constructor(
        onItemClick: (Music, MusicBrType) -> Unit,
        onDownloadClick: (Music, MusicBrType) -> Unit,
        onAddToPlaylistClick: (Music) -> Unit,
        onArtistClick: ((Music) -> Unit)?,
        onAlbumClick: ((Music) -> Unit)?
    ) : this(MusicSource.KUWO, onItemClick, onDownloadClick, onAddToPlaylistClick) {
        layoutRes = R.layout.item_tv_music_song_list
        isTv = true
        this.onArtistClick = onArtistClick
        this.onAlbumClick = onAlbumClick
    }

    fun submitList(list: List<Music>) {
        // The caller's list is kept as-is, so changing it later without calling submitList again
        // leaves the rows out of sync.
        songs = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)
        return SongViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        holder.bind(songs[position])
    }

    override fun getItemCount() = songs.size

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        private val tvName: TextView = itemView.findViewById(R.id.tv_song_name)
        private val tvArtist: TextView = itemView.findViewById(R.id.tv_artist)
        private val tvAlbum: TextView = itemView.findViewById(R.id.tv_album)
        private val tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
        private val btnDownload: View = itemView.findViewById(R.id.btn_download)
        private val btnAddPlaylist: View = itemView.findViewById(R.id.btn_add_playlist)

        fun bind(music: Music) {
            tvName.text = music.name
            tvArtist.text = music.artists
            tvAlbum.text = music.album
            tvDuration.text = formatDuration(music.duration)

            bindClickableMeta(
                view = tvArtist,
                id = if (isTv && onArtistClick == null) "" else music.artistId,
                onClick = {
                    if (isTv) onArtistClick?.invoke(music) else itemView.context.startActivity(
                        MusicDetailIntents.putArtistExtras(
                            Intent(itemView.context, ArtistDetailActivity::class.java),
                            source,
                            music.artistId,
                            music.artists
                        )
                    )
                }
            )
            // Same rule as the artist link, keyed on albumId and onAlbumClick.
            bindClickableMeta(
                view = tvAlbum,
                id = if (isTv && onAlbumClick == null) "" else music.albumId,
                onClick = {
                    if (isTv) onAlbumClick?.invoke(music) else itemView.context.startActivity(
                        MusicDetailIntents.putAlbumExtras(
                            Intent(itemView.context, AlbumDetailActivity::class.java),
                            source,
                            music.albumId,
                            music.album
                        )
                    )
                }
            )

            // 封面
            if (music.coverUrl.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(music.coverUrl)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .centerCrop()
                    .transform(RoundedCorners(8))
                    .into(ivCover)
            } else {
                // The placeholder is set explicitly so a recycled row does not keep the previous
                // song's cover.
                ivCover.setImageResource(R.drawable.ic_launcher_foreground)
            }

            itemView.setOnClickListener {
                handlePlay(music)
            }

            btnDownload.setOnClickListener {
                showBrDialog(music, isDownload = true)
            }

            btnAddPlaylist.setOnClickListener {
                onAddToPlaylist(music)
            }
        }

        private fun handlePlay(music: Music) {
            // One quality plays at once; with none, lastOrNull is null and MP3_320 is sent, so a
            // song with an empty brTypes list still reaches onPlay.
            if (music.brTypes.size <= 1) {
                onPlay(music, music.brTypes.lastOrNull() ?: MusicBrType.MP3_320)
            } else {
                showBrDialog(music, isDownload = false)
            }
        }

        private fun showBrDialog(music: Music, isDownload: Boolean) {
            // Only reachable from download or from play with two or more qualities, so an empty
            // list here means a download attempt.
            if (music.brTypes.isEmpty()) {
                Toast.makeText(itemView.context, "该歌曲暂无可用音质", Toast.LENGTH_SHORT).show()
                return
            }

            val inflater = LayoutInflater.from(itemView.context)
            val dialogView = inflater.inflate(R.layout.dialog_br_select, null)
            val rgBrTypes = dialogView.findViewById<RadioGroup>(R.id.rg_br_types)
            val tvSongInfo = dialogView.findViewById<TextView>(R.id.tv_song_info)
            tvSongInfo.text = music.displayName

            // Only these five qualities get a button; any other MusicBrType in brTypes is never
            // shown or selectable.
            val radioButtons = mapOf(
                MusicBrType.MP3_128 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_128),
                MusicBrType.MP3_192 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_192),
                MusicBrType.MP3_320 to dialogView.findViewById<RadioButton>(R.id.rb_mp3_320),
                MusicBrType.FLAC to dialogView.findViewById<RadioButton>(R.id.rb_flac),
                MusicBrType.FLAC_HR to dialogView.findViewById<RadioButton>(R.id.rb_flac_hr)
            )

            // 隐藏未提供的音质选项
            radioButtons.forEach { (brType, rb) ->
                if (brType !in music.brTypes) {
                    // Both flags are reset on every entry, not only the hidden ones.
                    rb.isEnabled = false
                    rb.visibility = View.GONE
                } else {
                    rb.isEnabled = true
                    rb.visibility = View.VISIBLE
                }
            }

            // 选中最高可用音质
            val highestBr = music.brTypes.maxByOrNull {
                // Rank is enum declaration order, so the last-declared available quality wins; if
                // brTypes is [MP3_128, FLAC], the winner is whichever of the two comes later in
                // MusicBrType. If that winner has no button, nothing is checked.
                MusicBrType.values().indexOf(it)
            } ?: MusicBrType.MP3_128
            radioButtons[highestBr]?.isChecked = true

            val dialog = AlertDialog.Builder(itemView.context)
                .setView(dialogView)
                .create()

            dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
                dialog.dismiss()
            }

            dialogView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
                // Null when no button is checked, in which case the dialog just closes without
                // calling either callback.
                val selectedBr = radioButtons.entries.firstOrNull { it.value.isChecked }?.key
                dialog.dismiss()
                selectedBr?.let {
                    if (isDownload) onDownload(music, it) else onPlay(music, it)
                }
            }

            dialog.show()
        }

        private fun bindClickableMeta(
            view: TextView,
            id: String,
            onClick: () -> Unit
        ) {
            // Both branches set colour, underline, focus and listener, because a recycled row may
            // still carry the other state from an earlier song.
            if (id.isNotEmpty()) {
                view.setTextColor(itemView.context.getColor(R.color.primary))
                view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                view.isClickable = true
                view.isFocusable = true
                view.setOnClickListener { onClick() }
            } else {
                view.setTextColor(itemView.context.getColor(R.color.text_secondary))
                // Clears only the underline bit and keeps any other paint flags.
                view.paintFlags = view.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                view.isClickable = false
                view.isFocusable = false
                view.setOnClickListener(null)
            }
        }

        private fun formatDuration(seconds: Int): String {
            // Zero or negative durations show as blank rather than 0:00.
            if (seconds <= 0) return ""
            val min = seconds / 60
            val sec = seconds % 60
            // For example 185 seconds gives 3 and 5, formatted as "3:05"; minutes are not wrapped
            // into hours.
            return String.format("%d:%02d", min, sec)
        }
    }
}
