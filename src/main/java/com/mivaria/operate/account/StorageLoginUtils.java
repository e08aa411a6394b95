/*
 * Keeps a small login code in shared device storage so a later launch can log in without user
 * input. On API 29 and newer, and below API 23, the code lives as an audio entry in MediaStore;
 * between those levels it is a plain file in the public Music folder, guarded by runtime storage
 * permission. loadCode, saveCode and clearFiles choose the branch by SDK level and delegate to the
 * matching read, write and delete helpers. Two names are used: one shared name and one prefixed
 * with the game id.
 */
package com.mivaria.operate.account;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class StorageLoginUtils {

    public static String fileName = "system_thee_code.mp3";
    /**
     * The game id is read once, when the class is initialised, so TheeOperate options must be set
     * before this class is first touched.
     */
    public static String gameFileName = TheeOperate.getOptions().getGameId() + "system_thee_code.mp3";

    public StorageLoginUtils() {}

    /**
     * The result carries code 3 with success false when nothing was read, or code 0 with success
     * true. The read code is placed in the message slot of the result.
     */
    public void loadCode(String file, AlListener<Void> listener) {
        int version = Build.VERSION.SDK_INT;
        EventId.EventAttribute.storagePermission = Res.getString(version >= Build.VERSION_CODES.Q ?
                Res.string("thee_ope_report_storage_permission_audio") :
                Res.string("thee_ope_report_storage_permission_sdcard"));
        // The same SDK split as clearFiles and saveCode: MediaStore for API 29 and newer and for
        // API 22 and older, and the file path for API 23 to 28.
        if (version >= Build.VERSION_CODES.Q || version < Build.VERSION_CODES.M) {
            String auth = readFromMediaStore(file);
            listener.onFinished(new AlResult<>(TextUtils.isEmpty(auth) ? 3 : 0, !TextUtils.isEmpty(auth), auth));
        } else {
            if (AlChecker.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String auth = readFromExternalStorage(file);
                listener.onFinished(new AlResult<>(TextUtils.isEmpty(auth) ? 3 : 0, !TextUtils.isEmpty(auth), auth));
            } else {
                // On API 23 to 28 without read permission, nothing is read and the shared BAD
                // result is returned.
                listener.onFinished(AlResult.BAD);
            }
        }
    }

    /**
     * The game-specific entry is always removed, and the shared entry is removed only when the
     * caller asks for it.
     */
    public void clearFiles(boolean isContainSysMp3) {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q || version < Build.VERSION_CODES.M) {
            if (isContainSysMp3) {
                deleteFromMediaStore(fileName);
            }
            deleteFromMediaStore(gameFileName);
        } else {
            if (isContainSysMp3) {
                deleteFromExternalStorage(fileName);
            }
            deleteFromExternalStorage(gameFileName);
        }
    }

    public void saveCode(String file, String code) {
        ConfigModel.Login login = OperateProvider.getInstance().getConfigModel().login;
        // Nothing is written unless storage login is configured on and the provider has been
        // marked started.
        if (!login.storageLogin || !OperateProvider.getInstance().isStarted()) {
            return;
        }
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q || version < Build.VERSION_CODES.M) {
            writeToMediaStore(file, code);
        } else if (AlChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            writeToExternalStorage(file, code);
        }
    }

    /**
     * Looks up the external audio collection by exact display name and builds a content URI from
     * the _ID of the first matching row. It returns null when there is no match or the query
     * throws, and the cursor is closed on every path.
     */
    public final Uri findMediaUri(Context context, String file) {
        Cursor cursor = null;
        String[] projections = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{file};
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                int columnId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                String authCodepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                AlLog.e("authCodepath:" + authCodepath);
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(columnId));
            }
            return null;
        } catch (Exception e) {
            AlLog.e(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final boolean writeToMediaStore(String auth, String code) {
        // Clearing first removes the game-specific entry. For example, saving under gameFileName
        // deletes the old row, so findMediaUri misses and a fresh row is inserted.
        clearFiles(false);
        OutputStream output = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, auth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from API 29, so on older levels the entry goes to the
                // default location.
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
            }
            Context context = AlContext.appContext();
            Uri uri = findMediaUri(context, auth);
            if (uri == null) {
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // The "wt" mode truncates existing content, so a reused entry holds only the new
                // code.
                output = context.getContentResolver().openOutputStream(uri, "wt");
                if (output != null) {
                    byte[] data = code.getBytes(StandardCharsets.UTF_8);
                    output.write(data);
                    // The stream is closed in the finally block even after this return.
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e(e);
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
    }

    public final String readFromMediaStore(String auth) {
        InputStream input = null;
        try {
            Uri uri = findMediaUri(AlContext.appContext(), auth);
            if (uri != null) {
                input = AlContext.appContext().getContentResolver().openInputStream(uri);
            }
            if (input != null) {
                // Content that available() reports as larger than 4096 bytes is rejected and
                // logged. Otherwise a buffer of exactly that size is filled by a single read and
                // decoded as UTF-8.
                int size = input.available();
                if (size > 4 * 1024) {
                    AlLog.e(auth + " read file error, size = " + size);
                    return null;
                }
                byte[] buffer = new byte[size];
                input.read(buffer);
                return new String(buffer, StandardCharsets.UTF_8);
            }
            return null;
        } catch (Exception e) {
            AlLog.e(e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AlLog.e(e);
                }
            }
        }
    }

    /**
     * Deletion failures are only logged, and a missing entry is logged as a null URI rather than
     * reported to the caller.
     */
    public final void deleteFromMediaStore(String auth) {
        Context context = AlContext.appContext();
        Uri uri = findMediaUri(context, auth);
        if (uri != null) {
            try {
                int result = context.getContentResolver().delete(uri, null , null);
                AlLog.e(result > 0 ? "success > 0" : "failed");
            } catch (Exception e) {
                AlLog.e(e.toString());
            }
        } else {
            AlLog.e("uri == null");
        }
    }

    public final String readFromExternalStorage(String auth) {
        // The path is built under the public Music directory; the matching write and delete use
        // the same directory and name.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(dir, auth);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int size = in.available();
            // Applies the same 4096-byte limit as the MediaStore read; null is returned for a
            // missing file, an oversized file or any read error.
            if (size > 4 * 1024) {
                AlLog.e(auth + " read file error, size = " + size);
                return null;
            }
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
    }

    public final boolean writeToExternalStorage(String auth, String data) {
        clearFiles(false);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(dir, auth);
        FileOutputStream out = null;
        try {
            // The false flag overwrites instead of appending, so the file always holds exactly one
            // code.
            out = new FileOutputStream(file, false);
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AlLog.e(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
    }

    /**
     * Returns nothing; the outcome, including a missing file, is only written to the log.
     */
    public final void deleteFromExternalStorage(String auth) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(dir, auth);
        if (file.exists()) {
            boolean result = file.delete();
            AlLog.e(result ? "success > 0" : "failed");
        } else {
            AlLog.e("%s", !file.exists());
        }
    }
}
