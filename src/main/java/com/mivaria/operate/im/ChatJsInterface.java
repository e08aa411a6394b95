/*
 * Bridges a chat web page and native code. The page registers handler function names per event,
 * and native events are pushed back by calling those functions on the web view. A keyboard change
 * from the fragment's KeyboardMonitor sends a visibility/height object, and IM pushes from
 * ImCompanionFragment send raw message JSON. Closing the companion screen sends a no-argument
 * rotate call. The page can also trigger file uploads and photo picking, whose outcomes come back
 * through function names it passes in.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.OnChangedListener {

    /**
     * ImCompanionFragment registers the instance under this name, so the page calls these methods
     * on a global object with this name.
     */
    public static final String JS_INTERFACE_NAME = "ssbq_chat";

    public static final String KEYBOARD_EVENT = "chat_keyboard_event";
    public static final String ROTATE_EVENT = "chat_rotate_event";
    public static final String MSG_EVENT = "chat_msg_event";

    /**
     * Maps an event key to the JS function name that receives it. The map is static, so every
     * instance and web view reads the same entries. Registering the same event twice keeps only
     * the newer handler. An event with no entry is logged and dropped.
     */
    public static final Map<String, String> handlers = new HashMap<>();

    public final AlWebView webView;

    public ChatJsInterface(AlWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onKeyboardChanged(boolean show, int height) {
        String handler = handlers.get(KEYBOARD_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s", KEYBOARD_EVENT, handler, show, height);
        // Only the map lookup guards this path, so a registered empty name is still invoked. For
        // show=true, height=480 the page receives {"keyboardVisible":true,"keyboardHeight":480}.
        if (handler != null) {
            JSONStringer stringer = new JSONStringer();
            try {
                stringer.object()
                        .key("keyboardVisible").value(show)
                        .key("keyboardHeight").value(height)
                        .endObject();
                webView.invokeJsMethod(handler, stringer.toString());
            } catch (JSONException ignore) {
            }
        }
    }

    @JavascriptInterface
    public void uploadFile(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            String filePath = root.optString("filePath");
            final String successFuncName = root.optString("successFuncName");
            final String failFuncName = root.optString("failFuncName");

            new FileUploader().upload(filePath, new FileUploader.Listener() {
                @Override
                public void onResult(boolean success, String result) {
                    if (success) {
                        webView.invokeJsMethod(successFuncName, result);
                    } else {
                        webView.invokeJsMethod(failFuncName, result);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[IMM] ======>>>>>> register event and handler: %s, %s", event, handler);
        handlers.put(event, handler);
    }

    @JavascriptInterface
    public void openPhotoAlbum(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            // Without photoMaxNum the chooser allows a single item.
            int num = root.optInt("photoMaxNum", 1);
            final String successFuncName = root.optString("successFuncName");

            // start MediaChooser Activity
            AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class).fragment(MediaChooser.class)
                    .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", num)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();
            // set callback to get local media uri(path)
            MediaChooser.onChosenListener = new MediaChooser.OnChosenListener() {
                @Override
                public void onChosen(String response) {
                    // The chooser's listener is a static field, so a later openPhotoAlbum replaces
                    // this one. A chosen result is dropped when no success function was given.
                    if (!TextUtils.isEmpty(successFuncName)) {
                        webView.invokeJsMethod(successFuncName, response);
                    }
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void toggleRotate(final String url) {
        // Js interface methods are not called on the UI thread.
        final Activity activity = OperateProvider.getInstance().getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImCompanionFragment.openImCompanion(activity, url);
                    // Set after the companion is opened. The field is static, so only the most
                    // recent page gets the rotate event when that screen finishes.
                    ImCompanionFragment.dismissListener = new ImCompanionFragment.DismissListener() {
                        @Override
                        public void onDismiss() {
                            dispatchRotateEvent();
                        }
                    };
                }
            });

        }
    }

    /**
     * Calls the rotate handler with no arguments, and only when it is non-empty.
     */
    public void dispatchRotateEvent() {
        String handler = handlers.get(ROTATE_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, handler);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler);
        }
    }

    public void dispatchMessage(String json) {
        // Passes the message JSON through unchanged to the page's message handler.
        String handler = handlers.get(MSG_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MSG_EVENT, handler, json);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, json);
        }
    }
}
