/*
 * Writes log records as JSON objects, each followed by a comma, to .txt files named by timestamp
 * in an app-private directory, and reads them back for upload or tailing. i and e format a record
 * and pass it to write, which queues the disk write on a thread pool. Each pooled write holds the
 * instance monitor, so size counting and rotation through reset see one record at a time. open
 * must run first so that a writer exists. After a successful upload, reset starts a new file and
 * deletePreLog trims the directory to the newest files.
 */
package com.dianping.codelog.Appender;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dianping.codelog.NovaCodeLog;
import com.dianping.codelog.Utils.ConfigChecker;
import com.dianping.codelog.Utils.LogLog;
import com.dianping.codelog.Utils.ReversedLinesLogFileReader;
import com.dianping.codelog.Utils.UploadListener;
import com.dianping.codelog.Utils.UploadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class FileAppender implements Appender {
    private static FileAppender instance;
    private BufferedWriter mBufferedWriter = null;
    /**
     * Runs the queued writes; with five threads, two records queued close together may reach the
     * file in either order.
     */
    private ExecutorService mPool = Executors.newFixedThreadPool(5);
    private String TAG = FileAppender.class.getSimpleName();
    /**
     * Milliseconds that deletePreLog sleeps before it lists the directory.
     */
    private static final long DELAY_GET_SORTED_FILES_TIME = 1000l;
    private static final String LOG_FILE = ".txt";
    private static final String LOG_NAME = "codelog";
    /**
     * Resolved when the class loads, so NovaCodeLog.init must already have stored a context; the
     * directory lives under the app's internal files directory.
     */
    protected static final File LOG_DIR_PATH = new File(NovaCodeLog.getApplicationContext().getFilesDir(), LOG_NAME + "_dir");
    // 单个日志文件大小上限
    private static final long A_LOG_FILE_SIZE = ConfigChecker.getInstance().getSingleLogFileSize();
    // 保留的最后一份日志文件的下标，超出的旧文件会被删除
    private static final int INDEX_LOG_FILE = ConfigChecker.getInstance().getFileNum() - 1;
    // 当前日志文件已写入的字符数
    private AtomicLong mCount;
    // 写日志流的buffer
    private static final int mBufferSize = 1024;
    /**
     * Name of the file the writer appends to; set by open and by reset.
     */
    private String mCurrentFileName;

    private FileAppender() {
        if (!LOG_DIR_PATH.exists()) {
            Log.e(TAG, LOG_DIR_PATH + (LOG_DIR_PATH.mkdirs() ? "create success." : "create fail."));
        }
        // Runs on every construction and clears out the older novalogbase directory.
        deleteOldLogDir();
        mCount = new AtomicLong();
    }

    /**
     * Lazy singleton: the first call builds the instance, which creates the log directory; later
     * calls return the same object.
     */
    public static FileAppender getInstance() {
        if (instance == null) {
            instance = new FileAppender();
        }
        return instance;
    }

    /**
     * Orders files oldest first by modification time, returning only the sign so the long
     * difference is never narrowed to int.
     */
    static class ComparatorByLastModified implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            long result = lhs.lastModified() - rhs.lastModified();
            if (result > 0) {
                return 1;
            } else if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * 根据修改时间排序文件，isAscend为true时最新的文件在前，否则最早的文件在前
     *
     */
    public List<File> getSortedFiles(boolean isAscend) {
        ArrayList<File> list = new ArrayList<>();

        // listFiles gives null when the directory is missing or unreadable, and this method then
        // returns null rather than an empty list.
        File[] files = LOG_DIR_PATH.listFiles();
        if (files == null) {
            return null;
        }

        Arrays.sort(files, new ComparatorByLastModified());

        // Walking the ascending sort backwards yields newest first; e.g. times 10, 30, 20 sort to
        // 10, 20, 30 and come out 30, 20, 10.
        if (isAscend) {
            for (int i = files.length - 1; i >= 0; --i) {
                File file = files[i];
                if (isValidFile(file)) {
                    list.add(file);
                }
            }
        } else {
            for (File file : files) {
                if (isValidFile(file)) {
                    list.add(file);
                }
            }
        }

        return list;
    }

    private boolean isValidFile(File file) {
        // Accepts only regular, non-hidden files, so subdirectories and hidden entries never reach
        // reading, tailing or deletion.
        return file != null && file.isFile() && !file.isHidden() && !file.isDirectory();
    }

    @Override
    public void i(String type, String tag, String m) {
        // The message is filtered before formatting; the trailing comma lets the files join into
        // the body of a JSON array in getCodeLog, and a null JSON becomes an empty string, which
        // write drops.
        JSONObject json = UploadUtils.formatMessage(type,
                                                    System.currentTimeMillis(),
                                                    tag,
                                                    UploadUtils.filterLog(m));
        write(json == null ? "" : json.toString() + ",");
    }

    @Override
    public void e(String type, String tag, String m) {
        JSONObject json = UploadUtils.formatMessage(type,
                                                    System.currentTimeMillis(),
                                                    tag,
                                                    UploadUtils.filterLog(m));
        write(json == null ? "" : json.toString() + ",");
        // The record is also sent at once, with a flag that is a case-insensitive match of type
        // against the error tag; a failed send is only logged.
        UploadUtils.postLogImmediately(ConfigChecker.getErrorTag().equalsIgnoreCase(type),
                                       json,
                                       new UploadListener() {
                                           @Override
                                           public void onFail() {
                                               LogLog.e(TAG, "post log fail xxx.");
                                           }

                                           @Override
                                           public void onSuccess() {

                                           }
                                       });
    }

    @Override
    public void open() {
        // The counter restarts at zero, so the size limit counts characters written since open,
        // not what a reused file already holds.
        mCount.set(0l);
        File latestFile = getLatestFile();
        // Reuses the most recently modified file if there is one; otherwise starts a file named by
        // the current time in milliseconds plus .txt.
        mCurrentFileName = latestFile == null ? System.currentTimeMillis() + LOG_FILE : latestFile.getName();
        LogLog.i(TAG, "currentFileName:" + mCurrentFileName);
        mBufferedWriter = newBufferedWriter(mCurrentFileName);
        // With the protect option on, old files are trimmed here, which blocks the caller for
        // DELAY_GET_SORTED_FILES_TIME.
        if (ConfigChecker.isEnableFileAppenderProtect()) {
            deletePreLog();
        }
    }

    public String getCodeLog() {
        if (mBufferedWriter != null) {
            try {
                // Flushing first makes records still in the writer's buffer part of what is read
                // back.
                mBufferedWriter.flush();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();
        // Files are read oldest first and their lines joined with no separator.
        List<File> files = getSortedFiles(false);
        for (File file : files) {
            sb.append(read(file));
        }
        String result = sb.toString().trim();

        if (result.length() == 0) {
            return "";
        }

        // A trailing comma is dropped and the text wrapped in brackets, e.g. {"a":1},{"b":2},
        // becomes [{"a":1},{"b":2}]; text not ending in a comma is returned unwrapped.
        String lastFix = result.substring(result.length() - 1, result.length());
        if (",".equalsIgnoreCase(lastFix)) {
            result = "[" + result.substring(0, result.length() - 1) + "]";
        }

        return result;
    }

    /**
     * Returns up to count lines, newest first: files are visited newest first and each is read
     * from its end. Once count lines are collected, each later file still reads one line, which is
     * not added. A count of zero or less gives an empty list.
     */
    public synchronized List<String> tailNLinesLog(int count) {
        ArrayList<String> logs = new ArrayList<>();
        String tempLog;
        List<File> files = getSortedFiles(true);
        int sum = 0;
        ReversedLinesLogFileReader datReader;
        for (File file : files) {
            if (!isValidFile(file)) {
                continue;
            }
            datReader = null;
            try {
                datReader = new ReversedLinesLogFileReader(file, Charset.defaultCharset());
                while ((tempLog = datReader.readLine()) != null) {
                    if (sum++ < count) {
                        logs.add(tempLog);
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (datReader != null) {
                    try {
                        datReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return logs;
    }

    /**
     * Reads every file on the calling thread through getCodeLog and posts the result. Only on
     * success does reset rotate to a new file and trim old ones, so a failed upload leaves the
     * files as they were.
     */
    public synchronized void uploadLog() {

        UploadUtils.postLog(getCodeLog(), new UploadListener() {

            @Override
            public void onSuccess() {
                LogLog.e(TAG, "post log success.");
                reset();
            }

            @Override
            public void onFail() {
                LogLog.e(TAG, "post log fail.");
            }
        });

    }

    /**
     * The new file is opened before the old writer is closed, so if opening fails the current
     * writer stays in place and false is returned.
     */
    private synchronized boolean reset() {
        String newFileName = System.currentTimeMillis() + LOG_FILE;
        BufferedWriter newWriter = newBufferedWriter(newFileName);
        if (newWriter == null) {
            LogLog.e(TAG, "new log file fail.");
            return false;
        }
        flushAndCloseWriter();
        mBufferedWriter = newWriter;

        if (!deletePreLog()) {
            LogLog.e(TAG, "delete log file: " + mCurrentFileName + " fail.");
            return false;
        }

        // Counting restarts for the new file.
        mCount.set(0l);
        mCurrentFileName = newFileName;
        return true;
    }


    /**
     * 利用线程池进行日志写入
     *
     */
    private synchronized void write(final String msg) {
        // Null or empty messages are dropped before anything is queued.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                // One pooled write at a time, so only the record that crosses the limit rotates.
                synchronized (FileAppender.this) {
                    // Counts the characters of msg without the added newline, and this record is
                    // included before the check: with a limit of 100 and 90 already counted, a
                    // 15-character record makes 105, so it is not written here.
                    mCount.addAndGet(msg.length());
                    if (mCount.get() < A_LOG_FILE_SIZE) {
                        try {
                            mBufferedWriter.write(msg + "\n");
                            mBufferedWriter.flush();
                        } catch (IOException | NullPointerException e) {
                            LogLog.e(TAG, "write interupt " + e);
                            e.printStackTrace();
                        }
                    } else {
                        // On rotation the record is queued again for the new file, whose counter
                        // restarts at zero and counts it afresh; the nested write call re-enters
                        // the monitor this thread already holds.
                        if (reset()) {
                            write(msg);
                        } else {
                            LogLog.e(TAG, "reset fail...");
                        }
                    }
                }
            }
        });
    }

    private void flushAndCloseWriter() {
        // Does nothing when there is no writer; errors are logged, not thrown.
        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.flush();
                mBufferedWriter.close();
            } catch (IOException e) {
                LogLog.e(TAG, "write interupt " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除超出保留份数的旧日志文件
     *
     */
    public boolean deletePreLog() {
        // Sleeps DELAY_GET_SORTED_FILES_TIME milliseconds on the calling thread before listing.
        SystemClock.sleep(DELAY_GET_SORTED_FILES_TIME);
        List<File> files = getSortedFiles(true);
        if (files == null || files.isEmpty()) {
            return true;
        }
        // Files come newest first, so indices above INDEX_LOG_FILE are the oldest; e.g. with
        // getFileNum() of 3, indices 0 to 2 are kept and index 3 onward is deleted. Each delete
        // result is only logged.
        for (int i = 0; i < files.size(); i++) {
            if (i > INDEX_LOG_FILE) {
                File fileTemp = files.get(i);
                if (fileTemp != null) {
                    LogLog.e(TAG, "delete " + fileTemp.getName() + " "
                                  + fileTemp.delete());
                }
            }
        }
        return true;
    }

    /**
     * 根据传入的文件名创建新的BufferedWriter
     *
     */
    private BufferedWriter newBufferedWriter(String fileName) {
        BufferedWriter temp = null;
        try {
            String path = LOG_DIR_PATH.getAbsolutePath() + File.separator + fileName;
            // Append mode keeps an existing file's contents. Text is encoded as UTF-8 with a
            // 1024-char buffer, and any failure returns null.
            FileOutputStream fos = new FileOutputStream(path, true);
            temp = new BufferedWriter(
                                             new OutputStreamWriter(fos, "UTF-8"),
                                             mBufferSize);
            LogLog.e(TAG, "create new file or get latest file: " + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    private String read(File file) {
        if (file == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // A missing file or a directory raises FileNotFoundException, which is caught below,
            // so the result is an empty string.
            if (file.exists() && !file.isDirectory()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader bis = new BufferedReader(new InputStreamReader(
                                                               fis, "UTF-8"));
                // Lines are appended without newlines, so each comma-terminated record runs
                // straight into the next.
                String line = bis.readLine();
                while (line != null) {
                    stringBuilder.append(line);
                    line = bis.readLine();
                }
                bis.close();
                fis.close();
            } else {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Newest file by modification time, or null when the directory is empty or cannot be listed.
     */
    private File getLatestFile() {
        List<File> files = getSortedFiles(true);
        if (files == null || files.isEmpty()) {
            return null;
        } else {
            return files.get(0);
        }
    }


    /**
     * Deletes the regular files in novalogbase under the app files directory, then tries to remove
     * the directory itself. Returns true when the directory is absent or cannot be listed.
     */
    private boolean deleteOldLogDir() {
        File info = new File(NovaCodeLog.getApplicationContext()
                                     .getFilesDir(), "novalogbase");
        if (info == null) {
            return true;
        }
        File[] files = info.listFiles();
        if (files == null) {
            return true;
        }
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
        return info.delete();
    }
}
