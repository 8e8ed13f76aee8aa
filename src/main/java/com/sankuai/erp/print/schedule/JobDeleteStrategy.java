package com.sankuai.erp.print.schedule;

/**
 * 打印任务缓存删除策略接口
 *
 */
public interface JobDeleteStrategy {
    /**
     * 开启打印任务缓存删除策略
     */
    void startDeleteAlgorithm();

    /**
     * 停止打印任务缓存删除策略
     */
    void stopDeleteAlgorithm();
}
