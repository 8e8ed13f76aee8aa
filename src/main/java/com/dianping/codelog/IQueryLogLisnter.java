/*
 * Callback that receives the queried log lines as one list.
 */
package com.dianping.codelog;

import java.util.List;

/**
 * queryLogs 的回调，日志按从新到旧排列。
 */
public interface IQueryLogLisnter {

    void queryLog(List<String> logs);
}
