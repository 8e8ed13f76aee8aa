/*
 * Obtains the process's Application context without being handed one, by calling
 * ActivityThread.currentActivityThread().getApplication() through reflection. On API 17 and lower,
 * the lookup is posted to the main looper, and the calling thread blocks on a lock condition until
 * the main thread hands back the result or five seconds pass. On newer versions, it runs directly
 * on the caller's thread. getAndroidAppPath builds a directory path on top of that context.
 */
package com.sankuai.erp.print.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sankuai.erp.print.log.PRTLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";
    /**
     * Seconds the caller waits for the main-thread lookup before returning whatever has been
     * stored, possibly null.
     */
    private static final int WAIT_FOR_CONTEXT_TIME = 5;

    /**
     * Returns null when reflection fails or, on old versions, when the main thread does not answer
     * in time.
     */
    @SuppressLint("PrivateApi")
    public static Context getAndroidContext() {
        Context context = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = doGetContextInMainThread();
        } else {
            context = doGetContext();
        }
        return context;
    }

    /**
     * Returns the app's internal files directory with a trailing slash, or null when no context
     * could be obtained.
     */
    public static String getAndroidAppPath() {
        Context context = getAndroidContext();
        if (context == null) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    private static Context doGetContext() {
        Application context = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            // Any failure here, including a missing class or method or a failed cast, is logged
            // and turns into a null result.
            context = (Application) activityThread.getMethod("getApplication").invoke(thread);
        } catch (Exception e) {
            PRTLog.e(TAG, "getAndroidContext exception", e);
        }
        if (context == null) {
            return null;
        }
        return context.getApplicationContext();
    }


    /**
     * Must not be called on the main thread: the posted message can only run after this method
     * returns, so the wait times out and null comes back.
     */
    private static Context doGetContextInMainThread() {
        PRTLog.d(TAG, "doGetContextInMainThread");
        final ContextHolder contextHolder = new ContextHolder();
        final ReentrantLock lock = new ReentrantLock(true);
        final Condition condition = lock.newCondition();
        H handler = new H(Looper.getMainLooper(), new ResultCallback() {
            @Override
            public void onResponse(Context result) {
                contextHolder.mContext = result;
                try {
                    lock.lockInterruptibly();
                    try {
                        // wake up the thread waiting for the context
                        condition.signal();
                    } finally {
                        lock.unlock();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        handler.sendEmptyMessage(0);
        try {
            lock.lockInterruptibly();
            // Skips waiting when the main thread has already stored the context; a signal sent
            // before await would otherwise be lost, and the caller would sit out the full timeout.
            if (contextHolder.mContext == null) {
                condition.await(WAIT_FOR_CONTEXT_TIME, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // not held when lockInterruptibly was interrupted
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        PRTLog.d(TAG, "Context: " + contextHolder.mContext);
        return contextHolder.mContext;
    }

    private interface ResultCallback {
        void onResponse(Context context);
    }

    /**
     * Mutable box so the anonymous callback can hand the context back to the enclosing method.
     */
    private static class ContextHolder {
        Context mContext;
    }

    private static class H extends Handler {
        private ResultCallback mCallback;

        H(Looper looper, ResultCallback callback) {
            super(looper);
            this.mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the looper given to the constructor, which doGetContextInMainThread sets to
            // the main looper.
            Context context = doGetContext();
            mCallback.onResponse(context);
        }
    }
}
