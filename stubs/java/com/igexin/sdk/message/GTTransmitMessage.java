// Stand-in for the Getui push SDK (com.igexin.sdk.message), which the registry does not serve;
// written for this build.
package com.igexin.sdk.message;

/**
 * A pass-through message: who sent it and its payload bytes (the app's JSON, in UTF-8).
 */
public class GTTransmitMessage {

    private String appid;
    private String taskId;
    private String messageId;
    private String pkgName;
    private String clientId;
    private byte[] payload;

    public GTTransmitMessage() {
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
