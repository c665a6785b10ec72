/*
 * Stores location pings in the buffered_pings table through Room and lets callers reach it from
 * coroutines, treating the table as a queue ordered by ascending rowId. Each public method wraps
 * its SQL in a Callable and hands it to CoroutinesRoom.execute. Writes run with the in-transaction
 * flag set and open their own transaction. Reads use a cancellation signal so a cancelled
 * coroutine can stop the query. The insertion adapter and the delete-oldest statement are built
 * once in the constructor and reused by every call, while deleteByIds compiles fresh SQL each time
 * because its text depends on how many ids it gets.
 */
package movex.geo.internal;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PingDao_Impl implements PingDao {
  // The database that every query, statement and transaction in this class runs against.
  private final RoomDatabase db;

  // Built once and reused for every insert. It turns a BufferedPing into the sixteen bound
  // parameters of the INSERT.
  private final EntityInsertionAdapter<BufferedPing> __insertionAdapterOfBufferedPing;

  // Pooled statement for deleteOldest. It is acquired and released around each use, so its single
  // LIMIT parameter can be rebound on every call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  public PingDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfBufferedPing = new EntityInsertionAdapter<BufferedPing>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns the next rowid itself; any
        // non-zero rowId is stored as given. With OR ABORT, a constraint conflict such as a
        // duplicate rowId makes the insert throw instead of replacing the row.
        return "INSERT OR ABORT INTO `buffered_pings` (`rowId`,`user_id`,`lat`,`lng`,`accuracy_m`,`speed_mps`,`heading_deg`,`heading_accuracy_deg`,`source`,`ts_event_ms`,`battery_pct`,`charging`,`power_save`,`activity`,`activity_confidence`,`is_moving`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BufferedPing entity) {
        // Parameter indexes follow the column order in the INSERT above. Reordering either one
        // without the other would store values in the wrong columns.
        statement.bindLong(1, entity.getRowId());
        statement.bindString(2, entity.getUserId());
        statement.bindDouble(3, entity.getLat());
        statement.bindDouble(4, entity.getLng());
        statement.bindDouble(5, entity.getAccuracyM());
        // Nullable columns bind SQL NULL when the getter returns null, and otherwise bind the
        // unboxed value.
        if (entity.getSpeedMps() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getSpeedMps());
        }
        if (entity.getHeadingDeg() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getHeadingDeg());
        }
        if (entity.getHeadingAccuracyDeg() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getHeadingAccuracyDeg());
        }
        statement.bindString(9, entity.getSource());
        statement.bindLong(10, entity.getTsEventMs());
        if (entity.getBatteryPct() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getBatteryPct());
        }
        // Nullable Boolean columns are stored as integers: true becomes 1, false becomes 0 and
        // null becomes NULL. oldest reverses this when it reads rows back.
        final Integer _tmp = entity.getCharging() == null ? null : (entity.getCharging() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp);
        }
        final Integer _tmp_1 = entity.getPowerSave() == null ? null : (entity.getPowerSave() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_1);
        }
        if (entity.getActivity() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getActivity());
        }
        if (entity.getActivityConfidence() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getActivityConfidence());
        }
        final Integer _tmp_2 = entity.isMoving() == null ? null : (entity.isMoving() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_2);
        }
      }
    };
    // The SQL is fixed, so one compiled statement can be shared, and only the LIMIT value changes
    // between calls.
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // The rows to delete are picked in a subquery because DELETE does not take ORDER BY or
        // LIMIT in a standard SQLite build. With rowIds 5, 6, 9, 12 and a limit of 3, rows 5, 6
        // and 9 go. In SQLite a negative LIMIT means no limit, so it would delete every row.
        final String _query = "DELETE FROM buffered_pings WHERE rowId IN (SELECT rowId FROM buffered_pings ORDER BY rowId ASC LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final BufferedPing ping, final Continuation<? super Long> continuation) {
    // Passing true runs the Callable under Room's transaction handling, so the write is serialized
    // with other transactional work on this database.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // Returns the rowid SQLite assigned to the new row, or the explicit rowId if a non-zero
          // one was given. The transaction is only marked successful after the insert returns, so
          // an exception rolls it back.
          final Long _result = __insertionAdapterOfBufferedPing.insertAndReturnId(ping);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteOldest(final int limit, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound outside the inner try, but the outer finally always releases it,
        // even when the delete throws, so the shared statement stays usable.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
        int _argIndex = 1;
        // limit is the only parameter and fills the LIMIT placeholder in the subquery.
        _stmt.bindLong(_argIndex, limit);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldest.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object count(final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM buffered_pings";
    // The query object comes from Room's pool and goes back to it in the finally below, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Cancelling the calling coroutine triggers this signal, which can stop the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row. The fallback to 0 only covers a cursor that
          // unexpectedly comes back empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object oldest(final int limit, final Continuation<? super List<BufferedPing>> continuation) {
    // Returns up to limit rows, oldest rowId first, which is the same order deleteOldest removes
    // them in.
    final String _sql = "SELECT * FROM buffered_pings ORDER BY rowId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<BufferedPing>>() {
      @Override
      @NonNull
      public List<BufferedPing> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Each column index is looked up once before the loop. If a column is missing from the
          // result, this throws before any row is read.
          final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfAccuracyM = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy_m");
          final int _cursorIndexOfSpeedMps = CursorUtil.getColumnIndexOrThrow(_cursor, "speed_mps");
          final int _cursorIndexOfHeadingDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_deg");
          final int _cursorIndexOfHeadingAccuracyDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "heading_accuracy_deg");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfTsEventMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts_event_ms");
          final int _cursorIndexOfBatteryPct = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_pct");
          final int _cursorIndexOfCharging = CursorUtil.getColumnIndexOrThrow(_cursor, "charging");
          final int _cursorIndexOfPowerSave = CursorUtil.getColumnIndexOrThrow(_cursor, "power_save");
          final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
          final int _cursorIndexOfActivityConfidence = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_confidence");
          final int _cursorIndexOfIsMoving = CursorUtil.getColumnIndexOrThrow(_cursor, "is_moving");
          // The list is sized from the cursor's row count, so it never needs to grow while rows
          // are added.
          final List<BufferedPing> _result = new ArrayList<BufferedPing>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BufferedPing _item;
            final long _tmpRowId;
            _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            final double _tmpAccuracyM;
            _tmpAccuracyM = _cursor.getDouble(_cursorIndexOfAccuracyM);
            final Double _tmpSpeedMps;
            // A NULL column becomes a null boxed value rather than 0, so a missing reading stays
            // distinct from a real zero.
            if (_cursor.isNull(_cursorIndexOfSpeedMps)) {
              _tmpSpeedMps = null;
            } else {
              _tmpSpeedMps = _cursor.getDouble(_cursorIndexOfSpeedMps);
            }
            final Double _tmpHeadingDeg;
            if (_cursor.isNull(_cursorIndexOfHeadingDeg)) {
              _tmpHeadingDeg = null;
            } else {
              _tmpHeadingDeg = _cursor.getDouble(_cursorIndexOfHeadingDeg);
            }
            final Double _tmpHeadingAccuracyDeg;
            if (_cursor.isNull(_cursorIndexOfHeadingAccuracyDeg)) {
              _tmpHeadingAccuracyDeg = null;
            } else {
              _tmpHeadingAccuracyDeg = _cursor.getDouble(_cursorIndexOfHeadingAccuracyDeg);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final long _tmpTsEventMs;
            _tmpTsEventMs = _cursor.getLong(_cursorIndexOfTsEventMs);
            final Integer _tmpBatteryPct;
            if (_cursor.isNull(_cursorIndexOfBatteryPct)) {
              _tmpBatteryPct = null;
            } else {
              _tmpBatteryPct = _cursor.getInt(_cursorIndexOfBatteryPct);
            }
            final Boolean _tmpCharging;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfCharging)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfCharging);
            }
            // Any non-zero integer reads back as true, not only the 1 written by the insert.
            _tmpCharging = _tmp == null ? null : _tmp != 0;
            final Boolean _tmpPowerSave;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfPowerSave)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfPowerSave);
            }
            _tmpPowerSave = _tmp_1 == null ? null : _tmp_1 != 0;
            final String _tmpActivity;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
              _tmpActivity = null;
            } else {
              _tmpActivity = _cursor.getString(_cursorIndexOfActivity);
            }
            final Integer _tmpActivityConfidence;
            if (_cursor.isNull(_cursorIndexOfActivityConfidence)) {
              _tmpActivityConfidence = null;
            } else {
              _tmpActivityConfidence = _cursor.getInt(_cursorIndexOfActivityConfidence);
            }
            final Boolean _tmpIsMoving;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfIsMoving)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsMoving);
            }
            _tmpIsMoving = _tmp_2 == null ? null : _tmp_2 != 0;
            // The constructor arguments must follow the same order as the BufferedPing fields.
            // Mixing them up would compile silently when two neighbouring fields share a type,
            // such as lat and lng.
            _item = new BufferedPing(_tmpRowId,_tmpUserId,_tmpLat,_tmpLng,_tmpAccuracyM,_tmpSpeedMps,_tmpHeadingDeg,_tmpHeadingAccuracyDeg,_tmpSource,_tmpTsEventMs,_tmpBatteryPct,_tmpCharging,_tmpPowerSave,_tmpActivity,_tmpActivityConfidence,_tmpIsMoving);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteByIds(final List<Long> ids, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Builds an IN list with one placeholder per id. For example, three ids give "DELETE FROM
        // buffered_pings WHERE rowId IN (?,?,?)".
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM buffered_pings WHERE rowId IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled on every call because its SQL text changes with the size of
        // the id list, so it cannot be shared the way deleteOldest's statement is.
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed for binding, so a null element would throw a NullPointerException
        // before any row is deleted.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The delete runs in its own transaction and is committed only if executeUpdateDelete
        // returns normally.
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns an empty list because every column maps directly to an SQLite type or an integer flag,
  // so no type converters are used.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
