/*
 * Stores and reads download tasks for MusicDownloadTaskEntity in the music_download_tasks table
 * through one RoomDatabase. Whole-entity insert, update and delete go through three statement
 * adapters built in the constructor, which bind the entity's 21 fields by position. The narrower
 * updates and deletes prepare their own SQL. Writes run via DBUtil.performSuspending as
 * non-read-only transactions, one-shot lookups run read-only outside a transaction, and list
 * queries return Flows from FlowUtil.createFlow that re-run when the table changes. Each read
 * turns a row back into an entity by finding every column's index by name and mapping SQL NULL
 * text to Java null.
 */
package com.evdanex.video.data.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every public method hands a lambda that owns one prepared statement or adapter call to DBUtil or
 * FlowUtil together with __db. The class holds only final fields set in the constructor, so
 * nothing in it changes between calls.
 */
@SuppressWarnings({"unchecked", "deprecation", "this-escape"})
public final class MusicDownloadTaskDao_Impl implements MusicDownloadTaskDao {
  // Handle that every method passes to DBUtil or FlowUtil. Those helpers take connections from it
  // and, for the Flow queries, watch the table names listed there, so writes made through this
  // same database wake the observers.
  private final RoomDatabase __db;

  // Adapter behind insert: binds all 21 entity fields into an INSERT OR REPLACE and reports the
  // row id of the written row.
  private final EntityInsertAdapter<MusicDownloadTaskEntity> __insertAdapterOfMusicDownloadTaskEntity;

  // Adapter behind delete: binds only the entity's id, so the remaining fields of the passed
  // entity play no part in choosing the row.
  private final EntityDeleteOrUpdateAdapter<MusicDownloadTaskEntity> __deleteAdapterOfMusicDownloadTaskEntity;

  // Adapter behind update: binds the same 21 fields as the insert adapter, then binds the id a
  // second time for the WHERE clause, giving 22 parameters.
  private final EntityDeleteOrUpdateAdapter<MusicDownloadTaskEntity> __updateAdapterOfMusicDownloadTaskEntity;

  // Creates the three adapters once per DAO instance. Each adapter pairs a createQuery string with
  // a bind method whose parameter positions must match that string's placeholders one for one. The
  // insert and update adapters also share the table's column order, so adding or moving a column
  // means editing both bind methods and both SQL strings together.
  public MusicDownloadTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMusicDownloadTaskEntity = new EntityInsertAdapter<MusicDownloadTaskEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MusicDownloadTaskEntity entity) {
        // Position 1 is the id column, and positions 2 to 21 follow the column list in createQuery
        // below. The index passed to each bind call is what ties a field to its column, not the
        // field's name.
        statement.bindLong(1, entity.getId());
        // bindText needs a real string, so each nullable text field is bound as SQL NULL when its
        // getter returns null. This branch repeats for every String field bound below, including
        // musicName, localPath, lyric and canonicalId.
        if (entity.getMusicId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMusicId());
        }
        if (entity.getMusicName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMusicName());
        }
        if (entity.getArtistName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getArtistName());
        }
        if (entity.getAlbumName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAlbumName());
        }
        if (entity.getSource() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSource());
        }
        if (entity.getBrType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getBrType());
        }
        // Duration, status and progress come from int getters and are widened to long for
        // bindLong. They have no null branch because the getters return primitives.
        statement.bindLong(8, entity.getDuration());
        statement.bindLong(9, entity.getStatus());
        statement.bindLong(10, entity.getProgress());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        // fileSize and downloadedBytes are bound as 64-bit values without narrowing, so byte
        // counts past the int range are stored exactly.
        statement.bindLong(12, entity.getFileSize());
        statement.bindLong(13, entity.getDownloadedBytes());
        if (entity.getDownloadUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getDownloadUrl());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getCoverUrl());
        }
        if (entity.getArtistId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getArtistId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAlbumId());
        }
        // lyric is bound like the other text fields. Insert and update write it along with the
        // full row, while updateLyric changes it alone.
        if (entity.getLyric() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getLyric());
        }
        // canonicalId is the column that getCompletedByCanonicalId and
        // getDownloadedPathByCanonicalId filter on. Storing it as NULL here means those lookups
        // cannot find this row.
        if (entity.getCanonicalId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getCanonicalId());
        }
        // createTime and updateTime are written exactly as the entity carries them. Nothing in
        // this adapter stamps the current time, so the caller must set them before insert.
        statement.bindLong(20, entity.getCreateTime());
        statement.bindLong(21, entity.getUpdateTime());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets the database choose the key. An
        // entity with id 0 becomes a new row whose generated id insertAndReturnId reports, while
        // an entity with id 42 is written as id 42. OR REPLACE means that a conflicting existing
        // row, such as one already holding id 42, is deleted and replaced instead of the insert
        // failing.
        return "INSERT OR REPLACE INTO `music_download_tasks` (`id`,`musicId`,`musicName`,`artistName`,`albumName`,`source`,`brType`,`duration`,`status`,`progress`,`localPath`,`fileSize`,`downloadedBytes`,`downloadUrl`,`coverUrl`,`artistId`,`albumId`,`lyric`,`canonicalId`,`createTime`,`updateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__deleteAdapterOfMusicDownloadTaskEntity = new EntityDeleteOrUpdateAdapter<MusicDownloadTaskEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MusicDownloadTaskEntity entity) {
        // Only the key is bound. An entity whose id matches no row deletes nothing and raises no
        // error, because delete drops handle's affected-row count.
        statement.bindLong(1, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `music_download_tasks` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfMusicDownloadTaskEntity = new EntityDeleteOrUpdateAdapter<MusicDownloadTaskEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MusicDownloadTaskEntity entity) {
        // The SET list includes id itself, so position 1 writes the id back with the same value
        // that position 22 matches on. Changing the entity's id between read and update therefore
        // targets a different row rather than renaming the old one.
        statement.bindLong(1, entity.getId());
        if (entity.getMusicId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getMusicId());
        }
        if (entity.getMusicName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMusicName());
        }
        if (entity.getArtistName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getArtistName());
        }
        if (entity.getAlbumName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAlbumName());
        }
        if (entity.getSource() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getSource());
        }
        if (entity.getBrType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getBrType());
        }
        // From here to position 21 the update mirrors the insert adapter's bind order. Only the
        // final WHERE parameter at position 22 is extra.
        statement.bindLong(8, entity.getDuration());
        statement.bindLong(9, entity.getStatus());
        statement.bindLong(10, entity.getProgress());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        statement.bindLong(12, entity.getFileSize());
        statement.bindLong(13, entity.getDownloadedBytes());
        if (entity.getDownloadUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getDownloadUrl());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getCoverUrl());
        }
        if (entity.getArtistId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getArtistId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getAlbumId());
        }
        if (entity.getLyric() == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.getLyric());
        }
        if (entity.getCanonicalId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.getCanonicalId());
        }
        statement.bindLong(20, entity.getCreateTime());
        statement.bindLong(21, entity.getUpdateTime());
        // Position 22 fills the WHERE placeholder. If no row has that id, the UPDATE matches
        // nothing and update still completes normally.
        statement.bindLong(22, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and undo its change. Update
        // therefore reports the error instead of replacing another row, as the insert path's OR
        // REPLACE would.
        return "UPDATE OR ABORT `music_download_tasks` SET `id` = ?,`musicId` = ?,`musicName` = ?,`artistName` = ?,`albumName` = ?,`source` = ?,`brType` = ?,`duration` = ?,`status` = ?,`progress` = ?,`localPath` = ?,`fileSize` = ?,`downloadedBytes` = ?,`downloadUrl` = ?,`coverUrl` = ?,`artistId` = ?,`albumId` = ?,`lyric` = ?,`canonicalId` = ?,`createTime` = ?,`updateTime` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public Object insert(final MusicDownloadTaskEntity task, final Continuation<? super Long> $completion) {
    // The flags mark the work as not read-only and run it inside a transaction. Because the Java
    // view of a suspend function returns Object, the value is either the inserted row id or the
    // coroutine-suspended marker, with the real id delivered through $completion.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Returns the row id of the written row: the generated id when the entity's id was 0, or the
      // entity's own id otherwise.
      return __insertAdapterOfMusicDownloadTaskEntity.insertAndReturnId(_connection, task);
    }, $completion);
  }

  @Override
  public Object delete(final MusicDownloadTaskEntity task, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle executes the DELETE bound to task.getId(). Its count of removed rows is ignored and
      // Unit is returned, so callers cannot tell whether any row matched.
      __deleteAdapterOfMusicDownloadTaskEntity.handle(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object update(final MusicDownloadTaskEntity task, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Runs the full-row UPDATE for task. Like delete, it discards the affected-row count, so
      // updating an entity that was never inserted is a silent no-op.
      __updateAdapterOfMusicDownloadTaskEntity.handle(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getAll() {
    // Rows come newest createTime first. Rows with equal createTime have no defined order between
    // them, because no second sort key is given.
    final String _sql = "SELECT * FROM music_download_tasks ORDER BY createTime DESC";
    // false means the query is not wrapped in a transaction. The one-entry table array is what
    // FlowUtil watches, so every committed write to music_download_tasks through this database
    // makes the Flow re-run this lambda and emit a fresh list.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      // A new statement is prepared on each run of the lambda and closed in the finally block, so
      // nothing is held open between emissions.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // SELECT * returns columns in table order, so each index is found by name before any value
        // is read. If a column were missing from the table, getColumnIndexOrThrow fails here
        // instead of letting later reads pull values from the wrong column.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // A new list is built for every emission, so this code never changes a list after handing
        // it to a collector.
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        // step returns true once per row and false when the rows run out. An empty table gives an
        // empty list, never null.
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          // id is read directly with getLong because it maps to a primitive long. A NULL here
          // would read as 0 under SQLite's conversion rules.
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          // isNull is checked before getText so that a NULL column yields a Java null field rather
          // than a string. The same check guards each text column read below.
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          // The integer columns are read as long and narrowed with a Java cast, which keeps the
          // low 32 bits. Every value this DAO writes to duration, status and progress comes from
          // an int, so those values fit.
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          // fileSize and downloadedBytes stay 64-bit on the way back, matching how the adapters
          // bind them.
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          // The timestamps are returned as stored, so the ORDER BY createTime above compares
          // exactly these values.
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          // Arguments are positional and many share the String type. If the entity constructor's
          // parameter order changes, this call must change with it, or values land in the wrong
          // fields without any compile error. The same holds for every row-to-entity construction
          // in this class.
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        // The list is returned only after the loop finishes, so a collector receives each emission
        // as a complete list.
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or step throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getById(final long id, final Continuation<? super MusicDownloadTaskEntity> $completion) {
    // LIMIT 1 caps the result at a single row, which getById returns as one entity rather than as
    // a list.
    final String _sql = "SELECT * FROM music_download_tasks WHERE id = ? LIMIT 1";
    // The flags here are the reverse of the write methods: read-only, and no transaction. The
    // result is a single snapshot, not a Flow, so later changes to the row are not reported to the
    // caller.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      // The statement is prepared inside the lambda, on the connection that performSuspending
      // supplies, and does not outlive this call.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is bound to the only placeholder. Parameter indexes in SQLite statements start at
        // 1.
        _stmt.bindLong(_argIndex, id);
        // Column indexes are resolved again on every call because the statement is prepared per
        // call. The lookup and the mapping below follow the same pattern as getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // _result is final and assigned in exactly one branch, either to the mapped entity or to
        // null.
        final MusicDownloadTaskEntity _result;
        // A single step is enough because of LIMIT 1. When it returns false, no row has this id.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          // Builds the entity from the one matched row, in the same field order used by the list
          // queries.
          _result = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
        } else {
          // No match gives null rather than an exception, so callers must handle a missing task.
          _result = null;
        }
        // Returning from inside the try still runs the finally block, so the statement is closed
        // before the value reaches the caller.
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getByStatus(final int status) {
    // Only rows whose status equals the bound value are returned, newest createTime first.
    final String _sql = "SELECT * FROM music_download_tasks WHERE status = ? ORDER BY createTime DESC";
    // Although the filter is on status, FlowUtil watches the whole table. A write to any row, even
    // one outside this status, triggers a re-query.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // status is bound on each run. The lambda captures the final parameter, so every re-query
        // of this Flow uses the same status value.
        _stmt.bindLong(_argIndex, status);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // The result starts empty, so a status that no row has yields an empty list on each
        // emission.
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        // Rows are mapped exactly as in getAll; only the WHERE clause and the bound status differ.
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getByStatuses(final List<Integer> statuses) {
    // The SQL is assembled here, before the Flow is created, because the IN list needs one
    // placeholder per element of statuses. That count cannot be passed as a single parameter.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM music_download_tasks WHERE status IN (");
    // The placeholder count is taken from statuses.size() at this moment. The bind loop below
    // walks the same list on every re-query and must produce exactly this many values.
    final int _inputSize = statuses.size();
    // appendPlaceholders writes comma-separated question marks. For statuses [1, 6], the finished
    // SQL reads WHERE status IN (?,?), and the loop binds 1 at index 1 and 6 at index 2. With an
    // empty list nothing is appended, and SQLite treats IN () as matching no rows, so the Flow
    // emits empty lists.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY createTime DESC");
    final String _sql = _stringBuilder.toString();
    // The Flow captures both the finished SQL string and the statuses list. The string stays
    // fixed, while each re-query binds whatever elements the list holds at that time.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // _argIndex starts at 1 and advances once per element, keeping bind positions aligned with
        // the placeholders in list order.
        for (Integer _item_1 : statuses) {
          // A null element is bound as SQL NULL. status IN (NULL) is never true, so that element
          // adds no rows, though it still uses up a placeholder.
          if (_item_1 == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item_1);
          }
          _argIndex++;
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        while (_stmt.step()) {
          // The separate names _item_1 and _item_2 keep the bind-loop element and the entity built
          // for each row apart within the same lambda.
          final MusicDownloadTaskEntity _item_2;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item_2 = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item_2);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getActiveTasks() {
    // The status set is fixed in the SQL, so nothing is bound. Values 5, 9 and 10 also appear in
    // getRecoverableTasks, so a task with one of those statuses is emitted by both Flows.
    final String _sql = "SELECT * FROM music_download_tasks WHERE status IN (1, 2, 3, 4, 5, 9, 10) ORDER BY createTime DESC";
    // Because the Flow re-runs on each table change, a task that moves to a status outside the set
    // drops out of the next emission.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          // Status is narrowed to int like the other integer columns. Every row reaching this
          // point has one of the seven values in the IN list.
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getCompletedTasks() {
    // Status 6 is the value that deleteCompleted removes and that both canonicalId lookups
    // require. At any moment, the rows seen here are the same rows deleteCompleted would delete.
    final String _sql = "SELECT * FROM music_download_tasks WHERE status = 6 ORDER BY createTime DESC";
    // Any change to the table causes this query to run again, including a status change made by
    // updateStatus, updateProgress, updateCompleted or updateError.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // An empty list is emitted when no row has status 6.
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Flow<List<MusicDownloadTaskEntity>> getRecoverableTasks() {
    // Covers statuses 5, 7, 9 and 10. Value 7 is the one that getActiveTasks does not include, and
    // 6 is in neither set.
    final String _sql = "SELECT * FROM music_download_tasks WHERE status IN (5, 7, 9, 10) ORDER BY createTime DESC";
    // Like the other list queries, it reads outside a transaction and re-runs when any row of the
    // table changes.
    return FlowUtil.createFlow(__db, false, new String[] {"music_download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        // Rows are mapped the same way as in the other list queries, and the result order is
        // newest createTime first.
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByMusicId(final String musicId,
      final Continuation<? super MusicDownloadTaskEntity> $completion) {
    // Finds a task by musicId. There is no ORDER BY, so if several rows share the same musicId,
    // the row returned is whichever the database reaches first, not a chosen one.
    final String _sql = "SELECT * FROM music_download_tasks WHERE musicId = ? LIMIT 1";
    // Read-only and outside a transaction, as in getById; the result arrives through $completion.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null musicId is bound as SQL NULL, and musicId = NULL is never true in SQL. A null
        // argument therefore always yields a null result, even if rows with a NULL musicId exist.
        if (musicId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, musicId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final MusicDownloadTaskEntity _result;
        // One step suffices because of LIMIT 1, and the entity is built only when a row exists.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _result = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
        } else {
          // With no matching musicId, the method returns null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getCompletedByCanonicalId(final String canonicalId,
      final Continuation<? super MusicDownloadTaskEntity> $completion) {
    // Requires both the canonicalId and status 6, so a task with this canonicalId in any other
    // status is ignored. Several matching rows still yield just one, with no ORDER BY to decide
    // which.
    final String _sql = "SELECT * FROM music_download_tasks WHERE canonicalId = ? AND status = 6 LIMIT 1";
    // Like the other single lookups, this is a read-only call outside a transaction that returns
    // one entity or null.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in getByMusicId, a null canonicalId can never match, because canonicalId = NULL is
        // never true.
        if (canonicalId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, canonicalId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final MusicDownloadTaskEntity _result;
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _result = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
        } else {
          // null covers two cases: no task has this canonicalId, or a task has it but is not in
          // status 6.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getDownloadedPathByCanonicalId(final String canonicalId,
      final Continuation<? super MusicDownloadTaskEntity> $completion) {
    // Adds localPath IS NOT NULL to the getCompletedByCanonicalId filter. Despite the method name,
    // it returns the whole entity, and any entity it returns has a non-null localPath.
    final String _sql = "SELECT * FROM music_download_tasks WHERE canonicalId = ? AND status = 6 AND localPath IS NOT NULL LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null canonicalId is bound as NULL and therefore matches nothing.
        if (canonicalId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, canonicalId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final MusicDownloadTaskEntity _result;
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          // This NULL branch is never taken for a returned row, since the WHERE clause already
          // excludes NULL localPath. The mapping matches the other lookups.
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _result = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getAllOnce(
      final Continuation<? super List<MusicDownloadTaskEntity>> $completion) {
    // Reads every row with no ORDER BY, so callers must not rely on the order of the returned
    // list.
    final String _sql = "SELECT * FROM music_download_tasks";
    // A one-time, read-only snapshot. Unlike getAll, it returns a plain list through $completion
    // and does not follow later changes.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      // The statement is prepared and closed within this call, as in the Flow queries, but it runs
      // only once.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMusicId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicId");
        final int _columnIndexOfMusicName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "musicName");
        final int _columnIndexOfArtistName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistName");
        final int _columnIndexOfAlbumName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumName");
        final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
        final int _columnIndexOfBrType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "brType");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfDownloadUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadUrl");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coverUrl");
        final int _columnIndexOfArtistId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artistId");
        final int _columnIndexOfAlbumId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "albumId");
        final int _columnIndexOfLyric = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lyric");
        final int _columnIndexOfCanonicalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalId");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // An empty table produces an empty list.
        final List<MusicDownloadTaskEntity> _result = new ArrayList<MusicDownloadTaskEntity>();
        while (_stmt.step()) {
          final MusicDownloadTaskEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpMusicId;
          if (_stmt.isNull(_columnIndexOfMusicId)) {
            _tmpMusicId = null;
          } else {
            _tmpMusicId = _stmt.getText(_columnIndexOfMusicId);
          }
          final String _tmpMusicName;
          if (_stmt.isNull(_columnIndexOfMusicName)) {
            _tmpMusicName = null;
          } else {
            _tmpMusicName = _stmt.getText(_columnIndexOfMusicName);
          }
          final String _tmpArtistName;
          if (_stmt.isNull(_columnIndexOfArtistName)) {
            _tmpArtistName = null;
          } else {
            _tmpArtistName = _stmt.getText(_columnIndexOfArtistName);
          }
          final String _tmpAlbumName;
          if (_stmt.isNull(_columnIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _stmt.getText(_columnIndexOfAlbumName);
          }
          final String _tmpSource;
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource);
          }
          final String _tmpBrType;
          if (_stmt.isNull(_columnIndexOfBrType)) {
            _tmpBrType = null;
          } else {
            _tmpBrType = _stmt.getText(_columnIndexOfBrType);
          }
          final int _tmpDuration;
          _tmpDuration = (int) (_stmt.getLong(_columnIndexOfDuration));
          final int _tmpStatus;
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpFileSize;
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpDownloadUrl;
          if (_stmt.isNull(_columnIndexOfDownloadUrl)) {
            _tmpDownloadUrl = null;
          } else {
            _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final String _tmpArtistId;
          if (_stmt.isNull(_columnIndexOfArtistId)) {
            _tmpArtistId = null;
          } else {
            _tmpArtistId = _stmt.getText(_columnIndexOfArtistId);
          }
          final String _tmpAlbumId;
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null;
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId);
          }
          final String _tmpLyric;
          if (_stmt.isNull(_columnIndexOfLyric)) {
            _tmpLyric = null;
          } else {
            _tmpLyric = _stmt.getText(_columnIndexOfLyric);
          }
          final String _tmpCanonicalId;
          if (_stmt.isNull(_columnIndexOfCanonicalId)) {
            _tmpCanonicalId = null;
          } else {
            _tmpCanonicalId = _stmt.getText(_columnIndexOfCanonicalId);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new MusicDownloadTaskEntity(_tmpId,_tmpMusicId,_tmpMusicName,_tmpArtistName,_tmpAlbumName,_tmpSource,_tmpBrType,_tmpDuration,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpFileSize,_tmpDownloadedBytes,_tmpDownloadUrl,_tmpCoverUrl,_tmpArtistId,_tmpAlbumId,_tmpLyric,_tmpCanonicalId,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateCanonicalId(final long id, final String canonicalId, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Changes only canonicalId and updateTime; every other column, status included, keeps its
    // value. If no row has this id, nothing changes and no error is raised.
    final String _sql = "UPDATE music_download_tasks SET canonicalId = ?, updateTime = ? WHERE id = ?";
    // Like every write here, it runs as a non-read-only transaction, and its commit is what makes
    // the open Flow queries re-run.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null canonicalId is stored as SQL NULL, clearing the value. The lookups by canonicalId
        // can then no longer find this row.
        if (canonicalId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, canonicalId);
        }
        // Indexes are set explicitly to follow the placeholders in order: 1 for canonicalId, 2 for
        // updateTime, 3 for the WHERE id.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // One step executes the UPDATE. The statement returns no rows, and the number of rows
        // changed is not reported back.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    // Removes the task with the given id. An unknown id deletes nothing and still returns Unit.
    final String _sql = "DELETE FROM music_download_tasks WHERE id = ?";
    // Runs in a write transaction, so Flow collectors see the row gone in their next emission.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // The delete's row count is not read, so deleteById cannot tell its caller whether the id
        // existed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteCompleted(final Continuation<? super Unit> $completion) {
    // Deletes every row in status 6 at once, the same rows that getCompletedTasks lists; rows in
    // other statuses are left in place.
    final String _sql = "DELETE FROM music_download_tasks WHERE status = 6";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // There are no parameters to bind, so the statement is stepped directly.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Empties the table in one statement inside a transaction. Every open Flow query then re-runs
    // and emits an empty list.
    final String _sql = "DELETE FROM music_download_tasks";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateStatus(final long id, final int status, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Sets only status and updateTime; progress, downloadedBytes and localPath stay as they were.
    final String _sql = "UPDATE music_download_tasks SET status = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Parameters bind in placeholder order: status at 1, updateTime at 2, id at 3.
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // The single step applies the change. An unknown id leaves the table unchanged, without
        // error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateProgress(final long id, final int status, final int progress,
      final long downloadedBytes, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Writes status, progress, downloadedBytes and updateTime in one statement within one
    // transaction, so the four values change together.
    final String _sql = "UPDATE music_download_tasks SET status = ?, progress = ?, downloadedBytes = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // For example, status 2, progress 40 and downloadedBytes 4000000 bind at indexes 1 to 3,
        // with updateTime at 4 and the id at 5. progress is stored as given; nothing here checks
        // it against a 0 to 100 range.
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, downloadedBytes);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, id);
        // After this step commits, getByStatus and the other Flow queries re-run and see the new
        // progress.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateCompleted(final long id, final int status, final String localPath,
      final long updateTime, final Continuation<? super Unit> $completion) {
    // progress is fixed at 100 in the SQL while status comes from the caller, so this sets
    // progress to 100 whatever status is passed. downloadedBytes is not touched.
    final String _sql = "UPDATE music_download_tasks SET status = ?, progress = 100, localPath = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        // A null localPath is stored as NULL, and getDownloadedPathByCanonicalId then skips that
        // row even if its status is 6.
        if (localPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, localPath);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        // After this commit, getCompletedTasks includes the row only if the status passed was 6.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateError(final long id, final int status, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Runs the same statement as updateStatus, changing only status and updateTime; progress and
    // downloadedBytes keep their last values.
    final String _sql = "UPDATE music_download_tasks SET status = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bind order matches updateStatus: status, then updateTime, then the WHERE id.
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object updateLyric(final long id, final String lyric, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Replaces lyric and updateTime only. A null lyric clears the stored lyric to NULL.
    final String _sql = "UPDATE music_download_tasks SET lyric = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (lyric == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // bindText stores the whole string as given, with no trimming or length check here.
          _stmt.bindText(_argIndex, lyric);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 3;
        // id binds last because it fills the WHERE placeholder after the two SET values.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Lists no type converters, since every column read or written here maps straight to a long, an
  // int or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
