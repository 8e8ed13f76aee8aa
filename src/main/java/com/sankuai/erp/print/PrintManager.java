/*
 * Singleton facade that hands scheduling work to a PrintJobManager and makes sure an agent printer
 * exists for each job's printer. addPrintJob drops jobs whose puid is empty, looks up or creates
 * the agent printer for the job's type and device, asks the job manager to check the schedule
 * entity for type, device and puid, and then passes the filtered list on. A new agent printer gets
 * one fan-out callback that forwards every result to the PrintJobCallback list. init must run
 * before setJobDeleteStrategy, addPrintJob, setPrintJobStatusListener or deletePrintJob, because
 * those use mPrintJobManager directly and release sets it to null.
 */
package com.sankuai.erp.print;

import android.text.TextUtils;

import com.sankuai.erp.print.access.AbstractAgentPrinter;
import com.sankuai.erp.print.access.AgentPrinterFactory;
import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.context.PrintContext;
import com.sankuai.erp.print.log.ILogger;
import com.sankuai.erp.print.log.PRTLog;
import com.sankuai.erp.print.schedule.JobDeleteStrategy;
import com.sankuai.erp.print.schedule.PrintJobCallback;
import com.sankuai.erp.print.schedule.PrintJobManager;
import com.sankuai.erp.print.schedule.PrintJobStatusListener;
import com.sankuai.erp.print.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PrintManager
 */

public class PrintManager implements IPrintService {

    private static final String TAG = "PrintManager";

    /**
     * volatile makes the double-checked locking in getInstance work, so another thread never sees
     * a half-built instance.
     */
    private static volatile PrintManager sInstance;

    private PrintJobManager mPrintJobManager;

    /**
     * A copy-on-write list lets agent printers fire results while callbacks are being registered;
     * each loop walks a snapshot of the list.
     */
    private List<PrintJobCallback> mPrintJobCallbacks = new CopyOnWriteArrayList<>();

    private Map<String, String> mDevices = new ConcurrentHashMap<String, String>();

    private PrintManager() {
    }

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    public static PrintManager getInstance() {
        if (sInstance == null) {
            synchronized (PrintManager.class) {
                if (sInstance == null) {
                    sInstance = new PrintManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void init() {
        // A fresh job manager is built on every init, so after release the service needs init
        // again before jobs can be added.
        mPrintJobManager = new PrintJobManager();
        mPrintJobManager.init();

        PRTLog.i(TAG, "Print Schedule SDK init done, version: " + PrintConstants.SCHEDULE_VERSION);
    }

    @Override
    public void release() {
        // Each member is only cleaned up if present, so release is harmless when init never ran.
        if (mPrintJobManager != null) {
            mPrintJobManager.release();
            mPrintJobManager = null;
        }
        if (mPrintJobCallbacks != null) {
            mPrintJobCallbacks.clear();
        }
        if (mDevices != null) {
            mDevices.clear();
        }
    }

    @Override
    public boolean setScheduleSize(int scheduleSize) {
        PRTLog.i(TAG, "LS set schedule size: " + scheduleSize);
        // Schedule size lives in PrintContext, not in the job manager, so this works before init;
        // the boolean comes straight from PrintContext.
        return PrintContext.getInstance().setScheduleSize(scheduleSize);
    }

    @Override
    public void setJobDeleteStrategy(JobDeleteStrategy jobDeleteStrategy) {
        mPrintJobManager.setJobDeleteStrategy(jobDeleteStrategy);
    }

    @Override
    public void setLogger(ILogger logger) {
        PRTLog.setLogger(logger);
    }

    @Override
    public void addPrintJob(List<PrintJobBean> printJobs) {
        // A null or empty list returns at once, without touching the job manager.
        if (printJobs == null || printJobs.isEmpty()) {
            PRTLog.i(TAG, "print jobs is null");
            return;
        }
        // check may remove jobs, so this logged size can be larger than the count passed to the
        // job manager.
        PRTLog.i(TAG, "LS add print jobs size:" + printJobs.size());

        // 检查
        check(printJobs);

        // 添加任务
        mPrintJobManager.addPrintJob(printJobs);
    }

    /**
     * 注册PrintJobCallback
     *
     * @param callback PrintJobCallback
     */
    public void registerPrintJobCallback(PrintJobCallback callback) {
        // Duplicates are not filtered, so a callback registered twice is notified twice for each
        // result.
        mPrintJobCallbacks.add(callback);
    }

    @Override
    public void setPrintJobStatusListener(PrintJobStatusListener printJobStatusListener) {
        mPrintJobManager.setPrintJobStatusListener(printJobStatusListener);
    }

    @Override
    public void deletePrintJob(String deviceId, String puid, List<String> printJobs) {
        // A PrintRuntimeException thrown here reaches the caller unwrapped; PrintManagerProxy
        // converts it to the checked exception.
        mPrintJobManager.deletePrintJob(deviceId, puid, printJobs);
    }

    @Override
    public void setAgentPrinterIp(String deviceId, String ip) {
        PRTLog.i(TAG, "LS set agent printer Ip, deviceId:" + deviceId + " ip:" + ip);
        updatePrintSdkAddress(deviceId, ip);
    }

    private void updatePrintSdkAddress(String deviceId, String ip) {
        // Only the socket printer cached for this device is looked up; if none has been created
        // yet, the new IP is logged and then dropped.
        AbstractAgentPrinter agentPrinter = AgentPrinterFactory.getInstance()
                .getAgentPrinter(PrintConstants.AGENT_PRINTER_TYPE_SOCKET, deviceId);

        if (agentPrinter != null) {
            agentPrinter.updateAddress(ip);
        }
    }


    /**
     * 调用print manager，先返回AbstractAgentPrinter实例
     */
    private AbstractAgentPrinter checkAgentPrinter(String agentPrinterType, String deviceId, String ip) {
        // 先查看缓存中查找AgentPrinter, 如果没有，再创建一个新的AgentPrinter
        AbstractAgentPrinter agentPrinter = AgentPrinterFactory.getInstance()
                .getAgentPrinter(agentPrinterType, deviceId);
        // A cached printer keeps its current address. It takes the job's ip only when its address
        // is empty and the ip is not, so use setAgentPrinterIp to change an address that is
        // already set.
        if (agentPrinter != null) {
            // IP 没有设置的时候，重新设置一下IP
            if (StringUtils.isEmpty(agentPrinter.getAddress()) && !StringUtils.isEmpty(ip)) {
                agentPrinter.updateAddress(ip);
            }
            return agentPrinter;
        } else {
            // If creation fails, a PrintRuntimeException escapes from check and stops addPrintJob
            // before any job is queued.
            agentPrinter = AgentPrinterFactory.getInstance().createAgentPrinter(agentPrinterType, deviceId, ip);
            // 注册PrintAgentCallback
            agentPrinter.registerPrintJobCallback(new PrintJobCallback() {
                @Override
                public void onSuccess(String jobId) {
                    // mPrintJobCallbacks is read when the result arrives, so callbacks registered
                    // after this printer was created are also notified.
                    for (PrintJobCallback printJobCallback : mPrintJobCallbacks) {
                        printJobCallback.onSuccess(jobId);
                    }
                }

                @Override
                public void onError(String jobId, int code, String error) {
                    for (PrintJobCallback printJobCallback : mPrintJobCallbacks) {
                        printJobCallback.onError(jobId, code, error);
                    }
                }
            });
            return agentPrinter;
        }
    }

    /**
     * The caller's list is changed in place and must support iterator removal. For example, with
     * three jobs where the second has an empty puid, two jobs stay in the list and go on to the
     * job manager.
     */
    private void check(List<PrintJobBean> printJobs) {
        Iterator<PrintJobBean> iterator = printJobs.iterator();
        while (iterator.hasNext()) {
            PrintJobBean printJob = iterator.next();
            // 打印任务空的时候，处理
            if (TextUtils.isEmpty(printJob.getPuid())) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                iterator.remove();
                continue;
            }
            // 检查AgentPrinterFactory中是否存在AgentPrinter, 如果没有，保存一份，如果存在的话不做任何处理
            checkAgentPrinter(printJob.getAgentPrinterType(), printJob.getDeviceId(), printJob.getIp());

            mPrintJobManager.checkScheduleEntity(printJob.getAgentPrinterType(), printJob.getDeviceId(), printJob.getPuid());
        }
    }
}
