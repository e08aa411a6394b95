/*
 * Uploads a local file to a configured HTTP endpoint as a multipart/form-data POST and reports the
 * server's JSON reply to a caller. `upload` hands an `UploadTask` to the shared executor. The
 * task's `uploadFile` does the blocking network work and always returns a JSON string, either the
 * server body or a locally built `{code, message}` object. `run` then posts that string to the
 * main thread, where the listener gets a success flag taken from the `code` field. Only files
 * whose canonical path lies inside the `stash` directory under the SDK main directory are sent.
 */
package com.mivaria.operate.component.web;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.security.Sign;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FileUploader {

    public static final String CRLF = "\r\n";

    public static final String TWO_HYPHENS = "--";

    /**
     * Chunk size for copying the file into the request body: 1024 * 1024 = 1048576 bytes per read.
     */
    public static final int BUFFER_SIZE = 1024 * 1024;

    public interface Listener {
        /**
         * Called on the main thread; `result` is the raw JSON text, and `success` is true when its
         * `code` field reads as 0.
         */
        void onResult(boolean success, String result);
    }

    public void upload(String clientId, String clientSecret, String filePath, Listener callback) {
        AlLog.v("******* prepare upload file: %s,%s, %s", clientId, clientSecret, filePath);
        // Returns at once; all network and file I/O happens on the `AlContext` executor thread.
        AlContext.executor().execute(new UploadTask(clientId, clientSecret, filePath, callback));
    }

    public static class UploadTask implements Runnable {
        public final String clientId;

        public final String clientSecret;

        public final String filePath;

        public final Listener callback;

        public UploadTask(String clientId, String clientSecret, String filePath, Listener callback) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.filePath = filePath;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Blocking call on the worker thread; it does not throw because `uploadFile` turns
            // every exception into a JSON error string.
            String result = uploadFile(this.filePath);

            // Hops back to the main looper so the listener can touch UI without its own thread
            // switch.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        JSONObject json = new JSONObject(result);
                        // `optInt` yields 0 when `code` is absent, so a reply without that field
                        // counts as success; the locally built errors carry codes 3, 188 or the
                        // HTTP status, which are non-zero.
                        success = json.optInt("code") == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even if parsing failed, in which case `success` stays false and the
                    // unparsed text is still passed on.
                    callback.onResult(success, result);
                }
            });
        }

        public final String uploadFile(String path) {
            File uploadFile = new File(path);
            String fileName = uploadFile.getName();
            AlLog.v("[FAB] upload file: %s", uploadFile.getAbsolutePath());
            HttpURLConnection con = null;
            DataOutputStream dos = null;
            try {
                // Files outside the stash are refused; the exception lands in the catch below and
                // is reported with code 188.
                if (!isInStash(uploadFile)) {
                    throw new FileNotFoundException(path);
                }
                String uploadApi = OperateProvider.getInstance().getConfigModel().imConfig.uploadApi;
                // With no upload endpoint configured, code 3 and a localized message are returned
                // before any connection is opened.
                if (TextUtils.isEmpty(uploadApi)) {
                    String respFormat = "{\"code\":\"%s\",\"message\":\"%s\"}";
                    return String.format(respFormat, 3,
                            AlContext.appContext().getString(Res.string("thee_ope_im_config_miss_upload_api")));
                }
                URL url = new URL(uploadApi);
                con = (HttpURLConnection) url.openConnection();
                /* 允许Input、Output，不使用Cache */
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                /* 设置传送的method=POST */
                con.setRequestMethod("POST");

                // token 格式: clientId|md5(clientId+uid+clientSecret)|uid
                String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
                // The token is `clientId|md5(clientId + uid + clientSecret)|uid`, so the server
                // can recompute the hash from the id and uid it receives.
                String token = Sign.md5(clientId + uid + clientSecret);
                String realToken = String.format("%s|%s|%s", clientId, token, uid);
                AlLog.v("[FAB] upload file, uid: %s, client: %s, token: %s", uid, clientId, realToken);

                /* 设置DataOutputStream */
                String boundary = "*****" + System.currentTimeMillis() + "*****";
                /* setRequestProperty */
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("ENCTYPE", "multipart/form-data");
                con.setRequestProperty("X-Client-Id", clientId);
                con.setRequestProperty("X-Client-Token", realToken);
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                con.setRequestProperty("file", fileName);
                // Opening the output stream commits the request headers, so every
                // `setRequestProperty` call has to come before this line.
                dos = new DataOutputStream(con.getOutputStream());
                // Part header: the boundary line, then a `Content-Disposition` naming the form
                // field `file`, then a blank line before the raw bytes.
                dos.writeBytes(TWO_HYPHENS + boundary + CRLF);
                dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF);
                dos.writeBytes(CRLF);

                FileInputStream fis = new FileInputStream(uploadFile);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = fis.read(buffer)) > 0) {
                    dos.write(buffer, 0, count);
                }

                // Closing delimiter: CRLF, `--`, boundary, `--`, CRLF marks the end of the
                // multipart body.
                dos.writeBytes(CRLF + TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF);

                /* 取得Response内容 */
                int responseCode = con.getResponseCode();
                String responseMessage = con.getResponseMessage();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] bbuf = new byte[512];
                    int read = 0;
                    // Collects the whole reply body in memory, 512 bytes per read, until end of
                    // stream.
                    while ((read = inputStream.read(bbuf)) != -1) {
                        baos.write(bbuf, 0, read);
                    }
                    String result = baos.toString();
                    JSONObject respJson = new JSONObject(result);
                    boolean success = respJson.optInt("code") == 0;
                    if (success) {
                        // The stash copy is deleted only after the server reports code 0, so a
                        // failed upload leaves the file in place for a retry.
                        boolean deleted = uploadFile.delete();
                        AlLog.v("[FAB] upload file '%s' success so delete it: %s", uploadFile.getAbsolutePath(), deleted);
                    }
                    AlLog.v("[FAB] upload file result: %s", respJson);
                    return result;
                } else {
                    String respFormat = "{\"code\":\"%s\",\"message\":\"%s\"}";
                    // For a non-200 status the HTTP status itself becomes the `code`, for example
                    // 500 with the server's reason phrase.
                    return String.format(respFormat, responseCode, responseMessage);
                }

            } catch (Exception e) {
                e.printStackTrace();
                String respFormat = "{\"code\":\"%s\",\"message\":\"%s\"}";
                // Any failure, including a missing or out-of-stash file, a bad URL or an I/O
                // error, is reported as code 188 with the exception message.
                return String.format(respFormat, 188, e.getMessage());
            } finally {
                /* close streams */
                if (dos != null) {
                    // Flush and close errors are ignored so the disconnect below still runs.
                    try {
                        dos.flush();
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * Canonical paths resolve `..` segments and symbolic links before the prefix check, and
         * the appended separator makes a sibling such as `stash2/a` fail. The stash directory
         * itself fails as well, since its own path lacks the trailing separator.
         */
        public static boolean isInStash(File file) throws IOException {
            File stash = new File(AlContext.options().mainDir(), "stash");
            String base = stash.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
    }
}
