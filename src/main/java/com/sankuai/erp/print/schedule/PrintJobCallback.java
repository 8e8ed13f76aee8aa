package com.sankuai.erp.print.schedule;

/**
 * 打印任务完成状态回调
 *
 */
public interface PrintJobCallback {
    /**
     * 打印任务打印成功
     *
     * @param jobId: 打印任务id
     */
    void onSuccess(String jobId);

    /**
     * 打印任务打印失败
     *
     * @param jobId:      打印任务id
     * @param errorCode:  失败错误码
     * @param errorReason: 失败错误原因
     */
    void onError(String jobId, int errorCode, String errorReason);
}
