/*
 * Receives the raw string payload of a subscribed action, such as status pushes.
 */
package com.sankuai.erp.print.support.socket;

public interface ReceiveMessageCallback {
    void onReceiveMessage(String message);
}
