package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * Any JSON reply: it always counts as a success, so callers read the result's code and message
 * themselves; json holds the "result" object, if any.
 */
public class JSONModel implements ResponseModel {

    public JSONObject json;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return true;
    }

    @Override
    public void parse(JSONObject result) {
        json = result;
    }
}
