/*
 * Moves events from memory to the server in two steps on the report thread. run flushes the buffer
 * to the database under the Report class lock, then queues upload on the report thread. upload
 * reads each enabled table oldest first, sending and deleting one batch at a time. It holds the
 * DBManager class lock throughout, so other code that locks that class waits. send turns rows into
 * events, uploads them, and then passes the rows and their ids to ReportHelper.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.BaseModel;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.model.report.ReportHelper;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Writes the buffered events to the database, then uploads the stored ones in batches.
 */
public class ReportForceUploadTask implements Runnable {
    public static final int DEFAULT_BATCH_SIZE = 50;

    @Override
    public void run() {
        synchronized (Report.class) {
            new ReportFlushTask().run();
        }
        // queued after the flush's database write
        ReportInstance.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    /**
     * Sends the receipt and log tables batch by batch (oldest first) and deletes each batch once
     * sent; nothing is sent while reporting is off.
     */
    public static void upload() {
        Config config = ReportInstance.getInstance().getConfig();
        if (!config.isEnable()) {
            return;
        }
        // A batch size of 0 or less falls back to the default; for example, -3 gives batches of
        // 50.
        int batchSize = config.getBatchSize() > 0 ? config.getBatchSize() : DEFAULT_BATCH_SIZE;
        synchronized (DBManager.class) {
            if (config.isReceiptEnable()) {
                ReceiptManager rm = DBManager.getInstance().getReceiptManager();
                // total is counted once, and the loop stops when that many rows have been sent, so
                // it ends even if rows keep arriving. For example, 120 rows with a batch size of
                // 50 are sent as 50, 50 and 20.
                long total = rm.count();
                for (long sent = 0; sent < total; ) {
                    List<ReceiptModel> models = rm.query(batchSize);
                    // An empty batch ends the loop early, for example when rows were removed after
                    // counting.
                    if (models.isEmpty()) {
                        break;
                    }
                    send(models);
                    // The delete runs only after send returns. If send throws, the batch stays in
                    // the table for a later run.
                    rm.delete(models);
                    sent += models.size();
                }
            }
            if (config.isLogEnable()) {
                LogManager lm = DBManager.getInstance().getLogManager();
                long total = lm.count();
                for (long sent = 0; sent < total; ) {
                    List<LogModel> models = lm.query(batchSize);
                    if (models.isEmpty()) {
                        break;
                    }
                    send(models);
                    lm.delete(models);
                    sent += models.size();
                }
            }
        }
    }

    public static void send(List<? extends BaseModel> models) {
        List<PBThee.Event> events = new ArrayList<>();
        HashSet<Long> ids = new HashSet<>();
        for (BaseModel model : models) {
            // Each row's data is cast to PBThee.Event. A row holding anything else throws
            // ClassCastException before any event is sent.
            events.add((PBThee.Event) model.getData());
            ids.add(model.getId());
        }
        AlLog.v("[IM] upload %d events", events.size());
        // The task runs inline on the calling thread rather than being queued, so the delete in
        // upload waits for it.
        new ReportEventTask(events).run();
        ReportHelper.clearModels(models, ids);
    }
}
