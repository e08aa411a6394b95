/*
 * Models the tool-config server response. isSuccess accepts a body whose "code" is 0 and whose
 * "result" is not empty. parse builds the clicker, floater and speedup configs from the data
 * object. A missing sub-object is replaced by an empty JSON object, so all three config fields are
 * non-null once parse returns.
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class GameToolConf implements ResponseModel {

    public ClickerConfig clickerConfig;
    public FloaterConfig floaterConfig;
    public SpeedupConfig speedupConfig;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(body);
    }

    @Override
    public void parse(JSONObject data) {
        // clicker config
        String engineType = data.optString("engine");
        JSONObject clickerConfigJson = data.optJSONObject("clicker");
        // The clicker config is created first and then filled by parse, while the floater and
        // speedup configs take their JSON in the constructor.
        clickerConfig = new ClickerConfig();
        clickerConfig.parse(clickerConfigJson == null ?
                new JSONObject() : clickerConfigJson);

        // floater config
        JSONObject floaterConfigJson = data.optJSONObject("floater");
        floaterConfig = new FloaterConfig(floaterConfigJson == null ?
                new JSONObject() : floaterConfigJson);
        floaterConfig.setEngineType(engineType);

        // speedup config
        JSONObject speedupConfigJson = data.optJSONObject("speedup");
        speedupConfig = new SpeedupConfig(speedupConfigJson == null ?
                new JSONObject() : speedupConfigJson);
    }
}
