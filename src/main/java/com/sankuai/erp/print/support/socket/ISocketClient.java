package com.sankuai.erp.print.support.socket;

/**
 * Socket transport for the agent printer. Every message carries an integer action code from
 * SocketActionEnum. A pending reply can be cancelled through its callback's UUID.
 */
interface ISocketClient {

    /**
     * 连接
     * @param ip ip
     * @param port 端口号
     *
     */
    void connect(String ip, int port);

    /**
     * 断开连接
     */
    void disConnect();

    /**
     * 订阅action
     * @param action action
     * @param callback callback
     */
    void subscribeAction(int action, ReceiveMessageCallback callback);

    /**
     * 设置链接回调
     * @param callback ConnectionCallback
     */
    void addConnectionCallback(ConnectionCallback callback);

    /**
     * 取消getResponse订阅
     * @param uuid uuid
     */
    void cancelResponse(String uuid);

    /**
     * 发送message 并添加订阅
     * @param action action
     * @param content 内容
     * @param callback callback
     */
    <T> void sendMessageWithResponse(int action, String content, UUIDResponseCallback<T> callback);

    /**
     * 发送message
     * @param action action
     * @param content content
     */
    void sendMessage(int action, String content);
}
