package com.norbetro.ydbleapi.bean;

/**
 * 门锁的被授权用户（服务器 relation/list 的 users 项）
 */
public class SlaveUserInfo {

    /**
     * 用户对门锁的权限
     */
    private YDPermission permission;

    public void setPermission(YDPermission permission) {
        this.permission = permission;
    }
}
