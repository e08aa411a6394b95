package com.mivaria.operate.main.upgrade;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.io.File;

/**
 * A newer version of the game: the full APK and, optionally, a patch from the installed one.
 * Only "code" 0 with a "result" counts; the server answers that only when there is an update.
 */
public class UpgradeModel implements UpgradeInfo, ResponseModel {
    public String versionName = "";
    public long versionCode;
    public String description = "";
    public boolean forceUpdate;
    public boolean externalUpdate;
    public String apkUrl = "";
    public String apkMd5 = "";
    public long apkSize;
    public String patchUrl = "";
    public String patchMd5 = "";
    public long patchSize;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // Only code 0 with a non-empty result is a success. A reply meaning "no update" therefore
        // arrives as a failure.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject data) {
        versionName = data.optString("version_name");
        versionCode = data.optLong("version_code");
        description = data.optString("description");
        forceUpdate = data.optBoolean("force_update");
        externalUpdate = data.optBoolean("external_update");
        // A missing apk block leaves the url and md5 empty and the size 0.
        JSONObject apk = data.optJSONObject("apk");
        if (apk != null) {
            apkUrl = apk.optString("url");
            apkMd5 = apk.optString("md5");
            apkSize = apk.optLong("size");
        }
        JSONObject patch = data.optJSONObject("patch");
        if (patch != null) {
            patchUrl = patch.optString("url");
            patchMd5 = patch.optString("md5");
            patchSize = patch.optLong("size");
        }
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Whether the update may also be taken from the vending app.
     */
    public boolean isExternalUpdateEnabled() {
        return externalUpdate;
    }

    public String getDescription() {
        return description;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean hasPatch() {
        // A patch counts only with both a url and a positive size. Otherwise the full APK is
        // downloaded.
        return !patchUrl.isEmpty() && patchSize > 0;
    }

    public long getApkSize() {
        return apkSize;
    }

    public long getPatchSize() {
        return patchSize;
    }

    /**
     * The size of what is downloaded: the patch when there is one, else the APK.
     */
    public long getFileSize() {
        return hasPatch() ? patchSize : apkSize;
    }

    public String getDownloadUrl() {
        return hasPatch() ? patchUrl : apkUrl;
    }

    public String getDownloadMd5() {
        return hasPatch() ? patchMd5 : apkMd5;
    }

    public String getDownloadPath() {
        return hasPatch() ? getPatchPath() : getApkPath();
    }

    public String getApkPath() {
        // Files are named by versionCode, so a partial download of the same version resumes at the
        // same path, while another version gets its own file. For example, versionCode 120 gives
        // upgrade/120.apk.
        return getDir() + File.separator + versionCode + ".apk";
    }

    public String getPatchPath() {
        return getDir() + File.separator + versionCode + ".patch";
    }

    public static String getDir() {
        return AlContext.options().mainDir() + File.separator + "upgrade";
    }

    /**
     * Whether the download is complete on disk (its length; the md5 is checked at install).
     */
    public boolean isDownloaded() {
        File file = new File(getDownloadPath());
        // This is a length check only. A file of the right size but wrong content passes here and
        // is caught by the md5 check at install.
        return file.exists() && file.length() == getFileSize();
    }
}
