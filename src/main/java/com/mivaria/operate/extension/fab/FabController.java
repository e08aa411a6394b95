package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Owns the assist ball of the game activity. The ball is shown while a user is logged in and no
 * source (a dialog over the game) covers it; a tap opens the red-dot page, or else the user
 * center on {@link #pageUrl} (the config page when empty).
 */
public class FabController implements Observer, AssistBall.OnAssistBallEventListener {
    /**
     * Created eagerly; its constructor subscribes to OperateProvider, so login events reach it
     * from class load on.
     */
    public static final FabController instance = new FabController();

    public static FabController getInstance() {
        return instance;
    }

    /**
     * What covers the ball while it shows.
     */
    public enum ShowSource {
        USER_CENTER, PAY_DIALOG, ACCOUNT_SWITCH
    }

    /**
     * The ball stays hidden while this is non-empty. Being a set, a source added twice is cleared
     * by one remove.
     */
    public final Set<ShowSource> showSources = EnumSet.noneOf(ShowSource.class);

    public IProxy proxy;

    /**
     * The page a tap opens; empty means the config page.
     */
    public String pageUrl = "";

    /**
     * Set while a dialog opened from the user center (the account selector) is up.
     */
    public boolean dialogShowing;

    public FabController() {
        OperateProvider.getInstance().addObserver(this);
    }

    /**
     * The source shows over the game: the ball hides until every source is gone.
     */
    public void addShowSource(ShowSource source) {
        AlLog.v("[FAB] add show source: %s", source);
        showSources.add(source);
        if (proxy != null) {
            // With no proxy yet, nothing is hidden. showBall then waits until every source is
            // removed.
            proxy.hide();
        }
    }

    /**
     * The source is gone: the ball shows again when nothing else covers it.
     */
    public void removeShowSource(ShowSource source) {
        AlLog.v("[FAB] remove show source: %s", source);
        showSources.remove(source);
        // Removing a source that was never added still shows the ball if the set is empty.
        if (showSources.isEmpty()) {
            showBall();
        }
    }

    /**
     * Puts the ball on the current game activity, building a new one when the activity changed
     * or the old one left its window.
     */
    public final void showBall() {
        Activity activity = OperateProvider.getInstance().getActivity();
        // When logged out or the activity is invalid, nothing changes and the current proxy is
        // kept.
        if (!ApiAccount.isLoggedIn() || !AlChecker.isActivityValid(activity)) {
            return;
        }
        // A ball built for another activity is detached and a new one is built for the current
        // activity.
        if (proxy != null && proxy.getActivityHash() != activity.hashCode()) {
            proxy.onDetach();
            proxy = null;
        }
        if (proxy == null) {
            proxy = new AssistBallProxy(new AssistBall.Builder(activity));
            proxy.setListener(this);
        }
        // Attaching and binding the red dot happen only once per attach. show() runs on every
        // call.
        if (!proxy.isShowing()) {
            proxy.attach();
            RedDotProvider.getInstance().registerListener();
            proxy.bindRedDot();
        }
        proxy.show();
    }

    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * Sets the page the next tap opens ("" for the config page).
     */
    public void updatePage(String url) {
        AlLog.v("[FAB] update page: %s", url);
        pageUrl = url;
    }

    @Override
    public void onClick() {
        Activity activity = OperateProvider.getInstance().getActivity();
        proxy.enableTracking();
        // A red-dot dialog takes precedence. True means it showed, and then no user center opens.
        if (RedDotProvider.getInstance().showDialog(activity)) {
            return;
        }
        String url = TextUtils.isEmpty(pageUrl)
                ? OperateProvider.getInstance().getConfigModel().page.url : pageUrl;
        // The dialog covers the ball from show() until cancel().
        new UserCenterDialog(activity, url) {
            @Override
            public void cancel() {
                super.cancel();
                removeShowSource(ShowSource.USER_CENTER);
            }

            @Override
            public void show() {
                super.show();
                addShowSource(ShowSource.USER_CENTER);
            }
        }.show();
    }

    @Override
    public void update(Observable o, Object arg) {
        // On login the ball shows only if nothing covers it. On logout the proxy is dropped, and
        // the next showBall builds a new one.
        if (arg == UserProvider.LoginStatus.onLogin) {
            if (showSources.isEmpty()) {
                showBall();
            }
        } else if (arg == UserProvider.LoginStatus.onLogout) {
            if (proxy != null) {
                proxy.onDetach();
                proxy = null;
            }
        }
    }
}
