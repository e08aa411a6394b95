package com.mivaria.operate.recharge;

import android.webkit.WebView;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.stub.pay.WalletPay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.mivaria.operate.GameRig.bridge;
import static com.mivaria.operate.GameRig.script;
import static com.mivaria.operate.GameRig.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pay: the game's recharge opens the H5 pay page, the page makes the order on the back
 * end and hands it to payNativeApi.pay, the channel and the inquiry answer, the game's listener
 * gets the end. The page's script is played by the test through the page's bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * Set by recharge(); only g comes from setUp, so the other fields stay null in tests that
     * never open the pay page.
     */
    GameRig g;
    final List<String> results = new ArrayList<>();
    PayDialog dialog;
    WebView page;
    PayDialog.PayNativeApi pay;

    @Before
    public void setUp() throws Exception {
        g = GameRig.start();
    }

    @After
    public void tearDown() throws Exception {
        // A failed test can leave the pay page showing; it is dismissed here so it does not stay
        // over the next test.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clears answers set with WalletPay.answer, so the next test's orders start unpaid again.
        WalletPay.clear();
        GameRig.stop();
    }

    /** The job: the billing stand-in answers unpaid, so the page and the game hear "not paid". */
    @Test
    public void payEndsNotPaid() throws Exception {
        g.signIn();
        recharge(6, "Gems");
        assertEquals(server.baseUrl() + "/page/pay", shadowOf(page).getLastLoadedUrl());
        // The page gets the game's order back as JSON, with the amount as the string "6".
        assertEquals("{\"money\":\"6\",\"commodity\":\"Gems\"}", pay.order());
        // The order id comes from the back end, through the page's pay-order request.
        String orderId = order("6", "Gems");

        pay.pay(paper(orderId, "wallet", "6"), "onPay", "onInquiry");
        // No answer was set for this order, so the channel reports code 3 "Not paid" to the page's
        // onPay.
        assertTrue(script(page), script(page).startsWith("javascript:window.onPay('{\"success\":false,\"code\":3,\"message\":\"Not paid\""));
        // The game's listener hears the result only once the page is dismissed and the main thread
        // settles.
        pay.dismiss();
        g.settle();
        assertEquals(Arrays.asList("false 3 Not paid"), results);
        assertFalse(dialog.isShowing());
    }

    /**
     * A channel left the order open (2): each return to the game asks the back end, which answers
     * not paid until the order is paid; the game then hears success, here by the back key once a
     * result is in.
     */
    @Test
    public void inquiryOnReturnReportsPaidOnlyOnceTheOrderIsPaid() throws Exception {
        g.signIn();
        recharge(12.5, "Gold");
        String orderId = order("12.5", "Gold");
        // Code 2 leaves the order open, so later returns to the game trigger an inquiry.
        WalletPay.answer(orderId, 2);
        pay.pay(paper(orderId, "wallet", "12.5"), "onPay", "onInquiry");
        assertTrue(script(page), script(page).contains("\"code\":2"));

        g.leaveAndReturn();
        // The inquiry runs when the game comes back, not inside leaveAndReturn, so the test waits
        // for its script.
        g.await(() -> script(page).startsWith("javascript:window.onInquiry("));
        assertTrue(script(page), script(page).startsWith("javascript:window.onInquiry('{\"success\":false,\"code\":3,\"message\":\"Not paid\""));
        server.setPaid(orderId);
        g.leaveAndReturn();
        // Waits until the back end's answer reflects setPaid; the earlier "Not paid" script is
        // still there until then.
        g.await(() -> !script(page).contains("Not paid"));
        assertTrue(script(page), script(page).startsWith("javascript:window.onInquiry('{\"success\":true,\"code\":0,"));
        // A success seen by the page does not reach the game while the page is open.
        assertTrue(results.isEmpty());

        dialog.onBackPressed();
        g.settle();
        assertEquals(Arrays.asList("true 0 Paid"), results);
        // The channel used for the paid order is kept in the memo.
        assertEquals("wallet", pay.memoChannel());
    }

    /**
     * What the checks refuse before the page opens, and what pay refuses from the page: no channel
     * (which the game hears when the page closes), a broken order, an amount over the limit.
     */
    @Test
    public void checksRefuse() throws Exception {
        g.init();
        // Before any login the recharge is refused with code 7, and no page opens.
        TheeOperate.recharge(g.game, new TheeOrder(6, "Gems"), this::result);
        g.smsLogin();
        g.pickAccount();
        TheeOperate.recharge(g.game, new TheeOrder(-1, "Gems"), this::result);
        // 1.005 has three decimals.
        TheeOperate.recharge(g.game, new TheeOrder(1.005, "Gems"), this::result);
        // This name has 33 characters and is refused; the 32-character name at the next recharge
        // opens the page.
        TheeOperate.recharge(g.game, new TheeOrder(6, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456"), this::result);
        assertEquals(Arrays.asList("false 7 Please log in first.", "false 5 The amount cannot be negative.",
                "false 5 The amount can have at most two decimals.", "false 5 The item name is too long."), results);
        results.clear();

        recharge(6, "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345");
        // While a pay page is showing, a second recharge is refused at once with code 5; the open
        // page is untouched.
        TheeOperate.recharge(g.game, new TheeOrder(6, "Gems"), this::result);
        assertEquals(Arrays.asList("false 5 A payment is already in progress."), results);
        String orderId = order("6", "Gems");
        // Of the refusals below, only this one reaches the game, when the page closes.
        pay.pay(paper(orderId, "nochannel", "6"), "onPay", "onInquiry");
        assertTrue(script(page), script(page).contains("\"code\":3,\"message\":\"This payment method is not available.\""));
        pay.pay("{\"channel\":\"wallet\"}", "onPay", "onInquiry");
        assertTrue(script(page), script(page).contains("\"code\":3,\"message\":\"The order is not valid.\""));
        // An amount over the limit shows a toast instead of answering the page's script.
        pay.pay(paper(orderId, "wallet", "50001"), "onPay", "onInquiry");
        g.settle();
        assertEquals("The amount is over the limit of one payment.", ShadowToast.getTextOfLatestToast());
        pay.dismiss();
        g.settle();
        assertEquals(Arrays.asList("false 5 A payment is already in progress.", "false 3 This payment method is not available."), results);
    }

    /** Back and the retain page while no result is in: the page decides, the retain page can close the pay page. */
    @Test
    public void backKeyAndRetainPage() throws Exception {
        g.signIn();
        recharge(6, "Gems");
        dialog.onBackPressed();
        assertTrue("back without the page's handler does nothing", dialog.isShowing());
        BasicJsInterface basic = bridge(page, "basicNativeApi");
        // Once the page registers the back event, back calls window.onBack() and leaves closing to
        // the page.
        basic.registerEvent(PayDialog.BACK_PRESSED_EVENT, "onBack");
        dialog.onBackPressed();
        assertEquals("javascript:window.onBack();", script(page));
        assertTrue(dialog.isShowing());

        pay.showRetainDialog(server.baseUrl() + "/page/retain");
        // The same retain dialog object is shown again by the second showRetainDialog call below.
        PayDialog.PayRetainDialog retain = dialog.retainDialog;
        assertTrue(retain.isShowing());
        WebView retainPage = GameRig.page(retain);
        assertEquals(server.baseUrl() + "/page/retain", shadowOf(retainPage).getLastLoadedUrl());
        PayDialog.PayRetainNativeApi retainApi = bridge(retainPage, "payRetainNativeApi");
        // goonPay closes only the retain page; the pay page stays open.
        retainApi.goonPay();
        assertFalse(retain.isShowing());
        assertTrue(dialog.isShowing());
        pay.showRetainDialog(server.baseUrl() + "/page/retain");
        assertTrue(retain.isShowing());
        // leaveNow closes the pay page as well, and the game hears code 1, cancelled.
        retainApi.leaveNow();
        g.settle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("false 1 The payment was cancelled."), results);
    }

    void result(boolean success, int code, String message) {
        // Each result is recorded as "success code message", e.g. "false 3 Not paid".
        results.add(success + " " + code + " " + message);
    }

    /** The game's recharge; the pay page opens with its bridges. */
    void recharge(double money, String commodity) throws Exception {
        TheeOperate.recharge(g.game, new TheeOrder(money, commodity), this::result);
        g.settle();
        dialog = (PayDialog) GameRig.dialog();
        assertTrue(dialog.isShowing());
        page = GameRig.page(dialog);
        pay = bridge(page, "payNativeApi");
    }

    /** The page makes the order on the back end (pay-order) through basicNativeApi.requestData. */
    String order(String money, String commodity) throws Exception {
        BasicJsInterface basic = bridge(page, "basicNativeApi");
        basic.requestData(new JSONObject().put("url", "pay-order").put("method", "post")
                .put("params", new JSONObject().put("money", money).put("commodity", commodity).put("channel", "wallet"))
                .put("successFuncName", "onOrder").put("failFuncName", "onFail").toString());
        // String.valueOf turns a null script, from before the page runs anything, into "null"
        // rather than throwing.
        g.await(() -> String.valueOf(script(page)).startsWith("javascript:window.onOrder("));
        // Takes the word-character order_id from the onOrder script; the test fails if it is
        // absent.
        Matcher m = Pattern.compile("javascript:window\\.onOrder\\(.*\"order_id\":\"(\\w+)\"").matcher(script(page));
        assertTrue(script(page), m.find());
        return m.group(1);
    }

    /**
     * Builds the order JSON the page hands to pay; money stays a string, as the page sends it.
     */
    static String paper(String orderId, String channel, String money) throws Exception {
        return new JSONObject().put("order_id", orderId).put("channel", channel).put("money", money).toString();
    }
}
