/*
 * Robolectric tests of SDK init, driven through GameRig against BackendServer. They cover a
 * successful init and the conf request it sends, an unknown game key whose config error ends in a
 * quit with code 11, and vending-id keys in a Turkish locale. The static rig is stopped after each
 * test.
 */
package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.VendingIdsProvider;
import com.mivaria.stub.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

/** The init job through TheeOperate, as the example game calls it, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    GameRig rig;

    @After
    public void close() {
        GameRig.stop();
    }

    @Test
    public void initWithTheStandInsGameEndsInSuccessOnceAfterTheConfigRequest() throws Exception {
        rig = GameRig.start();
        // Calls made before init are skipped, so the check looks only at the conf request this
        // init sends, whose device params must carry the game key.
        int before = GameRig.server.calls.size();
        rig.init();
        rig.settle();

        // Each entry reads "init success code", so this is one success with code 0 and no second
        // callback.
        assertEquals(Arrays.asList("init true 0"), rig.heard);
        assertTrue(GameRig.server.calls.subList(before, GameRig.server.calls.size()).stream().anyMatch(c -> c.endpoint.equals("conf")
                && c.device.optString("GAME_KEY").equals(BackendServer.GAME_ID)));
    }

    @Test
    public void unknownGameShowsTheConfigErrorWhoseQuitEndsInCode11() throws Exception {
        rig = GameRig.start();
        rig.initOnly("99999");
        rig.await(() -> rig.shown("Unknown game: 99999"));

        rig.device.tap("Quit game");

        // Quitting from the config error reports failure with code 11, leaves the SDK
        // uninitialized and kills the process.
        assertEquals(Arrays.asList("init false 11"), rig.heard);
        assertFalse(Initializer.isInitialized());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void vendingIdKeysAreSentInCapitalsInATurkishLocaleToo() throws Exception {
        rig = GameRig.start();
        rig.init();
        // deviceProvider and vendingIdsProvider are reached by reflection; getField returns public
        // fields only.
        Object device = OperateProvider.class.getField("deviceProvider").get(OperateProvider.getInstance());
        Field field = device.getClass().getField("vendingIdsProvider");
        field.setAccessible(true); // a class of its package only
        VendingIdsProvider vending = (VendingIdsProvider) field.get(device);
        Locale locale = Locale.getDefault();
        vending.ids = "{\"vendingId\":\"v1\"}";
        // Upper-casing "vendingId" under Turkish rules gives a dotted capital I, so a
        // locale-dependent upper-case would miss VENDINGID; the test shows the plain key is sent.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("v1", new JSONObject(OperateProvider.getInstance().getDeviceParams().get("device")).optString("VENDINGID"));
        } finally {
            Locale.setDefault(locale);
            vending.ids = "";
        }
    }
}
