/*
 * Receives a typed reply to a request sent with sendMessageWithResponse.
 */
package com.sankuai.erp.print.support.socket;

public interface ResponseCallback<T> {
    void onResponse(Response<T> content);
}
