/*
 * Holds the account list from a server response; the entity itself is the list, and parse fills it
 * with one AccountEntity per object in the "list" array. Each AccountEntity reads its fields and
 * roles from JSON. lastEnterUc, lastEntered, newFlag and expanded are never read from JSON and
 * change only through their setters. containDefaultAccountEntity looks up the account that is
 * flagged as default.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsEntity extends ArrayList<AccountsEntity.AccountEntity> implements ResponseModel {

    /**
     * Returns the first account with defaultAccount set, or null when none has it; if several are
     * flagged, the earliest one in list order wins.
     */
    public AccountsEntity.AccountEntity containDefaultAccountEntity() {
        for (AccountEntity entity : this) {
            if (entity.defaultAccount) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Entries in "list" that are not objects are skipped, and a missing or empty array leaves
        // the list empty. parse appends to the list, so calling it twice on one instance
        // duplicates the accounts.
        final JSONArray result = json.optJSONArray("list");
        if (result != null && result.length() > 0) {
            for (int index = 0; index < result.length(); index ++) {
                JSONObject object = result.optJSONObject(index);
                if (object != null) {
                    AccountEntity entity = new AccountEntity(object);
                    add(entity);
                }
            }
        }
    }

    public static class AccountEntity {
        public String alias;
        public String account;
        public String label;
        public boolean enabled;
        public long createTime;
        public long lastLoginTime;
        public boolean registered;
        public List<Role> roles = new ArrayList<>();

        public boolean defaultAccount;
        public boolean lastEnterUc;

        /*账号最后登录游戏标识*/
        public boolean lastEntered;
        /*账号新账号标识*/
        public boolean newFlag;

        /*账号是否展开角色标识*/
        public boolean expanded;

        public AccountEntity(JSONObject json) {
            alias = json.optString("alias");
            account = json.optString("account");
            label = json.optString("label");
            // These flags arrive as ints, and only exactly 1 counts as true, so a missing key or
            // any other value reads as false.
            enabled = json.optInt("enable") == 1;
            createTime = json.optLong("create_at");
            lastLoginTime = json.optLong("last_login_at");
            registered = json.optInt("register") == 1;
            defaultAccount = json.optInt("default") == 1;
            // Role entries that are not JSON objects are dropped, so roles can be shorter than the
            // JSON array, but it is never null.
            JSONArray jsonRoles = json.optJSONArray("roles");
            if (jsonRoles != null && jsonRoles.length() > 0) {
                for (int index = 0; index < jsonRoles.length(); index ++) {
                    JSONObject object = jsonRoles.optJSONObject(index);
                    if (object != null) {
                        Role role = new Role();
                        role.parseJson(object);
                        roles.add(role);
                    }
                }
            }
        }

        public void setLastEnterUc(boolean lastEnterUc) {
            this.lastEnterUc = lastEnterUc;
        }

        public void setDefaultAccount(boolean defaultAccount) {
            this.defaultAccount = defaultAccount;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void setLastEntered(boolean lastEntered) {
            this.lastEntered = lastEntered;
        }

        public void setNewFlag(boolean newFlag) {
            this.newFlag = newFlag;
        }
    }

    public static class Role {
        public String nick;
        public String serve;

        public void parseJson(JSONObject json) {
            nick = json.optString("nick");
            serve = json.optString("serve");
        }
    }
}
