/*
 * Tests the MobileIM client against an in-process ImServer. setUp starts the server and points
 * UrlProvider and KProvider at its HTTP address and public key; init builds an Activity,
 * initialises MobileIM for one user and adds a receiver that collects every PushResult into
 * received. One test checks a live push after the handshake, the other checks offline messages
 * fetched by sync and the sync cursor sent after a reconnect. tearDown disconnects IMContext,
 * stops the server and resets MobileIM's static initialized flag, its receivers and the worker
 * config, since those statics outlive a single test.
 */
package com.mivaria.operate.im.port.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.stub.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ImMobileImTest {
    static final String APP_ID = "app-1";
    static final String SECRET = "0123456789abcdef";

    ImServer server;
    final List<PushResult> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ImServer.start(APP_ID, SECRET);
        UrlProvider.setDomain(server.httpUrl());
        KProvider.setPublicKey(server.publicKeyPem());
    }

    @After
    public void tearDown() {
        IMContext.getInstance().disconnect();
        server.stop();
        MobileIM.initialized = false;
        MobileIM.receivers.clear();
        ImProvider.getWorker().config = null;
    }

    void init(String uid) {
        // setup() takes the activity through create, start and resume before MobileIM is
        // initialised with it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the host app's versionName goes into every IM header
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
        new MobileIM.Initializer(activity)
                .options(new IMOptions().env(Env.ONLINE))
                .media(new IMMedia().appKey(APP_ID).appSecret(SECRET).deviceId("device-1").user(uid, "token-" + uid))
                .init();
        // The receiver is added after init and appends each delivered batch in order, so received
        // keeps arrival order across batches.
        MobileIM.addMessageReceiver(received::addAll);
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between checks so callbacks
     * posted there can run; after about 15 seconds the assertion fails with "timed out". A
     * condition that is already true returns at once without idling.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pushedMessageReachesListenerAfterHandshake() throws Exception {
        init("u1");
        // Waiting for exactly one sync request makes sure the initial sync is done before the push
        // is sent.
        await(() -> server.isOnline("u1") && server.syncRequests.size() == 1);
        // the stand-in read the handshake header with its private key and the session key
        assertEquals("token-u1", server.handshakes.get(0).getCustom());

        // The body is delivered to the receiver unchanged, and a live push carries offline false.
        server.push("u1", "{\"exts\":{\"event_type\":11}}");
        await(() -> received.size() == 1);
        assertEquals("{\"exts\":{\"event_type\":11}}", received.get(0).getContent());
        assertFalse(received.get(0).offline);
    }

    @Test
    public void offlineMessagesAreSyncedAfterTheCursor() throws Exception {
        // Both messages are pushed before u2 has connected, so they can reach the client only
        // through sync.
        server.push("u2", "a");
        server.push("u2", "b");
        init("u2");
        await(() -> received.size() == 2);
        assertEquals("a", received.get(0).getContent());
        assertEquals("b", received.get(1).getContent());
        assertTrue(received.get(1).offline);
        // The first sync sends endSeq 0, since no messages have been received yet.
        assertEquals(0, server.syncRequests.get(0).getPrivate().getEndSeq());

        IMContext.getInstance().disconnect();
        await(() -> !server.isOnline("u2"));
        server.push("u2", "c");
        // After reconnecting, the sync carries endSeq 2, the two messages already received, so
        // only c is delivered and received grows to 3, not 5.
        MobileIM.resume();
        await(() -> received.size() == 3);
        assertEquals("c", received.get(2).getContent());
        assertEquals(2, server.syncRequests.get(server.syncRequests.size() - 1).getPrivate().getEndSeq());
    }
}
