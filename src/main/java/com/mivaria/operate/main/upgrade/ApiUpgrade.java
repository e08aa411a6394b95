package com.mivaria.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

/**
 * App upgrade: version check (POST {@code game-upgrade} with the device params; code 0 with a
 * result means there is an update), the upgrade dialog, a resumable download, patch merge and
 * install.
 */
public class ApiUpgrade {
    /**
     * Built once, when this class loads, from the baseUrl of that moment. A later refreshHost()
     * does not change it.
     */
    public static final String UPGRADE_URL = ApiProvider.baseUrl + "game-upgrade";

    public static final int STAGE_MERGE = 4;
    public static final int STAGE_INSTALL = 5;

    public static TaskDownload downloadTask;

    public static void check(AlListener<UpgradeModel> listener) {
        Request.post()
                .api(UPGRADE_URL)
                .body(OperateProvider.getInstance().getDeviceParams())
                .execute(UpgradeModel.class, listener);
    }

    /**
     * Shows the upgrade dialog. done is called when the dialog goes away, so startup goes on; a
     * forced update never calls it.
     */
    public static void handleResult(UpgradeModel model, final AlListener<Void> done) {
        Activity activity = OperateProvider.getInstance().getActivity();
        UpgradeDialog dialog = new UpgradeDialog(activity, model);
        // A forced update gets no dismiss listener, so done is never called and startup stays at
        // the dialog.
        if (!model.isForceUpdate()) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    done.onFinished(AlResult.OK);
                }
            });
        }
        dialog.show();
    }

    /**
     * Asks again, for the latest info before downloading.
     */
    public static void checkVersion(final UpgradeProgress<UpgradeInfo> progress) {
        progress.onStart();
        check(new AlListener<UpgradeModel>() {
            @Override
            public void onFinished(AlResult<UpgradeModel> result) {
                progress.onResult(result.code(), result.message(), result.data());
            }
        });
    }

    /**
     * Downloads the patch, or the APK, resuming a partial file. Results: 0 done, -1 already
     * complete, 3 failed. Tasks run one after another, so a download started after a pause waits
     * for the paused one to stop writing.
     */
    public static void download(UpgradeModel model, final UpgradeProgress<Void> progress) {
        // Only one download task is kept in the field. Any earlier one is cancelled before the new
        // one starts.
        pauseDownload();
        SdkFileIO.mkdirsIfNeed(UpgradeModel.getDir());
        downloadTask = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long current, long total) {
                progress.onProgress(current, total);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                // Cleared when the task ends, so that pauseDownload() no longer cancels a finished
                // task.
                downloadTask = null;
                progress.onResult(result.code(), result.message(), null);
            }
        });
        downloadTask.execute(model.getDownloadUrl(), model.getDownloadPath(), model.getDownloadMd5());
    }

    public static void pauseDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Merges a downloaded patch into a new APK (stage 4), checks the APK's md5, then hands it to
     * the system installer (stage 5: the player confirms there). A bad APK is deleted together
     * with its patch, so the next check downloads again.
     */
    public static void install(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        progress.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                final String apkPath = model.getApkPath();
                // An APK already complete and matching from an earlier run is installed without
                // merging again.
                boolean valid = Sign.equalMd5(apkPath, model.apkMd5);
                if (!valid && model.hasPatch()) {
                    // Every progress and result callback is posted, so listeners always run on the
                    // main thread.
                    main.post(() -> progress.onProgress(STAGE_MERGE));
                    try {
                        String installed = AlContext.appContext().getApplicationInfo().sourceDir;
                        // The patch is applied to the APK currently installed, so it only yields
                        // the expected APK when it was made from this exact build. The md5 check
                        // below catches any mismatch.
                        bspatch(new File(installed), new File(model.getPatchPath()), new File(apkPath));
                    } catch (IOException e) {
                        // A merge failure is only logged here. The second md5 check decides the
                        // outcome.
                        AlLog.e(e, "[Upgrade] merge patch failed: %s", e.getMessage());
                    }
                    valid = Sign.equalMd5(apkPath, model.apkMd5);
                }
                if (!valid) {
                    AlLog.v("[Upgrade] bad apk %s, deleted: %s", apkPath, new File(apkPath).delete());
                    // The patch is deleted too, because merging it again would give the same bad
                    // APK.
                    new File(model.getPatchPath()).delete();
                    main.post(() -> progress.onResult(3, Res.getString(Res.string("thee_ope_upd_error_md5")), null));
                    return;
                }
                main.post(() -> {
                    progress.onProgress(STAGE_INSTALL);
                    // Result 0 means the system installer was started. It does not mean the
                    // install finished, since the player still confirms it.
                    boolean started = App.install(apkPath);
                    progress.onResult(started ? 0 : 3,
                            started ? "" : Res.getString(Res.string("thee_ope_upd_error_install")), null);
                });
            }
        });
    }

    /**
     * bspatch of a BSDIFF40 patch whose three blocks (control, diff, extra) are gzip-compressed
     * (Android has no bzip2): the new file is old + diff bytes, plus extra bytes, per control
     * triple.
     */
    public static void bspatch(File oldFile, File patchFile, File newFile) throws IOException {
        byte[] old = readAll(oldFile);
        byte[] patch = readAll(patchFile);
        // The 32-byte header is the 8-byte magic followed by three 8-byte numbers at offsets 8, 16
        // and 24: control length, diff length and new file size.
        if (patch.length < 32 || !new String(patch, 0, 8, "US-ASCII").equals("BSDIFF40")) {
            throw new IOException("bad patch header");
        }
        long ctrlLen = offtin(patch, 8);
        long diffLen = offtin(patch, 16);
        long newSize = offtin(patch, 24);
        // Lengths are checked before the int casts below. The extra block is whatever remains
        // after the control and diff blocks.
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patch.length) {
            throw new IOException("bad patch lengths");
        }
        int diffAt = (int) (32 + ctrlLen);
        int extraAt = (int) (diffAt + diffLen);
        try (DataInputStream ctrl = block(patch, 32, (int) ctrlLen);
             DataInputStream diff = block(patch, diffAt, (int) diffLen);
             DataInputStream extra = block(patch, extraAt, patch.length - extraAt)) {
            // The whole new file is built in memory, so newSize must fit in an int.
            byte[] out = new byte[(int) newSize];
            byte[] triple = new byte[24];
            int oldPos = 0;
            int newPos = 0;
            // Each control triple means: take add bytes from diff and add the old bytes onto them,
            // append copy bytes from extra, then move the old position by seek.
            while (newPos < newSize) {
                ctrl.readFully(triple);
                long add = offtin(triple, 0);
                long copy = offtin(triple, 8);
                long seek = offtin(triple, 16);
                // Rejects a triple that would write past the end of out.
                if (add < 0 || copy < 0 || newPos + add + copy > newSize) {
                    throw new IOException("bad patch control");
                }
                // The diff bytes land in out first, then old bytes are added with byte wraparound;
                // for example, 0x05 plus 0xFE gives 0x03. Old positions outside the old file add
                // nothing.
                diff.readFully(out, newPos, (int) add);
                for (int i = 0; i < add; i++) {
                    if (oldPos + i >= 0 && oldPos + i < old.length) {
                        out[newPos + i] += old[oldPos + i];
                    }
                }
                newPos += add;
                oldPos += add;
                extra.readFully(out, newPos, (int) copy);
                newPos += copy;
                // seek may be negative, moving back in the old file. Out-of-range positions are
                // handled by the bounds check above.
                oldPos += seek;
            }
            // The output file is only opened once the whole patch has applied, so a failed patch
            // leaves newFile untouched.
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                fos.write(out);
            }
        }
    }

    public static DataInputStream block(byte[] data, int offset, int length) throws IOException {
        // Each block is a separate gzip stream, and the decompressor sees only its own byte range.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data, offset, length));
        return new DataInputStream(in);
    }

    /**
     * An 8-byte little-endian sign-magnitude number, as bsdiff writes them.
     */
    public static long offtin(byte[] b, int off) {
        // For example, the bytes 05 01 00 00 00 00 00 80 give a magnitude of 0x0105, which is 261.
        // The top bit of the last byte is set, so the result is -261.
        long y = b[off + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = y * 256 + (b[off + i] & 0xFF);
        }
        return (b[off + 7] & 0x80) != 0 ? -y : y;
    }

    public static byte[] readAll(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The file length is cast to int and the whole file is read into memory.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return data;
        }
    }
}
