package com.sankuai.erp.print.access;

import com.sankuai.erp.print.bean.PrintJobBean;
import com.sankuai.erp.print.schedule.PrintJobCallback;
import com.sankuai.erp.print.schedule.PrintJobType;

/**
 * 底层打印机交互的接口
 * 1. 获取打印任务状态
 * 2. 添加打印任务
 */

public interface IAgentPrinter {

    /**
     * 初始化
     */
    void init();

    /**
     * 获取打印任务状态
     *
     * @param jobId 打印任务Id
     * @return 状态值
     */
    int getPrintJobStatus(String jobId);

    /**
     * 添加打印任务
     *
     * @param jobType      打印任务类型
     * @param printJobBean 打印任务信息类
     * @param callback     回调
     */
    void addJob(PrintJobType jobType, PrintJobBean printJobBean, PrintJobCallback callback);

    /**
     * 注册PrintJobCallback
     *
     * @param printJobCallback 回调
     */
    void registerPrintJobCallback(PrintJobCallback printJobCallback);

    /**
     * 更新address
     *
     * @param ip address Ip地址
     */
    boolean updateAddress(String ip);

    /**
     * 资源释放
     */
    void release();
}
