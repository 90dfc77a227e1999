/*
 * Implements DataAccessObject over a RoomDatabase for the entrances table. insert writes a list
 * through an INSERT OR REPLACE adapter, deleteAll empties the table with a reusable DELETE
 * statement, and getAllEntrances and getEntrances read rows back into Entrances objects. The
 * snapshot list, the four AccessInfo columns, the RTSP array and the expiry date go through one
 * shared Converters instance: to text or a long on write, and back on read. The column order in
 * the insert query must match the bind indices 1 to 12 in bind.
 */
package net.calmelor.intercom.commoncode.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.calmelor.intercom.commoncode.models.TdApi.AccessInfo;
import net.calmelor.intercom.commoncode.models.TdApi.Entrances;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessObject_Impl implements DataAccessObject {
  // The database that every method here queries and that opens and closes each transaction.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert call; it compiles the query from
  // createQuery.
  private final EntityInsertionAdapter __insertionAdapterOfEntrances;

  // Holds one compiled DELETE that deleteAll borrows with acquire and returns with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Shared by bind and both read methods, so a value written with one converter is read back with
  // its counterpart.
  private final Converters __converters = new Converters();

  // Only builds the insert adapter and the delete statement; no SQL runs until a method is called.
  public DataAccessObject_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntrances = new EntityInsertionAdapter<Entrances>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT picks a new id. Any other id
        // is kept, and one already in the table is replaced by the new row.
        return "INSERT OR REPLACE INTO `entrances`(`id`,`ENTRANCE_UID`,`TITLE`,`ADDRESS`,`SNAPSHOT_URLS`,`VIDEO`,`CALL`,`OPEN_BUTTON`,`ARCHIVE`,`ARCHIVE_ACCESS`,`RTSP_LIST`,`expiredDate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the twelve placeholders in the same order as the column list in createQuery; index 1
      // is the id that nullif checks.
      @Override
      public void bind(SupportSQLiteStatement stmt, Entrances value) {
        stmt.bindLong(1, value.getId());
        // Null strings are bound as SQL NULL, but the table declares ENTRANCE_UID and TITLE NOT
        // NULL, so a null there makes the insert fail.
        if (value.ENTRANCE_UID == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.ENTRANCE_UID);
        }
        if (value.TITLE == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.TITLE);
        }
        if (value.getADDRESS() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getADDRESS());
        }
        // Each converter result may be null and is then bound as NULL; that is accepted for
        // SNAPSHOT_URLS, ARCHIVE and RTSP_LIST, while VIDEO, CALL and OPEN_BUTTON are NOT NULL
        // columns.
        final String _tmp;
        _tmp = __converters.listToString(value.getSNAPSHOT_URLS());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converters.accessInfoToString(value.VIDEO);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __converters.accessInfoToString(value.CALL);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __converters.accessInfoToString(value.OPEN_BUTTON);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __converters.accessInfoToString(value.getARCHIVE());
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
        // SQLite has no boolean column type, so the flag is stored as 1 or 0, and both readers
        // turn any nonzero value back into true.
        final int _tmp_5;
        _tmp_5 = value.getARCHIVE_ACCESS() ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        final String _tmp_6;
        _tmp_6 = __converters.arrayToString(value.getRTSP_LIST());
        if (_tmp_6 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_6);
        }
        // The expiry date is stored as the long that dateToLong returns; the readers rebuild it
        // with longToDate.
        final Long _tmp_7;
        _tmp_7 = __converters.dateToLong(value.getExpiredDate());
        stmt.bindLong(12, _tmp_7);
      }
    };
    // A single DELETE with no WHERE clause, so every row in entrances is removed.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM entrances";
        return _query;
      }
    };
  }

  // All records are written in one transaction. If any row throws, setTransactionSuccessful is
  // never reached and endTransaction rolls back the rows already written, so the list is stored
  // whole or not at all.
  @Override
  public void insert(final List<Entrances> records) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntrances.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction opens and released in finally after it
    // ends, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns one Entrances per row, and an empty list, not null, when the table is empty. The query
  // has no ORDER BY, so callers should not rely on the row order.
  @Override
  public List<Entrances> getAllEntrances() {
    final String _sql = "SELECT * from entrances";
    // The query has no arguments, hence 0; the statement goes back to Room's pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are found by name once, before the loop; getColumnIndexOrThrow throws if
      // the table lacks a column, for example after a schema change that did not update this code.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfENTRANCEUID = _cursor.getColumnIndexOrThrow("ENTRANCE_UID");
      final int _cursorIndexOfTITLE = _cursor.getColumnIndexOrThrow("TITLE");
      final int _cursorIndexOfADDRESS = _cursor.getColumnIndexOrThrow("ADDRESS");
      final int _cursorIndexOfSNAPSHOTURLS = _cursor.getColumnIndexOrThrow("SNAPSHOT_URLS");
      final int _cursorIndexOfVIDEO = _cursor.getColumnIndexOrThrow("VIDEO");
      final int _cursorIndexOfCALL = _cursor.getColumnIndexOrThrow("CALL");
      final int _cursorIndexOfOPENBUTTON = _cursor.getColumnIndexOrThrow("OPEN_BUTTON");
      final int _cursorIndexOfARCHIVE = _cursor.getColumnIndexOrThrow("ARCHIVE");
      final int _cursorIndexOfARCHIVEACCESS = _cursor.getColumnIndexOrThrow("ARCHIVE_ACCESS");
      final int _cursorIndexOfRTSPLIST = _cursor.getColumnIndexOrThrow("RTSP_LIST");
      final int _cursorIndexOfExpiredDate = _cursor.getColumnIndexOrThrow("expiredDate");
      // Sized to the row count so the list does not grow while the loop fills it.
      final List<Entrances> _result = new ArrayList<Entrances>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Entrances _item;
        _item = new Entrances();
        final int _tmpId;
        // The id is set through setId on each object, so a later insert of the same object
        // replaces this row instead of adding a new one.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _item.ENTRANCE_UID = _cursor.getString(_cursorIndexOfENTRANCEUID);
        _item.TITLE = _cursor.getString(_cursorIndexOfTITLE);
        final String _tmpADDRESS;
        _tmpADDRESS = _cursor.getString(_cursorIndexOfADDRESS);
        _item.setADDRESS(_tmpADDRESS);
        final List<String> _tmpSNAPSHOT_URLS;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfSNAPSHOTURLS);
        _tmpSNAPSHOT_URLS = __converters.stringToList(_tmp);
        _item.setSNAPSHOT_URLS(_tmpSNAPSHOT_URLS);
        final AccessInfo _tmpVIDEO;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfVIDEO);
        _tmpVIDEO = __converters.stringToAccessInfo(_tmp_1);
        _item.VIDEO = _tmpVIDEO;
        final AccessInfo _tmpCALL;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCALL);
        _tmpCALL = __converters.stringToAccessInfo(_tmp_2);
        _item.CALL = _tmpCALL;
        final AccessInfo _tmpOPEN_BUTTON;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfOPENBUTTON);
        _tmpOPEN_BUTTON = __converters.stringToAccessInfo(_tmp_3);
        _item.OPEN_BUTTON = _tmpOPEN_BUTTON;
        final AccessInfo _tmpARCHIVE;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfARCHIVE);
        _tmpARCHIVE = __converters.stringToAccessInfo(_tmp_4);
        _item.setARCHIVE(_tmpARCHIVE);
        final boolean _tmpARCHIVE_ACCESS;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfARCHIVEACCESS);
        // Any nonzero stored value reads as true, matching the 1 or 0 that bind writes.
        _tmpARCHIVE_ACCESS = _tmp_5 != 0;
        _item.setARCHIVE_ACCESS(_tmpARCHIVE_ACCESS);
        final String[] _tmpRTSP_LIST;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfRTSPLIST);
        _tmpRTSP_LIST = __converters.stringToArray(_tmp_6);
        _item.setRTSP_LIST(_tmpRTSP_LIST);
        final java.sql.Date _tmpExpiredDate;
        final long _tmp_7;
        _tmp_7 = _cursor.getLong(_cursorIndexOfExpiredDate);
        _tmpExpiredDate = __converters.longToDate(_tmp_7);
        _item.setExpiredDate(_tmpExpiredDate);
        _result.add(_item);
      }
      // Cursor and statement are released in finally even when a conversion throws partway through
      // the rows.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose ENTRANCE_UID equals the argument, or null when none matches. A
  // null argument is bound as NULL, and in SQL ENTRANCE_UID = NULL is never true, so null always
  // gives a null result.
  @Override
  public Entrances getEntrances(final String ENTRANCE_UID) {
    final String _sql = "SELECT * from entrances WHERE ENTRANCE_UID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ENTRANCE_UID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ENTRANCE_UID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfENTRANCEUID = _cursor.getColumnIndexOrThrow("ENTRANCE_UID");
      final int _cursorIndexOfTITLE = _cursor.getColumnIndexOrThrow("TITLE");
      final int _cursorIndexOfADDRESS = _cursor.getColumnIndexOrThrow("ADDRESS");
      final int _cursorIndexOfSNAPSHOTURLS = _cursor.getColumnIndexOrThrow("SNAPSHOT_URLS");
      final int _cursorIndexOfVIDEO = _cursor.getColumnIndexOrThrow("VIDEO");
      final int _cursorIndexOfCALL = _cursor.getColumnIndexOrThrow("CALL");
      final int _cursorIndexOfOPENBUTTON = _cursor.getColumnIndexOrThrow("OPEN_BUTTON");
      final int _cursorIndexOfARCHIVE = _cursor.getColumnIndexOrThrow("ARCHIVE");
      final int _cursorIndexOfARCHIVEACCESS = _cursor.getColumnIndexOrThrow("ARCHIVE_ACCESS");
      final int _cursorIndexOfRTSPLIST = _cursor.getColumnIndexOrThrow("RTSP_LIST");
      final int _cursorIndexOfExpiredDate = _cursor.getColumnIndexOrThrow("expiredDate");
      final Entrances _result;
      // Only the first row is read. ENTRANCE_UID has no unique index, so if several rows share a
      // UID the others are ignored, and without ORDER BY which one comes first is not defined.
      if(_cursor.moveToFirst()) {
        _result = new Entrances();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        _result.ENTRANCE_UID = _cursor.getString(_cursorIndexOfENTRANCEUID);
        _result.TITLE = _cursor.getString(_cursorIndexOfTITLE);
        final String _tmpADDRESS;
        _tmpADDRESS = _cursor.getString(_cursorIndexOfADDRESS);
        _result.setADDRESS(_tmpADDRESS);
        final List<String> _tmpSNAPSHOT_URLS;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfSNAPSHOTURLS);
        _tmpSNAPSHOT_URLS = __converters.stringToList(_tmp);
        _result.setSNAPSHOT_URLS(_tmpSNAPSHOT_URLS);
        final AccessInfo _tmpVIDEO;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfVIDEO);
        _tmpVIDEO = __converters.stringToAccessInfo(_tmp_1);
        _result.VIDEO = _tmpVIDEO;
        final AccessInfo _tmpCALL;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfCALL);
        _tmpCALL = __converters.stringToAccessInfo(_tmp_2);
        _result.CALL = _tmpCALL;
        final AccessInfo _tmpOPEN_BUTTON;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfOPENBUTTON);
        _tmpOPEN_BUTTON = __converters.stringToAccessInfo(_tmp_3);
        _result.OPEN_BUTTON = _tmpOPEN_BUTTON;
        final AccessInfo _tmpARCHIVE;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfARCHIVE);
        _tmpARCHIVE = __converters.stringToAccessInfo(_tmp_4);
        _result.setARCHIVE(_tmpARCHIVE);
        final boolean _tmpARCHIVE_ACCESS;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfARCHIVEACCESS);
        _tmpARCHIVE_ACCESS = _tmp_5 != 0;
        _result.setARCHIVE_ACCESS(_tmpARCHIVE_ACCESS);
        final String[] _tmpRTSP_LIST;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfRTSPLIST);
        _tmpRTSP_LIST = __converters.stringToArray(_tmp_6);
        _result.setRTSP_LIST(_tmpRTSP_LIST);
        final java.sql.Date _tmpExpiredDate;
        final long _tmp_7;
        _tmp_7 = _cursor.getLong(_cursorIndexOfExpiredDate);
        _tmpExpiredDate = __converters.longToDate(_tmp_7);
        _result.setExpiredDate(_tmpExpiredDate);
      } else {
        // No matching row yields null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
