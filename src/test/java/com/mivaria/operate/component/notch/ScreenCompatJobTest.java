package com.mivaria.operate.component.notch;

import android.graphics.Insets;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.support.AlContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device with a notch on its left edge (landscape), the config's compat_notch on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = CutoutShadow.class)
public class ScreenCompatJobTest {

    @After
    public void tearDown() throws Exception {
        // All of these are static and would carry the notch and navigation state into the next
        // test.
        CutoutShadow.cutout = null;
        AlContext.options().compatNotchScreen = false;
        NotchScreenCompat.setCutoutWidth(0);
        AndroidPImpl.hasCutout = false;
        VirtualKey.hasHideNavigationFlag = false;
        GameRig.stop();
    }

    /**
     * At init the cutout is read (its length along the edge); a page in portrait has its
     * navigation bar pushed below the status bar; the virtual-key height counts only while the
     * screen is larger than the window and the vendor setting does not hide the keys.
     */
    @Test
    public void notchReadAndNavigationBarPushedDown() throws Exception {
        // The cutout spans 130 to 230 along the left edge, so its length is 100. Its safe inset is
        // 30 across.
        CutoutShadow.cutout = new DisplayCutout(Insets.of(30, 0, 0, 0), new Rect(0, 130, 30, 230), null, null, null);
        GameRig g = GameRig.start().withIm();
        // compat_notch is set before init because the cutout is read at init.
        GameRig.server.conf.getJSONObject("display").put("compat_notch", true);
        g.init();
        assertTrue(NotchScreenCompat.hasDeviceCutout());
        assertEquals(100, NotchScreenCompat.getCutoutWidth());

        RuntimeEnvironment.setQualifiers("+port"); // the device turns as the page asks
        g.run("login", "tap thee_ope_account_id_tv_help");
        assertTrue(g.top() instanceof OperateActivity);
        View bar = g.device.find("thee_navigation_bar");
        assertEquals(NotchScreenCompat.getStatusBarHeight(g.top()), bar.getPaddingTop());

        int keys = g.top().getResources().getDimensionPixelSize(g.top().getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        Display display = ShadowDisplay.getDefaultDisplay();
        // Here the real height equals the window's height, so no virtual-key height counts.
        assertEquals(0, VirtualKey.getNavigationBarHeight(false, g.top()));
        // The real height now exceeds window, keys and status bar by 1 pixel, so the screen is
        // larger than the window and the keys count.
        shadowOf(display).setRealHeight(display.getHeight() + keys + NotchScreenCompat.getStatusBarHeight(g.top()) + 1);
        assertEquals(keys, VirtualKey.getNavigationBarHeight(false, g.top()));
        // The vendor setting hides the keys, so their height counts as 0 again.
        Settings.Global.putInt(g.top().getContentResolver(), "navigationbar_is_min", 1);
        assertEquals(0, VirtualKey.getNavigationBarHeight(false, g.top()));

        // with no notch and no bar background view, the bar counts unless the window hides it
        NotchScreenCompat.setCutoutWidth(0);
        VirtualKey.updateNavigationState(g.top());
        assertTrue(VirtualKey.hasNavigationBar);
        // SYSTEM_UI_FLAG_HIDE_NAVIGATION on the decor view is what makes the bar stop counting.
        g.top().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        VirtualKey.updateNavigationState(g.top());
        assertFalse(VirtualKey.hasNavigationBar);
    }
}
