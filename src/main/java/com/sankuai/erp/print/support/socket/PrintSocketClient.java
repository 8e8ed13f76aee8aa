/*
 * Wraps a SocketIOClient for the print service: connect turns an IP and port into an HTTP URL, and
 * plain sends, subscriptions and event removal pass straight through to it. Replies to
 * sendMessageWithResponse arrive as raw strings and are routed by action code through
 * handleResponse. Only the print job status query is parsed into a typed Response before the
 * caller's callback runs.
 */
package com.sankuai.erp.print.support.socket;

import com.google.gson.Gson;
import com.sankuai.data.response.ResponsePrintJobStatusTO;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.support.socket.socketio.SocketIOClient;

import okhttp3.HttpUrl;

class PrintSocketClient implements ISocketClient {

    private static final String TAG = "PrintSocketClient";
    private Gson mGson = new Gson();
    private SocketIOClient mSocketClient = new SocketIOClient();


    /**
     * A null ip leaves the client unconnected until connect is called.
     */
    PrintSocketClient(String ip, int port) {
        if (ip != null) {
            connect(ip, port);
        }
    }

    @Override
    public void connect(String ip, int port) {
        PRTLog.i(TAG, "connect to server ip: " + ip);
        HttpUrl url = new HttpUrl.Builder()
                .scheme("http")
                .host(ip)
                .port(port)
                .build();
        mSocketClient.init(url.toString());
        mSocketClient.connect();
    }

    @Override
    public void disConnect() {
        if (mSocketClient != null) {
            mSocketClient.disConnect();
        }
    }

    @Override
    public <T> void sendMessageWithResponse(final int action, String content, final UUIDResponseCallback<T> callback) {
        PRTLog.i(TAG, "sendMessage: " + action);
        // The adapter receives the raw string reply, and the caller's typed callback is reached
        // only through handleResponse.
        mSocketClient.sendMessage(action, content, new UUIDResponseCallback<String>() {

            // The reply event is named by the caller's UUID, so cancelResponse(callback.getUuid())
            // removes it.
            @Override
            public String getUuid() {
                return callback.getUuid();
            }

            @Override
            public void onResponse(Response<String> content) {
                handleResponse(action, content.getContent(), callback);
            }
        });
    }

    @Override
    public void sendMessage(int action, String content) {
        PRTLog.i(TAG, "sendMessage: " + action);
        mSocketClient.sendMessage(action, content);
    }

    @Override
    public void subscribeAction(int action, ReceiveMessageCallback callback) {
        mSocketClient.subscribeAction(action, callback);
    }

    @Override
    public void cancelResponse(String uuid) {
        mSocketClient.removeEvent(uuid);
    }

    @Override
    public void addConnectionCallback(ConnectionCallback callback) {
        mSocketClient.setConnectionCallback(callback);
    }

    private <T> void handleResponse(int action, String content, ResponseCallback<T> callback) {
        SocketActionEnum sae = SocketActionEnum.fromAction(action);
        // Unknown codes map to HEART_BEAT in fromAction and fall into the default branch, where
        // the caller's callback is never invoked.
        switch (sae) {
            case QUERY_PRINTJOB_STATUS:
                handleGetPrintJobStatusResponse(action, content, callback);
                break;
            default:
                PRTLog.i(TAG, "Handle socket response default, do nothing.");
                break;
        }
    }

    private <T> void handleGetPrintJobStatusResponse(int action, String content, ResponseCallback<T> callback) {
        // The Response carries the request's own action code, which SocketAgentPrinter compares to
        // tell a reply from a timeout. The Integer response is cast to the caller's type
        // parameter, so callers must ask for Integer.
        Response<Integer> response = new Response<>();
        response.setAction(action);
        ResponsePrintJobStatusTO responsePrintJobStatusTO = mGson.fromJson(content, ResponsePrintJobStatusTO.class);
        response.setContent(responsePrintJobStatusTO.getStatus());
        callback.onResponse((Response<T>) response);
    }
}
