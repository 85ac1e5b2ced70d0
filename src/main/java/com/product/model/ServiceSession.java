/*
 * Holds the caller's identity and context as a plain bean. ProductReflect fills it from JSON, or
 * leaves it blank when no session string is given. Services receive it with every request, and the
 * JDBC storage reads shop_code for its "@datakey" parameter and hands the whole session to the
 * template's context.
 */
package com.product.model;

/**
 * The caller's context handed to every service method.
 */
public class ServiceSession {

    /**
     * ent_id and user_id are primitive longs, so a missing value reads as 0 rather than null.
     */
    private long ent_id;
    private long user_id;
    private String user_name;
    private String user_code;
    private String shop_code;
    private String locale;
    private String entCode;
    private String appCode;
    private String dataRangeId;

    public long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_code() {
        return user_code;
    }

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public String getShop_code() {
        return shop_code;
    }

    public void setShop_code(String shop_code) {
        this.shop_code = shop_code;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getEntCode() {
        return entCode;
    }

    public void setEntCode(String entCode) {
        this.entCode = entCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getDataRangeId() {
        return dataRangeId;
    }

    public void setDataRangeId(String dataRangeId) {
        this.dataRangeId = dataRangeId;
    }
}
