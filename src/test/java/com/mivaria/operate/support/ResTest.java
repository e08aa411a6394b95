/*
 * Checks resource lookup by name and how the support context is published and kept. Setup builds
 * an options object, which the existing comment says publishes the application context. Res then
 * resolves names to ids and ids to text, and AlResult turns an int message id into its string. A
 * second AlContext.init keeps the first full options but still switches the logger to debuggable.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Building options publishes the context, as in the Options chain before AlContext.init.
        new AlContext.Options(app);
    }

    @Test
    public void stringByNameResolvesToItsText() {
        int id = Res.string("thee_ope_app_name");
        assertNotEquals(0, id);
        assertEquals("Operate", Res.getString(id));
    }

    @Test
    public void unknownNameGivesZero() {
        // Unknown names map to 0, the value Android uses for no resource.
        assertEquals(0, Res.string("thee_ope_no_such_name"));
    }

    @Test
    public void intMessageResolvesThroughRes() {
        // The third argument is an int resource id, not text; message() resolves it through Res.
        AlResult<Void> result = new AlResult<>(7, false, Res.string("thee_ope_app_name"));
        assertEquals("Operate", result.message());
        assertEquals(7, result.code());
        assertFalse(result.success());
    }

    @Test
    public void secondInitKeepsTheFullOptions() {
        AlContext.Options full = new AlContext.Options(app).appId("g1").sdkBuildType("release");
        // As left by the SDK's own init (whose bootstrap needs a running network stack).
        AlContext.options = full;
        // This init asks for a debug build type, yet the asserts show the release options stay in
        // place while the debuggable flag still reaches AlLog.
        AlContext.init(new AlContext.Options(app).debuggable(true).sdkBuildType("debug"));
        assertSame(full, AlContext.options());
        assertFalse(AlContext.isDebugBuildType());
        assertTrue(AlLog.debuggable());
    }
}
