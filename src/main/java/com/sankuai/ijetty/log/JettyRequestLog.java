/*
 * Jetty request log that writes one info line per request through log4j.
 */
package com.sankuai.ijetty.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * 把每个请求写到 log4j：来源地址、方法、URI、状态码、长度，可选耗时
 */
public class JettyRequestLog extends AbstractLifeCycle implements RequestLog {
    private static final Logger logger = LogManager.getLogger(JettyRequestLog.class);

    /**
     * False by default, so each line ends at the content count.
     */
    private boolean logLatency;

    public void setLogLatency(boolean logLatency) {
        this.logLatency = logLatency;
    }

    @Override
    public void log(Request request, Response response) {
        StringBuilder line = new StringBuilder();
        // Fields are space separated, for example "remote GET /index 200 512".
        line.append(request.getRemoteAddr()).append(' ').append(request.getMethod()).append(' ')
                .append(request.getUri()).append(' ').append(response.getStatus()).append(' ')
                .append(response.getContentCount());
        if (logLatency) {
            // Latency is the current time minus the request's timestamp, so a request stamped at
            // 1000 and logged at 1035 gets " 35ms" appended.
            line.append(' ').append(System.currentTimeMillis() - request.getTimeStamp()).append("ms");
        }
        logger.info(line.toString());
    }
}
