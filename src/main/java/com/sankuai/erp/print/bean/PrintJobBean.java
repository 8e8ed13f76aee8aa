/*
 * Holds one print job's target device, payload, timing, status and priority, with Lombok
 * generating getters, setters, equals, hashCode and toString over all of these fields. Jobs sort
 * by priority through compareTo, and priority starts at the value of PrintJobPriority.DEFAULT.
 */
package com.sankuai.erp.print.bean;

import com.sankuai.erp.print.schedule.PrintJobPriority;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * 打印任务对象
 *
 */
@ToString
@Setter
@Getter
@EqualsAndHashCode
public class PrintJobBean implements Comparable<PrintJobBean> {

    /**
     * 打印任务Id
     */
    private String jobId;

    /**
     * 设备Id
     */
    private String deviceId;

    /**
     * 设备ip
     */
    private String ip;

    /**
     * 设备端口
     */
    private String puid;

    /**
     * 设备类型
     */
    private String agentPrinterType;

    /**
     * 任务类型
     */
    private int jobType;

    /**
     * 是否后厨消息
     */
    private boolean isBizz;

    /**
     * 是否开钱箱
     */
    private boolean isOpenBox;

    /**
     * 源数据
     */
    private String data;

    /**
     * 任务时间戳
     */
    private long timestamp;

    /**
     * 任务调度时间戳
     */
    private long scheduleTime;

    /**
     * 任务状态
     */
    private int status;

    /**
     * 打印时携带的业务信息
     */
    private String businessJson;

    /**
     * 优先级|级别
     */
    private int priority = PrintJobPriority.DEFAULT.getPriority();

    /**
     * 包名
     */
    private String packageName;

    /**
     * 单个设备的原始字节数组数据
     */
    private byte[] rawData;

    /**
     * 打印内容宽度
     */
    private int width;

    /**
     * Orders by ascending priority. For example, priority 3 against 5 returns -2, so this job
     * sorts first in a natural-order sort.
     */
    @Override
    public int compareTo(@NonNull PrintJobBean o) {
        // Passing null throws NullPointerException with the parameter name "o" as its message.
        if (o == null) {
            throw new NullPointerException("o");
        }
        return priority - o.priority;
    }
}
