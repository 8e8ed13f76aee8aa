/*
 * Announces POS login and logout as broadcasts: each overload ends in sendMsg, which sends an
 * intent with the fixed action, a type of 1 for login or 2 for logout, and an optional message
 * that the one-argument forms leave null.
 */
package com.sankuai.ijetty;

import android.content.Context;
import android.content.Intent;

/**
 * 消息发送辅助类
 * 用于与cashier软件,jetty:通信
 */
public class JettyMsgSender {

    private static final String ACTION = "com.sankuai.erp.cashier.messenger"; // pos系统，发送的广播（登录/登出）
    private static final String KEY_TYPE = "key_type"; // 消息类型
    private static final String KEY_MSG = "key_msg"; // 消息字符串

    private static final int TYPE_LOGIN = 1;
    private static final int TYPE_LOGOUT = 2;

    /**
     * 发送登出消息
     */
    public static void sendLogout(Context context) {
        sendLogout(context, null);
    }

    /**
     * 发送登陆消息
     */
    public static void sendLogin(Context context) {
        sendLogin(context, null);
    }

    /**
     * 发送登出消息
     */
    public static void sendLogout(Context context, String msg) {
        sendMsg(context, TYPE_LOGOUT, msg);
    }

    /**
     * 发送登陆消息
     */
    public static void sendLogin(Context context, String msg) {
        sendMsg(context, TYPE_LOGIN, msg);
    }

    /**
     * 发送广播
     */
    public static void sendMsg(Context context, int type, String msg) {
        // The intent names only an action, so every receiver registered for that action gets the
        // broadcast; key_msg is put even when null.
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_MSG, msg);
        context.sendBroadcast(intent);
    }
}
