/*
 * Records one entry per viewed film in the watch_history table: film id, title, picture, episode
 * name, progress and duration values, and the last watch time. The constructor prepares an
 * insert-or-replace adapter and a delete-by-id adapter. The suspend methods each run a single
 * statement through DBUtil.performSuspending, reads read-only outside a transaction and writes
 * inside one. getAll returns a Flow over the same table, most recently watched first. It
 * re-queries after each committed write, so a history list follows changes made by insert or the
 * delete methods.
 */
package com.evdanex.video.data.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.evdanex.video.data.db.entity.WatchHistoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * DAO for the watch_history table: one row per film with the last episode and position.
 * getAll() returns a Flow that re-queries when the table changes; every other method suspends.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class WatchHistoryDao_Impl implements WatchHistoryDao {
  // Shared database handle. Every method reaches a connection through it, and getAll's Flow
  // watches it for invalidation of watch_history.
  private final RoomDatabase __db;

  // Used by insert. With REPLACE, the incoming entity overwrites any row it clashes with on a
  // unique constraint, so saving again for an existing id rewrites all eight columns.
  private final EntityInsertAdapter<WatchHistoryEntity> __insertAdapterOfWatchHistoryEntity;

  // Used by delete. It matches on id only, so the other fields of the passed entity are not
  // compared.
  private final EntityDeleteOrUpdateAdapter<WatchHistoryEntity> __deleteAdapterOfWatchHistoryEntity;

  public WatchHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWatchHistoryEntity = new EntityInsertAdapter<WatchHistoryEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) stores NULL instead of 0 when the entity's id is 0. The eight placeholders
        // follow the column list in order.
        return "INSERT OR REPLACE INTO `watch_history` (`id`,`vodId`,`vodName`,`vodPic`,`episodeName`,`progress`,`duration`,`lastWatchTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WatchHistoryEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        // vodName and episodeName are bound without null checks, so both must be set; vodPic is
        // the only field written as NULL.
        statement.bindText(3, entity.getVodName());
        if (entity.getVodPic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVodPic());
        }
        statement.bindText(5, entity.getEpisodeName());
        // progress, duration and lastWatchTime are stored as whole numbers, and nothing here
        // checks progress against duration.
        statement.bindLong(6, entity.getProgress());
        statement.bindLong(7, entity.getDuration());
        statement.bindLong(8, entity.getLastWatchTime());
      }
    };
    this.__deleteAdapterOfWatchHistoryEntity = new EntityDeleteOrUpdateAdapter<WatchHistoryEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "DELETE FROM `watch_history` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WatchHistoryEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Flow<List<WatchHistoryEntity>> getAll() {
    // Most recently watched first: rows with lastWatchTime 300, 100 and 200 come back as 300, 200,
    // 100.
    final String _sql = "SELECT * FROM watch_history ORDER BY lastWatchTime DESC";
    // Watches only watch_history. The lambda re-runs on each invalidation and builds a fresh list
    // each time.
    return FlowUtil.createFlow(__db, false, new String[] {"watch_history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indices are resolved by name once per run, so the column order of SELECT * does not
        // matter, but a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfLastWatchTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastWatchTime");
        final List<WatchHistoryEntity> _result = new ArrayList<WatchHistoryEntity>();
        while (_stmt.step()) {
          final WatchHistoryEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          // Narrowed from long to int, matching the int vodId the other methods bind. A value
          // outside int range would wrap.
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final String _tmpVodName;
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final String _tmpEpisodeName;
          // Read as nullable even though insert never writes NULL into this column.
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final long _tmpProgress;
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress);
          final long _tmpDuration;
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration);
          final long _tmpLastWatchTime;
          _tmpLastWatchTime = _stmt.getLong(_columnIndexOfLastWatchTime);
          _item = new WatchHistoryEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpProgress,_tmpDuration,_tmpLastWatchTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        // finally closes the statement on both normal return and exception.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByVodId(final int vodId, final Continuation<? super WatchHistoryEntity> $completion) {
    final String _sql = "SELECT * FROM watch_history WHERE vodId = ?";
    // true, false: read-only and outside a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfLastWatchTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastWatchTime");
        final WatchHistoryEntity _result;
        // Only the first row is mapped. If more than one row has this vodId the rest are ignored,
        // and no row yields null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final String _tmpVodName;
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final String _tmpEpisodeName;
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final long _tmpProgress;
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress);
          final long _tmpDuration;
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration);
          final long _tmpLastWatchTime;
          _tmpLastWatchTime = _stmt.getLong(_columnIndexOfLastWatchTime);
          _result = new WatchHistoryEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpProgress,_tmpDuration,_tmpLastWatchTime);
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
  public Object getCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM watch_history";
    // Read-only and outside a transaction, like the other queries.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // COUNT(*) without GROUP BY always returns one row, 0 for an empty table, so this query
        // never takes the null branch. The long is narrowed to int.
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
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
  public Object insert(final WatchHistoryEntity history, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Runs in a write transaction, and getAll's Flow re-emits after it commits.
      __insertAdapterOfWatchHistoryEntity.insert(_connection, history);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object delete(final WatchHistoryEntity history, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Deletes by the entity's id. An id with no row deletes nothing and raises no error.
      __deleteAdapterOfWatchHistoryEntity.handle(_connection, history);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteByVodId(final int vodId, final Continuation<? super Unit> $completion) {
    // Removes every entry for this vodId, whatever its id.
    final String _sql = "DELETE FROM watch_history WHERE vodId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Clears all history, after which getCount returns 0 and getAll emits an empty list.
    final String _sql = "DELETE FROM watch_history";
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps to a long, int or String.
    return Collections.emptyList();
  }
}
