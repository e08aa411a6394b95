/*
 * Turns media picked through a chooser `Intent` into a JSON array string for the web layer. Each
 * URI is copied into the `stash` directory, which is the same folder `FileUploader` accepts. Its
 * size is checked on the saved copy, and it is also decoded as a bitmap and recompressed into a
 * base64 JPEG preview. `processChosenMedia` handles both multi-select `ClipData` and a single
 * `getData` URI. It caps how many entries are kept and shows toasts for too many or oversized
 * items. Each entry is a `MediaRet` serialized with `toJson`.
 */
package com.mivaria.operate.component.web;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理图片、文件、视频
 */
public class MediaHandler {

    /**
     * Upper bound on items kept from one pick, whatever the caller requests.
     */
    public static final int MAX_MEDIA_COUNT = 9;

    public static String processChosenMedia(Intent intent, int requestedNum) {
        final JSONArray mediaArray = new JSONArray();
        int sent = 0;
        ContentResolver resolver = AlContext.appContext().getContentResolver();
        // For example, a request for 20 is limited to 9, and a request of 0 or less keeps nothing
        // from a multi-select pick.
        int maxNum = Math.min(requestedNum, MediaHandler.MAX_MEDIA_COUNT);
        boolean tooLarge = false;

        {
            // Replaces any flags on the intent with the read-grant flag only.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Multi-select result: items are read in order until `maxNum` entries have been kept.
        if (intent.getClipData() != null) {
            int count = intent.getClipData().getItemCount();
            for (int i = 0; i < count; ++i) {
                if (sent >= maxNum) {
                    break;
                }

                MediaRet ret = readMedia(resolver, intent.getClipData().getItemAt(i).getUri());
                // Oversized items are skipped without using up quota, so a later item can take
                // their place; their stash copy has already been written.
                if (ret.tooLarge) {
                    tooLarge = true;
                    continue;
                }

                mediaArray.put(ret.toJson());
                sent++;
            }
            AlLog.v("after media chosen, chosen count: %s, sent:%s, maxNum:%s(%s)", count, sent, maxNum, requestedNum);
            // Choosing more items than allowed shows the count toast, which takes precedence over
            // the size toast.
            if (sent > maxNum || count > maxNum) {
                ActivityExt.toast(Res.getString(Res.string("thee_ope_im_selected_num_exceed"), maxNum));
            } else if (tooLarge) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            }

        } else if (intent.getData() != null) {
            MediaRet ret = readMedia(resolver, intent.getData());
            if (ret.tooLarge) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            } else {
                mediaArray.put(ret.toJson());
            }
        }

        return mediaArray.toString();
    }

    /**
     * Copies the URI into the stash, checks the copy's size, then reopens the URI to build the
     * preview. Errors are recorded in `error` instead of being thrown.
     */
    public static MediaRet readMedia(ContentResolver resolver, Uri data) {
        MediaRet ret = new MediaRet();
        try {
            String mimeType = resolver.getType(data);
            AlLog.v("[FAB-FILE] %s, %s", data, mimeType);
            String fileName = data.getLastPathSegment();
            fileName = resolveFileName(fileName, mimeType);
            // `saveToStash` closes the stream it is given, whether or not the copy succeeds.
            String targetPath = saveToStash(resolver.openInputStream(data), fileName);
            if (TextUtils.isEmpty(targetPath)) {
                ret.error = AlContext.appContext().getString(Res.string("thee_ope_im_dump_image_error"), data.toString());
                return ret;
            }

            ret.filePath = targetPath;
            // A file of exactly 10 MiB is accepted; anything larger is flagged.
            ret.checkSize(new File(targetPath).length());
            ret.mimeType = mimeType;

            // Content that cannot be decoded as a bitmap keeps its stash path and MIME type but
            // gets an error and an empty preview.
            String dataBase64 = compressToBase64(resolver, data);
            if (dataBase64 != null) {
                ret.fileData = dataBase64;
            } else {
                ret.error = AlContext.appContext().getString(Res.string("thee_ope_im_compress_image_error"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret.error = e.getMessage();
        }
        return ret;
    }

    /**
     * Keeps the text after the last `/`, then appends an extension only for GIF, PNG or
     * `image/jpg` types that lack it. Example: `images/42` with `image/png` becomes `42.png`,
     * while `image/jpeg` does not contain `image/jpg`, so no suffix is added.
     */
    public static String resolveFileName(String fileName, String mimeType) {
        if (fileName != null) {
            int index = fileName.lastIndexOf("/");
            if (index != -1) {
                fileName = fileName.substring(index + 1);
            }
        } else {
            // With no path segment, the current time in milliseconds becomes the name.
            fileName = String.valueOf(System.currentTimeMillis());
        }
        if (mimeType == null) {
            return fileName;
        } else if (mimeType.contains("image/gif") && !fileName.endsWith(".gif")) {
            fileName = fileName + ".gif";
        } else if (mimeType.contains("image/png") && !fileName.endsWith(".png")) {
            fileName = fileName + ".png";
        } else if (mimeType.contains("image/jpg") && !fileName.endsWith(".jpg")) {
            fileName = fileName + ".jpg";
        }
        return fileName;
    }

    /**
     * Decodes the full-size bitmap from a fresh stream, since the earlier stream was consumed and
     * closed by the stash copy.
     */
    public static String compressToBase64(ContentResolver resolver, Uri data) throws FileNotFoundException {
        InputStream inputStream = resolver.openInputStream(data);
        Bitmap bm = BitmapFactory.decodeStream(inputStream);
        Misc.close(inputStream);
        if (bm != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bitmap JPEG quality runs from 0 to 100, so 5 gives a very small, heavily compressed
            // preview; `NO_WRAP` keeps the base64 on one line.
            bm.compress(Bitmap.CompressFormat.JPEG, 5, out);
            byte[] imageBytes = out.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        }
        return null;
    }

    public static class MediaRet {
        /**
         * 10 * 1024 * 1024 = 10485760 bytes.
         */
        public static final long MAX_FILE_SIZE = 10 * 1024 * 1024;
        public boolean tooLarge;
        public String filePath;
        public String mimeType;
        public String fileData;
        public String error;

        public void checkSize(long fileSize) {
            this.tooLarge = fileSize > MAX_FILE_SIZE;
        }

        private MediaRet() {
            // An empty default means a failed read still serializes without a null `fileData`.
            fileData = "";
        }

        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("filePath", filePath);
                json.put("mimeType", mimeType);
                // The JPEG data URI prefix is always added, even when `fileData` is empty or the
                // source was a PNG or GIF.
                json.put("fileData", "data:image/jpg;base64," + fileData);
                if (!TextUtils.isEmpty(error)) {
                    json.put("error", error);
                }
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }
    }

    /**
     * Returns the absolute path of the copy, or null if the stash cannot be created or the write
     * fails. A file with the same name is overwritten.
     */
    public static String saveToStash(InputStream content, String fileName) {
        File stash = new File(AlContext.options().mainDir(), "stash");
        if (SdkFileIO.mkdirsIfNeed(stash)) {
            File file = new File(stash, fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                byte[] buf = new byte[65536];
                int len = 0;
                // Copies in 64 KiB chunks until end of stream.
                while ((len = content.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                return file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Both streams are closed on every path, so callers must not reuse `content`
                // afterwards.
                Misc.close(fos);
                Misc.close(content);
            }
        }
        return null;
    }
}
