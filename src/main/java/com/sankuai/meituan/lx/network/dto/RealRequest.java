/*
 * Builds the upload body for a batch of events from the Config held by ConfigManager. The app
 * name, version and channel, plus the Gson trees of the device and the event list, go into one
 * JSON object whose text is gzipped into an OkHttp RequestBody.
 */
package com.sankuai.meituan.lx.network.dto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sankuai.meituan.lx.Constants;
import com.sankuai.meituan.lx.configuration.ConfigManager;
import com.sankuai.meituan.lx.entity.Config;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.helper.Gzips;

import java.util.List;

import okhttp3.RequestBody;

/**
 * 上报请求体
 */
public class RealRequest {

    private static final Gson GSON = new Gson();

    /**
     * 一批事件连同配置的app名称、版本、渠道和设备，转为JSON后gzip
     */
    public static RequestBody buildRequestBody(List<Event> events) {
        Config config = ConfigManager.getInstance().getConfig();
        JsonObject batch = new JsonObject();
        batch.addProperty("appName", config.getAppName());
        batch.addProperty("appVersion", config.getAppVersion());
        batch.addProperty("channel", config.getChannel());
        batch.add("device", GSON.toJsonTree(config.getDevice()));
        batch.add("events", GSON.toJsonTree(events));
        // The gzipped bytes carry the JSON media type; OkHttpServiceImpl.postData adds the
        // matching gzip Content-Encoding header.
        return RequestBody.create(Constants.MEDIA_TYPE_JSON, Gzips.gzipContent(batch.toString()));
    }
}
