/*
 * Runs each receipt-table operation through the ReceiptContact helpers. It fetches the helper from
 * DBManager on every call, so it picks up the database once init has run.
 */
package com.mivaria.operate.im.port.model.report.database.receipt;

import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import java.util.List;

/**
 * The receipt table (message-receipt events) of the report database.
 */
public class ReceiptManager {
    public final DBManager manager;

    public ReceiptManager(DBManager manager) {
        this.manager = manager;
    }

    public long count() {
        return ReceiptContact.countReceipts(manager.getHelper());
    }

    public void clear() {
        ReceiptContact.deleteAllReceipts(manager.getHelper());
    }

    public void insert(ReceiptModel model) {
        ReceiptContact.insertReceipt(manager.getHelper(), model);
    }

    /**
     * The oldest rows first, at most rows of them.
     */
    public List<ReceiptModel> query(int rows) {
        // Repeated calls return the same front rows until delete removes them; the upload loop
        // relies on this to walk the table batch by batch.
        return ReceiptContact.queryReceipts(manager.getHelper(), 0, rows);
    }

    public void delete(List<ReceiptModel> models) {
        ReceiptContact.deleteReceipts(manager.getHelper(), models);
    }
}
