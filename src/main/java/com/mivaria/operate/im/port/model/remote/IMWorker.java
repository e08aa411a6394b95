/*
 * Drives one IM session through the values of State. start loads or reuses an IMConfig, picks the
 * next node and opens a Connect with this worker as its listener. onConnected sends a handshake,
 * and a successful HandshakeResp sets CONNECTED and starts an offline sync. Pushes and synced
 * messages both pass through receive, which filters them by per-app, per-user cursors in
 * PrefPersist before reporting and dispatching. Failure paths close the connection, set
 * DISCONNECTED and post retryTask with backoff on IMContext's handler. Fields are not
 * synchronized, and IMContext posts start, stop, resume and retryTask to its single looper thread.
 */
package com.mivaria.operate.im.port.model.remote;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.im.IMConfig;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.im.internal.Connect;
import com.mivaria.operate.im.port.model.im.internal.Protocol;
import com.mivaria.operate.im.port.model.im.maker.CloudConfigMaker;
import com.mivaria.operate.im.port.model.im.maker.PBAuthMaker;
import com.mivaria.operate.im.port.model.im.maker.SyncMessageMaker;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.im.port.model.report.task.ReportConfTask;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IM session, run on IMContext's looper: loads the node config, connects, shakes hands, keeps
 * the heartbeat, takes pushes, pulls offline messages by cursor and reconnects with backoff.
 */
public class IMWorker implements Connect.Listener {
    /**
     * Prefixes only; cursorKey appends the app id and uid to them.
     */
    public static final String KEY_PRIVATE_SEQ = "sync_private_seq_";
    public static final String KEY_BROADCAST_SEQ = "sync_broadcast_seq_";
    public static final long DEFAULT_PULSE_MS = 60_000L;
    /**
     * 62 letters and digits; randomKey draws from them uniformly with SecureRandom.
     */
    public static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public final SecureRandom random = new SecureRandom();
    public IMConfig config;
    public Connect connect;
    public State state = State.CLOSED;
    /**
     * Incremented once per handshake request; this is the sequence the request frame carries.
     */
    public int sequence = 0;
    /**
     * Exponent of the backoff. It rises with each scheduled retry and falls back to 0 after a good
     * handshake or a resume from a stopped state.
     */
    public int retryCount = 0;
    /**
     * A single instance, so IMContext.cancel can remove it before a new one is posted.
     */
    public final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    /**
     * Loads the config when there is none or it has expired, then connects to the next node.
     */
    public void start() {
        // Cancels a pending retry first, so a manual start and the timer cannot both run.
        IMContext.getInstance().cancel(retryTask);
        closeConnect();
        setState(State.CONNECTING);
        // A null config here means no config was ever loaded; an expired one is rebuilt the same
        // way.
        if (config == null || CloudConfigMaker.isExpired(config)) {
            IMConfig loaded = CloudConfigMaker.newBuilder()
                    .withAppId(ImProvider.getAppId())
                    .withAppKey(ImProvider.getAppSecret())
                    .withTenantId(ImProvider.getEnv())
                    .withProductAndChannel(ImProvider.getUid(), ImProvider.getToken())
                    .build()
                    .make();
            // Every load attempt failed, so the worker waits with backoff and comes back to this
            // method through retryTask.
            if (loaded == null) {
                setState(State.DISCONNECTED);
                scheduleRetry();
                return;
            }
            config = loaded;
            PrefPersist.putLong("lastUpdateTime", config.getLastUpdateTime());
            // Re-applies the report settings from the config just loaded.
            ReportInstance.getInstance().execute(new ReportConfTask());
        }
        // Each call advances the ring, so every retry moves on to the next node.
        String node = config.getNodes().next();
        // A node without a colon cannot be split into host and port, so it is skipped by retrying.
        if (node == null || node.lastIndexOf(':') < 0) {
            IMLogger.error("no usable IM node: %s", node);
            setState(State.DISCONNECTED);
            scheduleRetry();
            return;
        }
        int colon = node.lastIndexOf(':');
        // Heartbeat seconds to milliseconds: 60.0 becomes 60000, and 0 falls back to
        // DEFAULT_PULSE_MS.
        long pulse = (long) (config.getHeartbeat() * 1000);
        connect = new Connect(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1)), pulse > 0 ? pulse : DEFAULT_PULSE_MS);
        // The listener is registered before reconnect, so the first callback is not missed.
        connect.addListener(this);
        connect.reconnect();
    }

    public void stop() {
        IMContext.getInstance().cancel(retryTask);
        closeConnect();
        // Skips a repeated CLOSED state event when the worker is already stopped.
        if (state != State.CLOSED) {
            setState(State.CLOSED);
        }
    }

    /**
     * Connects now when not connected, else pulls what came while the game was away.
     */
    public void resume() {
        // While CONNECTING, nothing happens, since a connect attempt is already under way.
        if (state == State.CONNECTED) {
            syncOffline();
        } else if (state != State.CONNECTING) {
            // Resets the backoff, so that if this attempt fails, the next retry uses the base
            // delay.
            retryCount = 0;
            start();
        }
    }

    @Override
    public void onConnected() {
        String sessionKey = randomKey(16);
        PBThee.HandshakeReq req = new PBAuthMaker(ImProvider.getAppId(), ImProvider.getEnv(), ImProvider.getUid(), ImProvider.getToken(), sessionKey).make();
        // The handshake goes out with the next sequence number, 1 on the first connect.
        connect.send(Protocol.TYPE_HANDSHAKE, Protocol.FLAG_REQUEST, ++sequence, req.toByteArray());
    }

    @Override
    public void onMessage(byte type, int flag, int sequence, byte[] data) {
        try {
            switch (type) {
                case Protocol.TYPE_HANDSHAKE:
                    PBThee.HandshakeResp resp = PBThee.HandshakeResp.parseFrom(data);
                    // A refused handshake is handled like a lost connection, with a close, a state
                    // change and a backoff retry.
                    if (resp.getCode() != PBThee.Code.SUCCESS) {
                        IMLogger.error("handshake refused: %s", resp.getCode());
                        closeConnect();
                        setState(State.DISCONNECTED);
                        scheduleRetry();
                        return;
                    }
                    connect.setSession(resp.getSession());
                    // Only a successful handshake resets the backoff; a connect that opens a TCP
                    // link and is then refused keeps growing it.
                    retryCount = 0;
                    setState(State.CONNECTED);
                    syncOffline();
                    break;
                case Protocol.TYPE_PUSH:
                    // A push always counts as online, with offline set to false.
                    receive(Collections.singletonList(PBThee.Message.parseFrom(data)), false);
                    break;
                default:
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            // A body that fails to parse is only logged locally, and the connection stays up.
            IMLogger.printException(e);
        }
    }

    @Override
    public void onError(Exception e) {
        IMLogger.error("connection lost: %s", e.getMessage());
        // Drops the failed connection and retries with the next node from the ring.
        closeConnect();
        setState(State.DISCONNECTED);
        scheduleRetry();
    }

    /**
     * Asks for the messages after the stored cursors (private and broadcast).
     */
    public void syncOffline() {
        if (!config.isSyncOfflineMessage()) {
            return;
        }
        // The call runs on the caller's thread and returns null or a list of messages; a stored
        // cursor that is absent reads as 0.
        SyncMessageMaker.SyncMessageData data = SyncMessageMaker.builder()
                .appId(ImProvider.getAppId())
                .appSecret(ImProvider.getAppSecret())
                .setUidAndToken(ImProvider.getUid(), ImProvider.getToken())
                .env(ImProvider.getEnv())
                .privateSeq(String.valueOf(PrefPersist.getLong(cursorKey(KEY_PRIVATE_SEQ), 0)))
                .broadcastSeq(String.valueOf(PrefPersist.getLong(cursorKey(KEY_BROADCAST_SEQ), 0)))
                .build()
                .call();
        if (data != null && !data.messages.isEmpty()) {
            receive(data.messages, true);
        }
    }

    /**
     * Moves the cursors, reports receipts and hands the new messages to the app; a message at or
     * below its cursor was delivered already and is dropped.
     */
    public void receive(List<PBThee.Message> messages, boolean offline) {
        List<PushResult> results = new ArrayList<>();
        for (PBThee.Message message : messages) {
            // Messages at or below their cursor are skipped before they are reported or
            // dispatched.
            if (!advanceCursor(message)) {
                continue;
            }
            // Online messages need only reportEnabled; offline ones need reportOfflineEnabled as
            // well.
            if (config.isReportEnabled() && (!offline || config.isReportOfflineEnabled())) {
                Report.reportMessageReceipt(message, offline);
            }
            results.add(new PushResult(message, offline));
        }
        if (!results.isEmpty()) {
            // The app is not called for a batch in which every message was filtered out.
            MobileIM.dispatchMessages(results);
        }
    }

    public boolean advanceCursor(PBThee.Message message) {
        String key;
        if (message.getType() == PBThee.Message.Type.PRIVATE) {
            key = cursorKey(KEY_PRIVATE_SEQ);
        } else if (message.getType() == PBThee.Message.Type.BROADCAST) {
            key = cursorKey(KEY_BROADCAST_SEQ);
        } else {
            // Types other than PRIVATE and BROADCAST have no cursor and are always passed through.
            return true;
        }
        // If the cursor is 41, seq 42 is stored and accepted, and a later copy of 42 is dropped.
        // Within one batch, seq 45 followed by 43 drops 43.
        if (message.getSeq() <= PrefPersist.getLong(key, 0)) {
            return false;
        }
        PrefPersist.putLong(key, message.getSeq());
        return true;
    }

    public String cursorKey(String prefix) {
        // For app id "a" and uid "u" this gives "sync_private_seq_a_u", so each user of each app
        // keeps separate cursors.
        return prefix + ImProvider.getAppId() + "_" + ImProvider.getUid();
    }

    /**
     * Backoff in seconds: base * factor^n, capped at max, spread by jitter, at least min.
     */
    public void scheduleRetry() {
        // Without a loaded config, the IMConfig defaults set the backoff.
        IMConfig c = config != null ? config : new IMConfig();
        // retryCount is read and then incremented. With the defaults, the exponential part for
        // retryCount 0 is 3 s and for retryCount 8 it is capped at 300 s.
        double delay = Math.min(c.getRetryBaseDelay() * Math.pow(c.getRetryFactor(), retryCount++), c.getRetryMaxDelay());
        // Spreads the delay by up to plus or minus the jitter fraction: with 0.3, 3 s becomes a
        // value from 2.1 to 3.9 s.
        delay = delay * (1 + c.getRetryJitter() * (2 * random.nextDouble() - 1));
        // The minimum is applied after jitter, and the result is converted to milliseconds: 2.1 s
        // becomes 2100 ms.
        long millis = (long) (Math.max(delay, c.getRetryMinDelay()) * 1000);
        IMLogger.info("reconnect in %d ms", millis);
        IMContext.getInstance().postDelayed(retryTask, millis);
    }

    public void closeConnect() {
        // Callers such as start, stop, onError and a refused handshake can all call this twice,
        // because the null check makes later calls do nothing.
        if (connect != null) {
            connect.removeAllListeners();
            connect.close();
            connect = null;
        }
    }

    public void setState(State state) {
        this.state = state;
        // Every call notifies the app, even when the state does not change, such as CONNECTING on
        // each retry.
        MobileIM.dispatchState(state);
    }

    public String randomKey(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }
}
