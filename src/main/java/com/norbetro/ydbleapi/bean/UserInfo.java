/*
 * Read-only account record with phone and username. Both stay null unless they are filled
 * reflectively or by deserialization.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 账号信息（服务器 check_accesstoken 的回复）
 */
public class UserInfo {

    /**
     * 手机号
     */
    private String phone;

    /**
     * 用户名
     */
    private String username;

    public String getPhone() {
        return phone;
    }

    public String getUsername() {
        return username;
    }
}
