/*
 * Checks the Request builder against a local server in both synchronous and asynchronous form. The
 * /echo endpoint reads fields from the form body and the query string. It returns code 0 with the
 * name joined to the MTOKEN header, or code 7 when no name was sent. /broken answers 500, and
 * /text answers non-JSON under a JSON content type. EchoModel decides success with a JSONLint rule
 * and parses the result object. The tests check that successes end in the model, that server
 * failures carry the server's code and message, and that transport errors map to the codes 182,
 * 185 and 186.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {

    static class EchoModel implements ResponseModel {
        String name;
        String mark;

        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            // Success needs code 0 and a non-empty result, so the code-7 reply, which has no
            // result, fails here and the request ends with that code.
            return new JSONLint().same(0, "code").notEmpty("result").on(body);
        }

        @Override
        public void parse(JSONObject result) {
            // optString yields an empty string for a key that is absent.
            name = result.optString("name");
            mark = result.optString("mark");
        }
    }

    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // code 0 with the name (from form or query) and the MTOKEN header, or code 7 without a name
        server.createContext("/echo", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            // Form and query are joined so that a field may come from either; an empty part adds
            // an empty pair, which the length check then skips.
            for (String pair : (form + "&" + (query == null ? "" : query)).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            JSONObject body = new JSONObject();
            try {
                if (fields.containsKey("name")) {
                    body.put("code", 0).put("message", "ok").put("result", new JSONObject()
                            .put("name", fields.get("name") + "/" + exchange.getRequestHeaders().getFirst("MTOKEN"))
                            .put("mark", String.valueOf(fields.get("mark"))));
                } else {
                    body.put("code", 7).put("message", "name missing");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            send(exchange, 200, body.toString());
        });
        server.createContext("/broken", exchange -> send(exchange, 500, "{}"));
        server.createContext("/text", exchange -> send(exchange, 200, "plain text"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()));
    }

    static void send(com.sun.net.httpserver.HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Every reply claims JSON, including /text, so the parse failure there comes from the
        // body, not the header.
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The value may be any object, as the 42 in the raw request shows.
     */
    Map<String, Object> nameBody(Object name) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        return map;
    }

    @Test
    public void synchronousPostEndsInModel() {
        // mark travels through params and name through the body; the echo merges both, so the
        // model gets "Ann/t1" and "q a".
        AlResult<EchoModel> result = Request.post().api(base + "/echo").header("MTOKEN", "t1")
                .params("mark", "q a").body(nameBody("Ann")).execute(EchoModel.class);
        assertTrue(result.toString(), result.success());
        assertEquals("Ann/t1", result.data().name);
        assertEquals("q a", result.data().mark);
    }

    @Test
    public void modelFailureCarriesServerCodeAndMessage() {
        // A null body sends no name, so the server answers code 7 and the result keeps that code
        // and message.
        AlResult<EchoModel> result = Request.post().api(base + "/echo").body(null).execute(EchoModel.class);
        assertFalse(result.success());
        assertEquals(7, result.code());
        assertEquals("name missing", result.message());
    }

    @Test
    public void synchronousTransportErrorsMapToCodes() {
        // A 500 status maps to 182, and a 200 reply whose body is not JSON maps to 185.
        assertEquals(182, Request.get().api(base + "/broken").execute(EchoModel.class).code());
        assertEquals(185, Request.get().api(base + "/text").execute(EchoModel.class).code());
    }

    @Test
    public void asynchronousModelAndRawRequestsThroughVolley() {
        AtomicReference<AlResult<EchoModel>> model = new AtomicReference<>();
        // Asynchronous calls take a callback and return at once; Volley delivers results on the
        // main looper, which await keeps idling.
        Request.get().api(base + "/echo").params("name", "Bob").execute(EchoModel.class, model::set);
        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        // The raw form hands back the Response itself, whose json() holds the whole reply.
        Request.post().api(base + "/echo").body(nameBody(42)).execute(raw::set);
        AtomicReference<AlResult<EchoModel>> broken = new AtomicReference<>();
        Request.post().api(base + "/broken").execute(EchoModel.class, broken::set);
        await(model, raw, broken);

        assertTrue(model.get().toString(), model.get().success());
        // No MTOKEN header was sent, so getFirst returns null and the name reads "Bob/null".
        assertEquals("Bob/null", model.get().data().name);
        assertTrue(raw.get().success());
        assertEquals("42/null", raw.get().data().json().optJSONObject("result").optString("name"));
        // The same 500 that gives 182 on the synchronous path comes back as 186 here.
        assertEquals(186, broken.get().code());
    }

    /**
     * Loops for up to ten seconds, idling the main looper each round so that queued callbacks run,
     * and returns as soon as every reference is set.
     */
    static void await(AtomicReference<?>... refs) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean done = true;
            for (AtomicReference<?> ref : refs) done &= ref.get() != null;
            if (done) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing; the caller's asserts then see
                // whatever has arrived.
                return;
            }
        }
        throw new AssertionError("no answer in time");
    }
}
