/*
 * When run, downloads the file described by a DescriptorExt to its local path, resuming a partial
 * file and reporting one AlResult to the listener. It first checks an existing file against the
 * expected MD5, then asks the server for the size with a HEAD request and fetches the rest with a
 * ranged GET appended to the file. The finished file is verified by MD5 again and deleted on
 * mismatch or on any exception. Success is reported with CODE_OK, every failure with code 3.
 */
package com.mivaria.operate.dll;

import android.net.http.HttpResponseCache;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;

class DLLDownload implements Runnable {

    public static final int CODE_OK = 0x00;

    public static final int BUFFER_SIZE = 16384;     // 缓冲区大小
    public static final int CONNECT_TIMEOUT = 30000; // 连接超时时间
    public static final int READ_TIMEOUT = 30000;    // 读取超时时间

    public final ProviderExt.DescriptorExt descriptor;
    public final AlListener<Void> listener;

    /**
     * 0 until a HEAD request in fetchContentLength succeeds.
     */
    public long contentLength = 0;

    public DLLDownload(ProviderExt.DescriptorExt descriptor, AlListener<Void> listener) {
        this.descriptor = descriptor;
        this.listener = listener;
    }

    public final HttpURLConnection openConnection(String url) throws IOException {
        // The current time as a query parameter makes each request URL distinct, and caching is
        // also turned off below, so an intermediate cache cannot serve a stale file.
        url += "?timestamp=" + System.currentTimeMillis();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        ResponseCache responseCache = HttpResponseCache.getDefault();
        if (responseCache instanceof HttpResponseCache) {
            ((HttpResponseCache) responseCache).flush();
        }

        connection.setConnectTimeout(CONNECT_TIMEOUT);                    // 设置连接超时
        connection.setRequestProperty("Charset", "UTF-8");
        // Setting Accept-Encoding explicitly stops the connection from asking for gzip on its own,
        // so the body arrives uncompressed and the bytes written are the file itself.
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setUseCaches(false);                                   // 不使用缓存
        connection.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are not followed, so a redirecting server gives a non-200 HEAD response and
        // the download is reported as failed.
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    /**
     * 获取内容长度
     */
    public final boolean fetchContentLength(String url) {
        boolean ok = false;
        try {
            HttpURLConnection connection = openConnection(url);
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // A missing or non-numeric Content-Length throws here and is caught below, leaving
                // ok false.
                contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
                ok = true;
            }
            connection.disconnect();
        } catch (Exception e) {
            AlLog.v("[DLL] Get file content length failed: %s, %s", url, e.getMessage());
            e.printStackTrace();
        }
        return ok;
    }

    @Override
    public void run() {
        String remoteUrl = descriptor.url;
        String localPath = descriptor.getLocalPath();
        String md5 = descriptor.md5;
        File file = new File(localPath);
        long downloadedLength;
        if (file.exists()) { // 已经下载过了
            if (Sign.equalMd5(localPath, md5)) {
                listener.onFinished(new AlResult<Void>(CODE_OK, true, "check downloaded apk success and apply it"));
                return;
            }
            // A present file whose MD5 differs is treated as a partial download and resumed from
            // its current length.
            downloadedLength = file.length();
        } else {
            SdkFileIO.touchIfNeed(localPath);
            downloadedLength = 0;
        }

        boolean ok = fetchContentLength(remoteUrl);
        AlLog.v("[DLL] +++++++++: %s, %s, %s, %s", file, downloadedLength, remoteUrl, contentLength);
        if (!ok || contentLength == 0) {
            listener.onFinished(new AlResult<Void>(3, false, "get header of external dll failed"));
            return;
        }

        // 开始下载
        FileOutputStream out = null;
        InputStream in = null;
        try {
            HttpURLConnection connection = openConnection(remoteUrl);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            // For example, 4096 bytes already on disk and a Content-Length of 10000 give the
            // header bytes=4096-10000.
            String range = "bytes=" + downloadedLength + "-" + contentLength;
            connection.setRequestProperty("Range", range);

            in = connection.getInputStream();
            out = new FileOutputStream(file, true); // 从 file.length() 的位置开始追加写入

            int len;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            AlResult<Void> result;
            if (Sign.equalMd5(localPath, md5)) {
                result = new AlResult<Void>(CODE_OK, true, "download and check md5 of external dll success");
            } else {
                result = new AlResult<Void>(3, false, "check md5 of external dll failed");
                // file.delete() runs while the log arguments are evaluated, so the bad file is
                // removed whatever the log does; the same holds in the catch block below.
                AlLog.v("[DLL] Download file success, but md5 check failed, so delete it: %s", localPath, md5, file.delete());
            }
            listener.onFinished(result);
        } catch (Exception e) {
            AlLog.v("[DLL] Download file failed: %s, %s, rm local file %s", remoteUrl, e.getMessage(), file.delete());
            e.printStackTrace();
            listener.onFinished(new AlResult<Void>(3, false, e.getMessage()));
        } finally {
            Misc.close(in);
            Misc.close(out);
        }
    }
}
