/*
 * Stores report events in a SQLite table named log and reads them back in insertion order. Each
 * event's protobuf bytes are Base64-encoded into the message column on insert and decoded into a
 * LogModel paired with its row _id on query, so the ids that queryLogs returns are the ones
 * deleteLogs expects. Every method takes the caller's SQLiteOpenHelper, and most of them return
 * quietly or with a fallback value when it is null or a database call throws.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

public class LogContact {

  public static final String LOG_TABLE = "log";

  /**
   * _id autoincrements, so ids grow with insertion order and sorting on _id lists the oldest rows
   * first.
   */
  public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + LOG_TABLE + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "message TEXT" + ")";

  public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + LOG_TABLE;

  public static void insertLog(SQLiteOpenHelper helper, final LogModel log) {
    if (helper == null) {
      return;
    }
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      db.beginTransaction();
      ContentValues values = new ContentValues();
      byte[] bytes = log.getEvent().toByteArray();
      // NO_WRAP keeps the text on one line and URL_SAFE uses - and _ in place of + and /;
      // queryLogs must decode with the same flags or stored rows cannot be read.
      values.put("message", new String(Base64.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE)));
      db.insert(LOG_TABLE, null, values);
      // endTransaction commits the row only once this line is reached; anything that throws before
      // it rolls the insert back.
      db.setTransactionSuccessful();
    } catch (Throwable e) {
      // ignore
    } finally {
      if (db != null) {
        try {
          db.endTransaction();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
  }

  public static long countLogs(SQLiteOpenHelper helper) {
    if (helper == null) {
      return 0;
    }
    Cursor cursor = null;
    try {
      SQLiteDatabase db = helper.getReadableDatabase();
      cursor = db.rawQuery("SELECT COUNT(*) FROM " + LOG_TABLE, null);
      cursor.moveToFirst();
      // COUNT(*) always yields one row, so column 0 holds the total; a null helper gives 0 and any
      // failure gives -1, which callers must tell apart from an empty table.
      return cursor.getInt(0);
    } catch (Throwable e) {
      return -1;
    } finally {
      Misc.close(cursor);
    }
  }

  public static List<LogModel> queryLogs(SQLiteOpenHelper helper, int offset, int rows) {
    List<LogModel> list = new ArrayList<>();
    if (helper == null) {
      return list;
    }
    Cursor cursor = null;
    try {
      String limit = null;
      // A negative rows leaves limit null, so every row is returned and offset is ignored;
      // otherwise SQLite reads "offset,rows" as skip then take, so offset 20 with rows 10 gives
      // "20,10", the 21st to 30th rows by _id.
      if (rows >= 0) {
        limit = offset + "," + rows;
      }
      SQLiteDatabase db = helper.getWritableDatabase();
      cursor = db.query(LOG_TABLE, null, null, null, null, null, "_id asc", limit);
      int count = cursor.getCount();
      if (count > 0) {
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
          long id = cursor.getLong(cursor.getColumnIndex("_id"));
          String message = cursor.getString(cursor.getColumnIndex("message"));
          // A row that throws here, for example on bad Base64 or protobuf bytes, ends the loop,
          // and the rows already added are still returned.
          PBThee.Event msg = PBThee.Event.parseFrom(Base64.decode(message.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
          LogModel data = new LogModel(id, msg);
          list.add(data);
          cursor.moveToNext();
        }
      }
    } catch (Throwable e) {
      // ignore
    }
    Misc.close(cursor);
    return list;
  }

  public static void deleteLogById(SQLiteOpenHelper helper, String id) {
    SQLiteDatabase db = helper.getWritableDatabase();
    // The id is bound as a selection argument and compared against _id, and an id with no matching
    // row deletes nothing.
    db.delete(LOG_TABLE, "_id=?", new String[] {id});
  }

  public static void deleteLogs(SQLiteOpenHelper helper, final List<LogModel> listMsg) {
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      db.beginTransaction();
      // Each delete gets its database from the same helper, so the deletes run inside the
      // transaction begun above and commit together, and a throw partway rolls all of them back.
      for (int i = 0; i < listMsg.size(); i++) {
        deleteLogById(helper, String.valueOf(listMsg.get(i).getId()));
      }
      db.setTransactionSuccessful();
    } catch (Throwable e) {
      // ignore
    } finally {
      if (db != null) {
        try {
          db.endTransaction();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
  }

  public static void deleteAllLogs(SQLiteOpenHelper helper) {
    if (helper == null) {
      return;
    }
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      db.delete(LOG_TABLE, null, null);
      db.setTransactionSuccessful();
    } catch (Throwable e) {
      // ignore
    } finally {
      if (db != null) {
        try {
          db.endTransaction();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
  }
}
