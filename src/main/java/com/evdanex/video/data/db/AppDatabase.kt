/*
 * Defines the Room database that holds six tables and hands out one shared instance. getDatabase
 * builds it lazily under a lock, and callers reach each table only through the DAO accessors,
 * whose bodies AppDatabase_Impl supplies.
 */
package com.evdanex.video.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evdanex.video.data.db.dao.DownloadTaskDao
import com.evdanex.video.data.db.dao.DownloadedVodDao
import com.evdanex.video.data.db.dao.FavoriteDao
import com.evdanex.video.data.db.dao.MusicDownloadTaskDao
import com.evdanex.video.data.db.dao.MusicSettingsDao
import com.evdanex.video.data.db.dao.WatchHistoryDao
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.db.entity.DownloadedVodEntity
import com.evdanex.video.data.db.entity.FavoriteEntity
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.db.entity.MusicSettingsEntity
import com.evdanex.video.data.db.entity.WatchHistoryEntity

/**
 * 应用数据库：视频下载、本地观看历史、收藏、音乐下载与音乐设置
 * One instance per process; every caller goes through getDatabase.
 */
@Database(
    entities = [
        DownloadTaskEntity::class,
        DownloadedVodEntity::class,
        WatchHistoryEntity::class,
        FavoriteEntity::class,
        MusicDownloadTaskEntity::class,
        MusicSettingsEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun downloadTaskDao(): DownloadTaskDao

    abstract fun downloadedVodDao(): DownloadedVodDao

    abstract fun watchHistoryDao(): WatchHistoryDao

    abstract fun favoriteDao(): FavoriteDao

    abstract fun musicDownloadTaskDao(): MusicDownloadTaskDao

    abstract fun musicSettingsDao(): MusicSettingsDao

    companion object {
        const val DATABASE_NAME = "evdanex_video.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked: the second read inside the lock stops two threads that both saw null
            // from building two databases. applicationContext keeps the singleton from holding an
            // Activity. No migration is added, so opening a file stored with another version makes
            // Room throw.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
        }
    }
}
