/*
 * Holds the options a game passes to init. The game id and orientation are fixed in the
 * constructor, and the debug and notch flags are set afterward through setters that return this
 * for chaining.
 */
package com.mivaria.operate.api;

import android.content.pm.ActivityInfo;

/**
 * Options the game passes to init: its game id, its screen orientation (an
 * {@code ActivityInfo.SCREEN_ORIENTATION_*}), debug mode and notch compat.
 */
public class TheeOptions {
    private final String gameId;
    private final int orientation;
    private boolean debugEnabled;
    private boolean compatNotch;

    public TheeOptions(String gameId, int orientation) {
        this.gameId = gameId;
        this.orientation = orientation;
    }

    public String getGameId() {
        return gameId;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Counts only the four portrait constants as portrait, so SCREEN_ORIENTATION_SENSOR or
     * UNSPECIFIED give false, and dialogs then take their landscape width.
     */
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Returns this, so a call such as new TheeOptions(id,
     * o).setDebugEnabled(true).setCompatNotch(true) builds the options in one expression.
     */
    public TheeOptions setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public TheeOptions setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
        return this;
    }

    @Override
    public String toString() {
        return "TheeOptions{gameId='" + gameId + "', orientation=" + orientation
                + ", debugEnabled=" + debugEnabled + ", compatNotch=" + compatNotch + "}";
    }
}
