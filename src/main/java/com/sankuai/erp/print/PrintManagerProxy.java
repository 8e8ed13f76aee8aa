/*
 * Singleton wrapper around the PrintManager singleton with the same IPrintService calls.
 * addPrintJob and deletePrintJob catch PrintRuntimeException and rethrow it as the checked
 * PrintScheduleException; every other call goes through unchanged. release nulls the delegate, so
 * after release init must be called before any other method.
 */
package com.sankuai.erp.print;

import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.exception.PrintRuntimeException;
import com.sankuai.erp.print.exception.PrintScheduleException;
import com.sankuai.erp.print.log.ILogger;
import com.sankuai.erp.print.schedule.JobDeleteStrategy;
import com.sankuai.erp.print.schedule.PrintJobStatusListener;

import java.util.List;

/**
 * 在SDK内部维护一份PrintManager的代理
 * 将PrintRuntimeException转换为PrintScheduleException
 */

public class PrintManagerProxy implements IPrintService {

    private static volatile PrintManagerProxy sInstance;

    private PrintManager mPrintManager;

    private PrintManagerProxy() {
        // The delegate is taken at construction, but PrintManager still needs init before jobs can
        // be added or deleted.
        mPrintManager = PrintManager.getInstance();
    }

    public static PrintManagerProxy getInstance() {
        if (sInstance == null) {
            synchronized (PrintManagerProxy.class) {
                if (sInstance == null) {
                    sInstance = new PrintManagerProxy();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void init() {
        // release drops the delegate, so init takes it again.
        mPrintManager = PrintManager.getInstance();
        mPrintManager.init();
    }

    @Override
    public void release() {
        // The delegate is released first and only then dropped, so its job manager, callbacks and
        // devices are cleared.
        mPrintManager.release();
        mPrintManager = null;
    }

    @Override
    public boolean setScheduleSize(int scheduleSize) {
        return mPrintManager.setScheduleSize(scheduleSize);
    }

    @Override
    public void setJobDeleteStrategy(JobDeleteStrategy jobDeleteStrategy) {
        mPrintManager.setJobDeleteStrategy(jobDeleteStrategy);
    }

    @Override
    public void setLogger(ILogger logger) {
        mPrintManager.setLogger(logger);
    }

    @Override
    public void addPrintJob(List<PrintJobBean> printJobs) throws PrintScheduleException {
        try {
            mPrintManager.addPrintJob(printJobs);
        } catch (PrintRuntimeException e) {
            // The runtime exception is kept as the cause. Other unchecked exceptions pass through
            // without being wrapped.
            throw new PrintScheduleException(e);
        }
    }

    @Override
    public void setPrintJobStatusListener(PrintJobStatusListener printJobStatusListener) {
        mPrintManager.setPrintJobStatusListener(printJobStatusListener);
    }

    @Override
    public void deletePrintJob(String deviceId, String puid, List<String> printJobs) throws PrintScheduleException {
        try {
            mPrintManager.deletePrintJob(deviceId, puid, printJobs);
        } catch (PrintRuntimeException e) {
            throw new PrintScheduleException(e);
        }
    }

    @Override
    public void setAgentPrinterIp(String deviceId, String ip) {
        mPrintManager.setAgentPrinterIp(deviceId, ip);
    }
}
