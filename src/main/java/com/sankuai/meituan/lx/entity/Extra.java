/*
 * Container of business fields set by chained setters, which Reporter.parseExtra converts into an
 * event's extra JSON. The long ids are primitives defaulting to 0, and parseExtra treats 0 as
 * absent, so a real value of 0 cannot be reported. Null or empty strings are omitted the same way.
 * poiId must be non-zero or Reporter drops the event.
 */
package com.sankuai.meituan.lx.entity;

import com.google.gson.JsonObject;

public class Extra {
    private String uniqueKey; //请求唯一键
    private long tenantId; //下单商家ID
    /**
     * Must be non-zero: setPoiId(0) leaves poi_id out of the JSON and the event is discarded.
     */
    private long poiId; //商户id
    /**
     * parseExtra does not read this field, so it never reaches the reported extra JSON.
     */
    private String brand ; //品牌id
    private long acctId; //订单ID或券的ID
    private String actionType; //行为
    private String action;
    private String message;
    /**
     * Added under the key data as a nested object when non-null.
     */
    private JsonObject data;

    /**
     * Starts with all ids at 0 and all strings and data null, so nothing is emitted until setters
     * run.
     */
    public static Extra build(){
        return new Extra();
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public Extra setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
        return this;
    }

    public long getTenantId() {
        return tenantId;
    }

    public Extra setTenantId(long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public long getPoiId() {
        return poiId;
    }

    public Extra setPoiId(long poiId) {
        this.poiId = poiId;
        return this;
    }

    public String getBrand() {
        return brand;
    }

    public Extra setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public long getAcctId() {
        return acctId;
    }

    public Extra setAcctId(long acctId) {
        this.acctId = acctId;
        return this;
    }

    public String getActionType() {
        return actionType;
    }

    public Extra setActionType(String actionType) {
        this.actionType = actionType;
        return this;
    }

    public String getAction() {
        return action;
    }

    public Extra setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Extra setMessage(String message) {
        this.message = message;
        return this;
    }

    public JsonObject getData() {
        return data;
    }

    public Extra setData(JsonObject data) {
        this.data = data;
        return this;
    }
}
