/*
 * Keeps favorites and watch history for videos in a local SQLite database, with at most one row
 * per video id in each table. Writers take a Vod from the model layer and upsert it by video id,
 * stamping the current time. Readers sort on that timestamp in descending order, so the most
 * recently touched video comes first, and they map cursor rows back into LocalFavorite and
 * LocalHistory. Each method opens the database through the helper by itself, so callers need no
 * set order beyond the schema being created or upgraded on first open.
 */
package com.evdanex.video.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.evdanex.video.data.model.Vod

class TvLocalDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "tv_local.db"
        /**
         * Raising this runs onUpgrade on existing installs. A new step there and the CREATE in
         * onCreate must change together, so that fresh and upgraded databases end up with the same
         * columns.
         */
        private const val DATABASE_VERSION = 4

        private const val TABLE_FAVORITE = "favorite"
        private const val TABLE_HISTORY = "history"

        private const val COLUMN_ID = "id"
        private const val COLUMN_VOD_ID = "vod_id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_PIC = "pic"
        private const val COLUMN_REMARKS = "remarks"
        private const val COLUMN_ADD_TIME = "add_time"
        private const val COLUMN_EPISODE = "episode"
        private const val COLUMN_EPISODE_INDEX = "episode_index"
        private const val COLUMN_SOURCE_INDEX = "source_index"
        private const val COLUMN_PROGRESS = "progress"
        private const val COLUMN_DURATION = "duration"
        private const val COLUMN_WATCH_TIME = "watch_time"
    }

    /**
     * Runs only when no database file exists yet and builds the version 4 layout directly, so
     * onUpgrade never runs on such a database. The UNIQUE on vod_id in both tables is what lets
     * the insert-with-replace writers act as upserts.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE $TABLE_FAVORITE (
    $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_VOD_ID INTEGER UNIQUE NOT NULL,
    $COLUMN_NAME TEXT NOT NULL,
    $COLUMN_PIC TEXT,
    $COLUMN_REMARKS TEXT,
    $COLUMN_ADD_TIME INTEGER NOT NULL
)"""
        )
        db.execSQL(
            """CREATE TABLE $TABLE_HISTORY (
    $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
    $COLUMN_VOD_ID INTEGER UNIQUE NOT NULL,
    $COLUMN_NAME TEXT NOT NULL,
    $COLUMN_PIC TEXT,
    $COLUMN_REMARKS TEXT,
    $COLUMN_EPISODE TEXT,
    $COLUMN_EPISODE_INDEX INTEGER DEFAULT 0,
    $COLUMN_SOURCE_INDEX INTEGER DEFAULT 0,
    $COLUMN_PROGRESS INTEGER DEFAULT 0,
    $COLUMN_DURATION INTEGER DEFAULT 0,
    $COLUMN_WATCH_TIME INTEGER NOT NULL,
    source_name TEXT
)"""
        )
    }

    /**
     * Each step checks oldVersion alone, with no else. An install that skips several versions
     * therefore runs every later step in order. For example, from version 2 the steps for 3 and 4
     * run, adding source_index and then source_name.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_HISTORY ADD COLUMN $COLUMN_EPISODE_INDEX INTEGER DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE $TABLE_HISTORY ADD COLUMN $COLUMN_SOURCE_INDEX INTEGER DEFAULT 0")
        }
        if (oldVersion < 4) {
            // No default is given, so rows saved before this step read back source_name as NULL.
            // The readers turn that NULL into an empty string.
            db.execSQL("ALTER TABLE $TABLE_HISTORY ADD COLUMN source_name TEXT")
        }
    }

    /**
     * Upserts by video id. CONFLICT_REPLACE deletes any existing row for the same vod_id and
     * inserts a fresh one with a new id and the current add time, so re-adding a favorite moves it
     * to the top of getAllFavorites. The insert's return value is ignored, so true only means no
     * exception was thrown.
     */
    fun addFavorite(vod: Vod): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_VOD_ID, vod.id)
            put(COLUMN_NAME, vod.name)
            put(COLUMN_PIC, vod.pic)
            put(COLUMN_REMARKS, vod.remarks)
            put(COLUMN_ADD_TIME, System.currentTimeMillis())
        }
        return try {
            db.insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The delete count is discarded, so true comes back even when no row had this id.
     */
    fun removeFavorite(vodId: Int): Boolean {
        val db = writableDatabase
        return try {
            db.delete(TABLE_FAVORITE, "$COLUMN_VOD_ID = ?", arrayOf(vodId.toString()))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun isFavorite(vodId: Int): Boolean {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_FAVORITE,
            arrayOf(COLUMN_ID),
            "$COLUMN_VOD_ID = ?",
            arrayOf(vodId.toString()),
            null, null, null
        )
        // Only the id column is fetched because the row count alone answers the question. The
        // unique vod_id keeps that count at zero or one.
        val exists = cursor.count > 0
        cursor.close()
        return exists
    }

    fun getAllFavorites(): List<LocalFavorite> {
        val list = mutableListOf<LocalFavorite>()
        val db = readableDatabase
        // The null columns and null selection load every row and column. Sorting add_time in
        // descending order lists the newest favorite first.
        val cursor = db.query(TABLE_FAVORITE, null, null, null, null, null, "$COLUMN_ADD_TIME DESC")
        while (cursor.moveToNext()) {
            list.add(
                LocalFavorite(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                    vodId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VOD_ID)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                    pic = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PIC)),
                    remarks = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMARKS)),
                    addTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ADD_TIME))
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * A null where clause removes every favorite and leaves history untouched.
     */
    fun clearAllFavorites(): Boolean {
        val db = writableDatabase
        return try {
            db.delete(TABLE_FAVORITE, null, null)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Each call writes the whole row, because the replace drops the old one. Any argument left at
     * its default overwrites what was stored; for example, passing only vod resets progress,
     * episodeIndex and sourceIndex to 0 and episode to an empty string. watch_time is stamped now,
     * so the latest save leads getAllHistory.
     */
    fun addOrUpdateHistory(
        vod: Vod,
        episode: String = "",
        episodeIndex: Int = 0,
        sourceIndex: Int = 0,
        progress: Long = 0,
        duration: Long = 0,
        sourceName: String = ""
    ): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_VOD_ID, vod.id)
            put(COLUMN_NAME, vod.name)
            put(COLUMN_PIC, vod.pic)
            put(COLUMN_REMARKS, vod.remarks)
            put(COLUMN_EPISODE, episode)
            put(COLUMN_EPISODE_INDEX, episodeIndex)
            put(COLUMN_SOURCE_INDEX, sourceIndex)
            put(COLUMN_PROGRESS, progress)
            put(COLUMN_DURATION, duration)
            put(COLUMN_WATCH_TIME, System.currentTimeMillis())
            // This column name is a literal here and in both readers rather than a constant, so
            // all three places must change together.
            put("source_name", sourceName)
        }
        return try {
            db.insertWithOnConflict(TABLE_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getAllHistory(): List<LocalHistory> {
        val list = mutableListOf<LocalHistory>()
        val db = readableDatabase
        // Sorting watch_time in descending order puts the most recently saved video first.
        val cursor = db.query(TABLE_HISTORY, null, null, null, null, null, "$COLUMN_WATCH_TIME DESC")
        while (cursor.moveToNext()) {
            // A NULL sourceName falls back to an empty string, matching the data class default.
            // pic, remarks and episode stay null when their columns are NULL.
            list.add(
                LocalHistory(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                    vodId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VOD_ID)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                    pic = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PIC)),
                    remarks = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMARKS)),
                    episode = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EPISODE)),
                    episodeIndex = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EPISODE_INDEX)),
                    sourceIndex = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_INDEX)),
                    progress = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PROGRESS)),
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)),
                    watchTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WATCH_TIME)),
                    sourceName = cursor.getString(cursor.getColumnIndexOrThrow("source_name")) ?: ""
                )
            )
        }
        cursor.close()
        return list
    }

    fun removeHistory(vodId: Int): Boolean {
        val db = writableDatabase
        return try {
            // As with favorites, the delete count is ignored, so a missing id still returns true.
            db.delete(TABLE_HISTORY, "$COLUMN_VOD_ID = ?", arrayOf(vodId.toString()))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun clearAllHistory(): Boolean {
        val db = writableDatabase
        return try {
            // Clears every history row in one statement and leaves favorites alone.
            db.delete(TABLE_HISTORY, null, null)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Looks up the saved state of one video. Because vod_id is unique, at most one row can match,
     * and null comes back when none does.
     */
    fun getHistoryProgress(vodId: Int): LocalHistory? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_HISTORY, null,
            "$COLUMN_VOD_ID = ?",
            arrayOf(vodId.toString()),
            null, null, null
        )
        var item: LocalHistory? = null
        // A false moveToFirst means the cursor is empty, so item stays null.
        if (cursor.moveToFirst()) {
            item = LocalHistory(
                id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                vodId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VOD_ID)),
                name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                pic = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PIC)),
                remarks = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REMARKS)),
                episode = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EPISODE)),
                episodeIndex = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_EPISODE_INDEX)),
                sourceIndex = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SOURCE_INDEX)),
                progress = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PROGRESS)),
                duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DURATION)),
                watchTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_WATCH_TIME)),
                sourceName = cursor.getString(cursor.getColumnIndexOrThrow("source_name")) ?: ""
            )
        }
        // The cursor is closed in both the found and not-found cases before the result is
        // returned.
        cursor.close()
        return item
    }
}
