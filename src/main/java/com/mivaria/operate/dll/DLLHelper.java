/*
 * Coordinates loading of the external DLL implementation and routes operate calls either to it or
 * to the built-in OperateImpl. Two status fields track progress: state follows DLL.init, started
 * by preInit, and initImplState follows the impl's own initImpl call; 0 in both means ready. Login
 * notifications drive initImpl, which waits on pendingCallback while DLL.init runs, and logout
 * destroys the impl and its clicker. Web views get an OperateNativeProxy exposed to JavaScript,
 * which answers status queries itself and forwards other calls to an impl-created native object
 * only once both states are 0.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLLHelper implements Observer {

    public final static DLLImplApk impl = DLLImplApk.singleton();

    /**
     * 是否使用内置的网页工具实现
     */
    public boolean prefBuiltinImpl() {
        return LoadStrategy.Builtin.name().equals(DLL.getLoadStrategy());
    }

    public int state = 6;         // DLL 接口的初始化状态: 6 未开始, 2 初始化中, 0 成功
    public int initImplState = 6; // impl 的初始状态

    /**
     * 初始化后的回调
     */
    public AlListener<DLLImplApk> pendingCallback;

    /**
     * 初始化 DLL
     */
    public void preInit() {
        // Only a call from the not-started state launches DLL.init; later calls while it runs or
        // after it finished do nothing.
        if (state == 6) {
            state = 2;
            AlLog.v("[DLL] +++ start initialize dll");
            DLL.init(OperateProvider.getInstance().getActivity(), new AlListener<DLLImplApk>() {
                @Override
                public void onFinished(AlResult<DLLImplApk> result) {
                    AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
                    // The result code becomes the state, so success leaves 0 and a failure leaves
                    // its own nonzero code, which initImpl then treats as a terminal failure.
                    state = result.code();
                    if (pendingCallback != null) {
                        pendingCallback.onFinished(result);
                        // Cleared after use so a waiting caller is notified once.
                        pendingCallback = null;
                    }
                }
            });
        }
    }

    public final IOperate getOperate() {
        // A null here means the loaded impl offers no IOperate, and a fresh built-in OperateImpl
        // is returned on each such call.
        IOperate operate = impl.getImplObject(IOperate.class);
        if (operate != null) {
            AlLog.v("[DLL] use %s implementation", impl.getMode());
            return operate;
        }
        AlLog.v("[DLL] use %s implementation", LoadStrategy.Builtin);
        return new OperateImpl();
    }

    /**
     * 构建新的 native 实现
     */
    public IOperateNative newImplNative(AlWebView webView) {
        OperateNativeProxy proxy = new OperateNativeProxy(webView);
        // Only a proxy made before both states reach 0 needs the later success callback; a newer
        // one replaces any earlier waiting proxy.
        if (state != 0 || initImplState != 0) {
            nativeProxy = proxy;
        }
        return proxy;
    }

    /**
     * 在 impl 初始化完成的时候同步到 webview
     */
    public OperateNativeProxy nativeProxy;

    /**
     * JavaScript bridge for one web view; methods marked JavascriptInterface are callable from
     * page script, and the impl-side object behind it is created lazily on the first forwarded
     * call after readiness.
     */
    public class OperateNativeProxy implements IOperateNative {

        final AlWebView alWebView;

        /**
         * Created by the first forwarded invoke once both states are 0; null before that or if
         * creation failed.
         */
        IOperateNative realObject;

        String onInitImplSuccess; // 内部尝试初始化 impl 的回调 webjs 方法名称

        public OperateNativeProxy(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override
        @JavascriptInterface
        public String name() {
            return "gameToolNativeApi";
        }

        private IOperateNative newImplNative() {
            IOperate operate = getOperate();
            // The impl reports calls back to page script through this callback: the result is read
            // as a JSON object with a methodName and an optional args array, and the call is
            // posted to the web view's thread.
            IOperate.Args args = new IOperate.Args("newImplNative").callback(new IOperate.Callback() {
                @Override
                public void onResult(final Object result) {
                    alWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = (JSONObject) result;
                            String methodName = json.optString("methodName");
                            JSONArray args = json.optJSONArray("args");
                            if (args != null) {
                                Object[] arr = new Object[args.length()];
                                for (int i = 0; i < args.length(); i++) {
                                    // Every argument is passed in its string form, so numbers and
                                    // booleans reach script as strings.
                                    arr[i] = args.optString(i);
                                }
                                alWebView.invokeJsMethod(methodName, arr);
                            } else {
                                alWebView.invokeJsMethod(methodName);
                            }
                        }
                    });
                }
            });
            IOperateNative nativ;
            // In external mode the call goes through invokeOnHelper, which tracks it and turns a
            // thrown error into null; built-in mode lets exceptions propagate.
            if (impl.isExternalMode()) {
                nativ = (IOperateNative) invokeOnHelper(operate, args);
            } else {
                nativ = (IOperateNative) operate.invoke(args);
            }
            return nativ;
        }

        @Override
        @JavascriptInterface
        public String invoke(String argsJson) {
            try {
                JSONObject json = new JSONObject(argsJson);
                String name = json.optString("name");
                JSONObject result = new JSONObject();
                if (name.equals("getGameToolStatus")) {
                    int status;
                    // Example: state 3 from a failed DLL.init reports 3, state 0 with
                    // initImplState 6 reports 2, and both 0 reports 0.
                    if (state != 0) {
                        status = state;
                    } else if (initImplState == 0) {
                        status = 0;
                    } else {
                        status = 2;
                    }
                    result.put("status", status);
                    return result.toString();
                }
                if (name.equals("setGameToolListener")) {
                    JSONObject callbacks = json.optJSONObject("callbacks");
                    if (callbacks != null) { // 额外处理 impl 初始化成功的回调
                        // Remembered so initImplFor can call this script method once the impl is
                        // ready; a missing key gives an empty name, which onInitImplSuccess skips.
                        onInitImplSuccess = callbacks.optString("onSuccess");
                    }
                    return "{}";
                }
                // Every other call is answered with status 2 until both DLL and impl are ready.
                if (state != 0 || initImplState != 0) {
                    result.put("status", 2);
                    return result.toString();
                }
                if (realObject == null) {
                    realObject = newImplNative();
                }
                // Still null when the impl threw while creating it: answered with "{}".
                if (realObject != null) {
                    return realObject.invoke(argsJson);
                }
            } catch (JSONException e) {
                AlLog.e(e);
            }
            return "{}";
        }

        private void onInitImplSuccess() {
            AlLog.v("[DLL] Callback WebView on onInitImplSuccess with method: %s", onInitImplSuccess);
            if (!TextUtils.isEmpty(onInitImplSuccess)) {
                alWebView.invokeJsMethod(onInitImplSuccess);
            }
        }

        @Override
        public String toString() {
            return "OperateNativeProxy{" +
                    "onInitImplSuccess='" + onInitImplSuccess + '\'' +
                    '}';
        }
    }

    /**
     * 何时回调 WebView 的 onInitImplSuccess 方法
     */
    public final void initImplFor(Activity activity) {
        // Reset first so status queries report not-ready until the impl's callback delivers its
        // new state.
        initImplState = 6;
        invoke(
                new IOperate.Args("initImpl").activity(activity).callback(new IOperate.Callback() {
                    @Override
                    public void onResult(Object r) {
                        if (r instanceof Integer) {
                            // 实际上只是将 impl 内部的初始化状态同步过来,并不是 state 的状态
                            initImplState = (Integer) r;
                            AlLog.v("[DLL] Init impl fished: %s, %s", initImplState, nativeProxy);
                            // The waiting proxy is notified only when both states are 0 and it
                            // registered a script callback, then dropped so it fires once.
                            if (state == 0 && initImplState == 0 && nativeProxy != null && nativeProxy.onInitImplSuccess != null) {
                                nativeProxy.onInitImplSuccess();
                                nativeProxy = null;
                            }
                        }
                    }
                })
        );
    }

    /**
     * 初始化 impl:
     * 1. 如果 DLL 还没有初始化完成, 则等待初始化完成再回调
     * 2. 如果 DLL 初始化失败, 则直接返回
     * 3. 如果 DLL 初始化成功, 则初始化 impl
     */
    public final void initImpl(final Activity activity) {
        AlListener callback = new AlListener<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                AlLog.v("[DLL] Continue initialize after login");
                // Any nonzero code from DLL.init ends the chain here without initializing the
                // impl.
                if (result.code() == 0) {
                    initImplFor(activity);
                    destroyClicker();
                }
            }
        };
        AlLog.v("[DLL] DLL init status: %s, hasImplObject? %s", state, impl.hasImplObject());
        if (state == 6) {
            AlLog.v("[DLL] *** WARNING: DLL had not start initialized, but why?");
            preInit();
            pendingCallback = callback;
        } else if (state == 0) {
            AlLog.v("[DLL] *** DLL finish and success...");
            initImplFor(activity);
            destroyClicker();
        } else if (state == 2) {
            AlLog.v("[DLL] *** DLL initializing...");
            pendingCallback = callback;
        } else {
            // Reached for any failure code left in state by DLL.init; the impl is then not
            // initialized.
            AlLog.v("[DLL] *** Never arrive here: %s", state);
        }
    }

    public final void destroyClicker() {
        // Both teardown calls are skipped when the impl has no provider.
        if (impl.getProvider() != null) {
            invoke(new IOperate.Args("destroyClicker"));
        }
    }

    public final void destroyImpl(Activity activity) {
        if (impl.getProvider() != null) {
            invoke(new IOperate.Args("destroyImpl").activity(activity));
        }
    }

    public final void invoke(IOperate.Args args) {
        IOperate hub = getOperate();
        // Same routing as in the proxy: external-mode calls are tracked and their errors
        // swallowed, built-in calls run directly.
        if (impl.isExternalMode()) {
            invokeOnHelper(hub, args);
        } else {
            hub.invoke(args);
        }
    }

    public final Object invokeOnHelper(IOperate operate, IOperate.Args args) {
        String method = args.method();
        // One track entry per call, tagged with the method name, finishes as OK or as code 3 with
        // the error message.
        DLLTrack track = DLLTrack.create(DLLImplApk.singleton().getTrackId()).put("func", method);
        try {
            Object result;
            result = operate.invoke(args);
            track.finish(AlResult.OK);
            return result;
        } catch (Throwable e) {
            AlLog.e(e, "[DLL] invoke api method '%s' error: %s", method, e.getMessage());
            track.finish(new AlResult<>(3, false, e.getMessage()));
        }
        return null;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            Activity activity = OperateProvider.getInstance().getActivity();
            if (status == UserProvider.LoginStatus.onLogin) {
                // Each login re-runs initImpl, which, once DLL is ready, resets initImplState and
                // re-initializes the impl for the provider's current activity.
                initImpl(activity);
            } else if (status == UserProvider.LoginStatus.onLogout) {
                destroyImpl(activity);
                destroyClicker();
            }
        }
    }
}
