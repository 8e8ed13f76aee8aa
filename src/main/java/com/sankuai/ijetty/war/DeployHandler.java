/*
 * Serves deploy commands that arrive as Messages through a Messenger. handleMessage dispatches on
 * msg.what to one method per command. Each method calls DeployManager and writes RESULT_SUCCESS or
 * RESULT_FAILED into the reply's arg1, and the reply is sent back to msg.replyTo. All work runs on
 * this Handler's thread, so a clear-home command blocks later messages until the reset finishes.
 */
package com.sankuai.ijetty.war;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.util.L;

/**
 * 接受并处理发布相关的命令
 */
public class DeployHandler extends Handler {
    private static final int RESULT_FAILED = 21;
    private static final int RESULT_SUCCESS = 20;

    private static final int COMMAND_CLEAR_HOME = 10;

    private static final int COMMAND_RESTART = 11;

    private static final int COMMAND_START = 12;

    private static final int COMMAND_STOP = 13;

    private Messenger mClientMessenger;

    @Override
    public void handleMessage(Message msg) {
        // Message.obtain(msg) copies the incoming fields, so for an unknown command the reply
        // still goes out, carrying the caller's own arg1 rather than a result code.
        Message reply = Message.obtain(msg);
        reply.what = msg.what;
        mClientMessenger = msg.replyTo;
        L.d("clientMessenger:" + msg.replyTo);

        try {
            switch (msg.what) {
                case COMMAND_CLEAR_HOME:
                    handleClearHomeCommand(msg, reply);
                    break;
                case COMMAND_RESTART:
                    handleRestartCommand(msg, reply);
                    break;
                case COMMAND_START:
                    handleStartCommand(msg, reply);
                    break;
                case COMMAND_STOP:
                    handleStopCommand(msg, reply);
                    break;
                default:
                    break;
            }
            // A client that sets no replyTo gets no answer, and a failed send is only logged.
            if (mClientMessenger != null) {
                mClientMessenger.send(reply);
            }
        } catch (RemoteException e) {
            L.e("deploy remote exception", e);
        }


    }

    private void handleStopCommand(Message msg, Message reply) throws RemoteException {
        try {
            DeployManager.stopJettyService(IJettyApplication.application);
            reply.arg1 = RESULT_SUCCESS;
        } catch (Exception e) {
            reply.arg1 = RESULT_FAILED;
            L.e("stop command failed ", e);
        }
    }

    private void handleStartCommand(Message msg, Message reply) throws RemoteException {
        try {
            DeployManager.startJettyService(IJettyApplication.application);
            reply.arg1 = RESULT_SUCCESS;
        } catch (Exception e) {
            reply.arg1 = RESULT_FAILED;
            L.e("start command failed ", e);
        }
    }

    /**
     * Stop runs first; if it throws, start is skipped and the reply reports failure.
     */
    private void handleRestartCommand(Message msg, Message reply) throws RemoteException {
        try {
            DeployManager.stopJettyService(IJettyApplication.application);
            DeployManager.startJettyService(IJettyApplication.application);
            reply.arg1 = RESULT_SUCCESS;
        } catch (Exception e) {
            reply.arg1 = RESULT_FAILED;
            L.e("restart command failed ", e);
        }
    }

    /**
     * Each command method catches every exception itself, so no RemoteException from these methods
     * ever reaches handleMessage.
     */
    private void handleClearHomeCommand(Message msg, Message reply) throws RemoteException {
        try {
            DeployManager.resetHome();
            reply.arg1 = RESULT_SUCCESS;
        } catch (Exception e) {
            reply.arg1 = RESULT_FAILED;
            L.e("clear home command failed ", e);
        }
    }
}
