/*
 * Static entry point for the SDK: initialize has ConfigManager validate and store the config, then
 * starts MessageSender, and report passes events to MessageManager. The init flag is the only
 * state here, and report silently drops every event until initialize has succeeded. Before handing
 * an event on, report folds any Extra into the event's extra JSON and requires a non-empty
 * businessType and a non-empty poi_id. Nothing resets init, so a later invalid initialize call
 * still leaves reporting enabled.
 */
package com.sankuai.meituan.lx;

import com.google.gson.JsonObject;
import com.sankuai.meituan.lx.configuration.ConfigManager;
import com.sankuai.meituan.lx.entity.Config;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.entity.Extra;
import com.sankuai.meituan.lx.helper.Logs;
import com.sankuai.meituan.lx.message.MessageManager;
import com.sankuai.meituan.lx.message.MessageSender;

import org.apache.commons.lang3.StringUtils;

/**
 * lx Reporter
 */
public class Reporter {
    /**
     * Set once ConfigManager accepts a config; it stays true even if MessageSender.initialize then
     * throws.
     */
    private static boolean init = false;

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private Reporter() {
    }

    /**
     * 初始化
     *
     * @param config
     */
    public static void initialize(Config config) {
        // Any failure, including the validation exception below, is logged and rethrown wrapped in
        // a new RuntimeException. On a first call with a rejected config nothing is logged,
        // because Logs needs a config that ConfigManager has accepted.
        try {
            ConfigManager.getInstance().initialize(config);
            if(ConfigManager.getInstance().isInitialized()){
                init = true;
            }
            // Turns a rejected config into an exception, since ConfigManager.initialize itself
            // just returns.
            if (!init) {
                throw new RuntimeException("lx-java-sdk Reporter initialize error");
            }
            // Started only after the config is accepted, so it can rely on ConfigManager holding a
            // config.
            MessageSender.getInstance().initialize();
        } catch (Exception ex) {
            Logs.error("lx-java-sdk Reporter initialize error", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取初始化状态
     *
     * @return
     */
    public static boolean isInitialized() {
        return init;
    }

    /**
     * 上报事件
     *
     * @param event 事件
     */
    public static void report(Event event) {
        report(event, null);
    }


    /**
     * 上报事件
     *
     * @param event 事件
     * @param extras 需要上报的event.extra内容
     */
    public static void report(Event event, Extra extras) {
        // Before a successful initialize, events are dropped without any log.
        if (!isInitialized()) {
            return;
        }
        if (event == null || StringUtils.isEmpty(event.getBusinessType())) {
            return;
        }
        // A non-null extras replaces any extra already set on the event; with null the event's own
        // extra is kept and checked below.
        parseExtra(event, extras);
        // poi_id is mandatory. parseExtra writes it only for a non-zero poiId, so
        // Extra.setPoiId(0) drops the event, while poiId 42 gives getAsString() "42" and passes.
        if (event.getExtra() == null || event.getExtra().get("poi_id") == null || StringUtils.isEmpty(event.getExtra().get("poi_id").getAsString())) {
            return;
        }
        MessageManager.getInstance().commitEvent(event);
    }

    /**
     * Builds a new JsonObject from scratch: zero ids and null or empty strings are left out, and
     * brand is not copied.
     */
    private static void parseExtra(Event event, Extra extra) {
        if (event == null || extra == null) {
            return;
        }
        JsonObject extraJson = new JsonObject();
        if (StringUtils.isNotEmpty(extra.getUniqueKey())) {
            extraJson.addProperty("unique_key", extra.getUniqueKey());
        }
        if (extra.getTenantId() != 0) {
            extraJson.addProperty("tenant_id", extra.getTenantId());
        }
        if (extra.getPoiId() != 0) {
            extraJson.addProperty("poi_id", extra.getPoiId());
        }
        if (extra.getAcctId() != 0) {
            extraJson.addProperty("acct_id", extra.getAcctId());
        }
        if (StringUtils.isNotEmpty(extra.getActionType())) {
            extraJson.addProperty("action_type", extra.getActionType());
        }
        if (StringUtils.isNotEmpty(extra.getAction())) {
            extraJson.addProperty("action", extra.getAction());
        }
        if (StringUtils.isNotEmpty(extra.getMessage())) {
            extraJson.addProperty("message", extra.getMessage());
        }
        if (extra.getData() != null) {
            extraJson.add("data", extra.getData());
        }
        event.setExtra(extraJson);
    }
}
