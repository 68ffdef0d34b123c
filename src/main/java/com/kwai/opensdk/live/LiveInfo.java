/*
 * Plain holder for one live or watch-live authorization outcome: a result code and error message,
 * plus the user's id, service token, ssecurity, icon, gender and name. It neither parses nor
 * validates, and every field stays 0 or null until its setter is called.
 */
package com.kwai.opensdk.live;

/**
 * Live (or watch-live) authorization result. A result code of 1 means success; the user fields
 * are filled only then.
 */
public class LiveInfo {
    /**
     * Nothing here ties the user fields to this code, so readers must test it before trusting
     * them.
     */
    private int resultCode;
    private String errorMsg;
    private String userId;
    /**
     * Like every field, stored and returned exactly as set, with no copy or check.
     */
    private String serviceToken;
    private String ssecurity;
    private String userIcon;
    private String userGender;
    private String userName;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getSsecurity() {
        return ssecurity;
    }

    public void setSsecurity(String ssecurity) {
        this.ssecurity = ssecurity;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
