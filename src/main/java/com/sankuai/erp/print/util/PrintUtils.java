/*
 * Stateless helpers for print jobs: joining two strings into a key, removing jobs by age, and
 * making compact UUIDs.
 */
package com.sankuai.erp.print.util;

import com.sankuai.erp.print.bean.PrintJobBean;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PrintUtils {

    /**
     * Joins two parts with a colon and writes null parts as "null": ("a", null) gives "a:null".
     */
    public static String jointString(String part1, String part2) {
        return (part1 == null ? "null" : part1) + ":" + (part2 == null ? "null" : part2);
    }

    /**
     * Works in place: expired jobs are removed from the passed list, and that same list is
     * returned. Ages are in milliseconds against System.currentTimeMillis(); with maxAge 60000, a
     * job stamped 90000 ms ago is removed, and one exactly 60000 ms old stays.
     */
    public static List<PrintJobBean> filterPrintJobByTimeStamp(List<PrintJobBean> printJobs, long maxAge) {
        // 过期时间不大于 0 或者 printJobs 为空时，直接返回空
        if (maxAge <= 0 || printJobs == null) {
            return null;
        }

        Iterator<PrintJobBean> iterator = printJobs.iterator();
        while (iterator.hasNext()) {
            PrintJobBean printJobBean = iterator.next();
            long life = System.currentTimeMillis() - printJobBean.getTimestamp();
            // 过期则删除
            if (life > maxAge) {
                iterator.remove();
            }
        }
        return printJobs;
    }

    public static String getUUID() {
        // Dashes are stripped, leaving 32 hex characters.
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }
}
