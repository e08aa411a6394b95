/*
 * Keeps message-receipt events in a SQLite table named receipt so they are held until they can be
 * reported. Inserts turn each event's protobuf bytes into URL-safe, unwrapped Base64 text in the
 * message column; queries reverse that and wrap each event with its row _id in a ReceiptModel,
 * whose ids deleteReceipts then uses to remove exactly the rows that were read. Most methods
 * swallow failures and either return nothing or return a fallback such as 0, -1 or an empty list.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.support.Misc;

import java.util.ArrayList;
import java.util.List;

public class ReceiptContact {

  public static final String RECEIPT_TABLE = "receipt";

  /**
   * The table holds only an autoincrementing _id and the encoded message, so no event field can be
   * filtered in SQL, and ordering relies on _id alone.
   */
  public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
      + RECEIPT_TABLE + "("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "message TEXT"
      + ")";

  public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + RECEIPT_TABLE;

  public static void insertReceipt(SQLiteOpenHelper helper, final ReceiptModel receipt) {
    if (helper == null) {
      return;
    }
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      // The single insert is wrapped in a transaction; without the setTransactionSuccessful call
      // below, endTransaction in the finally block discards it.
      db.beginTransaction();
      ContentValues values = new ContentValues();
      byte[] bytes = receipt.getEvent().toByteArray();
      // queryReceipts decodes with the same NO_WRAP | URL_SAFE flags, so changing the flags on
      // only one side makes stored rows unreadable.
      values.put("message", new String(Base64.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE)));
      db.insert(RECEIPT_TABLE, null, values);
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

  public static long countReceipts(SQLiteOpenHelper helper) {
    if (helper == null) {
      return 0;
    }
    Cursor cursor = null;
    try {
      SQLiteDatabase db = helper.getReadableDatabase();
      cursor = db.rawQuery("SELECT COUNT(*) FROM " + RECEIPT_TABLE, null);
      cursor.moveToFirst();
      // Returns the single COUNT(*) value; callers see 0 for a null helper and -1 if the query
      // fails.
      return cursor.getInt(0);
    } catch (Throwable e) {
      return -1;
    } finally {
      Misc.close(cursor);
    }
  }

  public static List<ReceiptModel> queryReceipts(SQLiteOpenHelper helper, int offset, int rows) {
    List<ReceiptModel> list = new ArrayList<>();
    if (helper == null) {
      return list;
    }
    Cursor cursor = null;
    try {
      String limit = null;
      // rows below zero leaves limit null and returns the whole table; otherwise the string is
      // SQLite's offset,count form, so offset 0 with rows 50 gives "0,50", the first 50 receipts.
      if (rows >= 0) {
        limit = offset + "," + rows;
      }
      SQLiteDatabase db = helper.getWritableDatabase();
      cursor = db.query(RECEIPT_TABLE, null, null, null, null, null, "_id asc", limit);
      int count = cursor.getCount();
      if (count > 0) {
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
          long id = cursor.getLong(cursor.getColumnIndex("_id"));
          String message = cursor.getString(cursor.getColumnIndex("message"));
          // A decoding or parsing failure jumps to the catch, so the list holds only the rows read
          // before the bad one.
          PBThee.Event msg = PBThee.Event.parseFrom(Base64.decode(message.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
          ReceiptModel data = new ReceiptModel(id, msg);
          list.add(data);
          cursor.moveToNext();
        }
      }
    } catch (Throwable e) {
      // ignore
    }
    // Because the catch above takes every Throwable, this close is reached on both the normal and
    // the failing path.
    Misc.close(cursor);
    return list;
  }

  public static void deleteReceiptById(SQLiteOpenHelper helper, String id) {
    SQLiteDatabase db = helper.getWritableDatabase();
    db.delete(RECEIPT_TABLE, "_id=?", new String[] {id});
  }

  public static void deleteReceipts(SQLiteOpenHelper helper, final List<ReceiptModel> listReceipt) {
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      db.beginTransaction();
      // Every delete shares the transaction opened above, so the batch is removed as a whole or,
      // on any throw, not at all.
      for (int i = 0; i < listReceipt.size(); i++) {
        deleteReceiptById(helper, String.valueOf(listReceipt.get(i).getId()));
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

  public static void deleteAllReceipts(SQLiteOpenHelper helper) {
    if (helper == null) {
      return;
    }
    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
      db.delete(RECEIPT_TABLE, null, null);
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
