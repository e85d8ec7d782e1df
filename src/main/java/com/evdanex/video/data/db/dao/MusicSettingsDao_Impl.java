/*
 * Keeps string key/value settings in the music_settings table. The constructor prepares an
 * insert-or-replace adapter and an update-by-id adapter. insert returns the row id, update
 * rewrites every column of the row whose id matches, and the keyed queries look rows up or delete
 * them by the key text. Reads run read-only outside a transaction, writes run inside one, and
 * getAll's Flow re-queries on any committed change to music_settings.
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

import com.evdanex.video.data.db.entity.MusicSettingsEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * DAO for the music_settings key/value table. The unique index on key makes insert() with REPLACE
 * overwrite the earlier row of the same key. getAll() returns a Flow; every other method suspends.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class MusicSettingsDao_Impl implements MusicSettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<MusicSettingsEntity> __insertAdapterOfMusicSettingsEntity;

  // Despite the base type's name, this adapter issues an UPDATE, and only update uses it.
  private final EntityDeleteOrUpdateAdapter<MusicSettingsEntity> __updateAdapterOfMusicSettingsEntity;

  public MusicSettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMusicSettingsEntity = new EntityInsertAdapter<MusicSettingsEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif turns an id of 0 into NULL. With REPLACE, a row that clashes on a unique
        // constraint is deleted before the new one goes in.
        return "INSERT OR REPLACE INTO `music_settings` (`id`,`key`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MusicSettingsEntity entity) {
        statement.bindLong(1, entity.getId());
        // key and value are bound without null checks, so callers must pass both, though the read
        // methods still accept NULL columns.
        statement.bindText(2, entity.getKey());
        statement.bindText(3, entity.getValue());
      }
    };
    this.__updateAdapterOfMusicSettingsEntity = new EntityDeleteOrUpdateAdapter<MusicSettingsEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // OR ABORT: a constraint clash undoes this one statement and throws, instead of replacing
        // another row.
        return "UPDATE OR ABORT `music_settings` SET `id` = ?,`key` = ?,`value` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MusicSettingsEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getKey());
        statement.bindText(3, entity.getValue());
        // The id is bound twice, once for SET and once for WHERE, so it stays unchanged. If no row
        // has that id, the update touches nothing.
        statement.bindLong(4, entity.getId());
      }
    };
  }

  @Override
  public Flow<List<MusicSettingsEntity>> getAll() {
    // Ordered by ascending id, so the list keeps a stable order between emissions.
    final String _sql = "SELECT * FROM music_settings ORDER BY id";
    return FlowUtil.createFlow(__db, false, new String[] {"music_settings"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are resolved by name once per run. A missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final int _columnIndexOfValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "value");
        final List<MusicSettingsEntity> _result = new ArrayList<MusicSettingsEntity>();
        while (_stmt.step()) {
          final MusicSettingsEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpValue;
          if (_stmt.isNull(_columnIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _stmt.getText(_columnIndexOfValue);
          }
          _item = new MusicSettingsEntity(_tmpId,_tmpKey,_tmpValue);
          _result.add(_item);
        }
        return _result;
      } finally {
        // finally closes the statement whether mapping returns or throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByKey(final String key, final Continuation<? super MusicSettingsEntity> $completion) {
    final String _sql = "SELECT * FROM music_settings WHERE `key` = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null key is bound as NULL, and `key` = NULL is never true in SQL. So getByKey(null)
        // always returns null, even if a row stores a NULL key.
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final int _columnIndexOfValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "value");
        final MusicSettingsEntity _result;
        // At most one row is mapped, and no match gives null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          final String _tmpValue;
          if (_stmt.isNull(_columnIndexOfValue)) {
            _tmpValue = null;
          } else {
            _tmpValue = _stmt.getText(_columnIndexOfValue);
          }
          _result = new MusicSettingsEntity(_tmpId,_tmpKey,_tmpValue);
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
  public Object insert(final MusicSettingsEntity setting, final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Returns the rowid SQLite reports for the inserted row, including when REPLACE removed an
      // older row first.
      return __insertAdapterOfMusicSettingsEntity.insertAndReturnId(_connection, setting);
    }, $completion);
  }

  @Override
  public Object update(final MusicSettingsEntity setting, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Matches by id only. An entity whose id has no row changes nothing and raises no error.
      __updateAdapterOfMusicSettingsEntity.handle(_connection, setting);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteByKey(final String key, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM music_settings WHERE `key` = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in getByKey, a null key matches no row, so deleteByKey(null) deletes nothing.
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Clears every setting at once, and the Flow from getAll then emits an empty list.
    final String _sql = "DELETE FROM music_settings";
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
    // No type converters are needed because the columns are only a long and two Strings.
    return Collections.emptyList();
  }
}
