/*
 * Read-only holder for a lock's uuid and its transport secret pair. The strings are returned
 * exactly as stored, with no decoding here.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器为门锁分配的uuid及传输密钥（device/gatewayless_lock 的回复）
 */
public class UuidAndSecretInfo {

    private String uuid;

    private String trans_secret;

    private String trans_secret_key;

    public String getUuid() {
        return uuid;
    }

    public String getTrans_secret() {
        return trans_secret;
    }

    public String getTrans_secret_key() {
        return trans_secret_key;
    }
}
