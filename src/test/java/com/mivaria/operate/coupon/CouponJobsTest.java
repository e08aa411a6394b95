package com.mivaria.operate.coupon;

import android.widget.GridView;
import android.widget.TextView;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.mivaria.operate.GameRig.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Coupons: the popup after login lists the coupons the back end holds for the user and
 * its buttons act; the user center page opens the coupon float through fabNativeApi.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    /**
     * A fresh rig per test: started and initialised in setUp, stopped in tearDown.
     */
    GameRig g;

    @Before
    public void setUp() throws Exception {
        g = GameRig.start();
        // init runs before any test body, so each test starts at the login step with the SDK
        // already initialised.
        g.init();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when an assertion fails, so the rig is stopped after every test.
        GameRig.stop();
    }

    /** The job: the coupons show after login; the main button, without the store app, offers its download. */
    @Test
    public void popupAfterLoginListsTheCoupons() throws Exception {
        // Coupons must exist on the back end before login, because the popup lists what the back
        // end holds for the user at that point.
        server.addCoupon(g.mobile(), "Welcome", 6, 30);
        server.addCoupon(g.mobile(), "Big", 648, 1000);
        g.smsLogin();
        g.pickAccount();
        NewCoupon.NewCouponDialog dialog = popup();
        GridView grid = dialog.findViewById(Res.id("thee_ope_coupon_new_gv_list"));
        // One grid cell per coupon: two added, two shown.
        assertEquals(2, grid.getAdapter().getCount());
        // No store app is installed in this test, so the main button leads to the download dialog
        // instead of the app.
        g.device.tap("Use in the store app");
        g.settle();
        assertFalse(dialog.isShowing());
        AbsDialog download = (AbsDialog) GameRig.dialog();
        assertTrue(download.isShowing());
        assertEquals("Get the store app", ((TextView) download.findViewById(Res.id("thee_id_tv_title"))).getText().toString());
    }

    /**
     * The main button and the other funcs: the store app's coupon page or its download, the coupon
     * page, the "added" toast; a logout closes the popup.
     */
    @Test
    public void buttonsDoWhatTheirFuncSays() throws Exception {
        server.addCoupon(g.mobile(), "Welcome", 6, 30);
        g.smsLogin();
        g.pickAccount();
        NewCoupon.NewCouponDialog dialog = popup();
        // The funcs are called on the popup object directly, one after another; each result is
        // checked before the next call.
        dialog.handleFunc("close_get");
        g.settle();
        assertEquals("Coupons added to your account.", ShadowToast.getTextOfLatestToast());
        dialog.handleFunc("close_to_coupon");
        g.settle();
        assertEquals(server.baseUrl() + "/page/coupon", ((UserCenterDialog) GameRig.dialog()).url);
        // Dismissed so that the later GameRig.dialog() checks see only dialogs opened after this
        // point.
        GameRig.dialog().dismiss();

        // Installing the store app under its action route turns "jump-to-post-coupon" from the
        // download offer into a launch of that app.
        GameRig.installApp("com.ssbq.vending", "5.2.0", VendingAppAction.actionRoute);
        dialog.handleFunc("jump-to-post-coupon");
        g.settle();
        android.content.Intent store = g.device.otherApp;
        assertEquals(VendingAppAction.actionRoute, store.getAction());
        assertEquals("com.ssbq.vending", store.getPackage());
        // The extra "data" is a JSON string; its router names the coupon center page inside the
        // store app.
        assertEquals("yhq/center", new JSONObject(store.getStringExtra("data")).getString("router"));
        assertEquals(server.user(g.mobile()).uid, store.getStringExtra("uid"));

        TheeOperate.logout();
        g.settle();
        assertFalse(dialog.isShowing());
    }

    /** A config with an empty buttons list and no tips still shows the coupons; the link then only closes. */
    @Test
    public void configWithoutButtonsOrTipsStillShows() throws Exception {
        // The config is changed before login so the popup reads the stripped version: no buttons
        // and no tips.
        server.texts.getJSONObject("coupon_config").put("buttons", new JSONArray()).remove("tips");
        server.addCoupon(g.mobile(), "Welcome", 6, 30);
        g.smsLogin();
        g.pickAccount();
        NewCoupon.NewCouponDialog dialog = popup();
        g.device.tap("thee_ope_id_btn_coupon_new_get_desc");
        g.settle();
        assertFalse(dialog.isShowing());
        // No other dialog opened: the popup is still the latest dialog, only closed.
        assertEquals(dialog, GameRig.dialog());
    }

    /**
     * "My coupons" opens the user center on that page; the float: opened from the page, refreshed by
     * addCoupon while up, its tap opens the page; gone on logout.
     */
    @Test
    public void floatFromTheUserCenterPage() throws Exception {
        server.addCoupon(g.mobile(), "Welcome", 6, 30);
        g.smsLogin();
        g.pickAccount();
        popup();
        // With the default config the same link opens the user center on the "my coupons" page,
        // not only closing the popup.
        g.device.tap("thee_ope_id_btn_coupon_new_get_desc");
        g.settle();
        UserCenterDialog center = (UserCenterDialog) GameRig.dialog();
        assertEquals(server.baseUrl() + "/page/my-coupon", center.url);
        UserCenterJsInterface fab = GameRig.bridge(GameRig.page(center), "fabNativeApi");
        // addCoupon before any openCoupPop finds no float to refresh, so nothing shows.
        fab.invoke("{\"name\":\"addCoupon\",\"args\":{\"text\":\"1 coupon\"}}");
        g.settle();
        assertFalse(g.shown("thee_ope_id_tv_coupon_float"));

        fab.invoke("{\"name\":\"openCoupPop\",\"args\":{\"text\":\"1 coupon\",\"url\":\"" + server.baseUrl() + "/page/coupon\"}}");
        g.settle();
        // While the float is up, addCoupon replaces its text.
        fab.invoke("{\"name\":\"addCoupon\",\"args\":{\"text\":\"2 coupons\",\"url\":\"" + server.baseUrl() + "/page/coupon\"}}");
        g.settle();
        assertEquals("2 coupons", ((TextView) g.device.find("thee_ope_id_tv_coupon_float")).getText().toString());
        // The tap both hides the float and opens the user center at the url given by the last
        // call.
        g.device.tap("thee_ope_id_tv_coupon_float");
        assertFalse(g.shown("thee_ope_id_tv_coupon_float"));
        assertEquals(server.baseUrl() + "/page/coupon", ((UserCenterDialog) GameRig.dialog()).url);

        // An empty url still shows the float; the logout below is what removes it.
        fab.invoke("{\"name\":\"openCoupPop\",\"args\":{\"text\":\"1 coupon\",\"url\":\"\"}}");
        g.settle();
        assertTrue(g.shown("thee_ope_id_tv_coupon_float"));
        TheeOperate.logout();
        g.settle();
        assertFalse(g.shown("thee_ope_id_tv_coupon_float"));
    }

    NewCoupon.NewCouponDialog popup() throws Exception {
        // The popup appears only after the account pick has settled, so the test waits for it
        // rather than reading the dialog right away.
        g.await(() -> GameRig.dialog() instanceof NewCoupon.NewCouponDialog);
        NewCoupon.NewCouponDialog dialog = (NewCoupon.NewCouponDialog) GameRig.dialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
