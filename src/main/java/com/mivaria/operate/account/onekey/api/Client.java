package com.mivaria.operate.account.onekey.api;

/**
 * The app as the one-key back end knows it: its app key (the client id) and its channel.
 */
public class Client {

    public String channel;
    public String appKey;

    public Client channel(String channel) {
        this.channel = channel;
        return this;
    }

    public Client appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * The client id is the app key itself; the channel plays no part in it.
     */
    public String getClientId() {
        return appKey;
    }

    @Override
    public String toString() {
        return "Client{appKey=" + appKey + ", channel=" + channel + "}";
    }
}
