/*
 * Room table row for one downloaded video and its metadata. An id of 0 lets Room assign the key,
 * and createTime defaults to the moment the object is built, in epoch milliseconds.
 */
package com.evdanex.video.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = DownloadedVodEntity.TABLE_NAME)
data class DownloadedVodEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val vodId: Int,
    val vodName: String,
    val vodPic: String?,
    val episodeCount: Int = 0,
    val localCoverPath: String? = null,
    val vodClass: String? = null,
    val vodArea: String? = null,
    val vodYear: String? = null,
    val vodDirector: String? = null,
    val vodActor: String? = null,
    val vodContent: String? = null,
    val createTime: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Shared constant, so the annotation and any queries use one table name.
         */
        const val TABLE_NAME = "downloaded_vods"
    }
}
