/*
 * Gives Media3 a new, unopened SmbDataSource on each request, with no shared configuration.
 */
package com.evdanex.video.utils

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

@UnstableApi
class SmbDataSourceFactory : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return SmbDataSource()
    }
}
