package com.mivaria.operate.api;

/**
 * The game account handed to the game after login; the empty user has null account and token.
 */
public class TheeUser {
    private final String account;
    private final String token;

    /**
     * The empty user carries null for both account and token.
     */
    public TheeUser() {
        this(null, null);
    }

    public TheeUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The text includes the token.
        return "TheeUser{account='" + account + "', token='" + token + "'}";
    }
}
