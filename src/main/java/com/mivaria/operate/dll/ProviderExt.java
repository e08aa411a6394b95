package com.mivaria.operate.dll;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import java.io.File;
import java.util.HashMap;

/**
 * What the host offers the game-tool implementation, built-in or plug-in: the game activity, the
 * user, device params, the API base, overlay window params and the assist ball.
 */
public class ProviderExt {

    /**
     * The plug-in APK to download: its url, md5 and where it is kept.
     */
    public static class DescriptorExt {
        public final String url;
        public final String md5;

        public DescriptorExt(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }

        public String getLocalPath() {
            // One file per md5, for example <mainDir>/dll/<md5>.apk, so a new plug-in never
            // overwrites an old file.
            return AlContext.options().mainDir() + File.separator + "dll" + File.separator + md5 + ".apk";
        }
    }

    /**
     * The plug-in named by the remote config, or null when it names none.
     */
    public DescriptorExt getDescriptor() {
        ConfigModel config = OperateProvider.getInstance().getConfigModel();
        // Both url and md5 are required; either one empty means no plug-in.
        if (config == null || TextUtils.isEmpty(config.dll.url) || TextUtils.isEmpty(config.dll.md5)) {
            return null;
        }
        return new DescriptorExt(config.dll.url, config.dll.md5);
    }

    public Activity gameActivity() {
        return OperateProvider.getInstance().getActivity();
    }

    public boolean isPortrait() {
        return TheeOperate.getOptions().isPortrait();
    }

    public String getUid() {
        LoginEntity entity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        // "" when no one is logged in.
        return entity == null ? "" : entity.getUid();
    }

    /**
     * The game account's token: the tool endpoints keep their conf and schemes per game account.
     */
    public String getToken() {
        return OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
    }

    /**
     * Device params for tool requests, a fresh map each call.
     */
    public HashMap<String, String> devBody() {
        return OperateProvider.getInstance().getDeviceParams();
    }

    /**
     * API base of the tool endpoints.
     */
    public String apiStk() {
        return ApiProvider.baseUrl;
    }

    /**
     * Fresh params for a window over the game activity: wrap content, top left, not focusable.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        // Not focusable keeps key input with the game. Not touch modal passes touches outside the
        // window to the game, and no limits lets the window go past the screen edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // x and y are measured from the top left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Width and height of the game's content view; the screen size before it is laid out.
     */
    public Pair<Integer, Integer> getContentSize() {
        Activity activity = gameActivity();
        View content = activity == null ? null : activity.findViewById(android.R.id.content);
        // The size is 0 before the first layout, so the screen size is used instead.
        if (content == null || content.getWidth() == 0 || content.getHeight() == 0) {
            return Pair.create(Res.screenWidth(), Res.screenHeight());
        }
        return Pair.create(content.getWidth(), content.getHeight());
    }

    /**
     * Opens the page in the user center, replacing one that is open.
     */
    public void showUrl(String url) {
        Activity activity = gameActivity();
        // The open user center is hidden before the new page opens, so only one shows.
        UserCenterNewHandler.hideUserCenter(activity);
        new UserCenterDialog(activity, url).show();
    }

    /**
     * Points the assist ball at a page ("" for its default one).
     */
    public void fabReset(String url) {
        OperateProvider.getInstance().getFabController().updatePage(url);
    }

    /**
     * Whether a dialog opened from the assist ball is showing.
     */
    public boolean fabDialogShow() {
        return OperateProvider.getInstance().getFabController().isDialogShowing();
    }

    public void setAppStateCallback(AppStateCallback callback) {
        OperateProvider.getInstance().setAppStateCallback(callback);
    }
}
