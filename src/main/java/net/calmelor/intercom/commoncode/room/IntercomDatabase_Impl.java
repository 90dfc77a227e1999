/*
 * Provides the concrete IntercomDatabase. createOpenHelper gives Room a schema at version 4 that
 * it can create, drop and check for the entrances and accessInfo tables. The invalidation tracker
 * watches both tables. clearAllTables empties them, and dataAccessObject hands out one
 * DataAccessObject_Impl, created on first use. The identity hash written to room_master_table is
 * the same string passed to RoomOpenHelper, so the table SQL, the validation in validateMigration
 * and the hashes must change together.
 */
package net.calmelor.intercom.commoncode.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IntercomDatabase_Impl extends IntercomDatabase {
  // volatile so that the double-checked locking in dataAccessObject never gives another thread a
  // half-built instance.
  private volatile DataAccessObject _dataAccessObject;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 4 is the schema version that this code creates and validates.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each NOT NULL column here must receive a non-null value from the insert adapter, or
        // inserts fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `entrances` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ENTRANCE_UID` TEXT NOT NULL, `TITLE` TEXT NOT NULL, `ADDRESS` TEXT, `SNAPSHOT_URLS` TEXT, `VIDEO` TEXT NOT NULL, `CALL` TEXT NOT NULL, `OPEN_BUTTON` TEXT NOT NULL, `ARCHIVE` TEXT, `ARCHIVE_ACCESS` INTEGER NOT NULL, `RTSP_LIST` TEXT, `expiredDate` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `accessInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ACCESS` INTEGER NOT NULL, `REASON` TEXT, `COMMENT` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema's identity hash, the same value as the first hash passed to
        // RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"65bd31bac3e7571e83ac93f6abaf3634\")");
      }

      // Drops both entity tables but leaves room_master_table in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `entrances`");
        _db.execSQL("DROP TABLE IF EXISTS `accessInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered; otherwise each runs in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set up before the registered onOpen
        // callbacks run, so those callbacks can already query and observe changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the schema this code expects and compares it with the tables found on disk; any
      // difference in columns, types, nullability, keys or indices throws IllegalStateException
      // with both versions in the message.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEntrances = new HashMap<String, TableInfo.Column>(12);
        // true marks a NOT NULL column, and the last argument is the position in the primary key:
        // 1 for id, 0 for columns outside the key.
        _columnsEntrances.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEntrances.put("ENTRANCE_UID", new TableInfo.Column("ENTRANCE_UID", "TEXT", true, 0));
        _columnsEntrances.put("TITLE", new TableInfo.Column("TITLE", "TEXT", true, 0));
        _columnsEntrances.put("ADDRESS", new TableInfo.Column("ADDRESS", "TEXT", false, 0));
        _columnsEntrances.put("SNAPSHOT_URLS", new TableInfo.Column("SNAPSHOT_URLS", "TEXT", false, 0));
        _columnsEntrances.put("VIDEO", new TableInfo.Column("VIDEO", "TEXT", true, 0));
        _columnsEntrances.put("CALL", new TableInfo.Column("CALL", "TEXT", true, 0));
        _columnsEntrances.put("OPEN_BUTTON", new TableInfo.Column("OPEN_BUTTON", "TEXT", true, 0));
        _columnsEntrances.put("ARCHIVE", new TableInfo.Column("ARCHIVE", "TEXT", false, 0));
        _columnsEntrances.put("ARCHIVE_ACCESS", new TableInfo.Column("ARCHIVE_ACCESS", "INTEGER", true, 0));
        _columnsEntrances.put("RTSP_LIST", new TableInfo.Column("RTSP_LIST", "TEXT", false, 0));
        _columnsEntrances.put("expiredDate", new TableInfo.Column("expiredDate", "INTEGER", true, 0));
        // No foreign keys or indices are expected, so adding one to the table also requires
        // changing these sets.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntrances = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntrances = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEntrances = new TableInfo("entrances", _columnsEntrances, _foreignKeysEntrances, _indicesEntrances);
        final TableInfo _existingEntrances = TableInfo.read(_db, "entrances");
        if (! _infoEntrances.equals(_existingEntrances)) {
          throw new IllegalStateException("Migration didn't properly handle entrances(net.calmelor.intercom.commoncode.models.TdApi.Entrances).\n"
                  + " Expected:\n" + _infoEntrances + "\n"
                  + " Found:\n" + _existingEntrances);
        }
        final HashMap<String, TableInfo.Column> _columnsAccessInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsAccessInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAccessInfo.put("ACCESS", new TableInfo.Column("ACCESS", "INTEGER", true, 0));
        _columnsAccessInfo.put("REASON", new TableInfo.Column("REASON", "TEXT", false, 0));
        _columnsAccessInfo.put("COMMENT", new TableInfo.Column("COMMENT", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccessInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccessInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAccessInfo = new TableInfo("accessInfo", _columnsAccessInfo, _foreignKeysAccessInfo, _indicesAccessInfo);
        final TableInfo _existingAccessInfo = TableInfo.read(_db, "accessInfo");
        if (! _infoAccessInfo.equals(_existingAccessInfo)) {
          throw new IllegalStateException("Migration didn't properly handle accessInfo(net.calmelor.intercom.commoncode.models.TdApi.AccessInfo).\n"
                  + " Expected:\n" + _infoAccessInfo + "\n"
                  + " Found:\n" + _existingAccessInfo);
        }
      }
    }, "65bd31bac3e7571e83ac93f6abaf3634", "e0ee9a78c3f1346085ed57ed81f8744d");
    // The file name and open helper factory come from the configuration Room was built with, and
    // the callback above handles create, open and migration checks.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both table names are listed so that writes to either notify observers.
    return new InvalidationTracker(this, "entrances","accessInfo");
  }

  @Override
  public void clearAllTables() {
    // Room refuses to run this on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both tables are emptied in one transaction, so a failure leaves both untouched.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `entrances`");
      _db.execSQL("DELETE FROM `accessInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, and VACUUM only when no outer
      // transaction is still open, since SQLite does not allow VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DataAccessObject dataAccessObject() {
    // The fast path skips locking once the instance exists; the check inside synchronized makes
    // sure only one instance is ever created.
    if (_dataAccessObject != null) {
      return _dataAccessObject;
    } else {
      synchronized(this) {
        if(_dataAccessObject == null) {
          _dataAccessObject = new DataAccessObject_Impl(this);
        }
        return _dataAccessObject;
      }
    }
  }
}
