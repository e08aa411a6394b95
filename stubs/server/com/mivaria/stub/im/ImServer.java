/*
 * Stand-in for the IM back end, for tests and the example only (not shipped in the SDK).
 * A plain local server on 127.0.0.1 with free ports: the HTTP config/node, sync and report
 * endpoints (com.sun.net.httpserver) and a TCP listener speaking the IM frame
 * (12-byte header: magic, version, type, flag, sequence, body length; body; CRC32 trailer).
 * It makes its own RSA key pair at start; point the client at it with
 * UrlProvider.setDomain(server.httpUrl()) and KProvider.setPublicKey(server.publicKeyPem()).
 * Every answer comes from what it received: messages pushed with push() reach the
 * connected client and are returned by a sync after the client's cursor.
 */
package com.mivaria.stub.im;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ImServer {
    public static final int TYPE_HANDSHAKE = 1;
    public static final int TYPE_HEARTBEAT = 2;
    public static final int TYPE_PUSH = 3;
    public static final int FLAG_RESPONSE = 1;

    public final KeyPair keyPair;
    public final HttpServer http;
    public final ServerSocket tcp;
    /** appId -> app secret (the AES key of its HTTP bodies). */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** All private messages by uid, in seq order. */
    public final Map<String, List<PBThee.Message>> inbox = new ConcurrentHashMap<>();
    /** Clients that finished the handshake, by uid. */
    public final Map<String, Client> online = new ConcurrentHashMap<>();
    /** What the clients sent, in arrival order. */
    public final List<PBThee.SyncReq> syncRequests = new CopyOnWriteArrayList<>();
    public final List<PBThee.ReportReq> reports = new CopyOnWriteArrayList<>();
    public final List<PBThee.Header> handshakes = new CopyOnWriteArrayList<>();

    /** Report settings handed out with the config. */
    public volatile int reportMaxCount = 1000;
    public volatile int reportBatchSize = 50;
    public volatile long configTime = 1;
    public volatile int heartbeatSeconds = 30;

    public ImServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/im/v1/config", new Endpoint() {
            @Override
            public byte[] answer(String appId, byte[] body, boolean gzip) throws Exception {
                return config(PBThee.ConnectorNodeReq.parseFrom(body));
            }
        });
        http.createContext("/im/v1/sync", new Endpoint() {
            @Override
            public byte[] answer(String appId, byte[] body, boolean gzip) throws Exception {
                return sync(PBThee.SyncReq.parseFrom(body));
            }
        });
        http.createContext("/im/v1/report", new Endpoint() {
            @Override
            public byte[] answer(String appId, byte[] body, boolean gzip) throws Exception {
                PBThee.ReportReq req = PBThee.ReportReq.parseFrom(gzip ? gunzip(body) : body);
                reports.add(req);
                return PBThee.ReportResp.newBuilder().setUpdateTime(configTime).build().toByteArray();
            }
        });
    }

    public static ImServer start(String appId, String appSecret) throws Exception {
        ImServer server = new ImServer();
        server.apps.put(appId, appSecret);
        server.http.start();
        Thread acceptor = new Thread(server::acceptLoop, "im-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignore) {
        }
        for (Client client : online.values()) {
            client.close();
        }
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String nodeAddress() {
        return "127.0.0.1:" + tcp.getLocalPort();
    }

    public String publicKeyPem() {
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPair.getPublic().getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + b64 + "\n-----END PUBLIC KEY-----";
    }

    /** Stores a private message for uid and pushes it when uid is connected. */
    public synchronized PBThee.Message push(String uid, String body) {
        List<PBThee.Message> box = inbox.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
        PBThee.Message message = message(PBThee.Message.Type.PRIVATE, uid, body, box.size() + 1);
        box.add(message);
        Client client = online.get(uid);
        if (client != null) {
            client.send(TYPE_PUSH, 0, (int) message.getSeq(), message.toByteArray());
        }
        return message;
    }

    public boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    public PBThee.Message message(PBThee.Message.Type type, String to, String body, long seq) {
        return PBThee.Message.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setTime(System.currentTimeMillis() / 1000L)
                .setFrom("im-stub")
                .setTo(to)
                .setType(type)
                .setBody(ByteString.copyFromUtf8(body))
                .setSeq(seq)
                .build();
    }

    public byte[] config(PBThee.ConnectorNodeReq req) {
        PBThee.Config.ReportEvent reportEvent = PBThee.Config.ReportEvent.newBuilder()
                .setMessageReceipt(PBThee.Config.ReportEvent.MessageReceipt.newBuilder()
                        .setEnabled(true).addExcludeFields("body").setOfflineEnabled(true).setMaxCount(reportMaxCount))
                .setRuntimeLog(PBThee.Config.ReportEvent.RuntimeLog.newBuilder()
                        .setEnabled(true).setLevel(PBThee.RuntimeLogEvent.Level.INFO))
                .setInterval(0).setLimit(reportBatchSize)
                .setCompressEnabled(true).setCompressType(PBThee.Config.ReportEvent.CompressType.GZIP).setCompressMinBytes(1024)
                .setBatchSize(reportBatchSize).setMaxCount(reportMaxCount)
                .setGzip(true).setGzipSize(1024)
                .build();
        return PBThee.ConnectorNodeResp.newBuilder()
                .setNode(PBThee.Node.newBuilder()
                        .addLabels(nodeAddress())
                        .setBackoff(PBThee.Node.Backoff.newBuilder().setMaxDelay(30).setBaseDelay(1).setFactor(1.8f).setJitter(0.3f))
                        .setPriority(heartbeatSeconds).setWeight(240).setTtl(2))
                .setConfig(PBThee.Config.newBuilder()
                        .setReportEvent(reportEvent).setTimestamp2(configTime)
                        .setStatus(PBThee.Config.Status.NORMAL).setEnable(true))
                .setCode(3600)
                .setEnabled(true)
                .build().toByteArray();
    }

    /** Messages after the cursors; the uid is the header's extra_data, as the client sends it. */
    public synchronized byte[] sync(PBThee.SyncReq req) {
        syncRequests.add(req);
        String uid = req.getHeader().getExtraData();
        PBThee.SyncResp.Private.Builder privates = PBThee.SyncResp.Private.newBuilder().setComplete(true);
        for (PBThee.Message m : inbox.getOrDefault(uid, new ArrayList<>())) {
            if (m.getSeq() > req.getPrivate().getEndSeq()) {
                privates.addMessage(m);
            }
        }
        PBThee.SyncResp.Broadcast.Builder broadcast = PBThee.SyncResp.Broadcast.newBuilder().setFlag(true);
        return PBThee.SyncResp.newBuilder().setPrivate(privates).setBroadcast(broadcast).build().toByteArray();
    }

    public void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                Client client = new Client(socket);
                Thread reader = new Thread(client::readLoop, "im-stub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One TCP client: frames in, handshake, heartbeat answers, pushes out. */
    public class Client {
        public final Socket socket;
        public String uid;

        public Client(Socket socket) {
            this.socket = socket;
        }

        public void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[12];
                    in.readFully(header);
                    ByteBuffer hb = ByteBuffer.wrap(header);
                    int length = hb.getInt(8);
                    byte[] rest = new byte[length + 4];
                    in.readFully(rest);
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(header);
                    frame.write(rest, 0, length);
                    CRC32 crc = new CRC32();
                    crc.update(frame.toByteArray());
                    if (header[0] != 0x54 || ByteBuffer.wrap(rest).getInt(length) != (int) crc.getValue()) {
                        throw new IOException("bad frame");
                    }
                    byte[] body = new byte[length];
                    System.arraycopy(rest, 0, body, 0, length);
                    handle(header[2], hb.getInt(4), body);
                }
            } catch (IOException e) {
                close();
            }
        }

        public void handle(int type, int sequence, byte[] body) throws IOException {
            if (type == TYPE_HEARTBEAT) {
                send(TYPE_HEARTBEAT, FLAG_RESPONSE, sequence, new byte[0]);
            } else if (type == TYPE_HANDSHAKE) {
                PBThee.HandshakeResp.Builder resp = PBThee.HandshakeResp.newBuilder();
                try {
                    PBThee.HandshakeReq req = PBThee.HandshakeReq.parseFrom(body);
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    byte[] sessionKey = rsa.doFinal(req.getEncryptedKey().toByteArray());
                    PBThee.Header header = PBThee.Header.parseFrom(aesDecrypt(req.getEncryptedHeader().toByteArray(), sessionKey));
                    handshakes.add(header);
                    uid = header.getExtraData();
                    online.put(uid, this);
                    resp.setCode(PBThee.Code.SUCCESS).setSession(UUID.randomUUID().toString());
                } catch (Exception e) {
                    resp.setCode(PBThee.Code.FAILED);
                }
                send(TYPE_HANDSHAKE, FLAG_RESPONSE, sequence, resp.build().toByteArray());
            }
        }

        public synchronized void send(int type, int flag, int sequence, byte[] body) {
            ByteBuffer buffer = ByteBuffer.allocate(12 + body.length + 4);
            buffer.put((byte) 0x54).put((byte) 1).put((byte) type).put((byte) flag).putInt(sequence).putInt(body.length).put(body);
            CRC32 crc = new CRC32();
            crc.update(buffer.array(), 0, 12 + body.length);
            buffer.putInt((int) crc.getValue());
            try {
                OutputStream out = socket.getOutputStream();
                out.write(buffer.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            if (uid != null) {
                online.remove(uid, this);
            }
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /** POST endpoint: AES body keyed by the App-Id's secret in, Result out. */
    public abstract class Endpoint implements HttpHandler {
        public abstract byte[] answer(String appId, byte[] body, boolean gzip) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            PBThee.Result.Builder result = PBThee.Result.newBuilder();
            try (InputStream in = exchange.getRequestBody()) {
                String appId = exchange.getRequestHeaders().getFirst("App-Id");
                String secret = appId == null ? null : apps.get(appId);
                if (secret == null) {
                    result.setCode(PBThee.Code.FAILED).setMessage("unknown app " + appId);
                } else {
                    boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                    byte[] body = aesDecrypt(in.readAllBytes(), secret.getBytes());
                    result.setCode(PBThee.Code.SUCCESS).setMessage("ok").setData(ByteString.copyFrom(answer(appId, body, gzip)));
                }
            } catch (Exception e) {
                result.setCode(PBThee.Code.FAILED).setMessage(String.valueOf(e));
            }
            byte[] out = result.build().toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
