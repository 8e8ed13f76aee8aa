package com.sankuai.erp.print;

import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.exception.PrintScheduleException;
import com.sankuai.erp.print.log.ILogger;
import com.sankuai.erp.print.schedule.JobDeleteStrategy;
import com.sankuai.erp.print.schedule.PrintJobStatusListener;

import java.util.List;

/**
 * 打印服务接口
 */

/* package*/ interface IPrintService {

    /**
     * 初始化
     */
    void init();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置调度大小
     *
     * @param scheduleSize 调度大小
     * @return true: 成功 false: 失败
     */
    boolean setScheduleSize(int scheduleSize);

    /**
     * 设置JobDeleteStrategy
     *
     * @param jobDeleteStrategy 自定义策略
     */
    void setJobDeleteStrategy(JobDeleteStrategy jobDeleteStrategy);

    /**
     * 设置日志
     *
     * @param logger 日志
     */
    void setLogger(ILogger logger);

    /**
     * 添加打印任务
     *
     * @param printJobs 打印任务列表
     * @throws PrintScheduleException 业务异常
     */
    void addPrintJob(List<PrintJobBean> printJobs) throws PrintScheduleException;

    /**
     * 设置打印任务结果监听器
     *
     * @param printJobStatusListener 打印任务结果监听器callback
     */
    void setPrintJobStatusListener(PrintJobStatusListener printJobStatusListener);

    /**
     * 删除打印任务
     *
     * @param deviceId         设备识别号
     * @param puid             商户id
     * @param printJobs        打印任务Id list
     * @throws PrintScheduleException 业务异常
     */
    void deletePrintJob(String deviceId, String puid, List<String> printJobs) throws PrintScheduleException;

    /**
     * 设置IP地址，给底层SDK使用
     *
     * @param deviceId 设备识别号
     * @param newIp    新IP地址
     */
    void setAgentPrinterIp(String deviceId, String newIp);
}
