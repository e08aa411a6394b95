/*
 * Fills one object of nested config blocks from the conf reply: parse reads game_id directly, then
 * passes each block's parse the object under its key. When that key is missing or is not an
 * object, the block gets an empty JSONObject instead, so its own defaults apply. The blocks are
 * final and built once with the model, so a later parse overwrites their fields in place rather
 * than replacing them, and code holding a block sees the new values. The vending_app object goes
 * to VendingAppDownload instead of a field and may be null.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote config ({@code conf}). A reply counts only with "code" 0 and a non-empty "result".
 * Every block is present after parse, read from its key or left at its defaults when the key is
 * missing; only {@code login.vendingLogin}, {@code popup.storagePermission} and
 * {@code health.buttons} stay null when absent.
 */
public class ConfigModel implements ResponseModel {
    /**
     * optString with no fallback also yields an empty string when game_id is absent, so gameId is
     * not null after parse.
     */
    public String gameId = "";
    public final Game game = new Game();
    public final Mtag mtag = new Mtag();
    public final Upgrade upgrade = new Upgrade();
    public final Maintain maintain = new Maintain();
    public final Im imConfig = new Im();
    public final Statistics statistics = new Statistics();
    public final Report report = new Report();
    public final Display display = new Display();
    public final Anti antiConfig = new Anti();
    public final Health health = new Health();
    public final Login login = new Login();
    public final AccountConfig accountConfig = new AccountConfig();
    public final QuickLoginConfig quickLoginConfig = new QuickLoginConfig();
    public final Popup popup = new Popup();
    public final Page page = new Page();
    public final PayConfig payConfig = new PayConfig();
    public final UserCenter userCenter = new UserCenter();
    public final Dll dll = new Dll();

    /**
     * The HTTP status argument is not consulted; success depends only on the JSON body, checked by
     * the same rule UpgradeModel uses.
     */
    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject data) {
        gameId = data.optString("game_id");
        game.parse(block(data, "game"));
        mtag.parse(block(data, "mtag"));
        upgrade.parse(block(data, "upgrade"));
        maintain.parse(block(data, "maintain"));
        imConfig.parse(block(data, "im"));
        statistics.parse(block(data, "statistics"));
        report.parse(block(data, "report"));
        display.parse(block(data, "display"));
        antiConfig.parse(block(data, "anti"));
        health.parse(block(data, "health"));
        login.parse(block(data, "login"));
        accountConfig.parse(block(data, "account"));
        quickLoginConfig.parse(block(data, "quick_login"));
        popup.parse(block(data, "popup"));
        page.parse(block(data, "page"));
        payConfig.parse(block(data, "pay"));
        userCenter.parse(block(data, "user_center"));
        dll.parse(block(data, "dll"));
        // The store-app download: its apk url and the texts of its download and upgrade dialogs.
        new VendingAppDownload().updateModel(data.optJSONObject("vending_app"));
    }

    /**
     * optJSONObject returns null both for a missing key and for a value of another type, e.g.
     * "game": "x" or "game": null. Either way an empty object comes back, so no block's parse ever
     * receives null and every optX call falls back to its default.
     */
    public static JSONObject block(JSONObject data, String key) {
        JSONObject obj = data.optJSONObject(key);
        return obj == null ? new JSONObject() : obj;
    }

    public static class Game {
        public String name = "";
        public String clientId = "";

        public void parse(JSONObject o) {
            name = o.optString("name");
            clientId = o.optString("client_id");
        }
    }

    public static class Mtag {
        public String id = "";

        public void parse(JSONObject o) {
            id = o.optString("id");
        }
    }

    public static class Upgrade {
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * optBoolean defaults to false, so upgrade checks stay off unless the conf sets enabled to
         * true.
         */
        public void parse(JSONObject o) {
            enabled = o.optBoolean("enabled");
        }
    }

    public static class Maintain {
        public boolean enabled;
        public String title = "";
        public String content = "";
        public boolean closable;

        /**
         * Every field is assigned on each parse, so a conf without a maintain block clears the
         * flag, title, content and closable left by an earlier parse.
         */
        public void parse(JSONObject o) {
            enabled = o.optBoolean("enabled");
            title = o.optString("title");
            content = o.optString("content");
            closable = o.optBoolean("closable");
        }
    }

    public static class Im {
        public boolean enabled;
        public String appKey = "";
        public String appSecret = "";
        public String uploadApi = "";

        public boolean isEnabled() {
            return enabled;
        }

        public void parse(JSONObject o) {
            enabled = o.optBoolean("enabled");
            appKey = o.optString("app_key");
            appSecret = o.optString("app_secret");
            uploadApi = o.optString("upload_api");
        }
    }

    /**
     * Times in seconds: period is the TimeMachine sampling period.
     */
    public static class Statistics {
        public long foregroundTick;
        /**
         * The default 10 appears both here and as the optLong fallback: the initializer covers a
         * model never parsed, and the fallback covers a statistics block without period, which
         * would otherwise reset it to 0.
         */
        public long period = 10;

        public void parse(JSONObject o) {
            // No fallback here, so a missing foreground_tick gives 0.
            foregroundTick = o.optLong("foreground_tick");
            period = o.optLong("period", 10);
        }
    }

    /**
     * interval is the heartbeat and kick-check period, in seconds.
     */
    public static class Report {
        public String trackerApi = "";
        public String actionApi = "";
        /**
         * Default 60 kept both as initializer and as optInt fallback, for the same reason as the
         * statistics period.
         */
        public int interval = 60;

        public void parse(JSONObject o) {
            trackerApi = o.optString("tracker_api");
            actionApi = o.optString("action_api");
            interval = o.optInt("interval", 60);
        }
    }

    public static class Display {
        public boolean compatNotch;

        public void parse(JSONObject o) {
            compatNotch = o.optBoolean("compat_notch");
        }
    }

    /**
     * Anti-addiction: heartbeat interval and retry delay in seconds.
     */
    public static class Anti {
        public int interval = 60;
        public int retryTimes;
        public int retryDelay;
        public String ptid = "";
        public boolean signRequired;
        public String secret = "";
        public boolean resetOnAga;

        public void parse(JSONObject o) {
            interval = o.optInt("interval", 60);
            // retry_times and retry_delay have no fallback, so a missing key gives 0 for each.
            retryTimes = o.optInt("retry_times");
            retryDelay = o.optInt("retry_delay");
            ptid = o.optString("ptid");
            signRequired = o.optBoolean("sign_required");
            secret = o.optString("secret");
            resetOnAga = o.optBoolean("reset_on_aga");
        }
    }

    public static class Health {
        public boolean retryEnabled;
        public int retryTimes;
        /**
         * Null when the conf has no buttons array; an empty array gives a zero-length array, so
         * callers must tell the two apart.
         */
        public ButtonEntity[] buttons;
        public String message = "";

        public static class ButtonEntity {
            public String text = "";
            public String action = "";
        }

        public void parse(JSONObject o) {
            retryEnabled = o.optBoolean("retry_enabled");
            retryTimes = o.optInt("retry_times");
            message = o.optString("message");
            JSONArray arr = o.optJSONArray("buttons");
            // Cleared first so buttons from an earlier parse do not survive a conf that drops the
            // array.
            buttons = null;
            if (arr != null) {
                buttons = new ButtonEntity[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // An entry that is not an object still gets a ButtonEntity with empty text and
                    // action, keeping buttons[i] aligned with array index i; e.g. [{"text":"OK"},
                    // 5] gives two buttons, the second blank.
                    JSONObject b = arr.optJSONObject(i);
                    buttons[i] = new ButtonEntity();
                    if (b != null) {
                        buttons[i].text = b.optString("text");
                        buttons[i].action = b.optString("action");
                    }
                }
            }
        }
    }

    public static class Login {
        public boolean packageLogin;
        public boolean storageLogin;
        public boolean policyAuth;
        public VendingLogin vendingLogin;

        /**
         * Login through the vending app; maxSdk 0 means no cap.
         */
        public static class VendingLogin {
            public boolean enabled;
            public int maxSdk;
            /**
             * Created with each VendingLogin, and parse builds a new VendingLogin every time, so
             * the lists never carry entries over between parses.
             */
            public final List<Integer> blockedSdks = new ArrayList<>();
            public final List<String> blockedModels = new ArrayList<>();
        }

        public void parse(JSONObject o) {
            packageLogin = o.optBoolean("package_login");
            storageLogin = o.optBoolean("storage_login");
            policyAuth = o.optBoolean("policy_auth");
            JSONObject v = o.optJSONObject("vending_login");
            // Reset first so a conf without vending_login drops the object left by an earlier
            // parse.
            vendingLogin = null;
            if (v != null) {
                vendingLogin = new VendingLogin();
                vendingLogin.enabled = v.optBoolean("enabled");
                vendingLogin.maxSdk = v.optInt("max_sdk");
                JSONArray sdks = v.optJSONArray("blocked_sdks");
                // The null check in the loop condition skips a missing array; optInt reads a
                // non-numeric entry as 0, so ["x", 29] yields [0, 29].
                for (int i = 0; sdks != null && i < sdks.length(); i++) {
                    vendingLogin.blockedSdks.add(sdks.optInt(i));
                }
                JSONArray models = v.optJSONArray("blocked_models");
                for (int i = 0; models != null && i < models.length(); i++) {
                    vendingLogin.blockedModels.add(models.optString(i));
                }
            }
        }
    }

    public static class AccountConfig {
        public boolean defaultAccountEnabled;
        public boolean rolesVisible;

        public void parse(JSONObject o) {
            defaultAccountEnabled = o.optBoolean("default_account_enabled");
            rolesVisible = o.optBoolean("roles_visible");
        }
    }

    public static class QuickLoginConfig {
        public String appKey = "";

        public void parse(JSONObject o) {
            appKey = o.optString("app_key");
        }
    }

    /**
     * Texts of the storage permission prompt.
     */
    public static class StoragePermissionPopup {
        public String title = "";
        public String message = "";
        public String buttonText = "";
    }

    public static class Popup {
        public StoragePermissionPopup storagePermission;

        public void parse(JSONObject o) {
            JSONObject p = o.optJSONObject("storage_permission");
            // Reset first like the other nullable blocks; when storage_permission is present, any
            // text missing from it becomes an empty string.
            storagePermission = null;
            if (p != null) {
                storagePermission = new StoragePermissionPopup();
                storagePermission.title = p.optString("title");
                storagePermission.message = p.optString("message");
                storagePermission.buttonText = p.optString("button_text");
            }
        }
    }

    /**
     * The IM companion page.
     */
    public static class Page {
        public String url = "";

        public void parse(JSONObject o) {
            url = o.optString("url");
        }
    }

    /**
     * The pay H5 page.
     */
    public static class PayConfig {
        public String url = "";

        public void parse(JSONObject o) {
            url = o.optString("url");
        }
    }

    public static class UserCenter {
        public String couponPage = "";
        public String myCouponPage = "";

        public void parse(JSONObject o) {
            couponPage = o.optString("coupon_page");
            myCouponPage = o.optString("my_coupon_page");
        }
    }

    /**
     * The game-tool plug-in APK for the external load strategy; an empty url means none.
     */
    public static class Dll {
        public String url = "";
        public String md5 = "";

        /**
         * An absent dll block leaves both url and md5 empty, so an empty url from this parse means
         * there is no plug-in.
         */
        public void parse(JSONObject o) {
            url = o.optString("url");
            md5 = o.optString("md5");
        }
    }
}
