/*
 * Moves the in-memory event cache into the database. run copies and empties the shared cached list
 * on the calling thread, then queues work on ReportInstance. That work trims the stored rows
 * against the configured maxCount and inserts each copied event by type, sending receipts to the
 * receipt store and runtime logs to the log store.
 */
package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

public class ReportFlushTask implements Runnable {

  public ReportFlushTask() {

  }

  @Override
  public void run() {

    final List<PBThee.Event> events = ReportInstance.getInstance().getCachedEvents();
    // The copy is taken before the shared list is cleared, so the queued work still has the events
    // once the cache is empty.
    List<PBThee.Event> tmp = new ArrayList<>(events);
    events.clear();
    ReportInstance.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        Config config = ReportInstance.getInstance().getConfig();
        ReceiptManager rm = DBManager.getInstance().getReceiptManager();
        LogManager lm = DBManager.getInstance().getLogManager();

        //控制转储数量
        long cachedSize = rm.count() + lm.count();
        // The count is taken before the lock; logs are cleared first, receipts only if still over.
        synchronized (DBManager.class) {
          // With maxCount 100, 60 receipts and 50 logs give 110, so the logs are cleared; the
          // recount of 60 is within the limit and the receipts are kept.
          if (cachedSize > config.getMaxCount()) {
            lm.clear();

            cachedSize = rm.count() + lm.count();
            if (cachedSize > config.getMaxCount()) {
              AlLog.d("clear=%d", cachedSize);

              rm.clear();
            }
          }

          AlLog.d("flush=%d", tmp.size());

          // The lock is held across the trim and the inserts, so other code that locks
          // DBManager.class sees them as one step.
          for (PBThee.Event event : tmp) {
            switch (event.getType()) {
              case MESSAGE_RECEIPT: {
                ReceiptModel model = new ReceiptModel();
                model.setEvent(event);
                rm.insert(model);
                break;
              }
              case RUNTIME_LOG:

                LogModel model = new LogModel();
                model.setEvent(event);
                lm.insert(model);
                break;
              // Events of any other type are dropped.
              default:
                break;
            }
          }
          tmp.clear();
        }
      }
    });

  }
}
