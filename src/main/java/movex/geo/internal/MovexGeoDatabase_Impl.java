/*
 * Room database implementation of MovexGeoDatabase at schema version 4, with the single table
 * buffered_pings. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and
 * validates that table and passes lifecycle events on to registered callbacks. The identity hash
 * is written into room_master_table and also handed to RoomOpenHelper, which lets Room detect a
 * file whose schema does not match. The invalidation tracker watches buffered_pings,
 * clearAllTables empties it, and pingDao lazily creates one PingDao_Impl bound to this database.
 */
package movex.geo.internal;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of {@link MovexGeoDatabase}: the buffered_pings schema of version 4, as
 * declared by {@link BufferedPing}.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MovexGeoDatabase_Impl extends MovexGeoDatabase {
  // Volatile, so the double-checked creation in pingDao hands other threads a fully constructed
  // DAO.
  private volatile PingDao _pingDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate version 4 is the number Room compares with the version stored in the file to decide
    // between creating, migrating or opening as is.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Nullability here must agree with onValidateSchema: each NOT NULL column is marked
        // notNull true there. AUTOINCREMENT keeps SQLite from reusing a rowId after rows are
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `buffered_pings` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracy_m` REAL NOT NULL, `speed_mps` REAL, `heading_deg` REAL, `heading_accuracy_deg` REAL, `source` TEXT NOT NULL, `ts_event_ms` INTEGER NOT NULL, `battery_pct` INTEGER, `charging` INTEGER, `power_save` INTEGER, `activity` TEXT, `activity_confidence` INTEGER, `is_moving` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under that id, so creating the tables again
        // overwrites the stored hash instead of adding another row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cb502bddf80ebbf169d2a6080dc4f9dc')");
      }

      // Runs for a destructive migration: the table is dropped, and each registered callback is
      // then told through onDestructiveMigration.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `buffered_pings`");
        // mCallbacks is null when no callbacks were added, hence the same check in every hook.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is stored and the invalidation tracker initialised before any user
        // callback's onOpen runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text sync triggers before migrations run; this schema declares no full-text
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo from the entity's columns and compares it with what
      // TableInfo.read finds in the file. Any difference in columns, types, nullability or primary
      // key position fails validation.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsBufferedPings = new HashMap<String, TableInfo.Column>(16);
        // Arguments are name, type affinity, notNull, primary key position and default value.
        // rowId is the only column at key position 1, and no column has a default.
        _columnsBufferedPings.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("accuracy_m", new TableInfo.Column("accuracy_m", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Columns with notNull false, starting with speed_mps, are exactly the ones without NOT
        // NULL in createAllTables.
        _columnsBufferedPings.put("speed_mps", new TableInfo.Column("speed_mps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("heading_deg", new TableInfo.Column("heading_deg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("heading_accuracy_deg", new TableInfo.Column("heading_accuracy_deg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("ts_event_ms", new TableInfo.Column("ts_event_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("battery_pct", new TableInfo.Column("battery_pct", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("charging", new TableInfo.Column("charging", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("power_save", new TableInfo.Column("power_save", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("activity", new TableInfo.Column("activity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("activity_confidence", new TableInfo.Column("activity_confidence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBufferedPings.put("is_moving", new TableInfo.Column("is_moving", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBufferedPings = new HashSet<TableInfo.ForeignKey>(0);
        // No foreign keys or indices are expected on this table.
        final HashSet<TableInfo.Index> _indicesBufferedPings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBufferedPings = new TableInfo("buffered_pings", _columnsBufferedPings, _foreignKeysBufferedPings, _indicesBufferedPings);
        final TableInfo _existingBufferedPings = TableInfo.read(db, "buffered_pings");
        if (!_infoBufferedPings.equals(_existingBufferedPings)) {
          // The message carries both the expected and the found descriptions, so a mismatch can be
          // traced to the differing column.
          return new RoomOpenHelper.ValidationResult(false, "buffered_pings(movex.geo.internal.BufferedPing).\n"
                  + " Expected:\n" + _infoBufferedPings + "\n"
                  + " Found:\n" + _existingBufferedPings);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cb502bddf80ebbf169d2a6080dc4f9dc", "cb502bddf80ebbf169d2a6080dc4f9dc");
    // The SQLite helper comes from the factory in the configuration, built with the database name
    // and the callback above. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only buffered_pings is observed. There are no shadow tables or views, so both maps are
    // empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "buffered_pings");
  }

  // Must run off the main thread. All rows are deleted inside a transaction, and the finally block
  // always runs a WAL checkpoint. VACUUM runs only when no outer transaction is still open,
  // because SQLite rejects VACUUM inside a transaction.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `buffered_pings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint writes the WAL contents back into the main file, so VACUUM can then
      // shrink it. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the type converters that PingDao_Impl declares it needs.
    _typeConvertersMap.put(PingDao.class, PingDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty set: this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty list: no auto-migrations are declared for this schema.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read returns an existing DAO cheaply, and the
  // second check under the lock stops two threads from each constructing one.
  @Override
  public PingDao pingDao() {
    if (_pingDao != null) {
      return _pingDao;
    } else {
      synchronized(this) {
        if(_pingDao == null) {
          _pingDao = new PingDao_Impl(this);
        }
        return _pingDao;
      }
    }
  }
}
