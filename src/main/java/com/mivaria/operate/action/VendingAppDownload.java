/*
 * Keeps the vending app's download configuration in a static model and drives its download.
 * updateModel parses server JSON into that shared model, and resolveDownloadUrl can swap the apk
 * URL for its first redirect target on a background thread. download looks up a projection for the
 * URL, and startDownloadTask chooses, by download status, whether to toast, install the finished
 * file or show the confirmation dialog. Because the model is static, every instance and the dialog
 * read the last parsed config. download does nothing until updateModel has received non-null data.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class VendingAppDownload {

    /**
     * Shared by all instances and by the dialog. updateModel replaces it as a whole.
     */
    public static VendingAppDownloadModel model;

    public static VendingAppDownloadModel getModel() {
        return model;
    }

    public static VendingAppDownloadModel getCachedModel() {
        return model;
    }

    public void resolveDownloadUrl() {
        // model must already be non-null here. An empty or null URL skips resolution and keeps the
        // URL as parsed.
        if (!TextUtils.isEmpty(model.apkDownloadUrl)) {
            new UrlLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.apkDownloadUrl);
        }
    }

    public class UrlLocationTask extends AsyncTask<String, Void, String> {

        private UrlLocationTask() {
        }

        @Override
        public String doInBackground(String... args) {
            String location = args[0];
            try {
                HttpURLConnection conn = Method.HEAD.openConnection(Request.head().api(args[0]));
                // Redirects are disabled so that the Location header of the first response is read
                // instead of followed. Only one hop is resolved.
                conn.setInstanceFollowRedirects(false);
                location = conn.getHeaderField("Location");
                location = TextUtils.isEmpty(location) ? args[0] : location;
                args[0] = location;

            } catch (Throwable t) {
                // On any failure, location still holds the original URL, so the model keeps a
                // usable value.
                AlLog.e(t, " exception: %s", t.getMessage());
            }

            return location;
        }

        @Override
        public void onPostExecute(String location) {
            if (!location.startsWith("http://") && !location.startsWith("https://")) {
                location = "https://" + location;
            }
            // Writes to whichever model is current when the task finishes, which may be a newer
            // one if updateModel ran in the meantime.
            VendingAppDownload.getModel().apkDownloadUrl = location;
        }
    }

    public void updateModel(JSONObject data) {
        // Null data keeps the previous model rather than clearing it.
        if (data != null) {
            model = new VendingAppDownloadModel();
            model.parse(data);
        }
    }


    public void download(Activity activity) {
        download(activity, false);
    }

    /**
     * isUpgrade only selects which texts the dialog shows.
     */
    public void download(Activity activity, boolean isUpgrade) {
        if (getModel() == null) {
            return;
        }
        UrlProjection projection = WebkitDownloader.getProjection(getModel().apkDownloadUrl);
        projection.pkgName("com.ssbq.vending");
        startDownloadTask(activity, projection, isUpgrade);
    }

    public final void startDownloadTask(final Activity activity, final UrlProjection projection, final boolean isUpgrade) {
        new WebkitDownloader() {
            @Override
            public void handleProjection(UrlProjection projection) {
                // Status is looked up again by URL. RUNNING only toasts. SUCCESSFUL installs the
                // file if it still exists, toasting the result, and shows the dialog to download
                // again if the file is gone. Every other status shows the dialog.
                switch (WebkitDownloader.getProjection(projection.url()).status(isUpgrade)) {
                    case DownloadManager.STATUS_RUNNING:
                        ActivityExt.toast(Res.string("thee_download_toast_running"));
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (new File(projection.filepath()).exists()) {
                            if (!App.install(projection.filepath())) {

                                ActivityExt.toast(Res.string("thee_download_toast_open_file"));
                            } else {
                                ActivityExt.toast(Res.string("thee_download_toast_success"));
                            }
                        } else {
                            new VendingAppDownloadDialog(activity, projection, isUpgrade).show();
                        }
                        break;
                    default:
                        new VendingAppDownloadDialog(activity, projection, isUpgrade).show();
                        break;
                }
            }

        }.startDownload(projection.url());
    }

}
