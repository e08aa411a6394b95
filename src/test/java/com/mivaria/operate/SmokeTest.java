/*
 * Checks under Robolectric that the app's string resources load: it looks up the app-name string
 * by its resource name and compares the text.
 */
package com.mivaria.operate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resourcesLoad() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so a
        // missing resource fails the test.
        int id = ctx.getResources().getIdentifier("thee_ope_app_name", "string", ctx.getPackageName());
        assertEquals("Operate", ctx.getString(id));
    }
}
