/*
 * Checks the rules that a JSONLint chain applies to a response body, and how
 * Response.toModelResult builds results. It covers a JSONModel body, with and without "result",
 * and a model whose parse fails, which must come out as the parse-error code.
 */
package com.mivaria.operate.support.network.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetJSONLintTest {

    static boolean check(String json) throws Exception {
        // Both rules are chained on one JSONLint, and on() checks the object against them. The
        // cases below show that every rule must hold for on() to return true.
        return new JSONLint().same(0, "code").notEmpty("result").on(new JSONObject(json));
    }

    @Test
    public void lintChecksCodeAndNonEmptyResult() throws Exception {
        assertTrue(check("{\"code\":0,\"result\":{\"a\":1}}"));
        // The string "0" matches the number 0, and a non-empty string counts as a non-empty
        // result.
        assertTrue(check("{\"code\":\"0\",\"result\":\"x\"}"));
        // A missing "code" fails the rule same(0, "code").
        assertFalse(check("{\"result\":{\"a\":1}}"));
        assertFalse(check("{\"code\":1,\"result\":{\"a\":1}}"));
        // An empty object here, and below an empty array, JSON null and an empty string, each
        // count as empty for notEmpty.
        assertFalse(check("{\"code\":0,\"result\":{}}"));
        assertFalse(check("{\"code\":0,\"result\":[]}"));
        assertFalse(check("{\"code\":0,\"result\":null}"));
        assertFalse(check("{\"code\":0,\"result\":\"\"}"));
        // A null object gives false even when the chain has no rules.
        assertFalse(new JSONLint().on(null));
    }

    @Test
    public void jsonModelKeepsResultAndServerCode() throws Exception {
        // The result is a success although the body's code is 3. The body's code and message are
        // still copied into code() and message(), and "result" becomes the model's json.
        AlResult<JSONModel> result = Response.toModelResult(200,
                new JSONObject("{\"code\":3,\"message\":\"m\",\"result\":{\"k\":\"v\"}}"), JSONModel.class);
        assertTrue(result.success());
        assertEquals(3, result.code());
        assertEquals("m", result.message());
        assertEquals("v", result.data().json.optString("k"));
        // Without "result" the data is still a JSONModel, but its json is null.
        assertNull(Response.toModelResult(200, new JSONObject("{}"), JSONModel.class).data().json);
    }

    /**
     * The success check always passes, so only parse can fail. The body given below has no
     * "result", and that failure is expected to come out as 185, the code the Volley test pairs
     * with ParseError.
     */
    static class Broken implements com.mivaria.operate.support.network.ResponseModel {
        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            return true;
        }

        @Override
        public void parse(JSONObject result) {
            result.optString("x");
        }
    }

    @Test
    public void modelThatCannotParseGivesParseError() throws Exception {
        new AlContext.Options(RuntimeEnvironment.getApplication());
        assertEquals(185, Response.toModelResult(200, new JSONObject("{\"code\":0}"), Broken.class).code());
    }
}
