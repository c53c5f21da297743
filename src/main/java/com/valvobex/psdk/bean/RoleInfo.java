/*
 * Mutable record of one role report, filled by setters with no checks. Only dataType values 2 and
 * 4 are documented, and nothing here rejects other values. roleCTime, balance and partyName have
 * setters but no getters, so they can be read back only through toString.
 */
package com.valvobex.psdk.bean;

/**
 * The game role as the page reports it; dataType 2 is entering the game, 4 leaving it.
 */
public class RoleInfo {
    /**
     * An int code, not an enum. Callers compare it with the documented numbers, 2 for entering the
     * game and 4 for leaving.
     */
    private int dataType;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    /**
     * A long holds values beyond the int range. This class gives no unit for the value.
     */
    private long roleCTime;
    /**
     * Kept as a String, so any number format the page sends is stored as is, without parsing.
     */
    private String balance;
    private int vipLevel;
    private String partyName;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleCTime(long roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    @Override
    public String toString() {
        // Lists all ten fields in declaration order, including the three that have no getter. A
        // null string appears as "null".
        return "RoleInfo{" + "dataType=" + dataType + ", " + "serverId=" + serverId + ", " + "serverName=" + serverName + ", " + "roleId=" + roleId + ", " + "roleName=" + roleName + ", " + "roleLevel=" + roleLevel + ", " + "roleCTime=" + roleCTime + ", " + "balance=" + balance + ", " + "vipLevel=" + vipLevel + ", " + "partyName=" + partyName + "}";
    }
}
