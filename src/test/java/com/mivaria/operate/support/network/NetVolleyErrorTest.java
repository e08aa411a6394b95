/*
 * Checks how VolleyModelRequest turns each kind of Volley error into a failed result with a fixed
 * code and a non-empty message. It also checks that a failing request built with a null listener
 * can have its error delivered without throwing.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetVolleyErrorTest {

    @Test
    public void eachVolleyErrorKindMapsToItsCode() {
        // Only the Options constructor's own effect is needed here; the instance itself is not
        // kept.
        new AlContext.Options(RuntimeEnvironment.getApplication());
        // The errors array and the codes array below are parallel, so errors[i] expects codes[i].
        // In Volley, NoConnectionError extends NetworkError and ClientError extends ServerError.
        // The mapping must therefore test each subclass before its parent: NoConnectionError gives
        // 184 and not 183, and ClientError gives 182 and not 186.
        VolleyError[] errors = {new AuthFailureError(), new ClientError(), new NetworkError(),
                new NoConnectionError(), new ParseError(), new ServerError(), new TimeoutError(), new VolleyError()};
        int[] codes = {181, 182, 183, 184, 185, 186, 187, 188};
        for (int i = 0; i < errors.length; i++) {
            AlResult<?> result = VolleyModelRequest.errorToResult(errors[i]);
            // The error's class name is the assertion message, so a failure names the error kind
            // that mapped wrong.
            assertEquals(errors[i].getClass().getSimpleName(), codes[i], result.code());
            assertFalse(result.success());
            assertTrue(result.message().length() > 0);
        }
    }

    /** A request sent with no listener that fails ends quietly. */
    @Test
    public void aFailureOfARequestWithoutListenerIsDropped() {
        new AlContext.Options(RuntimeEnvironment.getApplication());
        // The listener is null, so the test passes as long as deliverError throws nothing.
        new VolleyModelRequest.InnerRequest<>(Request.get().api("http://127.0.0.1/x"), JSONModel.class, null)
                .deliverError(new ServerError());
    }
}
