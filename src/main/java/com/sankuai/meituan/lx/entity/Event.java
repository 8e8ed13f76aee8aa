/*
 * Mutable event record filled through chained setters starting at build(). Reporter drops an event
 * unless businessType is non-empty and extra holds a non-empty poi_id. eventLevel defaults to
 * EventLevel.DEFAULT and timeStamp to 0 until set. hasDevice and hasDeviceType report whether the
 * event carries its own device identity, using the same emptiness tests ConfigManager applies to
 * the global device.
 */
package com.sankuai.meituan.lx.entity;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Event
 */
public class Event {

    /**
     * Starts at EventLevel.DEFAULT, so an event never built with setEventLevel still has a level.
     */
    private EventLevel eventLevel = EventLevel.DEFAULT;

    private Device device;

    /**
     * Stays 0 unless set; nothing in Event fills it in.
     */
    private long timeStamp;

    private String reqId; // 当前请求参数的请求id

    private String referReqId; // 列表页参数的请求id

    private String cid; //区域ID

    private String bid; //区域内的模块ID

    /**
     * Reporter.report discards an event whose value is null or empty.
     */
    private String businessType; //事件类型，即区分不同页面的事件

    /**
     * Reporter replaces this whole object when an Extra is passed to report.
     */
    private JsonObject extra; //扩展信息

    public static Event build(){
        return new Event();
    }

    public EventLevel getEventLevel() {
        return eventLevel;
    }

    public Event setEventLevel(EventLevel eventLevel) {
        this.eventLevel = eventLevel;
        return this;
    }

    public Device getDevice() {
        return device;
    }

    public Event setDevice(Device device) {
        this.device = device;
        return this;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Event setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public String getReqId() {
        return reqId;
    }

    public Event setReqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public String getReferReqId() {
        return referReqId;
    }

    public Event setReferReqId(String referReqId) {
        this.referReqId = referReqId;
        return this;
    }

    public String getCid() {
        return cid;
    }

    public Event setCid(String cid) {
        this.cid = cid;
        return this;
    }

    public String getBid() {
        return bid;
    }

    public Event setBid(String bid) {
        this.bid = bid;
        return this;
    }

    public String getBusinessType() {
        return businessType;
    }

    public Event setBusinessType(String businessType) {
        this.businessType = businessType;
        return this;
    }

    public JsonObject getExtra() {
        return extra;
    }

    public Event setExtra(JsonObject extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public String toString() {
        // businessType is printed under the label module.
        return "Event{" +
                "eventLevel=" + eventLevel +
                ", device=" + device +
                ", timeStamp=" + timeStamp +
                ", reqId='" + reqId + '\'' +
                ", referReqId='" + referReqId + '\'' +
                ", cid='" + cid + '\'' +
                ", bid='" + bid + '\'' +
                ", module='" + businessType + '\'' +
                ", extra=" + extra +
                '}';
    }

    /**
     * true only when device is non-null and uuid is neither null nor empty; a uuid of "" gives
     * false.
     */
    public boolean hasDevice() {
        return device != null && StringUtils.isNotEmpty(device.getUuid());
    }

    /**
     * All three levels (device, device type, type value) must be present; any null or an empty
     * value gives false.
     */
    public boolean hasDeviceType() {
        return device != null && device.getDeviceType() != null && StringUtils.isNotEmpty(device.getDeviceType().getValue());
    }
}
