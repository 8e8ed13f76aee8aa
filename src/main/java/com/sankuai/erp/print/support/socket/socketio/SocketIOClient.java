/*
 * Wraps a Socket.IO client socket that exchanges JSON-encoded SocketMessage objects on the
 * "message" event. init must run first: it builds the socket, the Gson instance and the callback
 * map, and installs listeners that pass connect and disconnect events to the ConnectionCallback
 * and route incoming messages through handleMessage to callbacks registered per action.
 * sendMessage either sends a message tagged with a fresh random UUID, or, given a
 * UUIDResponseCallback, waits once for a reply on an event named by that callback's UUID.
 * disConnect removes every listener and subscription before disconnecting.
 */
package com.sankuai.erp.print.support.socket.socketio;

import com.google.gson.Gson;
import com.sankuai.data.SocketMessage;
import com.sankuai.erp.print.PrintConstants;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.support.socket.ConnectionCallback;
import com.sankuai.erp.print.support.socket.ReceiveMessageCallback;
import com.sankuai.erp.print.support.socket.Response;
import com.sankuai.erp.print.support.socket.SocketActionEnum;
import com.sankuai.erp.print.support.socket.UUIDResponseCallback;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SocketIOClient {
    private static final String TAG = "SocketIOClient";
    private Gson mGson;
    private Socket mSocket;
    /**
     * Keyed by the integer action; a second subscribeAction for the same action replaces the
     * first, and as a ConcurrentHashMap it rejects a null callback.
     */
    private Map<Integer, ReceiveMessageCallback> mReceiveMessageCallbacks;
    /**
     * Read by the connect and disconnect listeners when the event fires, so setConnectionCallback
     * works whether it is called before or after init.
     */
    private ConnectionCallback mConnectionCallback;

    public SocketIOClient() {

    }

    /**
     * Each call replaces the Gson, the callback map and the socket, dropping earlier
     * subscriptions. If the URI cannot be parsed, the method returns after resetting Gson and the
     * map, leaving mSocket as it was, so connect and sendMessage stay no-ops when it was null.
     */
    public synchronized void init(String uri) {
        mGson = new Gson();
        mReceiveMessageCallbacks = new ConcurrentHashMap<>();
        try {
            PRTLog.i(TAG, "socketio connect to url: " + uri);
            mSocket = IO.socket(uri);
        } catch (URISyntaxException e) {
            PRTLog.e(TAG, "socketio init error", e);
            return;
        }
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                PRTLog.i(TAG, "socket onConnect");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnect();
                }
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                PRTLog.i(TAG, "socket onDisConnect");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onDisconnect();
                }
            }
        }).on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only the first argument is used; its toString() text is parsed as a
                // SocketMessage JSON document.
                if (args != null && args.length >= 1) {
                    Object o = args[0];
                    SocketMessage socketMessage = mGson.fromJson(o.toString(), SocketMessage.class);
                    handleMessage(socketMessage);
                }
            }
        });

    }

    /**
     * Only starts the connection; success is reported later through the connect listener installed
     * by init.
     */
    public void connect() {
        if (mSocket == null) {
            return;
        }
        mSocket.connect();
    }

    public void disConnect() {
        if (mSocket == null) {
            return;
        }
        // off() with no argument clears every listener, including the connect, disconnect and
        // message listeners from init and any pending reply listeners, so a later connect() alone
        // delivers no events until init runs again.
        mSocket.off();
        mReceiveMessageCallbacks.clear();
        mSocket.disconnect();
    }

    /**
     * Sends without waiting for a reply: a new random UUID tags the message. When the socket is
     * missing or not connected, the message is dropped without notice.
     */
    public void sendMessage(int action, String content) {
        if (!isSocketValid()) {
            return;
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setAction(action);
        socketMessage.setContent(content);
        socketMessage.setUuid(UUID.randomUUID().toString());
        socketMessage.setSdkVersion(PrintConstants.SCHEDULE_VERSION);
        String sendMessage = mGson.toJson(socketMessage);
        mSocket.emit("message", sendMessage);
    }

    public void sendMessage(final int action, String content, final UUIDResponseCallback<String> responseCallback) {
        // If the socket is not connected, the callback is never invoked and no listener is
        // registered.
        if (!isSocketValid()) {
            return;
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setAction(action);
        socketMessage.setContent(content);
        // The reply comes back as an event named by this UUID, so the caller supplies it through
        // the callback to pair request and response.
        socketMessage.setUuid(responseCallback.getUuid());
        socketMessage.setSdkVersion(PrintConstants.SCHEDULE_VERSION);
        String sendMessage = mGson.toJson(socketMessage);
        // Registered before emit, so a fast reply cannot arrive before the listener exists; once()
        // detaches it after the first reply, and removeEvent(uuid) drops it if no reply comes.
        mSocket.once(responseCallback.getUuid(), new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args != null && args.length >= 1) {
                    Object o = args[0];
                    SocketMessage socketMessage = mGson.fromJson(o.toString(), SocketMessage.class);
                    // Only action and content are copied into the Response; the reply's UUID and
                    // SDK version are not passed on.
                    Response<String> response = new Response<>();
                    response.setAction(socketMessage.getAction());
                    response.setContent(socketMessage.getContent());
                    responseCallback.onResponse(response);
                }
            }
        });
        mSocket.emit("message", sendMessage);
    }

    /**
     * Requires init to have run, since the map is created there.
     */
    public void subscribeAction(int action, ReceiveMessageCallback messageCallback) {
        mReceiveMessageCallbacks.put(action, messageCallback);
    }

    /**
     * Removes any listener registered under this event name, such as a pending reply listener from
     * the callback form of sendMessage; requires a socket from init.
     */
    public void removeEvent(String uuid) {
        mSocket.off(uuid);
    }

    public void setConnectionCallback(ConnectionCallback mCallback) {
        this.mConnectionCallback = mCallback;
    }

    @SuppressWarnings("unchecked")
    private void handleMessage(SocketMessage message) {
        // Only printer status and print job status changes reach subscribers, looked up by the
        // enum's own action value; every other action is ignored.
        SocketActionEnum socketActionEnum = SocketActionEnum.fromAction(message.getAction());
        switch (socketActionEnum) {
            case PRINTER_STATUS_CHANGE:
            case PRINTJOB_STATUS_CHANGE: {
                ReceiveMessageCallback messageCallback = mReceiveMessageCallbacks.get(socketActionEnum.getAction());
                if (messageCallback != null) {
                    messageCallback.onReceiveMessage(message.getContent());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only when init produced a socket and that socket reports itself connected.
     */
    private boolean isSocketValid() {
        if (mSocket == null || !mSocket.connected()) {
            return false;
        }
        return true;
    }
}
