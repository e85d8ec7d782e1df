/*
 * Stores and reads favorite films in the favorites table through Room's SQLite driver API. The
 * constructor builds two statement adapters once: insert-or-replace and delete-by-id. The suspend
 * methods run their statements through DBUtil.performSuspending on the shared RoomDatabase; reads
 * run read-only outside a transaction, and writes run inside one. getAll instead builds a Flow
 * tied to the favorites table, so each committed write made through the other methods gives its
 * collectors a fresh list, newest first.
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

import com.evdanex.video.data.db.entity.FavoriteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * DAO for the favorites table (the TV side's local favourites). getAll() returns a Flow that
 * re-queries when the table changes; every other method suspends.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class FavoriteDao_Impl implements FavoriteDao {
  // Shared database handle. Every method reaches a connection through it, and the Flow in getAll
  // watches it for invalidation of the favorites table.
  private final RoomDatabase __db;

  // Reused by insert. Its SQL replaces any row that clashes on a unique constraint instead of
  // failing.
  private final EntityInsertAdapter<FavoriteEntity> __insertAdapterOfFavoriteEntity;

  // Reused by delete. It matches on id alone, so the other fields of the passed entity are
  // ignored.
  private final EntityDeleteOrUpdateAdapter<FavoriteEntity> __deleteAdapterOfFavoriteEntity;

  public FavoriteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfFavoriteEntity = new EntityInsertAdapter<FavoriteEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity carrying id 0 inserts NULL into id
        // rather than a literal 0. A nonzero id that already has a row replaces that row in full.
        return "INSERT OR REPLACE INTO `favorites` (`id`,`vodId`,`vodName`,`vodPic`,`addTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FavoriteEntity entity) {
        // Placeholders are 1-based and follow the column list in the SQL: id, vodId, vodName,
        // vodPic, addTime.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        // vodName is bound with no null check, so the entity must supply a name; only vodPic may
        // be absent.
        statement.bindText(3, entity.getVodName());
        // A missing picture is stored as SQL NULL, which getAll and getByVodId map back to a null
        // vodPic.
        if (entity.getVodPic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVodPic());
        }
        statement.bindLong(5, entity.getAddTime());
      }
    };
    this.__deleteAdapterOfFavoriteEntity = new EntityDeleteOrUpdateAdapter<FavoriteEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "DELETE FROM `favorites` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FavoriteEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Flow<List<FavoriteEntity>> getAll() {
    // Newest first: rows added at 200 and 100 come back as [200, 100].
    final String _sql = "SELECT * FROM favorites ORDER BY addTime DESC";
    // false keeps the query outside a transaction. The table array is what the Flow watches, so
    // changes to other tables do not re-run this lambda.
    return FlowUtil.createFlow(__db, false, new String[] {"favorites"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run. A missing column throws rather than
        // reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfAddTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addTime");
        final List<FavoriteEntity> _result = new ArrayList<FavoriteEntity>();
        while (_stmt.step()) {
          final FavoriteEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          // vodId is read as a long and narrowed to int, so a stored value outside int range would
          // wrap.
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
          final long _tmpAddTime;
          _tmpAddTime = _stmt.getLong(_columnIndexOfAddTime);
          _item = new FavoriteEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpAddTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByVodId(final int vodId, final Continuation<? super FavoriteEntity> $completion) {
    final String _sql = "SELECT * FROM favorites WHERE vodId = ?";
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
        final int _columnIndexOfAddTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addTime");
        final FavoriteEntity _result;
        // Only the first matching row is mapped. If several rows share this vodId the rest are
        // ignored, and no match yields null.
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
          final long _tmpAddTime;
          _tmpAddTime = _stmt.getLong(_columnIndexOfAddTime);
          _result = new FavoriteEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpAddTime);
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
  public Object insert(final FavoriteEntity favorite, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Runs inside a write transaction (false, true), so the Flow from getAll re-queries once it
      // commits.
      __insertAdapterOfFavoriteEntity.insert(_connection, favorite);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object delete(final FavoriteEntity favorite, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Deletes by the entity's id. An id with no row deletes nothing and raises no error.
      __deleteAdapterOfFavoriteEntity.handle(_connection, favorite);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteByVodId(final int vodId, final Continuation<? super Unit> $completion) {
    // Removes every row with this vodId, however many there are, regardless of their id.
    final String _sql = "DELETE FROM favorites WHERE vodId = ?";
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
    // No WHERE clause, so the whole table is emptied and collectors of getAll then receive an
    // empty list.
    final String _sql = "DELETE FROM favorites";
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
  public Object isFavorite(final int vodId, final Continuation<? super Boolean> $completion) {
    // EXISTS yields exactly one row holding 0 or 1 and stops at the first match, so this query
    // never reaches the null branches below.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorites WHERE vodId = ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          // Any nonzero value maps to true: 1 gives true, 0 gives false.
          _result = _tmp == null ? null : _tmp != 0;
        } else {
          _result = null;
        }
        return _result;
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
