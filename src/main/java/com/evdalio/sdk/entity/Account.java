/*
 * Plain holder for one saved account, with getters and setters and no checks. Every field starts
 * as null or 0, so status reads 0 until setStatus is called.
 */
package com.evdalio.sdk.entity;

/**
 * @Description: 本地保存的账号, status 1 保存, 0 删除
 */
public class Account {
    private String userName;
    private String password;
    private String type;
    private int status;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
