/*
 * Reads the floater switch and the optional fixed-surface-size flag from a JSON object, and maps
 * the engine name to EngineType.
 */
package com.mivaria.operate.impl.floater;

import org.json.JSONObject;

public
class FloaterConfig {
    public String engineType;
    public boolean switched;
    public boolean fixSize;
    /**
     * Whether cocos_fix_size was present at all. When it is absent, GameViewHelper decides by
     * orientation instead.
     */
    public boolean hasFixSize;

    public FloaterConfig(JSONObject floaterConfig) {
        switched = floaterConfig.optBoolean("switched", false);
        hasFixSize = floaterConfig.has("cocos_fix_size");
        fixSize = floaterConfig.optBoolean("cocos_fix_size", false);
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    @Override
    public String toString() {
        return "FloaterConfig{" +
                "switched=" + switched +
                ", engineType='" + engineType + '\'' +
                '}';
    }

    public enum EngineType {
        COCOS, UNITY, WEB, UNKNOWN
    }

    /**
     * The match ignores case, so "unity" gives UNITY. A null or unknown name falls to UNKNOWN
     * through the caught exception.
     */
    public EngineType parseEngineType() {
        EngineType engineType;
        try {
            engineType = EngineType.valueOf(this.engineType.toUpperCase());
        } catch (Exception e) {
            engineType = EngineType.UNKNOWN;
        }
        return engineType;
    }
}
