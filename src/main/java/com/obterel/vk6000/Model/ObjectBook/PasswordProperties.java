/*
 * Carries a password's id, value and protection flag as plain fields with setters, filled when an
 * operation reads a PASSWORD element.
 */
package com.obterel.vk6000.Model.ObjectBook;

/**
 * Password of a button operation, from the pid, pwd and protect attributes of PASSWORD.
 */
public class PasswordProperties {
    private String pid = "";
    private String pwd = "";
    private boolean protect = false;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public boolean isProtect() {
        return protect;
    }

    public void setProtect(boolean protect) {
        this.protect = protect;
    }

    @Override
    public String toString() {
        // pwd is left out of the text, so printing the object does not show the password.
        return "PasswordProperties{" +
                "pid='" + pid + '\'' +
                ", protect=" + protect +
                '}';
    }
}
