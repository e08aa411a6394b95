/*
 * Checks that reporting the maintenance-popup exposure event sends the event name and both
 * maintenance attributes to the tracker endpoint as a form-encoded body. A local HTTP server
 * captures each request body into a queue and answers with a code-0 JSON reply. The test points
 * the tracker's committer at that server, sets the two static attributes and fires the report,
 * then parses the captured body back into a map for comparison.
 */
package com.mivaria.operate.report;

import static org.junit.Assert.assertEquals;

import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.track.DefaultCommitter;
import com.mivaria.operate.support.track.Tracker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventReportTrackTest {

    @Test
    public void reportedEventIsPostedToTrackerApiWithItsAttributes() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            // The handler runs on the server's own thread, so bodies go into a blocking queue that
            // the test thread can wait on.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // The network layer is set up with the Robolectric application before any commit is
            // attempted.
            NetworkContext.init(RuntimeEnvironment.getApplication());
            Tracker.setCommitter(new DefaultCommitter("http://127.0.0.1:" + server.getAddress().getPort() + "/track"));

            // The attributes are set before the report call because the report carries their
            // values, as the expected map shows.
            EventId.EventAttribute.maintainTitle = "Down for upgrade";
            EventId.EventAttribute.maintainCloseState = "closable";
            EventReport.trackMaintainShow();

            Map<String, String> expected = new HashMap<>();
            expected.put("event", "maintain_popup_exposure");
            expected.put("maintain_title", "Down for upgrade");
            expected.put("maintain_close_state", "closable");
            // poll waits up to ten seconds for the server thread; if nothing arrives it returns
            // null, and form then fails on the null body instead of producing an assertion
            // message.
            assertEquals(expected, form(bodies.poll(10, TimeUnit.SECONDS)));
        } finally {
            // Resetting the committer and stopping the server in finally keeps later tests from
            // posting to a closed port.
            Tracker.setCommitter(null);
            server.stop(0);
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            // The limit of 2 keeps any '=' inside a value, and decoding turns either %20 or + in
            // the wire form back into a space.
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }
}
