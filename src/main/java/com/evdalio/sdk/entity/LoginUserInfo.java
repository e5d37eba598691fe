/*
 * Read-only form of a login response: top-level status, msg, session_id and timestamp, plus a
 * nested User with the account details. There are no setters or constructor arguments, so values
 * can only arrive by direct field writes and otherwise stay 0 or null. getUser returns null when
 * no user part was filled.
 */
package com.evdalio.sdk.entity;

/**
 * @Description: 服务器返回的登录信息
 */
public class LoginUserInfo {
    private int status;
    private String msg;
    private String session_id;
    private long timestamp;
    private User user;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getSession_id() {
        return session_id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        return user;
    }

    /**
     * Every flag here, such as isShowIdcard or force_adult_verify, is a String, so callers compare
     * text rather than booleans.
     */
    public static class User {
        private String username;
        private String token;
        private String ws_host;
        private String isShowIdcard;
        private String isShowPhone;
        private String phone;
        private String id_card;
        private String force_adult_verify;

        public String getUsername() {
            return username;
        }

        public String getToken() {
            return token;
        }

        public String getWs_host() {
            return ws_host;
        }

        public String getIsShowIdcard() {
            return isShowIdcard;
        }

        public String getIsShowPhone() {
            return isShowPhone;
        }

        public String getPhone() {
            return phone;
        }

        public String getId_card() {
            return id_card;
        }

        public String getForce_adult_verify() {
            return force_adult_verify;
        }
    }
}
