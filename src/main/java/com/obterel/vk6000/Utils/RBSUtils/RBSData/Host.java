package com.obterel.vk6000.Utils.RBSUtils.RBSData;

/**
 * The host of a meeting. Both fields are never null ("" when unknown).
 */
public class Host {
    private String account;
    private String displayName;

    public Host(String account, String displayName) {
        setAccount(account);
        setDisplayName(displayName);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account == null ? "" : account;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
    }
}
