/*
 * One authorized user of a lock. Phone and nickname are read-only, while the YDPermission holding
 * status and validity window can be read and replaced.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 门锁的被授权用户（服务器 relation/list 的 users 项）
 */
public class SlaveUserInfo {

    /**
     * 手机号
     */
    private String phone;

    /**
     * 钥匙名称
     */
    private String nickname;

    /**
     * 用户对门锁的权限
     */
    private YDPermission permission;

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public YDPermission getPermission() {
        return permission;
    }

    /**
     * Swaps in the new reference; the previous YDPermission object is left as it was.
     */
    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }
}
