/*
 * Stores each log record as a database row through DBHelper and uploads the stored rows as one
 * JSON array. i and e insert on the calling thread, and e also sends its record at once. uploadLog
 * runs on a three-thread pool and limits each upload to rows up to the highest id present when it
 * starts.
 */
package com.dianping.codelog.Appender;

import com.dianping.codelog.NovaCodeLog;
import com.dianping.codelog.Utils.ConfigChecker;
import com.dianping.codelog.Utils.DBHelper;
import com.dianping.codelog.Utils.LogLog;
import com.dianping.codelog.Utils.UploadListener;
import com.dianping.codelog.Utils.UploadUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SqliteAppender implements Appender {
    private DBHelper mDBHelper;
    private static SqliteAppender instance;
    private ExecutorService mPool = Executors.newFixedThreadPool(3);

    /**
     * Needs NovaCodeLog to have stored a context before the first getInstance call.
     */
    private SqliteAppender() {
        mDBHelper = new DBHelper(NovaCodeLog.getApplicationContext());
    }

    public static SqliteAppender getInstance() {
        if (instance == null) {
            instance = new SqliteAppender();
        }
        return instance;
    }


    /**
     * Nothing to prepare here, since DBHelper is created in the constructor.
     */
    @Override
    public void open() {
    }

    @Override
    public void i(String type, String tag, String m) {
        mDBHelper.insertLog(type, System.currentTimeMillis(), tag, UploadUtils.filterLog(m));
    }

    @Override
    public void e(String type, String tag, String m) {
        m = UploadUtils.filterLog(m);
        long time = System.currentTimeMillis();
        // 可以进行立即上传
        JSONObject jsonObject = UploadUtils.formatMessage(type, time, tag, m);
        // The flag compares type with ConfigChecker.getErrorTag() by reference (==), and no
        // listener is passed, so send results are not reported. The row is inserted afterwards
        // with the same timestamp as the record that was sent.
        UploadUtils.postLogImmediately(type == ConfigChecker.getErrorTag(),
                                       jsonObject,
                                       null);
        mDBHelper.insertLog(type, time, tag, m);
    }

    public synchronized void uploadLog() {
        // Rows are deleted only after the post succeeds, and only those it carried: rows logged
        // meanwhile stay. On failure they all stay for the next upload.
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the pool thread; this one id bounds both the rows sent and the rows
                // deleted.
                final long lastId = mDBHelper.getLastId();
                UploadUtils.postLog(getLog(lastId), new UploadListener() {
                    @Override
                    public void onSuccess() {
                        mDBHelper.deleteLogsUpTo(lastId);
                    }

                    @Override
                    public void onFail() {
                        LogLog.e(DBHelper.TAG, "upload log fail.");
                    }
                });
            }
        });
    }

    /**
     * Joins the rows up to lastId with commas inside brackets: two rows give [{...},{...}], and
     * none gives []. A null row adds no text.
     */
    private String getLog(long lastId) {
        ArrayList<JSONObject> array = mDBHelper.getLogsUpTo(lastId);
        String temp = "";
        JSONObject log;
        for (int i = 0; i < array.size(); i++) {
            log = array.get(i);
            if (i == array.size() - 1) {
                temp += log == null ? "" : log.toString();
            } else {
                temp += log == null ? "" : (log.toString() + ",");
            }
        }

        return "[" + temp + "]";
    }
}
