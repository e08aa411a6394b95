/*
 * Holds the clicker's current scheme and the screen content size. A scheme arrives by one of three
 * routes: looked up by id in the loaded clicker config, parsed from a JSON string, or created
 * fresh by startScheme; clearScheme drops it. getSchemeEvents and getTouchEvents both return the
 * current scheme's event list, so callers need a scheme held before calling either.
 */
package com.mivaria.operate.impl.clicker;

import android.util.Pair;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventClickerProvider {
    public static final int STATE_IDLE = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_PAUSED = 3;
    /**
     * Type codes matched against Scheme.type and against the "type" field of a previewed scheme.
     */
    public static int TYPE_CLICK = 1;
    public static int TYPE_RECORD = 2;
    /**
     * Replaced with a new empty list on each startScheme.
     */
    public List<TouchEvent> touchEvents = new ArrayList<>();
    public Scheme scheme;
    /**
     * Filled from the host's content size the first time startScheme runs while the width is zero
     * or less, and kept after that.
     */
    public int contentHeight;
    public int contentWidth;

    public void selectScheme(int schemeId) {
        if (schemeId == -1) return;
        List<Scheme> schemes = GameTool.getInstance().getProvider().getConf().clickerConfig.schemes;
        // The loop does not stop at a match, so if ids repeat, the last match wins; with no match,
        // the current scheme stays.
        for (Scheme s : schemes) {
            if (schemeId == s.id) {
                this.setScheme(s);
            }
        }
    }

    public void applySchemeById(int id) {
        if (id == -1) return;
        for (Scheme item : GameTool.getInstance().getProvider().getConf().clickerConfig.schemes) {
            if (id == item.id) {
                this.setScheme(item);
            }
        }
    }

    public void clearScheme() {
        scheme = null;
    }

    public void updateScheme(String scheme) {
        try {
            // A string that is not valid JSON throws here, before the held scheme is replaced, so
            // it stays unchanged.
            JSONObject jsonObject = new JSONObject(scheme);
            this.scheme = new Scheme();
            this.scheme.parse(jsonObject);
        } catch (JSONException e) {
            AlLog.e(e, "this is a clicker updateScheme exception: %s", e.getMessage());
        }
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public void startScheme(int type, boolean resetScheme) {
        if (touchEvents != null && touchEvents.size() > 0) touchEvents.clear();
        touchEvents = new ArrayList<>();
        // For example, startScheme(TYPE_RECORD, false) while a click scheme is held keeps that
        // click scheme; only a null scheme or a reset creates a new one of the given type.
        if (scheme == null || resetScheme) {
            this.scheme = new Scheme();
            this.scheme.init(type);
        }
        if (contentWidth <= 0) {
            Pair<Integer, Integer> contentSize = DLLImplApk.singleton().getProvider().getContentSize();
            contentWidth = contentSize.first;
            contentHeight = contentSize.second;
        }
    }

    public List<TouchEvent> getSchemeEvents() {
        return scheme.events;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public List<TouchEvent> getTouchEvents() {
        return scheme.events;
    }

}
