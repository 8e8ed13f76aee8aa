/*
 * Static entry point for the logging library. init runs once: it stores the context and extra
 * info, builds the appender list from configured output codes (0 console, 1 file, 2 database) and
 * opens each appender. i and e combine the class's canonical name with an optional tag and send
 * the message to every appender, choosing i or e by type. uploadLog and queryLogs always use the
 * file appender, whatever the configured targets.
 */
package com.dianping.codelog;

import android.content.Context;
import android.text.TextUtils;

import com.dianping.codelog.Appender.Appender;
import com.dianping.codelog.Appender.ConsoleAppender;
import com.dianping.codelog.Appender.FileAppender;
import com.dianping.codelog.Appender.SqliteAppender;
import com.dianping.codelog.Utils.ConfigChecker;
import com.dianping.codelog.Utils.LogLog;
import com.dianping.codelog.Utils.UploadUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NovaCodeLog {

    private static final String TAG = NovaCodeLog.class.getSimpleName();
    /**
     * Set only by init; getApplicationContext depends on it, and so do the appenders'
     * constructors.
     */
    private static Context mContext;
    /**
     * Filled once in init; before that, or when no configured code matches, messages are dropped.
     */
    private static ArrayList<Appender> appenderArrayList = new ArrayList<>();
    private static IExtraLogInfo mExtraLogInfo;
    private static AtomicBoolean mIsAlreadyInit;

    public static IExtraLogInfo getExtraLogInfo() {
        return mExtraLogInfo;
    }

    public static void i(Class clazz, String m) {
        i(clazz, null, m);
    }

    public static void e(Class clazz, String m) {
        e(clazz, null, m);
    }

    /**
     * The tag becomes Class::tag, e.g. com.a.B with tag net gives com.a.B::net; an empty filtered
     * tag leaves just the canonical name.
     */
    public static void i(Class clazz, String tag, String m) {
        if(clazz == null) {
            throw new NullPointerException("clazz can not null...");
        }
        tag = UploadUtils.filterTag(tag);
        println(ConfigChecker.getInfoTag(),
                TextUtils.isEmpty(tag) ? clazz.getCanonicalName() : clazz.getCanonicalName() + "::" + tag,
                m);
    }

    public static void e(Class clazz, String tag, String m) {
        if(clazz == null) {
            throw new NullPointerException("clazz can not null...");
        }
        tag = UploadUtils.filterTag(tag);
        println(ConfigChecker.getErrorTag(),
                TextUtils.isEmpty(tag) ? clazz.getCanonicalName() : clazz.getCanonicalName() + "::" + tag,
                m);
    }


    /**
     * 只有第一次调用生效，重复调用会直接返回。
     *
     * @param context
     * @param extraLogInfo 用于提供需要扩展的信息
     */
    public static void init(Context context, IExtraLogInfo extraLogInfo) {
        // get() returns early on repeat calls, and compareAndSet lets only one of the callers that
        // see the same false flag proceed.
        if (mIsAlreadyInit == null) {
            mIsAlreadyInit = new AtomicBoolean(false);
        }
        if (mIsAlreadyInit.get()) {
            return;
        }
        if (!mIsAlreadyInit.compareAndSet(false, true)) {
            return;
        }
        mContext = context;
        mExtraLogInfo = extraLogInfo;
        // 根据配置初始化真正打印日志的appender
        for (int i = 0; i < ConfigChecker.getOutputTargetList().length; i++) {
            // Unknown codes are logged and skipped, and a code listed twice adds the same
            // singleton twice.
            if (ConfigChecker.getOutputTargetList()[i] == 0) {
                appenderArrayList.add(ConsoleAppender.getInstance());
            } else if (ConfigChecker.getOutputTargetList()[i] == 1) {
                appenderArrayList.add(FileAppender.getInstance());
            } else if (ConfigChecker.getOutputTargetList()[i] == 2) {
                appenderArrayList.add(SqliteAppender.getInstance());
            } else {
                LogLog.e(TAG, "appender:" + ConfigChecker.getOutputTargetList()[i] + " is unsupported.");
            }
        }

        if (appenderArrayList == null || appenderArrayList.isEmpty()) {
            return;
        }

        // open runs only after the whole list is built; for the file appender it picks or creates
        // the file it writes to.
        for (Appender appender : appenderArrayList) {
            appender.open();
        }
    }

    private static void println(String type, String tag, String m) {

        if (appenderArrayList == null || appenderArrayList.isEmpty()) {
            return;
        }

        for (int i = 0; i < appenderArrayList.size(); i++) {
            println(appenderArrayList.get(i), type, tag, m);
        }
    }

    private static void println(Appender appender, String type, String tag, String m) {
        // Type is matched case-insensitively, and a type equal to neither tag reaches no appender.
        if (ConfigChecker.getInfoTag().equalsIgnoreCase(type)) {
            appender.i(type, tag, m);
        } else if (ConfigChecker.getErrorTag().equalsIgnoreCase(type)) {
            appender.e(type, tag, m);
        }
    }

    public static Context getApplicationContext() {
        // Null until init has stored a context.
        if (mContext == null) {
            return null;
        }
        return mContext.getApplicationContext();
    }

    // 上传日志文件中记录的日志
    public static void uploadLog() {
        // Always the file appender; if it was not configured, getInstance creates it here.
        FileAppender.getInstance().uploadLog();
    }


    public static void queryLogs(final int count, final IQueryLogLisnter queryLogLisnter){
        // Each call runs on a new thread, and the listener receives up to count lines, newest
        // first. With a null listener the thread does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (queryLogLisnter != null) {
                    queryLogLisnter.queryLog(FileAppender.getInstance().tailNLinesLog(count));
                }
            }
        }).start();

    }
}
