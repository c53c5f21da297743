/*
 * Holds the role fields the user centre keeps, set field by field through setters with no checks.
 * dataType, roleId and serverId can be read back. Role name, server name and level have setters
 * only, so nothing outside this class can read them back.
 */
package com.valvobex.center.bean;

/**
 * The user centre's copy of the reported role.
 */
public class RoleBean {
    private int dataType;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private int roleLevel;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }
}
