/*
 * Drives a print service through a socket client on port 9103 of mAddress. init builds the client
 * and subscribes to print job status pushes, which become onSuccess or onError calls on
 * mPrintJobCallback. addJob sends a job without waiting, while getPrintJobStatus sends a query and
 * blocks up to three seconds for the reply. The initialized flag is set by init and cleared by
 * release, and until init has run both methods return early. updateAddress swaps the client for
 * one at the new address.
 */
package com.sankuai.erp.print.support.socket;

import com.google.gson.Gson;
import com.sankuai.data.request.RequestAddJobTO;
import com.sankuai.data.request.RequestQueryPrintjobStatusTO;
import com.sankuai.data.response.ResponsePrintJobStatusTO;
import com.sankuai.erp.print.access.AbstractAgentPrinter;
import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.schedule.PrintJobCallback;
import com.sankuai.erp.print.schedule.PrintJobStatus;
import com.sankuai.erp.print.schedule.PrintJobType;
import com.sankuai.erp.print.util.StringUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SocketAgentPrinter extends AbstractAgentPrinter {

    private static final String TAG = "SocketAgentPrinter";
    private static final int REQUEST_TIME_OUT = 3;
    private static final int SOCKET_PORT = 9103;
    private boolean initialized;
    private ISocketClient mSocketClient;

    private Gson mGson = new Gson();

    public SocketAgentPrinter(String ip, String deviceId) {
        super(ip, deviceId);
        // A null ip skips init, so initialized stays false and jobs are dropped until init runs,
        // for example through updateAddress.
        if (ip != null) {
            init();
        }
    }

    @Override
    public void init() {
        // Each call creates a fresh client, which connects in its constructor when mAddress is not
        // null.
        mSocketClient = new PrintSocketClient(mAddress, SOCKET_PORT);
        mSocketClient.subscribeAction(SocketActionEnum.PRINTJOB_STATUS_CHANGE.getAction(), new ReceiveMessageCallback() {
            @Override
            public void onReceiveMessage(String content) {
                if (content == null) {
                    return;
                }
                ResponsePrintJobStatusTO responsePrintJobStatusTO = mGson.fromJson(content, ResponsePrintJobStatusTO.class);
                PRTLog.i(TAG, "PRINTJOB_STATUS_CHANGE status: " + responsePrintJobStatusTO.getStatus());
                // The status is logged even when no job callback is set, and such pushes are then
                // dropped.
                if (mPrintJobCallback == null) {
                    return;
                }
                // isSuccess chooses between the two outcomes. Failures pass the service's error
                // code and message through unchanged.
                if (responsePrintJobStatusTO.isSuccess()) {
                    mPrintJobCallback.onSuccess(responsePrintJobStatusTO.getJobId());
                } else {
                    mPrintJobCallback.onError(responsePrintJobStatusTO.getJobId(), responsePrintJobStatusTO.getErrCode(), responsePrintJobStatusTO.getMsg());
                }
            }
        });
        initialized = true;
    }

    @Override
    public void addJob(PrintJobType type, PrintJobBean jobData, PrintJobCallback jobCallback) {
        if (!initialized) {
            return;
        }
        PRTLog.i(TAG, "addJob: " + jobData.getJobId());
        // The job type is sent as its numeric code. The outcome comes back later through the
        // status-change subscription, not through this call.
        RequestAddJobTO requestAddJobTO = RequestBeanGenerator.generateAddJobTO(type.getCode(), jobData);
        mSocketClient.sendMessage(SocketActionEnum.ADD_PRINT_JOB.getAction(), mGson.toJson(requestAddJobTO));
    }

    @Override
    public int getPrintJobStatus(String jobId) {
        if (!initialized) {
            return PrintJobStatus.INIT.getCode();
        }
        int status = PrintJobStatus.INIT.getCode();
        RequestQueryPrintjobStatusTO to = RequestBeanGenerator.generateQueryPrintjobStatusTO(jobId);
        final Response<Integer> response = new Response<>();
        // The caller takes this lock before sending. If the reply arrives on another thread, its
        // signal waits until await has released the lock, so it cannot fire before the wait
        // begins.
        final ReentrantLock lock = new ReentrantLock(true);
        final Condition hasResponsed = lock.newCondition();
        try {
            lock.lockInterruptibly();
            UUIDResponseCallback<Integer> callback = new UUIDResponseCallback<Integer>() {
                @Override
                public void onResponse(Response<Integer> content) {
                    // The reply is copied into the final local because the anonymous class cannot
                    // reassign it.
                    response.copyFrom(content);
                    try {
                        lock.lockInterruptibly();
                        hasResponsed.signal();
                    } catch (InterruptedException e) {
                        PRTLog.e(TAG, "getPrintJobStatus:onResponse interrupted exception", e);
                    } finally {
                        // the lock is not held when lockInterruptibly was interrupted
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }

                }
            };
            mSocketClient.sendMessageWithResponse(SocketActionEnum.QUERY_PRINTJOB_STATUS.getAction(), mGson.toJson(to), callback);
            // Waits at most 3 seconds. The boolean result is ignored, and a timeout shows up as an
            // unset action on response.
            hasResponsed.await(REQUEST_TIME_OUT, TimeUnit.SECONDS);
            // Removes the reply event named by this UUID after the wait, whether or not a reply
            // came.
            mSocketClient.cancelResponse(callback.getUuid());

        } catch (InterruptedException e) {
            PRTLog.e(TAG, "getPrintJobStatus interrupted exception", e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        // On timeout the action stays at the int default 0, which differs from code 12, so status
        // keeps the INIT code. A reply sets action 12, and its parsed status is used.
        if (response.getAction() == SocketActionEnum.QUERY_PRINTJOB_STATUS.getAction()) {
            status = response.getContent();
        }
        // Only statuses other than INIT are logged, so timeouts stay quiet.
        if (status != PrintJobStatus.INIT.getCode()) {
            PRTLog.i(TAG, "getPrintJobStatus status: " + status);
        }
        return status;
    }

    @Override
    public boolean updateAddress(String addr) {
        PRTLog.i(TAG, "update address ip: " + addr + " deviceId: " + mDeviceId);
        // An unchanged address returns false and keeps the current client.
        if (StringUtils.safeEquals(addr, mAddress)) {
            return false;
        }
        if (mSocketClient != null) {
            // Disconnects the old client before init replaces it with one for the new address. The
            // registered callback stays, so status pushes keep reaching it.
            mSocketClient.disConnect();
        }
        mAddress = addr;
        init();
        return true;
    }

    @Override
    public void release() {
        // After release, addJob does nothing and getPrintJobStatus returns the INIT code until
        // init runs again.
        super.release();
        if (mSocketClient != null) {
            mSocketClient.disConnect();
        }
        mSocketClient = null;
        initialized = false;
    }

}
