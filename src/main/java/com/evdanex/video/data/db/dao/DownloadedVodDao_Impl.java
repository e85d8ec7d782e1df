/*
 * Stores DownloadedVodEntity rows in the downloaded_vods table and reads them back, implementing
 * DownloadedVodDao on a RoomDatabase. The constructor builds three reusable statement adapters
 * (insert, delete by id, full-row update) that bind entity fields to SQL placeholders in column
 * order. The suspending write methods run either these adapters or fixed SQL inside a write
 * transaction through DBUtil.performSuspending. Reads look up column indexes by name and map each
 * result row back into a DownloadedVodEntity, turning SQL NULL into null strings. getAll returns a
 * Flow that reruns its query whenever the table changes, while getByVodId and isVodDownloaded run
 * once per call on a read-only connection.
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

import com.evdanex.video.data.db.entity.DownloadedVodEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each instance method either returns a Flow or takes a Continuation, so callers use it from
 * Kotlin coroutines.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class DownloadedVodDao_Impl implements DownloadedVodDao {
  // Every query and write transaction runs on connections from this database. It is set once in
  // the constructor.
  private final RoomDatabase __db;

  // Used by insert. Its SQL replaces any row that conflicts on a unique or primary-key constraint
  // instead of failing.
  private final EntityInsertAdapter<DownloadedVodEntity> __insertAdapterOfDownloadedVodEntity;

  // Deletes by primary key only, so the entity's other fields play no part.
  private final EntityDeleteOrUpdateAdapter<DownloadedVodEntity> __deleteAdapterOfDownloadedVodEntity;

  // Overwrites every column of the row whose id equals the entity's id.
  private final EntityDeleteOrUpdateAdapter<DownloadedVodEntity> __updateAdapterOfDownloadedVodEntity;

  public DownloadedVodDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapters are built once here and reused by insert, delete and update on every call.
    this.__insertAdapterOfDownloadedVodEntity = new EntityInsertAdapter<DownloadedVodEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so for an integer primary key SQLite assigns a
        // fresh key instead of writing row 0. A nonzero id is kept, and OR REPLACE then overwrites
        // any existing row with that id.
        return "INSERT OR REPLACE INTO `downloaded_vods` (`id`,`vodId`,`vodName`,`vodPic`,`episodeCount`,`localCoverPath`,`vodClass`,`vodArea`,`vodYear`,`vodDirector`,`vodActor`,`vodContent`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadedVodEntity entity) {
        // Indexes 1 to 13 follow the column list in the SQL above. Reordering the columns there
        // means changing these indexes too.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        // Nullable text columns bind NULL explicitly when the getter returns null. The numeric
        // fields are bound directly.
        if (entity.getVodName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getVodName());
        }
        if (entity.getVodPic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVodPic());
        }
        statement.bindLong(5, entity.getEpisodeCount());
        if (entity.getLocalCoverPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLocalCoverPath());
        }
        if (entity.getVodClass() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getVodClass());
        }
        if (entity.getVodArea() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getVodArea());
        }
        if (entity.getVodYear() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getVodYear());
        }
        if (entity.getVodDirector() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getVodDirector());
        }
        if (entity.getVodActor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getVodActor());
        }
        if (entity.getVodContent() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getVodContent());
        }
        statement.bindLong(13, entity.getCreateTime());
      }
    };
    this.__deleteAdapterOfDownloadedVodEntity = new EntityDeleteOrUpdateAdapter<DownloadedVodEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // Removes at most the single row keyed by the entity's id.
        return "DELETE FROM `downloaded_vods` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadedVodEntity entity) {
        // Only the key is bound. If no row has this id, the statement changes nothing and raises
        // no error.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfDownloadedVodEntity = new EntityDeleteOrUpdateAdapter<DownloadedVodEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // OR ABORT makes a constraint violation stop the statement with an error. An entity whose
        // id matches no row updates nothing.
        return "UPDATE OR ABORT `downloaded_vods` SET `id` = ?,`vodId` = ?,`vodName` = ?,`vodPic` = ?,`episodeCount` = ?,`localCoverPath` = ?,`vodClass` = ?,`vodArea` = ?,`vodYear` = ?,`vodDirector` = ?,`vodActor` = ?,`vodContent` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadedVodEntity entity) {
        // Placeholders 1 to 13 set the columns in the same order as the insert binding, and
        // placeholder 14 is the WHERE key.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        if (entity.getVodName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getVodName());
        }
        if (entity.getVodPic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getVodPic());
        }
        statement.bindLong(5, entity.getEpisodeCount());
        if (entity.getLocalCoverPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLocalCoverPath());
        }
        if (entity.getVodClass() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getVodClass());
        }
        if (entity.getVodArea() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getVodArea());
        }
        if (entity.getVodYear() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getVodYear());
        }
        if (entity.getVodDirector() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getVodDirector());
        }
        if (entity.getVodActor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getVodActor());
        }
        if (entity.getVodContent() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getVodContent());
        }
        statement.bindLong(13, entity.getCreateTime());
        // The id is bound a second time for the WHERE clause, so the row is found by its current
        // key and the SET of id leaves it unchanged.
        statement.bindLong(14, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final DownloadedVodEntity vod,
      final Continuation<? super Unit> $completion) {
    // The arguments false and true request a writable connection wrapped in a transaction.
    // Returning Unit completes the suspending call once the write has run.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter prepares the INSERT OR REPLACE, binds the entity and executes it on this
      // connection.
      __insertAdapterOfDownloadedVodEntity.insert(_connection, vod);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object delete(final DownloadedVodEntity vod,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the DELETE for this one entity. A missing row leaves the table as it is.
      __deleteAdapterOfDownloadedVodEntity.handle(_connection, vod);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object update(final DownloadedVodEntity vod,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle runs the UPDATE keyed by the entity's id, inside the same kind of write transaction
      // as insert.
      __updateAdapterOfDownloadedVodEntity.handle(_connection, vod);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<List<DownloadedVodEntity>> getAll() {
    // The row with the largest createTime comes first. Rows with equal createTime have no fixed
    // order.
    final String _sql = "SELECT * FROM downloaded_vods ORDER BY createTime DESC";
    // The Flow reruns this lambda and emits a new list each time the downloaded_vods table is
    // reported changed. The false argument means the read is not wrapped in a transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"downloaded_vods"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are looked up by name once per run of the query. A missing column throws instead
        // of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeCount");
        final int _columnIndexOfLocalCoverPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCoverPath");
        final int _columnIndexOfVodClass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodClass");
        final int _columnIndexOfVodArea = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodArea");
        final int _columnIndexOfVodYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodYear");
        final int _columnIndexOfVodDirector = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodDirector");
        final int _columnIndexOfVodActor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodActor");
        final int _columnIndexOfVodContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodContent");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        // An empty table yields an empty list, not null.
        final List<DownloadedVodEntity> _result = new ArrayList<DownloadedVodEntity>();
        while (_stmt.step()) {
          final DownloadedVodEntity _item;
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          // vodId is read as a 64-bit value and narrowed to int, so a stored value outside the int
          // range would wrap.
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
          final int _tmpEpisodeCount;
          _tmpEpisodeCount = (int) (_stmt.getLong(_columnIndexOfEpisodeCount));
          final String _tmpLocalCoverPath;
          if (_stmt.isNull(_columnIndexOfLocalCoverPath)) {
            _tmpLocalCoverPath = null;
          } else {
            _tmpLocalCoverPath = _stmt.getText(_columnIndexOfLocalCoverPath);
          }
          final String _tmpVodClass;
          if (_stmt.isNull(_columnIndexOfVodClass)) {
            _tmpVodClass = null;
          } else {
            _tmpVodClass = _stmt.getText(_columnIndexOfVodClass);
          }
          final String _tmpVodArea;
          if (_stmt.isNull(_columnIndexOfVodArea)) {
            _tmpVodArea = null;
          } else {
            _tmpVodArea = _stmt.getText(_columnIndexOfVodArea);
          }
          final String _tmpVodYear;
          if (_stmt.isNull(_columnIndexOfVodYear)) {
            _tmpVodYear = null;
          } else {
            _tmpVodYear = _stmt.getText(_columnIndexOfVodYear);
          }
          final String _tmpVodDirector;
          if (_stmt.isNull(_columnIndexOfVodDirector)) {
            _tmpVodDirector = null;
          } else {
            _tmpVodDirector = _stmt.getText(_columnIndexOfVodDirector);
          }
          final String _tmpVodActor;
          if (_stmt.isNull(_columnIndexOfVodActor)) {
            _tmpVodActor = null;
          } else {
            _tmpVodActor = _stmt.getText(_columnIndexOfVodActor);
          }
          final String _tmpVodContent;
          if (_stmt.isNull(_columnIndexOfVodContent)) {
            _tmpVodContent = null;
          } else {
            _tmpVodContent = _stmt.getText(_columnIndexOfVodContent);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          // The constructor arguments follow the same column order as the insert binding.
          _item = new DownloadedVodEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeCount,_tmpLocalCoverPath,_tmpVodClass,_tmpVodArea,_tmpVodYear,_tmpVodDirector,_tmpVodActor,_tmpVodContent,_tmpCreateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getByVodId(final int vodId,
      final Continuation<? super DownloadedVodEntity> $completion) {
    // LIMIT 1 has no ORDER BY, so if several rows share this vodId, which one is returned is not
    // fixed.
    final String _sql = "SELECT * FROM downloaded_vods WHERE vodId = ? LIMIT 1";
    // The arguments true and false ask for a read-only connection without a transaction, since
    // this call only reads.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // vodId fills the single placeholder in the WHERE clause.
        _stmt.bindLong(_argIndex, vodId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeCount");
        final int _columnIndexOfLocalCoverPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCoverPath");
        final int _columnIndexOfVodClass = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodClass");
        final int _columnIndexOfVodArea = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodArea");
        final int _columnIndexOfVodYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodYear");
        final int _columnIndexOfVodDirector = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodDirector");
        final int _columnIndexOfVodActor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodActor");
        final int _columnIndexOfVodContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodContent");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final DownloadedVodEntity _result;
        // The statement is stepped at most once. A row is mapped to an entity, and otherwise the
        // result is null.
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
          final int _tmpEpisodeCount;
          _tmpEpisodeCount = (int) (_stmt.getLong(_columnIndexOfEpisodeCount));
          final String _tmpLocalCoverPath;
          if (_stmt.isNull(_columnIndexOfLocalCoverPath)) {
            _tmpLocalCoverPath = null;
          } else {
            _tmpLocalCoverPath = _stmt.getText(_columnIndexOfLocalCoverPath);
          }
          final String _tmpVodClass;
          if (_stmt.isNull(_columnIndexOfVodClass)) {
            _tmpVodClass = null;
          } else {
            _tmpVodClass = _stmt.getText(_columnIndexOfVodClass);
          }
          final String _tmpVodArea;
          if (_stmt.isNull(_columnIndexOfVodArea)) {
            _tmpVodArea = null;
          } else {
            _tmpVodArea = _stmt.getText(_columnIndexOfVodArea);
          }
          final String _tmpVodYear;
          if (_stmt.isNull(_columnIndexOfVodYear)) {
            _tmpVodYear = null;
          } else {
            _tmpVodYear = _stmt.getText(_columnIndexOfVodYear);
          }
          final String _tmpVodDirector;
          if (_stmt.isNull(_columnIndexOfVodDirector)) {
            _tmpVodDirector = null;
          } else {
            _tmpVodDirector = _stmt.getText(_columnIndexOfVodDirector);
          }
          final String _tmpVodActor;
          if (_stmt.isNull(_columnIndexOfVodActor)) {
            _tmpVodActor = null;
          } else {
            _tmpVodActor = _stmt.getText(_columnIndexOfVodActor);
          }
          final String _tmpVodContent;
          if (_stmt.isNull(_columnIndexOfVodContent)) {
            _tmpVodContent = null;
          } else {
            _tmpVodContent = _stmt.getText(_columnIndexOfVodContent);
          }
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          _result = new DownloadedVodEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeCount,_tmpLocalCoverPath,_tmpVodClass,_tmpVodArea,_tmpVodYear,_tmpVodDirector,_tmpVodActor,_tmpVodContent,_tmpCreateTime);
        } else {
          // A vodId with no row gives the caller null instead of an exception.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object isVodDownloaded(final int vodId, final Continuation<? super Boolean> $completion) {
    // EXISTS yields exactly one row, holding 1 if any row has this vodId and 0 otherwise.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM downloaded_vods WHERE vodId = ?)";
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
          // For example, a match reads 1, and 1 != 0 gives true. No match reads 0, giving false.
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

  @Override
  public Object updateEpisodeCount(final int vodId, final int episodeCount,
      final Continuation<? super Unit> $completion) {
    // Sets the count on every row with this vodId. If there are none, nothing changes and no error
    // is raised.
    final String _sql = "UPDATE downloaded_vods SET episodeCount = ? WHERE vodId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // episodeCount goes to placeholder 1 and vodId to placeholder 2, matching their order in
        // the SQL.
        _stmt.bindLong(_argIndex, episodeCount);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, vodId);
        // A single step executes the UPDATE, which returns no rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteByVodId(final int vodId, final Continuation<? super Unit> $completion) {
    // Removes every row sharing this vodId, not just one, unlike delete, which targets a single
    // id.
    final String _sql = "DELETE FROM downloaded_vods WHERE vodId = ?";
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
    // Clears the whole table. After the change, getAll collectors receive an empty list.
    final String _sql = "DELETE FROM downloaded_vods";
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

  // Returns an empty list because every column maps directly to a long, int or String, so no type
  // converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
