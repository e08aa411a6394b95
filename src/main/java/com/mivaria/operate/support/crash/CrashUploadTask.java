/*
 * Uploads each ".crash" file in a directory as the raw body of an HTTP POST and deletes the files
 * the server accepted. doInBackground receives the directory and URL and uploads files one at a
 * time on the worker thread. It publishes each accepted file, and onProgressUpdate deletes that
 * file on the main thread. Files whose upload fails stay on disk for a later execution.
 */
package com.mivaria.operate.support.crash;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class CrashUploadTask extends AsyncTask<String, File, Void> {

    /**
     * 16 KiB copy buffer.
     */
    public static final int BUFFER_SIZE = 16384;

    public CrashUploadTask() {}

    /**
     * Returns an empty array when the directory is missing. File.listFiles can still return null
     * on an I/O error, which doInBackground checks for.
     */
    public final File[] listCrashFiles(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            AlLog.v("Parent of exception files not exists: %s", dir);
            return new File[0];
        }
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Must agree with CrashInterceptor.CRASH_SUFFIX.
                return file.getName().endsWith(".crash");
            }
        });
    }

    @Override
    public Void doInBackground(String... strings) {
        // strings[0] is the crash directory and strings[1] the report URL.
        File[] files = listCrashFiles(strings[0]);
        if (files != null) {
            for (File file : files) {
                if (uploadFile(strings[1], file)) {
                    // Deletion is deferred to onProgressUpdate, so only files the server answered
                    // 200 for are removed.
                    publishProgress(file);
                }
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(File... values) {
        // A failed delete is only logged, so that file is sent again next time.
        boolean success = values[0].delete();
        AlLog.v("Delete exception record file %s %s", values[0].getAbsoluteFile(), success ? "success" : "failed");
    }

    public final HttpURLConnection openUploadConnection(String url) throws IOException {
        URL connUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) connUrl.openConnection();
        // 45-second connect and read timeouts.
        con.setConnectTimeout(45 * 1000);
        con.setReadTimeout(45 * 1000);
        con.setRequestProperty("Charset", "UTF-8");
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        // The file bytes are sent unchanged under this content type.
        con.setRequestProperty("Content-Type", "text/html");
        con.setRequestProperty("Cache-Control", "no-cache");
        return con;
    }

    public final boolean uploadFile(String url, File file) {
        HttpURLConnection con = null;
        OutputStream os = null;
        DataInputStream dis = null;
        try {
            con = openUploadConnection(url);
            os = con.getOutputStream();
            dis = new DataInputStream(new FileInputStream(file));
            int read;
            byte[] data = new byte[BUFFER_SIZE];
            while ((read = dis.read(data)) != -1) {
                os.write(data, 0, read);
            }

            // getInputStream completes the exchange and throws IOException for error statuses,
            // which lands in the catch and returns false.
            con.getInputStream();
            int resp = con.getResponseCode();
            // Only exactly 200 counts as success; any other 2xx leaves the file in place.
            return resp == 200;
        } catch (IOException e) {
            AlLog.v("Upload exception failed: %s, %s", url, e.getMessage());
            return false;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s, %s", url, e.getMessage());
            }
        }
    }
}
