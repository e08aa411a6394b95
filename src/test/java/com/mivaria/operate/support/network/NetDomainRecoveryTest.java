/*
 * Checks domain recovery: switching from a failing primary domain to its backup after repeated
 * errors, failover of real requests, and the background check that restores the primary. One local
 * server stands in for two domains, told apart by the Host header. Setup registers a recovery with
 * two groups, a record folder and a change callback, then installs it on NetworkContext for
 * requests to use. The check tests build a cycle already on its backup, drive scheduleCheck, and
 * poll its fields from the test thread.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetDomainRecoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each switch reported by the callback, written as "from->to".
     */
    final List<String> changes = new ArrayList<>();
    HttpServer server;
    int port;

    @Before
    public void setUp() throws Exception {
        // One server; the Host header tells the two domains apart: 127.0.0.1 is down, localhost is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            boolean up = exchange.getRequestHeaders().getFirst("Host").startsWith("localhost");
            byte[] bytes = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(up ? 200 : 502, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()));
        NetworkContext.domainRecovery = register();
    }

    DomainRecovery register() {
        DomainRecovery recovery = new DomainRecovery();
        // Each group lists a primary, then its backup; the record is kept under the per-test
        // folder, so a second register in the same test reads back an earlier switch.
        recovery.register(new String[][]{{"127.0.0.1", "localhost"}, {"a.example", "b.example"}}, new String[0],
                folder.getRoot().getPath(), (from, to) -> changes.add(from + "->" + to));
        return recovery;
    }

    @After
    public void tearDown() {
        server.stop(0);
        // A fresh, unregistered recovery is put back so that other tests do not inherit this one's
        // groups or switches.
        NetworkContext.domainRecovery = new DomainRecovery();
    }

    @Test
    public void lookupMovesToNextDomainAfterThreeFailures() {
        DomainRecovery recovery = NetworkContext.recovery();
        recovery.reportHttp("https://a.example/x", 500);
        recovery.reportHttp("https://a.example/x", 200);
        recovery.reportHttp("https://b.example/x", 500);
        recovery.reportHttp("https://a.example/x", 404);
        // After these four reports a.example is still in use; the 503 that follows is what
        // triggers the switch.
        assertEquals("https://a.example/x?h=a.example", recovery.lookup("https://a.example/x?h=a.example"));
        recovery.reportHttp("https://a.example/y", 503);

        // The callback fires once, naming the group's primary and its backup.
        assertEquals("[a.example->b.example]", changes.toString());
        assertEquals("https://b.example/x", recovery.lookup("https://a.example/x"));
        // Hosts outside any group pass through unchanged.
        assertEquals("https://other.example/x", recovery.lookup("https://other.example/x"));
        // the switch is kept in the record, so a new registration starts on b.example
        assertEquals("https://b.example/x", register().lookup("https://a.example/x"));
    }

    @Test
    public void requestsFailOverToTheBackupDomain() {
        String api = "http://127.0.0.1:" + port + "/api";
        for (int i = 0; i < 3; i++) {
            assertEquals(182, Request.post().api(api).execute(JSONModel.class).code());
        }
        assertEquals("http://localhost:" + port + "/api", Request.post().api(api).url());
        // recoverable(false) keeps a request on the host it was given.
        assertEquals(api, Request.post().api(api).recoverable(false).url());
        // localhost answers 200 with code 0, so the same request now succeeds.
        AlResult<JSONModel> result = Request.post().api(api).execute(JSONModel.class);
        assertTrue(result.toString(), result.success());
    }

    /** A group on its backup that checks its check api (checked once already), from a thread of its own. */
    DomainRecovery.DomainCycle checking(String path) {
        // The cycle is created as an inner object of the installed recovery, and its check URL
        // points at the local server with the given path.
        DomainRecovery.DomainCycle cycle = NetworkContext.recovery().new DomainCycle(
                new String[]{"a.example", "b.example"}, "http://127.0.0.1:" + port + path, new HashMap<>());
        // Setting the fields directly puts the cycle on its backup, where a successful check can
        // bring it back to index 0.
        cycle.usingIndex = 1;
        cycle.checked = true;
        return cycle;
    }

    /**
     * Polls up to 300 times at 10 ms, about three seconds, then asserts once more so that a
     * timeout fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aCheckWhoseBodyComesLateRestoresThePrimaryAndItsThreadEnds() throws Exception {
        server.createContext("/late", exchange -> {
            // The status and two-byte length go out at once, while the body follows 300 ms later.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                Thread.sleep(300);
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        DomainRecovery.DomainCycle cycle = checking("/late");
        // A snapshot of the threads alive before the check, so that threads it starts can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        cycle.scheduleCheck(0);
        await(() -> cycle.usingIndex == 0);
        // Executor threads made by the default factory are named "pool-..."; none of those started
        // by the check may outlive it.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void aFailedCheckIsTriedAgainLater() throws Exception {
        // /missing has no context on the server, so the check gets a 404 and fails.
        DomainRecovery.DomainCycle cycle = checking("/missing");
        cycle.scheduleCheck(0);
        // restoreAt leaves Long.MAX_VALUE once a retry is scheduled, while usingIndex stays on the
        // backup.
        await(() -> cycle.restoreAt != Long.MAX_VALUE);
        assertEquals(1, cycle.usingIndex);
    }
}
