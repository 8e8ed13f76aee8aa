/*
 * Null-tolerant string checks.
 */
package com.sankuai.erp.print.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 两个都为null时相等
     */
    public static boolean safeEquals(String a, String b) {
        // Never throws on null: null equals only null.
        return a == null ? b == null : a.equals(b);
    }
}
