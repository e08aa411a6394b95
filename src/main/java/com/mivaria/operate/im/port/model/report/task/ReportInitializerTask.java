package com.mivaria.operate.im.port.model.report.task;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.ReportPersist;

/**
 * Runs on the report thread at start and after each new config: takes the saved config when none
 * was set yet, uploads what is stored and sets the periodic upload.
 */
public class ReportInitializerTask implements Runnable {

    @Override
    public void run() {
        ReportInstance instance = ReportInstance.getInstance();
        // A config set before this runs wins over the saved one.
        if (!instance.isConfigured()) {
            Config saved = ReportPersist.loadConfig();
            if (saved != null) {
                instance.setConfig(saved);
            }
        }
        ReportForceUploadTask.upload();
        // The interval is taken in milliseconds; 0 or less stops the periodic upload.
        instance.scheduleUpload(instance.getConfig().getReportInterval());
    }
}
