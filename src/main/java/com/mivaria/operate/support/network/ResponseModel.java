package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * A model parsed from a JSON reply; implementations need a no-argument constructor.
 */
public interface ResponseModel {

    /**
     * Whether the reply body counts as a success for this model.
     */
    boolean isSuccess(int statusCode, JSONObject body);

    /**
     * Reads the model from the body's "result" object (null when the body has none).
     */
    void parse(JSONObject result);
}
