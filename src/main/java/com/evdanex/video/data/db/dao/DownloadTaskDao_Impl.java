/*
 * Maps rows of the download_tasks SQLite table to DownloadTaskEntity objects and back,
 * implementing DownloadTaskDao on the Room library. The constructor builds three entity adapters:
 * one holds the insert statement, one deletes by id and one rewrites a whole row. Every other
 * method prepares its own SQL, binds arguments by 1-based position, steps the statement and closes
 * it in a finally block. Writes and one-shot reads go through DBUtil.performSuspending as
 * suspending calls on the shared RoomDatabase. getAll, getByStatus, getByStatuses and getByVodId
 * return Flows that re-run their query whenever download_tasks changes. Each row-returning read
 * maps all 24 columns by name into the entity constructor.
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

import com.evdanex.video.data.db.entity.DownloadTaskEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Besides the database, the class keeps only the three adapters, all set once in the constructor.
 * Each method prepares its statement on the connection passed into its lambda and closes it before
 * the lambda returns, so no statement outlives a call.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class DownloadTaskDao_Impl implements DownloadTaskDao {
  // Shared database that every method runs against. performSuspending uses it to obtain a
  // connection. createFlow also uses it to learn when download_tasks has been written.
  private final RoomDatabase __db;

  // Used only by insert. It supplies the INSERT OR REPLACE text and binds an entity's 24 fields to
  // it in column order.
  private final EntityInsertAdapter<DownloadTaskEntity> __insertAdapterOfDownloadTaskEntity;

  // Used only by delete. It matches on the primary key alone, so every field of the passed entity
  // except id is ignored.
  private final EntityDeleteOrUpdateAdapter<DownloadTaskEntity> __deleteAdapterOfDownloadTaskEntity;

  // Used only by update. It overwrites all 24 columns of the row whose id equals the entity's id.
  private final EntityDeleteOrUpdateAdapter<DownloadTaskEntity> __updateAdapterOfDownloadTaskEntity;

  // Only stores the database and creates the three adapters; no SQL runs until a DAO method is
  // called.
  public DownloadTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDownloadTaskEntity = new EntityInsertAdapter<DownloadTaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 is written with a NULL
        // key, which for an integer primary key makes SQLite choose a new one. Any other id is
        // written as given. OR REPLACE means a row that already holds that id, or clashes on
        // another unique constraint, is deleted and the new row is written in its place rather
        // than the insert failing.
        return "INSERT OR REPLACE INTO `download_tasks` (`id`,`vodId`,`vodName`,`vodPic`,`episodeName`,`episodeUrl`,`playSourceId`,`playSourceName`,`status`,`progress`,`localPath`,`createTime`,`updateTime`,`errorCode`,`errorMessage`,`tempDirPath`,`retryCount`,`estimatedSize`,`downloadedBytes`,`networkType`,`autoResume`,`lastErrorTime`,`actualDuration`,`played`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions 1 to 24 follow the column list in createQuery exactly. Adding, removing or
      // reordering a column means changing both the SQL text and these bind calls, or values land
      // in the wrong columns.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadTaskEntity entity) {
        // The id goes into the nullif placeholder. A value of 0 becomes NULL in the row; for
        // example, an id of 15 stays 15 and replaces any existing row 15.
        statement.bindLong(1, entity.getId());
        // vodId is an int widened to long; the table stores it as a 64-bit integer.
        statement.bindLong(2, entity.getVodId());
        // Nullable text fields bind an explicit SQL NULL when the getter returns null. The same
        // check repeats for every String field below, so a null string never reaches bindText.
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
        if (entity.getEpisodeName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEpisodeName());
        }
        if (entity.getEpisodeUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeUrl());
        }
        if (entity.getPlaySourceId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPlaySourceId());
        }
        if (entity.getPlaySourceName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getPlaySourceName());
        }
        // status and progress are plain ints with no null case, so they are bound directly.
        statement.bindLong(9, entity.getStatus());
        statement.bindLong(10, entity.getProgress());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        // createTime and updateTime are non-null longs. createTime is also the sort key of every
        // ordered query in this DAO.
        statement.bindLong(12, entity.getCreateTime());
        statement.bindLong(13, entity.getUpdateTime());
        // errorCode is a boxed Integer, so it is checked for null before use; unboxing a null
        // Integer in bindLong would throw NullPointerException.
        if (entity.getErrorCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getErrorCode());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getErrorMessage());
        }
        if (entity.getTempDirPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getTempDirPath());
        }
        // retryCount, estimatedSize and downloadedBytes are primitives and always bound as
        // numbers, so these columns never receive NULL from this adapter.
        statement.bindLong(17, entity.getRetryCount());
        statement.bindLong(18, entity.getEstimatedSize());
        statement.bindLong(19, entity.getDownloadedBytes());
        if (entity.getNetworkType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getNetworkType());
        }
        // SQLite has no boolean storage class, so autoResume is written as 1 or 0. The read code
        // further down treats any nonzero value as true.
        final int _tmp = entity.getAutoResume() ? 1 : 0;
        statement.bindLong(21, _tmp);
        // lastErrorTime is a boxed Long and may be null, unlike createTime and updateTime.
        if (entity.getLastErrorTime() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getLastErrorTime());
        }
        // actualDuration is the only floating-point column and is bound with bindDouble.
        statement.bindDouble(23, entity.getActualDuration());
        // played is written as 1 or 0 in the same way as autoResume.
        final int _tmp_1 = entity.getPlayed() ? 1 : 0;
        statement.bindLong(24, _tmp_1);
      }
    };
    this.__deleteAdapterOfDownloadTaskEntity = new EntityDeleteOrUpdateAdapter<DownloadTaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Removes at most one row, the one with the entity's id. If no row has that id, the
        // statement succeeds and nothing changes.
        return "DELETE FROM `download_tasks` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadTaskEntity entity) {
        // The only bind call: position 1 is the WHERE id, taken from the entity.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfDownloadTaskEntity = new EntityDeleteOrUpdateAdapter<DownloadTaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and undo its changes, instead
        // of replacing rows as the insert does. The statement sets id as well as matching on it,
        // and both come from the same entity, so the row keeps its key.
        return "UPDATE OR ABORT `download_tasks` SET `id` = ?,`vodId` = ?,`vodName` = ?,`vodPic` = ?,`episodeName` = ?,`episodeUrl` = ?,`playSourceId` = ?,`playSourceName` = ?,`status` = ?,`progress` = ?,`localPath` = ?,`createTime` = ?,`updateTime` = ?,`errorCode` = ?,`errorMessage` = ?,`tempDirPath` = ?,`retryCount` = ?,`estimatedSize` = ?,`downloadedBytes` = ?,`networkType` = ?,`autoResume` = ?,`lastErrorTime` = ?,`actualDuration` = ?,`played` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DownloadTaskEntity entity) {
        // Positions 1 to 24 mirror the insert binding, except that id is bound raw here; there is
        // no nullif, so an id of 0 matches only a row whose key is 0.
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
        if (entity.getEpisodeName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getEpisodeName());
        }
        if (entity.getEpisodeUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeUrl());
        }
        if (entity.getPlaySourceId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getPlaySourceId());
        }
        if (entity.getPlaySourceName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getPlaySourceName());
        }
        // status and progress are bound as in the insert adapter.
        statement.bindLong(9, entity.getStatus());
        statement.bindLong(10, entity.getProgress());
        if (entity.getLocalPath() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getLocalPath());
        }
        statement.bindLong(12, entity.getCreateTime());
        statement.bindLong(13, entity.getUpdateTime());
        // A null errorCode clears the column; a full update cannot leave an old error code in
        // place when the entity holds none.
        if (entity.getErrorCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getErrorCode());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getErrorMessage());
        }
        if (entity.getTempDirPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getTempDirPath());
        }
        statement.bindLong(17, entity.getRetryCount());
        statement.bindLong(18, entity.getEstimatedSize());
        statement.bindLong(19, entity.getDownloadedBytes());
        if (entity.getNetworkType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.getNetworkType());
        }
        // autoResume and played are written as 1 or 0, the same encoding the insert adapter uses.
        final int _tmp = entity.getAutoResume() ? 1 : 0;
        statement.bindLong(21, _tmp);
        if (entity.getLastErrorTime() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getLastErrorTime());
        }
        statement.bindDouble(23, entity.getActualDuration());
        final int _tmp_1 = entity.getPlayed() ? 1 : 0;
        statement.bindLong(24, _tmp_1);
        // Position 25 fills WHERE id = ? with the same id as position 1. An update therefore
        // changes the row with that key and can never move data to a different key.
        statement.bindLong(25, entity.getId());
      }
    };
  }

  // Runs as a write (the read-only flag is false) inside a transaction (true). The caller resumes
  // with the value from insertAndReturnId, which for an entity with id 0 is the new key. Like
  // every write here, it marks download_tasks as changed, so the open Flows re-run their queries.
  @Override
  public Object insert(final DownloadTaskEntity task, final Continuation<? super Long> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The adapter binds the entity and executes the statement on the connection passed into this
      // lambda.
      return __insertAdapterOfDownloadTaskEntity.insertAndReturnId(_connection, task);
    }, $completion);
  }

  // Write in a transaction that resumes the caller with Unit. The number of deleted rows is not
  // reported, so deleting a task that is already gone is silent.
  @Override
  public Object delete(final DownloadTaskEntity task, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle binds the entity's id into the DELETE and executes it.
      __deleteAdapterOfDownloadTaskEntity.handle(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Write in a transaction that resumes the caller with Unit. If the entity's id has no row,
  // nothing changes and no error is raised, so this cannot stand in for insert.
  @Override
  public Object update(final DownloadTaskEntity task, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // handle binds all 25 positions from the entity and executes the UPDATE.
      __updateAdapterOfDownloadTaskEntity.handle(_connection, task);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Observes every task, newest createTime first. The returned Flow emits a new list each time
  // download_tasks is invalidated, so callers see inserts, updates and deletes made through this
  // DAO without polling.
  @Override
  public Flow<List<DownloadTaskEntity>> getAll() {
    // The SQL is fixed text with no arguments, so it is built once per call to getAll and reused
    // on every emission.
    final String _sql = "SELECT * FROM download_tasks ORDER BY createTime DESC";
    // The false flag means the query is not run in a transaction. The table array is what
    // invalidation tracking watches; a query that read another table would need that table listed
    // here as well, or its changes would not trigger a new emission.
    return FlowUtil.createFlow(__db, false, new String[] {"download_tasks"}, (_connection) -> {
      // A fresh statement is prepared on every emission and closed in the finally block, even when
      // reading a row throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name because SELECT * returns columns in table order.
        // A column missing from the table throws at this point, before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // A new list is built on each emission, so the lists from earlier emissions are left as
        // they were.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        // step() moves to the next row and returns false after the last one. An empty table yields
        // an empty list, never null.
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
          final long _tmpId;
          // id is read as a full 64-bit long, matching the long key that the adapters bind.
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          // vodId is read as a 64-bit value and narrowed to int. A stored value above
          // Integer.MAX_VALUE would wrap; for example, 2147483648 reads back as -2147483648.
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final String _tmpVodName;
          // Each text column is checked with isNull first, so an SQL NULL becomes a Java null. The
          // same pattern repeats for every nullable String below.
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
          final int _tmpStatus;
          // status and progress are narrowed from long to int in the same way as vodId.
          _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpProgress;
          _tmpProgress = (int) (_stmt.getLong(_columnIndexOfProgress));
          final String _tmpLocalPath;
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null;
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          final long _tmpCreateTime;
          // createTime and updateTime keep their full 64-bit width; they are not narrowed.
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          // errorCode stays null for an SQL NULL; otherwise it is narrowed to int and boxed into
          // the Integer the entity expects.
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          // retryCount is narrowed to int. estimatedSize and downloadedBytes below stay long, so
          // byte counts above 2 GiB survive the round trip.
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          // Reverses the 1/0 encoding used on write. Any nonzero stored value, not only 1, reads
          // back as true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          // lastErrorTime keeps null and non-null apart; a zero timestamp is not treated as
          // missing.
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          // actualDuration comes back through getDouble, matching the bindDouble in both adapters.
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          // played is decoded the same way as autoResume: nonzero means true.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          // The constructor arguments follow the same 24-column order as the insert. A field added
          // to the entity has to be added here and to the identical mapping in each of the other
          // row-returning queries.
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        // This list is what the Flow emits for this round of the query.
        return _result;
      } finally {
        // Closing in finally releases the statement whether the loop finished or threw.
        _stmt.close();
      }
    });
  }

  // One-shot read, marked read-only (true) and run without a transaction (false). The caller
  // resumes with the entity, or with null when no row has that id.
  @Override
  public Object getById(final long id, final Continuation<? super DownloadTaskEntity> $completion) {
    // LIMIT 1 stops the query after the first match.
    final String _sql = "SELECT * FROM download_tasks WHERE id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The only argument is the id, bound at position 1.
        _stmt.bindLong(_argIndex, id);
        // The column lookups run even when no row matches, so a table missing a column fails here
        // rather than resuming with null.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        final DownloadTaskEntity _result;
        // An if rather than a while: only the first row, if any, is turned into an entity.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final int _tmpVodId;
          // The mapping below matches getAll's: integers are narrowed, NULL becomes null, and 0/1
          // becomes a boolean.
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          // The entity is built from all 24 values in the constructor's column order, as in
          // getAll.
          _result = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
        } else {
          // The no-match case; callers receive null, not an exception.
          _result = null;
        }
        return _result;
      } finally {
        // Closed on both paths, the found row and the empty result.
        _stmt.close();
      }
    }, $completion);
  }

  // Observes tasks with exactly one status value, newest first. Invalidation covers the whole
  // table, so the Flow re-runs even when a write touched only rows with a different status.
  @Override
  public Flow<List<DownloadTaskEntity>> getByStatus(final int status) {
    // The status placeholder is bound inside the lambda, so every re-run uses the status passed to
    // this call.
    final String _sql = "SELECT * FROM download_tasks WHERE status = ? ORDER BY createTime DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // status is widened from int to long for binding.
        _stmt.bindLong(_argIndex, status);
        // The column lookups, per-row decoding and close follow the same steps as getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // An empty result, where no task has this status, emits an empty list.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          // Each row is built with the same 24-argument constructor call as in getAll.
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Observes tasks whose status is any of the given values, newest first.
  @Override
  public Flow<List<DownloadTaskEntity>> getByStatuses(final List<Integer> statuses) {
    // The SQL text depends on how many statuses are passed, so it is assembled here rather than
    // held as a constant.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM download_tasks WHERE status IN (");
    // The size is read once. appendPlaceholders writes that many comma-separated markers; for
    // example, the list [2, 4, 6] gives "status IN (?,?,?)".
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY createTime DESC");
    // The finished text is captured by the lambda and reused on every re-run of the Flow.
    final String _sql = _stringBuilder.toString();
    // Like the other Flows, this one watches only download_tasks.
    return FlowUtil.createFlow(__db, false, new String[] {"download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders are numbered from 1 in list order, so the first element fills the first
        // marker.
        int _argIndex = 1;
        // The list is iterated again on every emission. Its length must still equal the size read
        // at call time, or the bind positions and the placeholders in the SQL no longer line up.
        for (Integer _item_1 : statuses) {
          // A null element binds SQL NULL, which an IN test never matches, so that element selects
          // no rows.
          if (_item_1 == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item_1);
          }
          // Advances to the next marker after each element.
          _argIndex++;
        }
        // After binding, the column lookups, decoding and close match getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          // Named _item_2 because _item_1 is already the loop variable in the binding loop above.
          final DownloadTaskEntity _item_2;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _item_2 = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          // Rows are added in createTime DESC order, since the SQL sorts them.
          _result.add(_item_2);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Observes all tasks for one vodId, whatever their status, newest first.
  @Override
  public Flow<List<DownloadTaskEntity>> getByVodId(final int vodId) {
    // vodId is the only filter, so tasks for every episode and source of that vodId appear
    // together.
    final String _sql = "SELECT * FROM download_tasks WHERE vodId = ? ORDER BY createTime DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"download_tasks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // vodId is widened from int for the single placeholder.
        _stmt.bindLong(_argIndex, vodId);
        // The column lookups, decoding and close follow getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          // The same 24-argument constructor call as in getAll, one call per row.
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // One-shot read that resumes with the first task matching both vodId and episodeName, or with
  // null.
  @Override
  public Object getByVodIdAndEpisode(final int vodId, final String episodeName,
      final Continuation<? super DownloadTaskEntity> $completion) {
    // There is no ORDER BY, so when several rows match, which one comes back is not fixed by the
    // query.
    final String _sql = "SELECT * FROM download_tasks WHERE vodId = ? AND episodeName = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        // The second placeholder is for episodeName.
        _argIndex = 2;
        // A null episodeName binds SQL NULL. Because NULL = NULL is not true in SQL, no row
        // matches and the result is null, even for rows whose episodeName is NULL.
        if (episodeName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, episodeName);
        }
        // The column lookups run before step(), as in getById.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        final DownloadTaskEntity _result;
        // Only the first matching row is mapped.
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _result = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
        } else {
          // No matching row resumes the caller with null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read on three keys: vodId, episodeName and playSourceId. It resumes with one matching
  // task or null.
  @Override
  public Object getByVodIdEpisodeAndSource(final int vodId, final String episodeName,
      final String playSourceId, final Continuation<? super DownloadTaskEntity> $completion) {
    // Each extra AND narrows the match. Two tasks for the same episode that differ only in
    // playSourceId can be told apart here but not by getByVodIdAndEpisode.
    final String _sql = "SELECT * FROM download_tasks WHERE vodId = ? AND episodeName = ? AND playSourceId = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        _argIndex = 2;
        if (episodeName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, episodeName);
        }
        // The third placeholder is for playSourceId.
        _argIndex = 3;
        // A null playSourceId, like a null episodeName, binds NULL and so never matches.
        if (playSourceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playSourceId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        final DownloadTaskEntity _result;
        // Only the first matching row is mapped, as in getById.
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _result = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
        } else {
          // Resumes with null when nothing matches all three values.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read that resumes with a list, not a Flow, so it does not update later.
  @Override
  public Object getDownloadingTasks(
      final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // Returns at most three rows with status 4. With no ORDER BY, which three come back when more
    // match is left to SQLite. When none match, the list is empty.
    final String _sql = "SELECT * FROM download_tasks WHERE status = 4 LIMIT 3";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The column lookups and row loop match getAll, without sorting.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // The list holds between zero and three entities because of LIMIT 3.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read of every task whose status is 2, 3, 4, 9 or 10, with no limit and no fixed
  // order.
  @Override
  public Object getTasksForRecovery(
      final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // The status values are written into the SQL text, so there is nothing to bind. Changing which
    // statuses are selected means editing this string.
    final String _sql = "SELECT * FROM download_tasks WHERE status IN (2, 3, 4, 9, 10)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The column lookups and decoding follow getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // Returns an empty list when no task has any of those statuses.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read of tasks with status 6 whose localPath ends in .m3u8.
  @Override
  public Object getCompletedM3u8Tasks(
      final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // 6 is the same status value that deleteCompleted, isEpisodeDownloaded and
    // getDownloadedEpisodeCount filter on. SQLite's LIKE ignores ASCII case by default, so a path
    // ending in .M3U8 also matches. A NULL localPath never matches, and neither does one with
    // trailing characters after the extension.
    final String _sql = "SELECT * FROM download_tasks WHERE status = 6 AND localPath LIKE '%.m3u8'";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The column lookups and decoding follow getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // The list is unordered and empty when nothing qualifies.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // One-shot read of every task whose status equals 11, unordered and unlimited.
  @Override
  public Object getStuckMergingTasks(
      final Continuation<? super List<DownloadTaskEntity>> $completion) {
    // The status is fixed in the SQL text; no arguments are bound.
    final String _sql = "SELECT * FROM download_tasks WHERE status = 11";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The column lookups and decoding follow getAll.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfEpisodeUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeUrl");
        final int _columnIndexOfPlaySourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceId");
        final int _columnIndexOfPlaySourceName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playSourceName");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final int _columnIndexOfErrorCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorCode");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "errorMessage");
        final int _columnIndexOfTempDirPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tempDirPath");
        final int _columnIndexOfRetryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "retryCount");
        final int _columnIndexOfEstimatedSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "estimatedSize");
        final int _columnIndexOfDownloadedBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedBytes");
        final int _columnIndexOfNetworkType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkType");
        final int _columnIndexOfAutoResume = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoResume");
        final int _columnIndexOfLastErrorTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastErrorTime");
        final int _columnIndexOfActualDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "actualDuration");
        final int _columnIndexOfPlayed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "played");
        // Returns an empty list when no task has status 11.
        final List<DownloadTaskEntity> _result = new ArrayList<DownloadTaskEntity>();
        while (_stmt.step()) {
          final DownloadTaskEntity _item;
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
          final String _tmpEpisodeUrl;
          if (_stmt.isNull(_columnIndexOfEpisodeUrl)) {
            _tmpEpisodeUrl = null;
          } else {
            _tmpEpisodeUrl = _stmt.getText(_columnIndexOfEpisodeUrl);
          }
          final String _tmpPlaySourceId;
          if (_stmt.isNull(_columnIndexOfPlaySourceId)) {
            _tmpPlaySourceId = null;
          } else {
            _tmpPlaySourceId = _stmt.getText(_columnIndexOfPlaySourceId);
          }
          final String _tmpPlaySourceName;
          if (_stmt.isNull(_columnIndexOfPlaySourceName)) {
            _tmpPlaySourceName = null;
          } else {
            _tmpPlaySourceName = _stmt.getText(_columnIndexOfPlaySourceName);
          }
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
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          final Integer _tmpErrorCode;
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null;
          } else {
            _tmpErrorCode = (int) (_stmt.getLong(_columnIndexOfErrorCode));
          }
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          final String _tmpTempDirPath;
          if (_stmt.isNull(_columnIndexOfTempDirPath)) {
            _tmpTempDirPath = null;
          } else {
            _tmpTempDirPath = _stmt.getText(_columnIndexOfTempDirPath);
          }
          final int _tmpRetryCount;
          _tmpRetryCount = (int) (_stmt.getLong(_columnIndexOfRetryCount));
          final long _tmpEstimatedSize;
          _tmpEstimatedSize = _stmt.getLong(_columnIndexOfEstimatedSize);
          final long _tmpDownloadedBytes;
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes);
          final String _tmpNetworkType;
          if (_stmt.isNull(_columnIndexOfNetworkType)) {
            _tmpNetworkType = null;
          } else {
            _tmpNetworkType = _stmt.getText(_columnIndexOfNetworkType);
          }
          final boolean _tmpAutoResume;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAutoResume));
          _tmpAutoResume = _tmp != 0;
          final Long _tmpLastErrorTime;
          if (_stmt.isNull(_columnIndexOfLastErrorTime)) {
            _tmpLastErrorTime = null;
          } else {
            _tmpLastErrorTime = _stmt.getLong(_columnIndexOfLastErrorTime);
          }
          final double _tmpActualDuration;
          _tmpActualDuration = _stmt.getDouble(_columnIndexOfActualDuration);
          final boolean _tmpPlayed;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPlayed));
          _tmpPlayed = _tmp_1 != 0;
          _item = new DownloadTaskEntity(_tmpId,_tmpVodId,_tmpVodName,_tmpVodPic,_tmpEpisodeName,_tmpEpisodeUrl,_tmpPlaySourceId,_tmpPlaySourceName,_tmpStatus,_tmpProgress,_tmpLocalPath,_tmpCreateTime,_tmpUpdateTime,_tmpErrorCode,_tmpErrorMessage,_tmpTempDirPath,_tmpRetryCount,_tmpEstimatedSize,_tmpDownloadedBytes,_tmpNetworkType,_tmpAutoResume,_tmpLastErrorTime,_tmpActualDuration,_tmpPlayed);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the tasks for one vodId that have status 6, and resumes with that count.
  @Override
  public Object getDownloadedEpisodeCount(final int vodId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always produces exactly one row. A vodId with no such tasks gives 0 rather than no
    // row; for example, three matching rows give 3.
    final String _sql = "SELECT COUNT(*) FROM download_tasks WHERE vodId = ? AND status = 6";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The vodId is bound at position 1; status 6 is fixed in the SQL.
        _stmt.bindLong(_argIndex, vodId);
        final Integer _result;
        // The branch where step() finds no row leads to null, but for a COUNT query step() returns
        // a row.
        if (_stmt.step()) {
          final Integer _tmp;
          // Index 0 is the only result column; there is no column name to look up.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // The 64-bit count is narrowed to int.
            _tmp = (int) (_stmt.getLong(0));
          }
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

  // Resumes with true if any task, in any status, exists for this vodId and episodeName.
  @Override
  public Object isEpisodeExists(final int vodId, final String episodeName,
      final Continuation<? super Boolean> $completion) {
    // EXISTS stops at the first match and yields 1 or 0, which is cheaper than loading an entity
    // just to test for it.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = ? AND episodeName = ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        _argIndex = 2;
        // A null episodeName binds NULL, so the inner test matches nothing and the result is
        // false.
        if (episodeName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, episodeName);
        }
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          // EXISTS returns 0 or 1, not NULL, so this reads a number.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          if (_tmp == null) {
            _result = null;
          } else {
            // 1 maps to true and 0 to false.
            _result = _tmp != 0;
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Like isEpisodeExists but also requires the playSourceId to match.
  @Override
  public Object isEpisodeExistsWithSource(final int vodId, final String episodeName,
      final String playSourceId, final Continuation<? super Boolean> $completion) {
    // The three conditions must all hold on the same row for the result to be 1.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = ? AND episodeName = ? AND playSourceId = ?)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        _argIndex = 2;
        if (episodeName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, episodeName);
        }
        _argIndex = 3;
        // A null playSourceId binds NULL, so the result is false.
        if (playSourceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, playSourceId);
        }
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          if (_tmp == null) {
            _result = null;
          } else {
            // A nonzero EXISTS value maps to true.
            _result = _tmp != 0;
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Like isEpisodeExists, but counts only rows whose status is 6. A task for the episode in any
  // other status gives false.
  @Override
  public Object isEpisodeDownloaded(final int vodId, final String episodeName,
      final Continuation<? super Boolean> $completion) {
    // The status is fixed in the SQL; only vodId and episodeName are bound.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM download_tasks WHERE vodId = ? AND episodeName = ? AND status = 6)";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        _argIndex = 2;
        if (episodeName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, episodeName);
        }
        final Boolean _result;
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          if (_tmp == null) {
            _result = null;
          } else {
            // A nonzero EXISTS value maps to true.
            _result = _tmp != 0;
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets only localPath to NULL. Status, updateTime and the other columns keep their values. An id
  // with no row changes nothing.
  @Override
  public Object clearLocalPath(final long taskId, final Continuation<? super Unit> $completion) {
    // Writing NULL directly leaves the column empty.
    final String _sql = "UPDATE download_tasks SET localPath = NULL WHERE id = ?";
    // Write in a transaction, like every update and delete in this DAO.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        // step() executes the UPDATE. The number of rows it changed is not read, so the caller
        // cannot tell whether the id existed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Writes status, progress and updateTime together in one statement within one transaction, so a
  // reader never sees one of them changed without the others.
  @Override
  public Object updateProgress(final long id, final int status, final int progress,
      final long updateTime, final Continuation<? super Unit> $completion) {
    // Placeholder order is status, progress, updateTime, then id in the WHERE clause, and the
    // binds below follow that order.
    final String _sql = "UPDATE download_tasks SET status = ?, progress = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 4;
        // id goes last because it belongs to the WHERE clause at position 4.
        _stmt.bindLong(_argIndex, id);
        // Each successful call invalidates download_tasks, so an open Flow re-runs once for every
        // progress write.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Same as updateProgress but also stores downloadedBytes, which is a long so byte counts beyond
  // the int range fit.
  @Override
  public Object updateProgressWithBytes(final long id, final int status, final int progress,
      final long downloadedBytes, final long updateTime, final Continuation<? super Unit> $completion) {
    // Five placeholders: status, progress, downloadedBytes, updateTime, and id in the WHERE
    // clause.
    final String _sql = "UPDATE download_tasks SET status = ?, progress = ?, downloadedBytes = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, downloadedBytes);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 5;
        // id is bound last, at position 5.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets status, localPath and updateTime together. A null localPath binds NULL and so clears the
  // column.
  @Override
  public Object updateCompleted(final long id, final int status, final String localPath,
      final long updateTime, final Continuation<? super Unit> $completion) {
    // Four placeholders, with id last in the WHERE clause.
    final String _sql = "UPDATE download_tasks SET status = ?, localPath = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        // Checks for null so that a null path becomes SQL NULL rather than reaching bindText.
        if (localPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, localPath);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Records an error: status, errorCode, errorMessage, lastErrorTime and updateTime are set in one
  // statement. retryCount is not touched here; incrementRetryCount changes it separately.
  @Override
  public Object updateError(final long id, final int status, final int errorCode,
      final String errorMessage, final long lastErrorTime, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Six placeholders, with id last.
    final String _sql = "UPDATE download_tasks SET status = ?, errorCode = ?, errorMessage = ?, lastErrorTime = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        // errorCode is a primitive int here, so this method always stores a number. Of the error
        // columns it sets, only errorMessage can be set to NULL.
        _stmt.bindLong(_argIndex, errorCode);
        _argIndex = 3;
        // A null errorMessage binds NULL.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorMessage);
        }
        _argIndex = 4;
        // lastErrorTime and updateTime are separate arguments, so they can be given different
        // values.
        _stmt.bindLong(_argIndex, lastErrorTime);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Adds one to retryCount for a single task.
  @Override
  public Object incrementRetryCount(final long id, final Continuation<? super Unit> $completion) {
    // The addition happens inside SQLite, so no read-modify-write round trip through Java is
    // needed and concurrent calls each add one; for example, 2 becomes 3. There is no upper bound
    // in this SQL.
    final String _sql = "UPDATE download_tasks SET retryCount = retryCount + 1 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // An id with no row leaves every row unchanged.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Sets retryCount back to 0 for one task, whatever its current value.
  @Override
  public Object resetRetryCount(final long id, final Continuation<? super Unit> $completion) {
    // The 0 is fixed in the SQL; only the id is bound.
    final String _sql = "UPDATE download_tasks SET retryCount = 0 WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes status and updateTime only, leaving progress, paths and error fields as they are.
  @Override
  public Object updateStatus(final long id, final int status, final long updateTime,
      final Continuation<? super Unit> $completion) {
    // Three placeholders: status, updateTime, then id.
    final String _sql = "UPDATE download_tasks SET status = ?, updateTime = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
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

  // Replaces tempDirPath for one task. Passing null binds NULL and clears the column.
  @Override
  public Object updateTempDirPath(final long id, final String tempDirPath,
      final Continuation<? super Unit> $completion) {
    // tempDirPath is the first placeholder and id the second.
    final String _sql = "UPDATE download_tasks SET tempDirPath = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Checks for null before bindText, as the other nullable text arguments do.
        if (tempDirPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, tempDirPath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Replaces estimatedSize for one task without touching downloadedBytes or progress.
  @Override
  public Object updateEstimatedSize(final long id, final long estimatedSize,
      final Continuation<? super Unit> $completion) {
    // Both placeholders are bound as longs: the size first, then the id.
    final String _sql = "UPDATE download_tasks SET estimatedSize = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, estimatedSize);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Stores a floating-point duration for one task.
  @Override
  public Object updateActualDuration(final long id, final double duration,
      final Continuation<? super Unit> $completion) {
    // The parameter is named duration but goes into the actualDuration column.
    final String _sql = "UPDATE download_tasks SET actualDuration = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bound with bindDouble so the fractional part is kept.
        _stmt.bindDouble(_argIndex, duration);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every task with this vodId, in any status, in one statement.
  @Override
  public Object deleteByVodId(final int vodId, final Continuation<? super Unit> $completion) {
    // When nothing matches, the DELETE succeeds and removes nothing.
    final String _sql = "DELETE FROM download_tasks WHERE vodId = ?";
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

  // Has the same effect as delete(task) but needs only the key. Unlike the adapter, it does not
  // need an entity object.
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    // At most one row is removed, assuming id is the table's key.
    final String _sql = "DELETE FROM download_tasks WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row whose status is 6, the same value the completed-task queries above select
  // on.
  @Override
  public Object deleteCompleted(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM download_tasks WHERE status = 6";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // With no arguments to bind, stepping the prepared statement runs the DELETE directly.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every row whose status is 7.
  @Override
  public Object deleteFailed(final Continuation<? super Unit> $completion) {
    // The status value is fixed in the SQL; nothing is bound.
    final String _sql = "DELETE FROM download_tasks WHERE status = 7";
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

  // Removes every row whose status is 8.
  @Override
  public Object deleteCancelled(final Continuation<? super Unit> $completion) {
    // The status value is fixed in the SQL; nothing is bound.
    final String _sql = "DELETE FROM download_tasks WHERE status = 8";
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

  // Removes every row of download_tasks. The table's Flows then re-run and emit empty lists.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // With no WHERE clause, the statement empties the table.
    final String _sql = "DELETE FROM download_tasks";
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

  // Returns no type converters: each entity field is a string, integer, long, boolean or double
  // that this class stores with SQLite's built-in types.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
