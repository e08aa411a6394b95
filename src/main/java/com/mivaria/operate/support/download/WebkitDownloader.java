/*
 * Turns download requests, whether started by a WebView through onDownloadStart or by direct
 * startDownload calls, into an action chosen from the state of that URL's UrlProjection. The
 * static projections map holds tracked projections by URL, and getProjection looks a URL up there
 * or falls back to a fresh projection. handleProjection reads the status of the looked-up
 * projection but acts on the projection it was given: it starts a download, installs the finished
 * file, or only shows a toast. DownloadReceiver, handed to ReceiverCompat by init, refreshes the
 * status, local path and file name of tracked projections from DownloadManager when a download
 * completes, so init must run before any completion is seen.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebkitDownloader implements DownloadListener {

    /**
     * Apart from STATUS_INSTALLED, these values equal DownloadManager's STATUS_PENDING through
     * STATUS_FAILED codes (1, 2, 4, 8, 16), which DownloadReceiver copies into downloadStatus from
     * the download cursor.
     */
    public static final int STATUS_INSTALLED = 0;
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;

    /**
     * Keyed by URL; LinkedHashMap keeps insertion order, so DownloadReceiver visits projections in
     * the order they were added.
     */
    public static final Map<String, UrlProjection> projections =
            new LinkedHashMap<String, UrlProjection>();

    public static UrlProjection getProjection(String url) {

        UrlProjection projection = projections.get(url);
        // A miss returns a new projection without adding it to the map.
        if (projection == null) {
            return new UrlProjection(url);
        } else {
            return projection;
        }
    }

    public static UrlProjection getProjection(String url, String pkgName) {

        UrlProjection projection = projections.get(url);
        if (projection == null) {
            // pkgName is set only on a freshly built projection; a tracked one is returned as
            // stored, whatever pkgName is passed.
            projection = new UrlProjection(url);
            projection.pkgName(pkgName);
            return projection;
        } else {
            return projection;
        }
    }

    public static void init() {

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ReceiverCompat.registerReceiver(new DownloadReceiver(), filter);
    }


    public void handleProjection(UrlProjection projection) {

        // The switch uses the tracked state for this URL, while the download and install calls
        // below act on the projection passed in.
        UrlProjection current = getProjection(projection.url);

        switch (current.status()) {

            case STATUS_INSTALLED:
                ActivityExt.toast(Res.string("thee_download_toast_install_already"));
                break;
            case STATUS_PENDING:
            case STATUS_PAUSED:
                projection.download();
                ActivityExt.toast(Res.string("thee_download_toast_pending"));
                break;
            case STATUS_RUNNING:
                ActivityExt.toast(Res.string("thee_download_toast_running"));
                break;
            case STATUS_SUCCESSFUL:
                // A successful download whose file is no longer on disk is downloaded again
                // instead of installed.
                if (new File(projection.localPath).exists()) {
                    // App.install's boolean picks the toast: true shows the success message, false
                    // the open-file message.
                    if (App.install(projection.localPath)) {
                        ActivityExt.toast(Res.string("thee_download_toast_success"));

                    } else {
                        ActivityExt.toast(Res.string("thee_download_toast_open_file"));
                    }
                } else {
                    ActivityExt.toast(Res.string("thee_download_toast_pending"));
                    projection.download();
                }
                break;
            // Failures and any status value not listed above start a new download.
            case STATUS_FAILED:
            default:
                projection.download();
                ActivityExt.toast(Res.string("thee_download_toast_pending"));
                break;

        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {

        startDownload(url);
    }

    public void startDownload(String url) {

        UrlProjection projection = new UrlProjection(url);
        handleProjection(projection);
    }

    public void startDownload(String url, String pkgName) {

        UrlProjection projection = new UrlProjection(url);
        projection.pkgName(pkgName);
        handleProjection(projection);
    }

    /**
     * Receives the system download-complete broadcast and updates the tracked projections.
     */
    public static class DownloadReceiver extends BroadcastReceiver {

        /**
         * Private, so init is the only place in this code that creates a receiver.
         */
        private DownloadReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Every tracked projection is queried again on each completion broadcast, not just the
            // download named in the intent.
            for (Map.Entry<String, UrlProjection> entry : projections.entrySet()) {

                UrlProjection projection = entry.getValue();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(projection.requestId);

                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    projection.downloadStatus = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath = null;

                    // API levels above M take the path from the local URI column; M and below read
                    // the local file name column.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String localUri = cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (localUri != null)  {
                            filePath = Uri.parse(localUri).getPath();
                        }
                    } else {
                        filePath = cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filePath != null) {
                        projection.localPath = filePath;
                        // The name is the text after the last slash, e.g.
                        // /storage/emulated/0/Download/app.apk gives app.apk; a path with no slash
                        // gives the whole path, since lastIndexOf returns -1.
                        projection.fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    }
                    AlLog.v("Receive download completed: %s", projection);
                }
            }
        }
    }

}
