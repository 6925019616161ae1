// Stands in for the QQ open SDK (com.tencent.connect), which no registry here serves. Called members only.
package com.tencent.connect.auth;

/** The app id and, after a login, the open id and access token. */
public class QQToken {
    final String appId;
    String openId;
    String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public boolean appIdEquals(String other) {
        return appId == null ? other == null : appId.equals(other);
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String openId) {
        this.accessToken = accessToken;
        this.openId = openId;
    }
}
