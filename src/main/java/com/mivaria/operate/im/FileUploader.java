/*
 * Uploads a local file as a single multipart POST on a background executor and reports a JSON
 * string back on the main thread. upload queues an UploadTask. The task's doUpload builds the
 * request from the IM upload URL, client id and login token, then streams the file. The server's
 * reply is passed through as-is. Local failures are turned into {"code","message"} strings. The
 * listener gets success=true only when that string parses and its code is 0. A file is deleted
 * only after the server returns code 0.
 */
package com.mivaria.operate.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class FileUploader {

    public interface Listener {
        void onResult(boolean success, String result);
    }

    public static final String CRLF = "\r\n";
    public static final String BOUNDARY_PREFIX = "--";
    /**
     * Read chunk size for copying the file into the request body.
     */
    public static final int BUFFER_SIZE = 1024 * 1024; // 1M

    public static class UploadTask implements Runnable {

        public final String filePath;
        public final Listener listener;

        public UploadTask(String filePath, Listener listener) {
            this.filePath = filePath;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Runs on the executor thread. doUpload catches its own exceptions, so a result string
            // is always produced.
            final String result = doUpload(filePath);
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper makes onResult run on the UI thread. That lets
            // ChatJsInterface call into the web view directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Missing or non-zero codes count as failure. If the text is not valid
                        // JSON, the exception is printed and success stays false.
                        success = jsonObject.optInt("code") == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onResult(success, result);
                }
            });
        }

        public final String doUpload(String filePath) {
            DataOutputStream out = null;
            HttpURLConnection conn = null;
            File file = new File(filePath);
            String fileName = file.getName();
            try {
                // Files not accepted by the web component's stash check are rejected through the
                // catch below, which gives a code 188 result.
                if (!com.mivaria.operate.component.web.FileUploader.UploadTask.isInStash(file)) {
                    throw new FileNotFoundException(filePath);
                }
                String uploadUrl = OperateProvider.getInstance().getConfigModel().imConfig.uploadApi;
                // Without a configured upload API, returns code 3 with a localized message before
                // any connection is opened.
                if (TextUtils.isEmpty(uploadUrl)) {
                    return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", 3,
                            AlContext.appContext().getString(Res.string("thee_ope_im_config_miss_upload_api")));
                }
                URL url = new URL(uploadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                // Current time in milliseconds wrapped in five asterisks on each side. It
                // separates the parts and must not occur inside the file bytes.
                String boundaryMark = "*****" + System.currentTimeMillis() + "*****";
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("X-CLient-Id", OperateProvider.getInstance().getConfigModel().game.clientId);
                conn.setRequestProperty("X-Client-Token", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryMark);
                conn.setRequestProperty("file", fileName);

                out = new DataOutputStream(conn.getOutputStream());
                // Part layout: "--boundary", a Content-Disposition line naming the file, a blank
                // line, then the raw bytes.
                out.writeBytes(BOUNDARY_PREFIX + boundaryMark + CRLF);
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF + CRLF);
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // Copies up to 1 MiB per read until read returns 0 or -1.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count); //写文件
                }
                // The trailing "--" after the boundary marks the end of the multipart body.
                out.writeBytes(CRLF + BOUNDARY_PREFIX + boundaryMark + BOUNDARY_PREFIX + CRLF);
                // Reading the response code completes the request. Any non-200 status is returned
                // as that code with the HTTP reason phrase.
                int code = conn.getResponseCode();
                String message = conn.getResponseMessage();
                if (code == 200) {
                    InputStream input = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int ch;
                    byte[] buf = new byte[512];
                    while ((ch = input.read(buf)) != -1) {
                        baos.write(buf, 0, ch);
                    }
                    //如果code返回的是0，就是上传成功，删除本地文件
                    String result = new String(baos.toByteArray());
                    JSONObject resultObject = new JSONObject(result);
                    // The response body is parsed here, so a 200 reply that is not JSON reaches
                    // the catch and becomes code 188.
                    boolean deleteFile = resultObject.optInt("code") == 0;
                    if (deleteFile) {
                        boolean deleted = file.delete();
                        AlLog.v("[IMM] upload file '%s' success so delete it: %s", file.getAbsolutePath(), deleted);
                    }
                    return result;
                } else {
                    return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", code, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a missing file, becomes code 188 with the exception
                // message.
                return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", 188, e.getMessage());
            } finally {
                // Close failures are ignored so that disconnect still runs.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception ignore) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Returns at once. The listener is called later, once per upload.
     */
    public void upload(String filePath, Listener listener) {
        AlLog.v("******* prepare upload file: %s", filePath);
        AlContext.executor().execute(new UploadTask(filePath, listener));
    }
}
