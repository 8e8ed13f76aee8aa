/*
 * Listener for connect and disconnect events, registered through addConnectionCallback.
 */
package com.sankuai.erp.print.support.socket;

public interface ConnectionCallback {
    void onConnect();

    void onDisconnect();
}
