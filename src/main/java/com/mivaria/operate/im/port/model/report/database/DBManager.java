/*
 * Owns the single SQLiteOpenHelper of the report database and the two table managers that use it.
 * init builds the helper once from the application context. Until then getHelper returns null, and
 * the managers pass that null on to the table helpers. Creating the database makes both tables; a
 * version change drops both and recreates them, so stored rows are lost on upgrade.
 */
package com.mivaria.operate.im.port.model.report.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivaria.operate.im.port.model.report.database.log.LogContact;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptContact;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;

/**
 * The report database (tables log and receipt); its managers do nothing until init.
 */
public class DBManager {
    public static final String DB_NAME = "thee_im_report.db";
    public static final int DB_VERSION = 1;
    public static final DBManager instance = new DBManager();

    public SQLiteOpenHelper helper;
    /**
     * Both managers are built with this object during field initialization, so they exist before
     * init. They fetch the helper on each call rather than at construction.
     */
    public final LogManager logManager = new LogManager(this);
    public final ReceiptManager receiptManager = new ReceiptManager(this);

    public static DBManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // The synchronized method and the null check make repeated or concurrent init calls keep
        // the first helper; a null context is ignored.
        if (helper == null && context != null) {
            // Only the application context is kept. SQLiteOpenHelper opens the database file on
            // first use, not here.
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(LogContact.CREATE_TABLE_SQL);
                    db.execSQL(ReceiptContact.CREATE_TABLE_SQL);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    db.execSQL(LogContact.DROP_TABLE_SQL);
                    db.execSQL(ReceiptContact.DROP_TABLE_SQL);
                    onCreate(db);
                }
            };
        }
    }

    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public ReceiptManager getReceiptManager() {
        return receiptManager;
    }
}
