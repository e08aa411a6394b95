/*
 * Runs each log-table operation through the LogContact helpers. It fetches the helper from
 * DBManager on every call, so it works once init has run, whenever that happens.
 */
package com.mivaria.operate.im.port.model.report.database.log;

import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.model.report.database.DBManager;

import java.util.List;

/**
 * The log table (runtime-log events) of the report database.
 */
public class LogManager {
    public final DBManager manager;

    public LogManager(DBManager manager) {
        this.manager = manager;
    }

    public long count() {
        return LogContact.countLogs(manager.getHelper());
    }

    public void clear() {
        LogContact.deleteAllLogs(manager.getHelper());
    }

    public void insert(LogModel model) {
        LogContact.insertLog(manager.getHelper(), model);
    }

    /**
     * The oldest rows first, at most rows of them.
     */
    public List<LogModel> query(int rows) {
        // The offset is always 0, so a caller must delete the rows it read before the next call;
        // otherwise the same batch comes back.
        return LogContact.queryLogs(manager.getHelper(), 0, rows);
    }

    public void delete(List<LogModel> models) {
        LogContact.deleteLogs(manager.getHelper(), models);
    }
}
