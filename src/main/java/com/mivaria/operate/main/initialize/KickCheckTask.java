/*
 * A periodic TimeMachine task, driven by StateObserver, that checks whether the current login
 * session has been ended on the server. Each tick adds to a counter of elapsed time. Once a full
 * period has passed and the wall clock agrees, checkKickState looks at the login state and the
 * current token pair. requestCheck then posts that pair to the oauth-check endpoint. A KICK_CODE
 * reply opens KickoffDialog; other successful replies record the pair as the expected tokens for
 * the next check.
 */
package com.mivaria.operate.main.initialize;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

class KickCheckTask extends TimeMachine.PeriodTask {
    public final StateObserver stateObserver;
    public final String checkUrl;

    public KickCheckTask(StateObserver stateObserver, long period) {
        super(period);
        // The URL is built once, when the task is created, so later changes to ApiProvider.baseUrl
        // do not affect this task.
        this.checkUrl = ApiProvider.baseUrl + "oauth-check";
        this.stateObserver = stateObserver;
    }

    public long lastCheckTime; // timestamp of last check task.
    public static final int KICK_CODE = -904;
    @Override
    public void onTick(boolean inForeground, long totalActiveInterval, long totalRealInterval, long periodInterval) {
        // Unlike the heartbeat task, this task counts ticks whether or not the app is in the
        // foreground.
        lastActive += periodInterval;
        if (lastActive >= period) {
            lastActive -= period;

            long now = System.currentTimeMillis();
            // Both units are treated as seconds here. Example: with period 60, at least 59000 ms
            // must have passed since the last check. A shorter gap resets the counter, so a full
            // period must build up again.
            if (now - lastCheckTime >= (period - 1) * 1000) { // error range: 1 second.
                checkKickState();
                lastCheckTime = now;

            } else {
                lastActive = 0;
                AlLog.v("======> kick state check condition: %s - %s < %s(secs)", now, lastCheckTime, period);
            }
        }
    }

    public String expectedMajorToken;
    public String expectedMinorToken;
    
    /**
     * Returns true when both tokens equal the expected pair or when neither does, and false when
     * exactly one matches. Before the first passed check both expected values are null, so any
     * pair gives true.
     */
    public final boolean tokensMatch( String majorToken, String minorToken) {
        boolean allMatch = true;
        if (!majorToken.equals(expectedMajorToken)) {
            allMatch = false;
        }
        if (!minorToken.equals(expectedMinorToken)) {
            allMatch = false;
        }
        if (allMatch) {
            return true;
        }
        
        boolean allNotMatch = true;
        if (majorToken.equals(expectedMajorToken)) {
            allNotMatch = false;
        }
        if (minorToken.equals(expectedMinorToken)) {
            allNotMatch = false;
        }
        return allNotMatch;
    }

    public final void checkKickState() {
        // check login state, only check kick state while user is logged in.
        if (ApiAccount.isLoggedIn()) {
            UserProvider userProvider = stateObserver.getProvider().getUserProvider();
            String major = userProvider.getLoginEntity().getToken();
            String minor = userProvider.getUserInfo().getToken();
            AlLog.v("======> major token set: %s, minor token set: %s",
                    major != null && !major.isEmpty(), minor != null && !minor.isEmpty());
            if (ApiMain.isInited()) {
                // A check is only requested while logged in, after ApiMain reports initialization,
                // when AlText.nonEmpty accepts both tokens, and when tokensMatch allows it.
                if (AlText.nonEmpty(major, minor)) {
                    if (tokensMatch(major, minor)) {
                        requestCheck(major, minor);
                    }
                }
            }
        }
    }

    public final void requestCheck(final String major, final String minor) {
        Request.post()
                .api(checkUrl)
                .header("MTOKEN", major)
                .body(stateObserver.getProvider().getDeviceParams().chain("token", minor))
                .execute(JSONModel.class, result -> {
                    // A kicked session (code KICK_CODE) gets the kick-off dialog. Only a passed
                    // check updates the expected pair; a failure keeps the previous one.
                    if (result.success() && result.code() == KICK_CODE) {
                        // A missing json payload is replaced with an empty object, so UiModel
                        // falls back to its default title, button and countdown.
                        KickoffDialog.showKickoff(result.data().json != null ? result.data().json : new JSONObject());
                    } else if (result.success()) {
                        // remember the token pair that passed the check
                        expectedMajorToken = major;
                        expectedMinorToken = minor;
                    }
                });
    }
}
