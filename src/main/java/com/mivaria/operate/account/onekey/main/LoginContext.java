/*
 * Keeps the one-key login state in a single process-wide instance: the Client given to init, the
 * listener of the login in progress, a request id, and providers for the client config and the
 * login implementation. init stores the client, loads the config, then loads the implementation
 * for it. login checks its arguments, fetches the config, and runs loadConfigFor, which loads the
 * implementation and then prepares the config. Only a zero code from that chain passes control to
 * the implementation's login. Failures go back through the caller's listener, so login and
 * prepareConfig need init to have set a client first.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.api.User;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.UserAgent;
import com.mivaria.operate.support.security.Sign;

import java.util.Locale;

/**
 * 登录上下文，以单例维护登录所需的客户端、配置及回调等资源。
 */
public class LoginContext {
    /**
     * Set by init and tested by isInitialized; getClientId dereferences it, so it must be non-null
     * there.
     */
    public Client client;

    /**
     * Listener of the current login, stored by login just before the implementation runs.
     * clearListener and notifyFailure set it back to null; readers go through getLoginListener.
     */
    public OnLoginFinishedListener loginFinishedListener;

    /**
     * Computed once per instance as the uppercase MD5 of the construction time in milliseconds.
     * With the singleton this gives one id per process.
     */
    public final String requestId   = Sign.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();
    public final ClientConfigProvider configProvider = new ClientConfigProvider();
    public final LoginImplProvider    implProvider   = new LoginImplProvider();


    public static final String unionLoginType = "login_union";

    public Client getClient() {
        return client;
    }

    public String getClientId() {
        return client.getClientId();
    }

    /**
     * Private, so Holder.INSTANCE is the only instance.
     */
    private LoginContext() {
        // 构造仅允许内部使用
    }

    /**
     * 根据 {@link LoginUiModel} 确定登录实现类实例，获取一次配置数据后再实际调用登录
     *
     * @param activity 调用登录界面提供的 Activity，无特殊需求请使用最上层 Activity {@link Activity#isFinishing()} ==
     *                 false
     * @param listener 登录回调
     * @param model    UI数据模型
     */
    public void login(Activity activity,
                      OnLoginFinishedListener listener,
                      LoginUiModel model) {
        // checkArgs reports its own failures to the listener, so a false result needs no further
        // handling here.
        if (checkArgs(activity, listener, model)) {
            // The steps chain through async callbacks in a fixed order: config fetch, then
            // implementation load and config prepare in loadConfigFor, then the UI model is
            // attached and the implementation's login runs.
            configProvider.get(new AlListener<ClientConfig>() {
                @Override
                public void onFinished(AlResult<ClientConfig> result) {
                    if (result.success()) {
                        loadConfigFor(result.data(), new OnResultListener() {
                            @Override
                            public void onResult(long code, String message) {
                                if (code == 0) {
                                    result.data().setLoginUiModelData(model);

                                    // Stored before the implementation starts so that
                                    // getLoginListener can reach this caller while the login runs.
                                    setLoginListener(LoginContext.this, listener);
                                    LoginImpl.LoginParams params = new LoginImpl.LoginParams(model, listener);
                                    implProvider.getImpl()
                                            .login(activity, listener, params);
                                }
                                else {
                                    // This failure path calls the listener directly rather than
                                    // through notifyFailure, so the config provider is not reset
                                    // here.
                                    listener.onLoginFinished(code, message, null);
                                }
                            }
                        });
                    }
                    else {
                        listener.onLoginFinished(result.code(), result.message(), null);
                    }
                }
            });
        }
    }

    public static void loadConfigOf(LoginContext context, ClientConfig config, OnResultListener listener) {
        context.loadConfigFor(config, listener);
    }

    /**
     * The impl passed to the supplier is not used here. Only a zero load code leads to
     * config.prepare, whose code and message go straight to listener; a non-zero load code skips
     * prepare.
     */
    public final void loadConfigFor(ClientConfig config, OnResultListener listener) {
        implProvider.load(config, new LoginImplProvider.Suppler() {
            @Override
            public void onSupplied(long code, String message, final LoginImpl impl) {
                if (code == 0) {
                    config.prepare(LoginContext.this, new OnResultListener() {
                        @Override
                        public void onResult(long code, String message) {
                            listener.onResult(code, message);
                        }
                    });
                }
                else {
                    listener.onResult(code, message);
                }
            }
        });
    }

    /**
     * 提前获取登录配置
     */
    public void prepareConfig(final OnResultListener listener) {
        // The init check comes before the listener null check, so an uninitialized call with a
        // null listener returns with no log and no callback.
        if (! isInitialized()) {
            if (listener != null) listener.onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
            return ;
        }

        if (listener == null) {
            AlLog.e("OnResultListener invalid, error code: %s", 2);
            return ;
        }
        configProvider.get(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                if (result.success()) {
                    ClientConfig config = result.data();
                    // Unlike login, this path recycles the fetched config before preparing it.
                    config.recycle();

                    loadConfigFor(config, listener);
                }
                else {
                    listener.onResult(result.code(), result.message());
                }
            }
        });
    }

    public void init(final Options option, Client client, final OnResultListener listener) {
        // Stored before the async config load starts, so isInitialized can be true while loading
        // is still under way.
        this.client = client;

        AlLog.i("====== 1.0 Init SDK: %s, %s, %s", getVersion(), option.summary(), client);
        configProvider.load(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.i("====== 1.1 Init SDK: %s", result);
                if (result.success()) {
                    ClientConfig config = result.data();
                    implProvider.load(config, new LoginImplProvider.Suppler() {
                        @Override
                        public void onSupplied(long code, String message, LoginImpl impl) {
                            // When config.hasNextP3rd() is true, init reports 0/"success" whatever
                            // code the implementation load returned; otherwise that load's code
                            // and message are passed on.
                            if (config.hasNextP3rd()) {
                                listener.onResult(0L, "success");
                            }
                            else {
                                listener.onResult(code, message);
                            }
                        }
                    });
                }
                else {
                    listener.onResult(result.code(), result.message());
                }
            }
        });
    }

    /**
     * 登录参数校验
     */
    public final boolean checkArgs(Activity activity, OnLoginFinishedListener listener, LoginUiModel uiModel) {
        // With no listener there is nobody to notify, so the failure is only logged.
        if (listener == null) {
            AlLog.e("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }
        // The activity is checked before initialization because the not-initialized message is
        // read through activity.getString.
        if (! AlChecker.isActivityValid(activity)) {
            notifyFailure(listener, 1L, "'activity invalid: null or is finishing");
            return false;
        }

        if (! LoginContext.this.isInitialized()) {
            notifyFailure(listener, 80103L,
                          activity.getString(Res.string("thee_login_error_not_init")));
            return false;
        }
        // validate() yields an error string resource; 0 means the model passed, and any other id
        // becomes a code 5 failure with that text.
        int resId = uiModel.validate().getErrorRes();
        if (resId != 0) {
            notifyFailure(listener, 5L, activity.getString(resId));
            return false;
        }

        AlLog.v("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public UserAgent getUserAgent() {
        return createUserAgent();
    }

    public PreLoginStatus getPreLoginStatus() {
        if (implProvider.getImpl() != null) {
            return implProvider.getImpl().getPreLoginStatus();
        }
        // Fallback when no implementation has been loaded: code 80103 with the values "UN", 3 and
        // "".
        return new PreLoginStatus(80103L, "UN", 3, "");
    }

    public final UserAgent createUserAgent() {
        String sdkVersion = "2.9.0".replace("-SNAPSHOT", "");
        // Height comes before width in the format. For example, with a 2340x1080 screen it gives
        // "OneKeyLoginSDK/2.9.0(<system version>;2340x1080;100)".
        String agent = String.format(Locale.getDefault(), "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                                     sdkVersion, Device.SystemVersion, Res.screenHeight(), Res.screenWidth(),
                                     100);

        return new UserAgent(0, agent);
    }

    public String getRequestId() {
        return requestId;
    }

    public static LoginContext getInstance() {
        return Holder.getInstance();
    }

    /**
     * The instance is created when Holder is first initialized, which happens on the first
     * getInstance call.
     */
    public static final class Holder {
        public static final LoginContext INSTANCE = new LoginContext();

        public static LoginContext getInstance() {
            return INSTANCE;
        }
    }

    public static String getVersion() {
        return "2.9.0+100";
    }

    public boolean isInitialized() {
        // Both the client from init and an application context from AlContext are required.
        return client != null && AlContext.appContext() != null;
    }

    public static LoginImplProvider getImplProvider(LoginContext context) {
        return context.implProvider;
    }

    public OnLoginFinishedListener getLoginListener() {
        OnLoginFinishedListener listener = loginFinishedListener;
        // Never returns null. With no stored listener it returns a stub that only logs, so callers
        // can invoke the result directly.
        return listener == null ? new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(long code, String message, User user) {
                AlLog.wtf("Why OnLoginFinishedListener is null?");
            }
        } : listener;
    }

    public static OnLoginFinishedListener setLoginListener(LoginContext context, OnLoginFinishedListener listener) {
        context.loginFinishedListener = listener;
        return listener;
    }

    public synchronized void clearListener() {
        loginFinishedListener = null;
    }

    /**
     * 回调登录失败结果
     */
    public static void notifyFailure(OnLoginFinishedListener listener, long code, String message) {
        // After the callback, the listener stored on the singleton is cleared, whether or not it
        // was the one passed here. The config provider is reset for every code except 80200 and
        // 80201.
        if (listener != null) {
            listener.onLoginFinished(code, message, null);

            LoginContext context = LoginContext.getInstance();
            context.clearListener();

            if (80200L != code && 80201L != code) {
                context.configProvider.reset();
            }
        }
        else {
            AlLog.v("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }
}
