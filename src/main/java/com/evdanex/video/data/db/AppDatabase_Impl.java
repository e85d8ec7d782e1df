/*
 * Implements AppDatabase for Room. createOpenDelegate tells Room how to create the six tables, how
 * to drop them and how to check an existing file against the expected schema.
 * createInvalidationTracker names the tables whose writes notify observers, and each DAO accessor
 * builds its implementation once and caches it. Room calls the delegate when the database is
 * opened; the tracker is started from onOpen, and the validation result decides whether opening
 * succeeds. The identity hash given to the delegate and the one written into room_master_table
 * must be the same string.
 */
package com.evdanex.video.data.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.evdanex.video.data.db.dao.DownloadTaskDao;
import com.evdanex.video.data.db.dao.DownloadTaskDao_Impl;
import com.evdanex.video.data.db.dao.DownloadedVodDao;
import com.evdanex.video.data.db.dao.DownloadedVodDao_Impl;
import com.evdanex.video.data.db.dao.FavoriteDao;
import com.evdanex.video.data.db.dao.FavoriteDao_Impl;
import com.evdanex.video.data.db.dao.MusicDownloadTaskDao;
import com.evdanex.video.data.db.dao.MusicDownloadTaskDao_Impl;
import com.evdanex.video.data.db.dao.MusicSettingsDao;
import com.evdanex.video.data.db.dao.MusicSettingsDao_Impl;
import com.evdanex.video.data.db.dao.WatchHistoryDao;
import com.evdanex.video.data.db.dao.WatchHistoryDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase (schema version 1), in the form room-compiler 2.7 gives it.
 * The CREATE statements, the schema check in onValidateSchema and the entity adapters in the DAO
 * implementations must name the same columns in the same order.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO is created on first request and kept for the life of this database; volatile lets a
  // thread that skips the lock still see a fully constructed DAO.
  private volatile DownloadTaskDao _downloadTaskDao;

  private volatile DownloadedVodDao _downloadedVodDao;

  private volatile WatchHistoryDao _watchHistoryDao;

  private volatile FavoriteDao _favoriteDao;

  private volatile MusicDownloadTaskDao _musicDownloadTaskDao;

  private volatile MusicSettingsDao _musicSettingsDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 1 must equal the version in @Database. The same hash is given as both current and
    // legacy identity. Room compares it with the hash stored in room_master_table, and a file with
    // the same version but a different stored hash fails to open instead of being read with the
    // wrong layout.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "35fd55eb99ec9580db3c88aaa08fd4a2", "35fd55eb99ec9580db3c88aaa08fd4a2") {
      // Runs when Room creates the file, and again after dropAllTables when it rebuilds
      // destructively; IF NOT EXISTS lets a statement run on a table that already exists without
      // error.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // download_tasks has 24 columns with id as the autoincrement key. NOT NULL columns have no
        // default, so every insert must give each of them a value; vodPic, localPath, errorCode,
        // errorMessage, tempDirPath, networkType and lastErrorTime may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `download_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vodId` INTEGER NOT NULL, `vodName` TEXT NOT NULL, `vodPic` TEXT, `episodeName` TEXT NOT NULL, `episodeUrl` TEXT NOT NULL, `playSourceId` TEXT NOT NULL, `playSourceName` TEXT NOT NULL, `status` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `localPath` TEXT, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `errorCode` INTEGER, `errorMessage` TEXT, `tempDirPath` TEXT, `retryCount` INTEGER NOT NULL, `estimatedSize` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `networkType` TEXT, `autoResume` INTEGER NOT NULL, `lastErrorTime` INTEGER, `actualDuration` REAL NOT NULL, `played` INTEGER NOT NULL)");
        // downloaded_vods has 13 columns; besides id, only vodId, vodName, episodeCount and
        // createTime are required. vodId has no unique index, so the table accepts several rows
        // with the same vodId.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `downloaded_vods` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vodId` INTEGER NOT NULL, `vodName` TEXT NOT NULL, `vodPic` TEXT, `episodeCount` INTEGER NOT NULL, `localCoverPath` TEXT, `vodClass` TEXT, `vodArea` TEXT, `vodYear` TEXT, `vodDirector` TEXT, `vodActor` TEXT, `vodContent` TEXT, `createTime` INTEGER NOT NULL)");
        // watch_history has 8 columns, with progress, duration and lastWatchTime as required
        // integers; vodId carries no unique index here either.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `watch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vodId` INTEGER NOT NULL, `vodName` TEXT NOT NULL, `vodPic` TEXT, `episodeName` TEXT NOT NULL, `progress` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `lastWatchTime` INTEGER NOT NULL)");
        // favorites has 5 columns, and only vodPic may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `favorites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vodId` INTEGER NOT NULL, `vodName` TEXT NOT NULL, `vodPic` TEXT, `addTime` INTEGER NOT NULL)");
        // music_download_tasks has 21 columns. musicId, canonicalId and the other identity columns
        // are TEXT, not INTEGER. downloadUrl, coverUrl, localPath, artistId, albumId and lyric may
        // be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `music_download_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `musicId` TEXT NOT NULL, `musicName` TEXT NOT NULL, `artistName` TEXT NOT NULL, `albumName` TEXT NOT NULL, `source` TEXT NOT NULL, `brType` TEXT NOT NULL, `duration` INTEGER NOT NULL, `status` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `localPath` TEXT, `fileSize` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `downloadUrl` TEXT, `coverUrl` TEXT, `artistId` TEXT, `albumId` TEXT, `lyric` TEXT, `canonicalId` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL)");
        // music_settings holds key/value text pairs. The unique index below allows at most one row
        // per key, so a second insert with an existing key breaks the constraint unless the insert
        // says how to resolve the conflict.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `music_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` TEXT NOT NULL)");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_music_settings_key` ON `music_settings` (`key`)");
        // room_master_table is Room's own bookkeeping table, not an entity. INSERT OR REPLACE on
        // one fixed id keeps exactly one row holding the identity hash, which later opens compare
        // against.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '35fd55eb99ec9580db3c88aaa08fd4a2')");
      }

      // Drops the six entity tables, which also removes their indices; room_master_table is left
      // alone. Room calls this before createAllTables when it rebuilds the file destructively.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `download_tasks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `downloaded_vods`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `watch_history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `favorites`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `music_download_tasks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `music_settings`");
      }

      // No rows are seeded when the file is first created.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts table tracking on each open, so queries observing these tables rerun after
        // writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes the triggers Room keeps for FTS content tables before migrations run; no entity
        // here is an FTS table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the tables one at a time against the live file, in the order declared, and returns
      // at the first mismatch with an expected/found message naming the table and entity. Room
      // then refuses to open the database. Room runs this check when it must verify the schema,
      // for example after a migration.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Holds the expected columns, keyed by name. Each Column gives the name, the declared
        // type, whether it is NOT NULL, its position in the primary key (1 for id, 0 for every
        // other column) and no default value. The map's capacity equals the column count, 24.
        final Map<String, TableInfo.Column> _columnsDownloadTasks = new HashMap<String, TableInfo.Column>(24);
        _columnsDownloadTasks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("vodId", new TableInfo.Column("vodId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("vodName", new TableInfo.Column("vodName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // vodPic is false here because its CREATE clause has no NOT NULL; changing either side
        // alone makes validation fail.
        _columnsDownloadTasks.put("vodPic", new TableInfo.Column("vodPic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("episodeName", new TableInfo.Column("episodeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("episodeUrl", new TableInfo.Column("episodeUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("playSourceId", new TableInfo.Column("playSourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("playSourceName", new TableInfo.Column("playSourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("tempDirPath", new TableInfo.Column("tempDirPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("estimatedSize", new TableInfo.Column("estimatedSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("networkType", new TableInfo.Column("networkType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("autoResume", new TableInfo.Column("autoResume", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("lastErrorTime", new TableInfo.Column("lastErrorTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // actualDuration is the only REAL column in this table; a live table declaring it INTEGER
        // is reported as a mismatch.
        _columnsDownloadTasks.put("actualDuration", new TableInfo.Column("actualDuration", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadTasks.put("played", new TableInfo.Column("played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets say the expected table has no foreign keys and no indices.
        final Set<TableInfo.ForeignKey> _foreignKeysDownloadTasks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDownloadTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadTasks = new TableInfo("download_tasks", _columnsDownloadTasks, _foreignKeysDownloadTasks, _indicesDownloadTasks);
        // Reads the live table's columns, foreign keys and indices from the connection; a missing
        // table has no columns and so cannot match.
        final TableInfo _existingDownloadTasks = TableInfo.read(connection, "download_tasks");
        // Equality compares table name, columns, foreign keys and indices, so one extra, missing
        // or differently typed column in the live table is enough to fail.
        if (!_infoDownloadTasks.equals(_existingDownloadTasks)) {
          // The message lists the expected and found descriptions, so the differing column can be
          // read from the exception Room throws.
          return new RoomOpenDelegate.ValidationResult(false, "download_tasks(com.evdanex.video.data.db.entity.DownloadTaskEntity).\n"
              + " Expected:\n" + _infoDownloadTasks + "\n"
              + " Found:\n" + _existingDownloadTasks);
        }
        // Checks downloaded_vods, with capacity 13; its required columns must match the NOT NULL
        // clauses of its CREATE statement one for one.
        final Map<String, TableInfo.Column> _columnsDownloadedVods = new HashMap<String, TableInfo.Column>(13);
        _columnsDownloadedVods.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodId", new TableInfo.Column("vodId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodName", new TableInfo.Column("vodName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodPic", new TableInfo.Column("vodPic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("episodeCount", new TableInfo.Column("episodeCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("localCoverPath", new TableInfo.Column("localCoverPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodClass", new TableInfo.Column("vodClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodArea", new TableInfo.Column("vodArea", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodYear", new TableInfo.Column("vodYear", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodDirector", new TableInfo.Column("vodDirector", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodActor", new TableInfo.Column("vodActor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("vodContent", new TableInfo.Column("vodContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedVods.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDownloadedVods = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDownloadedVods = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadedVods = new TableInfo("downloaded_vods", _columnsDownloadedVods, _foreignKeysDownloadedVods, _indicesDownloadedVods);
        final TableInfo _existingDownloadedVods = TableInfo.read(connection, "downloaded_vods");
        if (!_infoDownloadedVods.equals(_existingDownloadedVods)) {
          return new RoomOpenDelegate.ValidationResult(false, "downloaded_vods(com.evdanex.video.data.db.entity.DownloadedVodEntity).\n"
              + " Expected:\n" + _infoDownloadedVods + "\n"
              + " Found:\n" + _existingDownloadedVods);
        }
        // Checks watch_history, 8 columns, again with id as the only key column.
        final Map<String, TableInfo.Column> _columnsWatchHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsWatchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("vodId", new TableInfo.Column("vodId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("vodName", new TableInfo.Column("vodName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("vodPic", new TableInfo.Column("vodPic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("episodeName", new TableInfo.Column("episodeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchHistory.put("lastWatchTime", new TableInfo.Column("lastWatchTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysWatchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesWatchHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchHistory = new TableInfo("watch_history", _columnsWatchHistory, _foreignKeysWatchHistory, _indicesWatchHistory);
        final TableInfo _existingWatchHistory = TableInfo.read(connection, "watch_history");
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return new RoomOpenDelegate.ValidationResult(false, "watch_history(com.evdanex.video.data.db.entity.WatchHistoryEntity).\n"
              + " Expected:\n" + _infoWatchHistory + "\n"
              + " Found:\n" + _existingWatchHistory);
        }
        // Checks favorites, 5 columns, all required except vodPic.
        final Map<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(5);
        _columnsFavorites.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("vodId", new TableInfo.Column("vodId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("vodName", new TableInfo.Column("vodName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("vodPic", new TableInfo.Column("vodPic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFavorites = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesFavorites = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavorites = new TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
        final TableInfo _existingFavorites = TableInfo.read(connection, "favorites");
        if (!_infoFavorites.equals(_existingFavorites)) {
          return new RoomOpenDelegate.ValidationResult(false, "favorites(com.evdanex.video.data.db.entity.FavoriteEntity).\n"
              + " Expected:\n" + _infoFavorites + "\n"
              + " Found:\n" + _existingFavorites);
        }
        // Checks music_download_tasks, 21 columns; musicId and canonicalId are required TEXT, so a
        // live table that allows null in either fails the comparison.
        final Map<String, TableInfo.Column> _columnsMusicDownloadTasks = new HashMap<String, TableInfo.Column>(21);
        _columnsMusicDownloadTasks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("musicId", new TableInfo.Column("musicId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("musicName", new TableInfo.Column("musicName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("artistName", new TableInfo.Column("artistName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("albumName", new TableInfo.Column("albumName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("brType", new TableInfo.Column("brType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("artistId", new TableInfo.Column("artistId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("albumId", new TableInfo.Column("albumId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("lyric", new TableInfo.Column("lyric", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicDownloadTasks.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMusicDownloadTasks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMusicDownloadTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMusicDownloadTasks = new TableInfo("music_download_tasks", _columnsMusicDownloadTasks, _foreignKeysMusicDownloadTasks, _indicesMusicDownloadTasks);
        final TableInfo _existingMusicDownloadTasks = TableInfo.read(connection, "music_download_tasks");
        if (!_infoMusicDownloadTasks.equals(_existingMusicDownloadTasks)) {
          return new RoomOpenDelegate.ValidationResult(false, "music_download_tasks(com.evdanex.video.data.db.entity.MusicDownloadTaskEntity).\n"
              + " Expected:\n" + _infoMusicDownloadTasks + "\n"
              + " Found:\n" + _existingMusicDownloadTasks);
        }
        // Checks music_settings, 3 columns; unlike the other tables, it also expects one index.
        final Map<String, TableInfo.Column> _columnsMusicSettings = new HashMap<String, TableInfo.Column>(3);
        _columnsMusicSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicSettings.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusicSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMusicSettings = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMusicSettings = new HashSet<TableInfo.Index>(1);
        // The expected index is unique, on key alone, ascending, and named as in the CREATE INDEX
        // statement. A live table without it, or with a non-unique index of that name, fails
        // validation.
        _indicesMusicSettings.add(new TableInfo.Index("index_music_settings_key", true, Arrays.asList("key"), Arrays.asList("ASC")));
        final TableInfo _infoMusicSettings = new TableInfo("music_settings", _columnsMusicSettings, _foreignKeysMusicSettings, _indicesMusicSettings);
        final TableInfo _existingMusicSettings = TableInfo.read(connection, "music_settings");
        if (!_infoMusicSettings.equals(_existingMusicSettings)) {
          return new RoomOpenDelegate.ValidationResult(false, "music_settings(com.evdanex.video.data.db.entity.MusicSettingsEntity).\n"
              + " Expected:\n" + _infoMusicSettings + "\n"
              + " Found:\n" + _existingMusicSettings);
        }
        // Reached only when all six tables matched; the null message means no error.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so the tracker watches exactly the six entity tables
    // named below; a table left out of this list would not notify its observers after writes.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_tasks", "downloaded_vods", "watch_history", "favorites", "music_download_tasks", "music_settings");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row from the six tables but keeps the tables, the index and room_master_table.
    // false tells Room that no table has foreign keys, so it need not relax foreign-key checks
    // first. Room rejects this call on the main thread.
    super.performClear(false, "download_tasks", "downloaded_vods", "watch_history", "favorites", "music_download_tasks", "music_settings");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs; Room checks this
    // against converter instances added through the builder, and getDatabase adds none.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadTaskDao.class, DownloadTaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DownloadedVodDao.class, DownloadedVodDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchHistoryDao.class, WatchHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MusicDownloadTaskDao.class, MusicDownloadTaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MusicSettingsDao.class, MusicSettingsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs and, below, no auto-migrations, since the schema has only
    // version 1.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // The fast path returns the cached DAO without locking. Otherwise the check is repeated inside
  // synchronized(this), so two threads racing here build only one DownloadTaskDao_Impl, bound to
  // this database.
  @Override
  public DownloadTaskDao downloadTaskDao() {
    if (_downloadTaskDao != null) {
      return _downloadTaskDao;
    } else {
      synchronized(this) {
        if(_downloadTaskDao == null) {
          _downloadTaskDao = new DownloadTaskDao_Impl(this);
        }
        return _downloadTaskDao;
      }
    }
  }

  // DownloadedVodDao uses the same locked, lazy creation. The lock is the database object itself,
  // shared by all six accessors, so creating one DAO briefly blocks creation of the others.
  @Override
  public DownloadedVodDao downloadedVodDao() {
    if (_downloadedVodDao != null) {
      return _downloadedVodDao;
    } else {
      synchronized(this) {
        if(_downloadedVodDao == null) {
          _downloadedVodDao = new DownloadedVodDao_Impl(this);
        }
        return _downloadedVodDao;
      }
    }
  }

  // WatchHistoryDao follows the same pattern; once set, the field is never reset, so every caller
  // gets the same instance.
  @Override
  public WatchHistoryDao watchHistoryDao() {
    if (_watchHistoryDao != null) {
      return _watchHistoryDao;
    } else {
      synchronized(this) {
        if(_watchHistoryDao == null) {
          _watchHistoryDao = new WatchHistoryDao_Impl(this);
        }
        return _watchHistoryDao;
      }
    }
  }

  // FavoriteDao is cached after the first call, like the others.
  @Override
  public FavoriteDao favoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  // MusicDownloadTaskDao is built under the database lock on first request and reused afterwards.
  @Override
  public MusicDownloadTaskDao musicDownloadTaskDao() {
    if (_musicDownloadTaskDao != null) {
      return _musicDownloadTaskDao;
    } else {
      synchronized(this) {
        if(_musicDownloadTaskDao == null) {
          _musicDownloadTaskDao = new MusicDownloadTaskDao_Impl(this);
        }
        return _musicDownloadTaskDao;
      }
    }
  }

  // MusicSettingsDao uses the same double-checked creation, and the returned DAO works on this
  // database instance, the one getDatabase keeps.
  @Override
  public MusicSettingsDao musicSettingsDao() {
    if (_musicSettingsDao != null) {
      return _musicSettingsDao;
    } else {
      synchronized(this) {
        if(_musicSettingsDao == null) {
          _musicSettingsDao = new MusicSettingsDao_Impl(this);
        }
        return _musicSettingsDao;
      }
    }
  }
}
