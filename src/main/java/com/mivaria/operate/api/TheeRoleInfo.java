/*
 * Carries the role details a game reports through sendRoleInfo. Each value is a plain string that
 * stays null until its setter is called, and each setter returns this, so a role is built in one
 * chain such as new TheeRoleInfo().setServerId(s).setRoleId(r).setRoleName(n).
 */
package com.mivaria.operate.api;

/**
 * The game role reported by sendRoleInfo; every value is a string and may be left unset.
 */
public class TheeRoleInfo {
    /**
     * None of these fields has a default, so each getter returns null for a value the game never
     * set.
     */
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleCE;
    private String roleStage;
    /**
     * Kept as a string, with no parsing or checking here, so its number format is whatever the
     * caller passes.
     */
    private String roleRechargeAmount;
    private String roleGuild;

    public String getServerId() {
        return serverId;
    }

    /**
     * Setters run no validation: an empty or null argument is stored as given and replaces any
     * earlier value.
     */
    public TheeRoleInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public TheeRoleInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getRoleId() {
        return roleId;
    }

    public TheeRoleInfo setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public TheeRoleInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public TheeRoleInfo setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public String getRoleCE() {
        return roleCE;
    }

    public TheeRoleInfo setRoleCE(String roleCE) {
        this.roleCE = roleCE;
        return this;
    }

    public String getRoleStage() {
        return roleStage;
    }

    public TheeRoleInfo setRoleStage(String roleStage) {
        this.roleStage = roleStage;
        return this;
    }

    public String getRoleRechargeAmount() {
        return roleRechargeAmount;
    }

    public TheeRoleInfo setRoleRechargeAmount(String roleRechargeAmount) {
        this.roleRechargeAmount = roleRechargeAmount;
        return this;
    }

    public String getRoleGuild() {
        return roleGuild;
    }

    public TheeRoleInfo setRoleGuild(String roleGuild) {
        this.roleGuild = roleGuild;
        return this;
    }
}
