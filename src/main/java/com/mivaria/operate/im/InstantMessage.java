/*
 * Starts and maintains the mobile IM client for the app's main process. startIfMainProcess
 * initializes only once, in the main process. When the IM config is enabled, it first fetches an
 * IM token if someone is logged in. After init, a message logger, a socket state logger and an
 * activity lifecycle callback are registered. As an Observer it follows login status: on login it
 * fetches a fresh token and sets the IM user, and on logout it sets empty credentials. When the
 * activity recorded at start resumes, the client is told to resume.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InstantMessage implements Observer {

    public static final String API_ENV_KEY = "im_api_env";

    /**
     * Class name of the activity seen at start; only that activity's resume triggers
     * MobileIM.resume.
     */
    public String currentActivityName;

    public InstantMessage() {
    }

    public void startIfMainProcess(Activity activity) {
        String processName = ProcessHelper.currentProcessName();
        // Runs only when IM is not yet initialized and the current process name equals the package
        // name. Other processes and repeat calls skip both init and activity recording.
        if (!MobileIM.isInitialized() && !TextUtils.isEmpty(processName) && AlContext.appContext().getPackageName().equals(processName)) {
            AlLog.v("[IMM] InstantMessage start init...");
            initFromConfig(activity);
            recordActivity(activity);
        }
    }

    public void unregisterListeners() {
        // Removes this class's own logger receiver and clears the socket listener. Receivers added
        // by others are left registered.
        MobileIM.removeMessageReceiver(messageReceiver);
        MobileIM.setSocketStateListener(null);
    }

    public void addMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] add message listener: %s", listener);
        MobileIM.addMessageReceiver(listener);
    }

    public void removeMessageListener(OnMessageReceiverListener listener) {
        AlLog.v("[IMM] remove message listener: %s", listener);
        MobileIM.removeMessageReceiver(listener);
    }

    public void recordActivity(Activity activity) {
        currentActivityName = activity.getClass().getName();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            AlLog.v("[IMM] ############### %s", arg);
            if (MobileIM.isInitialized()) {
                if (status == UserProvider.LoginStatus.onLogin) {
                    // The IM user is changed only after the token request succeeds. A failure is
                    // logged and the previous user stays set.
                    TokenProvider.requestToken(getLoginUid(), OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(), new AlListener<TokenProvider.TokenModel>() {
                        @Override
                        public void onFinished(AlResult<TokenProvider.TokenModel> alResult) {
                            if (alResult.success()) {
                                TokenProvider.TokenModel model = alResult.data();
                                AlLog.v("[IMM] ######: get token success and update user: %s", model);
                                MobileIM.setUser(model.uid, model.token);
                            } else {
                                AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", alResult.message());
                            }
                        }
                    });
                } else if (status == UserProvider.LoginStatus.onLogout) {
                    MobileIM.setUser("", "");
                }
            }
        }
    }

    public final String getLoginUid() {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        // Empty when no account is logged in.
        return ApiAccount.isLoggedIn() ? provider.getLoginEntity().getUid() : "";
    }

    public final void initFromConfig(final Activity activity) {
        final ConfigModel.Im config = OperateProvider.getInstance().getConfigModel().imConfig;

        AlLog.v("[IMM] im config: %s", config);
        // When IM is disabled in config, nothing is initialized.
        if (config.isEnabled()) {
            String holderUid = getLoginUid();
            if (TextUtils.isEmpty(holderUid)) {
                // Anonymous init with empty uid and token; the user is filled in later by update
                // on login.
                initMobileIM(activity, config.appKey, config.appSecret, "", "");
            } else {
                TokenProvider.requestToken(holderUid, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(), new AlListener<TokenProvider.TokenModel>() {
                    @Override
                    public void onFinished(AlResult<TokenProvider.TokenModel> alResult) {
                        if (alResult.success()) {
                            TokenProvider.TokenModel model = alResult.data();
                            initMobileIM(activity, config.appKey, config.appSecret, model.uid, model.token);
                        } else {
                            // If the token request fails, IM stays uninitialized.
                            AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", alResult.message());
                        }
                    }
                });
            }
        }
    }

    public final void initMobileIM(Activity activity, String busAppKey, String busAppSecretKey, String uid, String token) {
        // 设备信息，用于接收推送
        String appDeviceId = OperateProvider.getInstance().getDeviceUdid();

        // The stored setting overrides the environment and defaults to ONLINE.
        int env = PublicSetting.get(API_ENV_KEY, Env.ONLINE.value());
        AlLog.v("[IMM] init im use env: %s", env);
        new MobileIM.Initializer(activity)
                .options(new IMOptions().debug(AlLog.debuggable())  // 打印log日志
                        .env(Env.valueOf(env)))
                .media(new IMMedia()
                        .appKey(busAppKey)
                        .appSecret(busAppSecretKey)
                        .deviceId(appDeviceId)
                        .user(uid, token))
                .init();

        // These registrations happen only after init, so unregisterListeners has an effect only
        // once this has run.
        MobileIM.addMessageReceiver(messageReceiver);
        MobileIM.setSocketStateListener(socketStateListener);
        // Registered on the Application, so resumes of every activity are seen.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    public final OnMessageReceiverListener messageReceiver = new OnMessageReceiverListener() {
        // Logs each pushed message only; the page gets messages through listeners added with
        // addMessageListener.
        @Override
        public void onMessageReceived(List<PushResult> messageList) {
            for (PushResult m : messageList) {
                AlLog.v("[IMM] new message received >>>>>> %s", m);
            }
        }
    };

    public final OnSocketStateListener socketStateListener = new OnSocketStateListener() {
        @Override
        public void onStateChanged(State socketState) {
            AlLog.v("[IMM] socket state changed ****** %s", String.valueOf(socketState));
        }
    };

    public final ActivityLifecycle lifecycleCallback = new ActivityLifecycle() {

        @Override
        public void onActivityResumed(Activity activity) {
            if (MobileIM.isInitialized() && activity.getClass().getName().equals(currentActivityName)) {
                MobileIM.resume();
            }
        }
    };
}
