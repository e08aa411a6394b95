/*
 * Downloads a URL to a local file on an AsyncTask and can resume from a partial file.
 * doInBackground takes the URL, the target path and an optional expected MD5. It first probes with
 * HEAD, following 301/302 itself, which stores the final URL and length in finalUrl and
 * contentLength. It then compares that length with the existing file size and, if they differ,
 * issues a ranged GET that appends to or rewrites the file. Byte counts go out through
 * publishProgress, and onProgressUpdate and onPostExecute forward them and the AlResult to the
 * AlProgress listener on the main thread.
 */
package com.mivaria.operate.support.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {

    /**
     * SUCCESS and RESULT_DEFAULT share the value 0; doInBackground returns RESULT_DEFAULT for a
     * finished download.
     */
    public static final int SUCCESS = 0;

    public static final int SUCCESS_ALREADY = -1;

    public static final int RESULT_DEFAULT = 0;

    public static final int FAILED = 3;

    public final AlProgress<Void> progress;
    public final Map<String, String> headers;

    /**
     * Written by probeRemoteFile and read afterwards by doInBackground, both on the worker thread.
     */
    public String finalUrl;
    /**
     * 0 is treated as an unusable probe result and fails the download.
     */
    public long contentLength = 0;

    public static final int BUFFER_SIZE = 16384;
    public static final int READ_TIMEOUT_MS = 30000;
    public static final int CONNECT_TIMEOUT_MS = 30000;

    public TaskDownload(AlProgress<Void> progress) {
        this(progress, null);
    }

    public TaskDownload(AlProgress<Void> progress, Map<String, String> headers) {
        this.progress = progress;
        this.headers = headers;
    }

    @Override
    public void onProgressUpdate(Long... values) {
        long current = values[0];
        if (AlLog.debuggable()) {
            // Logs only when the running count is a multiple of 100, e.g. at 0 or 16400 but not at
            // 16384.
            if (current % 100 == 0) {
                AlLog.v("Downloading: %s, %s", current, values[1]);
            }
        }
        if (progress != null) {
            // doInBackground publishes 0 once before the first chunk as a start signal, even when
            // resuming, so onStart runs exactly there.
            if (current == 0) {
                progress.onStart();
            } else {
                progress.onProgress(values[0], values[1]);
            }
        }
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        File file = new File(params[1]);
        // The size already on disk is the resume offset.
        long curPos = file.exists() ? file.length() : 0;
        boolean gotHeader = probeRemoteFile(params[0]);
        AlLog.v("+++++++++: %s, %s, %s, %s", file, curPos, finalUrl, contentLength);

        if (gotHeader && contentLength != 0) {
            // Equal sizes count as already downloaded; no MD5 check is made on this path.
            if (contentLength == curPos) {
                return new AlResult<>(SUCCESS_ALREADY, true, Res.string("thee_download_success_already"));
            } else {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // Uses the URL after redirects, since openConnection does not follow them
                    // itself.
                    HttpURLConnection conn = openConnection(finalUrl);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setRequestMethod("GET");
                    if (headers != null) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    // For example, 1000 bytes on disk and a length of 5000 send "bytes=1000-5000".
                    conn.setRequestProperty("Range", "bytes=" + curPos + "-" + contentLength);
                    is = conn.getInputStream();
                    // a server that ignores Range answers 200 with the whole file, which then replaces the part
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        curPos = 0;
                    }
                    // Appends when resuming; with curPos 0 the file is truncated and written from
                    // the start.
                    fos = new FileOutputStream(file, curPos != 0);
                    int read;
                    byte[] data = new byte[BUFFER_SIZE];
                    publishProgress(0L, contentLength);

                    while ((read = is.read(data)) != -1) {
                        fos.write(data, 0, read);
                        // curPos counts the whole file, prefix included, so progress is reported
                        // against the full contentLength.
                        curPos += read;
                        publishProgress(curPos, contentLength);
                    }
                    if (AlLog.debuggable()) {
                        AlLog.v("+++++++++: md5sum: %s", Sign.md5(file));
                    }
                    // A third parameter supplies the expected MD5, which Sign.equalMd5 compares
                    // with the file at params[1].
                    if (params.length != 3) {
                        return new AlResult<Void>(RESULT_DEFAULT, true, Res.string("thee_download_toast_success"));
                    } else if (Sign.equalMd5(params[1], params[2])) {
                        return new AlResult<Void>(RESULT_DEFAULT, true, Res.string("thee_download_toast_success"));
                    } else {
                        return new AlResult<Void>(FAILED, false, Res.string("thee_download_error_md5"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlLog.e("Download file failed: %s, %s", finalUrl, e.getMessage());
                    return new AlResult<Void>(FAILED, false, Res.string("thee_download_error_io"));
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        AlLog.e("Close stream failed: %s, %s", finalUrl, e.getMessage());
                    }
                }
            }
        } else {
            return new AlResult<Void>(FAILED, false, Res.string("thee_download_error_head"));
        }
    }

    public final HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn;
        URL urlObject = new URL(url);
        if (urlObject.getProtocol().equalsIgnoreCase("HTTPS")) {
            conn = (HttpsURLConnection) urlObject.openConnection();
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        } else {
            conn = (HttpURLConnection) urlObject.openConnection();
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks for no content coding, so the bytes written line up with
        // the probed Content-Length.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are not followed so that probeRemoteFile can see 301/302 and record where they
        // point.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    @Override
    public void onPostExecute(AlResult<Void> result) {
        if (progress != null) {
            progress.onFinished(result);
        } else {
            AlLog.v("Download finished, but Downloader listener is null!");
        }
    }

    /**
     * Returns true only when some hop answers 200. Only 301 and 302 are followed, each by a
     * recursive call; any other status yields false.
     */
    public final boolean probeRemoteFile(String url) {
        boolean gotFileLength = false;
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("HEAD");
            int resp = conn.getResponseCode();
            if (resp == HttpURLConnection.HTTP_OK) {
                finalUrl = url;
                // A missing or non-numeric Content-Length throws here; the exception is caught and
                // the result stays false.
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                gotFileLength = true;
            } else if (resp == HttpURLConnection.HTTP_MOVED_TEMP || resp == HttpURLConnection.HTTP_MOVED_PERM) {
                finalUrl = conn.getHeaderField("Location");
                // The recursive call overwrites finalUrl, so after A→302→B→200 it holds B.
                gotFileLength = !TextUtils.isEmpty(finalUrl) && probeRemoteFile(finalUrl);
            }
            conn.disconnect();
        } catch (Exception e) {
            AlLog.e("Get file content length failed: %s, %s", url, e.getMessage());
        }
        return gotFileLength;
    }
}
