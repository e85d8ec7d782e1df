/*
 * Hands Media3 a new MultiThreadHttpDataSource on each request and copies in the cache key and
 * video labels set on the factory beforehand. Values set later reach only sources created
 * afterwards. The most recent source stays reachable through getLastCreatedDataSource.
 */
package com.evdanex.video.utils

import androidx.media3.datasource.DataSource

class MultiThreadHttpDataSourceFactory : DataSource.Factory {
    private var masterCacheKey: String = ""
    private var videoName: String = ""
    private var sourceName: String = ""
    private var episodeName: String = ""
    private var lastCreatedDataSource: MultiThreadHttpDataSource? = null

    fun setMasterCacheKey(key: String) {
        this.masterCacheKey = key
    }

    fun setVideoInfo(name: String, source: String, episode: String) {
        this.videoName = name
        this.sourceName = source
        this.episodeName = episode
    }

    fun getLastCreatedDataSource(): MultiThreadHttpDataSource? = lastCreatedDataSource

    override fun createDataSource(): DataSource {
        val dataSource = MultiThreadHttpDataSource()
        // An empty key counts as unset, so the new source keeps its own default.
        if (masterCacheKey.isNotEmpty()) {
            dataSource.setMasterCacheKey(masterCacheKey)
        }
        // The three labels are passed together once any one is set, and the unset ones arrive as
        // empty strings.
        if (videoName.isNotEmpty() || sourceName.isNotEmpty() || episodeName.isNotEmpty()) {
            dataSource.setVideoInfo(videoName, sourceName, episodeName)
        }
        lastCreatedDataSource = dataSource
        return dataSource
    }
}
