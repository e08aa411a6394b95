/*
 * Tracks one URL download. The constructor takes the file name from the URL's last path segment
 * and builds a local path under the SDK main directory. download starts a DownloadManager request,
 * or a VIEW intent as fallback, and registers the object in WebkitDownloader.projections under its
 * URL. status combines an installed-package check, the stored downloadStatus and whether the local
 * file still exists, using WebkitDownloader's status constants.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;

public class UrlProjection {

    /**
     * Returned when the system intent is used, since no download id exists then.
     */
    public static final long INVALID_REQUEST_ID = -1;

    public final String url;
    public long requestId;
    public String fileName;
    public String localPath;
    public String pkgName;
    // 0: installed, 1: not downloaded, 2: downloading, 8: downloaded
    public int downloadStatus = WebkitDownloader.STATUS_PENDING;

    public UrlProjection(String url) {
        this.url = url;
        if (url.indexOf("?") != -1) {
            this.fileName = url.substring(url.lastIndexOf("/", url.indexOf("?")) + 1, url.indexOf("?"));
        } else {
            this.fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        this.localPath = AlContext.options().mainDir() + File.separator + fileName;
    }

    public void download() {
        // DownloadManager is used only when the main directory is available; otherwise the URL
        // goes to the system intent and requestId becomes -1.
        requestId = SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir()) ?
                enqueueDownloadManager(url, fileName) : openWithSystemIntent(url);
        // Marked running on both paths, including the intent fallback.
        downloadStatus = WebkitDownloader.STATUS_RUNNING;
        // Registering under the URL replaces any earlier projection for the same URL.
        WebkitDownloader.projections.put(url, this);
        AlLog.v("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public int status() {
        // An installed package takes priority over everything else. A recorded success counts only
        // while the local file exists; otherwise the status drops back to PENDING so the URL can
        // be fetched again.
        if(!TextUtils.isEmpty(this.pkgName) && AlChecker.isAppInstalled(this.pkgName)){
            return WebkitDownloader.STATUS_INSTALLED;
        } else if (downloadStatus == WebkitDownloader.STATUS_SUCCESSFUL){
            if(this.localPath != null && new File(this.localPath).exists()){
                return WebkitDownloader.STATUS_SUCCESSFUL;
            }else{
                return WebkitDownloader.STATUS_PENDING;
            }
        }else{
            return downloadStatus;
        }
    }

    public int status(boolean skipCheck) {
        // Same precedence as status(), except that skipCheck avoids the installed-package query.
        if(!skipCheck && !TextUtils.isEmpty(this.pkgName) && AlChecker.isAppInstalled(this.pkgName)){
            return WebkitDownloader.STATUS_INSTALLED;
        } else if (downloadStatus == WebkitDownloader.STATUS_SUCCESSFUL){
            if(this.localPath != null && new File(this.localPath).exists()){
                return WebkitDownloader.STATUS_SUCCESSFUL;
            }else{
                return WebkitDownloader.STATUS_PENDING;
            }
        }else{
            return downloadStatus;
        }
    }

    public String filepath() {
        return localPath;
    }

    public String url() {
        return url;
    }

    public void pkgName(String pkgName){
        this.pkgName = pkgName;
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + localPath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + downloadStatus +
                '}';
    }

    public static long enqueueDownloadManager(String url, String fileName) {
        DownloadManager dm = (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The destination is the app's external files directory, in a subfolder named by
        // sdkProgramName, using the derived file name.
        request.setDestinationInExternalFilesDir(AlContext.appContext(), File.separator + AlContext.options().sdkProgramName + File.separator, fileName);
        request.setDescription(Res.getString(Res.string("thee_download_message_download_dir")));
        request.addRequestHeader("User-Agent", Headers.userAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Allowed over both mobile and Wi-Fi networks.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        // Any failure to enqueue, or a missing DownloadManager service, falls back to the system
        // intent.
        try {
            if (dm != null) {
                return dm.enqueue(request);
            } else {
                AlLog.v("DownloadManager invalid, use system intent instead");
                return openWithSystemIntent(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.v("Downloading by DownloadManager failed, use system intent instead");
            return openWithSystemIntent(url);
        }
    }

    public static long openWithSystemIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is needed because the start uses the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
        return INVALID_REQUEST_ID;
    }
}
