package com.mivaria.operate.im.port.api;

import com.mivaria.operate.im.message.PBThee;

/**
 * One message delivered to the app, pushed online or synced offline.
 */
public class PushResult {
    public final String id;
    public final String from;
    public final long time;
    /**
     * True for messages synced offline rather than pushed live.
     */
    public final boolean offline;
    public final String content;

    public PushResult(PBThee.Message message, boolean offline) {
        this.id = message.getId();
        this.from = message.getFrom();
        this.time = message.getTime();
        this.offline = offline;
        // The body bytes are decoded as UTF-8.
        this.content = message.getBody().toStringUtf8();
    }

    /**
     * The message body as text (JSON for the app's own events).
     */
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "PushResult{id='" + id + "', from='" + from + "', time=" + time + ", offline=" + offline + ", content=" + content + '}';
    }
}
