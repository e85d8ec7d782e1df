package com.evdanex.video.ui.tv.music.adapter

import com.evdanex.video.ui.music.adapter.MusicSongListAdapter

/**
 * TV 专辑页歌曲列表：与手机端歌曲列表同一实现（TV 构造函数见 MusicSongListAdapter）
 */
typealias TvMusicSongListAdapter = MusicSongListAdapter
