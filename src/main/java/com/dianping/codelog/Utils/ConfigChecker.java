/*
 * Fixed codelog settings. The file size and file count limits come from a lazily created
 * singleton, while tags, file protection and output targets come from static getters. Every value
 * is a constant, so every caller always gets the same answer.
 */
package com.dianping.codelog.Utils;

/**
 * codelog 的配置。
 */
public class ConfigChecker {
    private static final String INFO_TAG = "info";
    private static final String ERROR_TAG = "error";
    // 单个日志文件的字符数上限
    private static final long SINGLE_LOG_FILE_SIZE = 1024 * 1024;
    // 保留的日志文件份数
    private static final int FILE_NUM = 3;
    // 0 控制台，1 文件，2 SQLite
    private static final int[] OUTPUT_TARGET_LIST = {0, 1};
    private static ConfigChecker instance;

    private ConfigChecker() {
    }

    public static ConfigChecker getInstance() {
        if (instance == null) {
            instance = new ConfigChecker();
        }
        return instance;
    }

    public long getSingleLogFileSize() {
        return SINGLE_LOG_FILE_SIZE;
    }

    public int getFileNum() {
        return FILE_NUM;
    }

    public static String getInfoTag() {
        return INFO_TAG;
    }

    public static String getErrorTag() {
        return ERROR_TAG;
    }

    /**
     * 为 true 时，FileAppender 打开时就删除超出保留份数的旧文件。
     */
    public static boolean isEnableFileAppenderProtect() {
        return true;
    }

    public static int[] getOutputTargetList() {
        // Returns the shared array itself, not a copy, so writing into it changes the targets for
        // every later caller.
        return OUTPUT_TARGET_LIST;
    }
}
