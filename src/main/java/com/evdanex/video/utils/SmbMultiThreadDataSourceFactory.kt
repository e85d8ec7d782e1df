/*
 * Hands Media3 a new SmbMultiThreadDataSource on every createDataSource call, so no instance is
 * shared.
 */
package com.evdanex.video.utils

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

@OptIn(UnstableApi::class)
class SmbMultiThreadDataSourceFactory : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return SmbMultiThreadDataSource()
    }
}
