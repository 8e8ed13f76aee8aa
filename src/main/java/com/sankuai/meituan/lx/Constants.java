package com.sankuai.meituan.lx;

import okhttp3.MediaType;

/**
 * Constants
 */
public class Constants {

    /**
     * 上报的网关地址
     */
    public static final String REPORT_URL = "http://report.analytics.example/";

    /**
     * 离线服务器上报的网关地址
     */
    public static final String REPORT_URL_OFFLINE = "http://kpi.test.analytics.example/lxmock/";

    /**
     * 待上报消息队列长度
     */
    public static final int QUEUE_SIZE = 100;

    /**
     * 待上报消息队列为空时的休息间隔(ms)
     */
    public static final int SLEEP_TIME_WHEN_QUEUE_IS_EMPTY = 100;

    /**
     * 上报失败后的休息间隔(ms)
     */
    public static final int SLEEP_TIME_WHEN_ERROR_OCCUR = 30000;

    /**
     * 累积发生事件数阈值
     */
    public static final int REPORT_ACCUMULATOR = 50;

    /**
     * 上报间隔时间(ms)
     */
    public static final long REPORT_INTERVAL = 5000;

    /**
     * 上报重发次数
     */
    public static final int REPORT_TRY_TIMES = 2;

    /**
     * http请求media type
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=UTF-8");

    /**
     * 事件队列最大长度
     */
    public static final int MAX_LIST_SIZE = 50;

    /**
     * 会话有效期
     */
    public static final long SESSION_VALIDITY = 30 * 60 * 1000;
}
