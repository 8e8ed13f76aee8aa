/*
 * Builds JSON log records, limits tags and messages to fixed lengths, and posts records to a fixed
 * endpoint. formatMessage builds one record. postLogImmediately wraps a single error record in a
 * JSON array and passes it to postLog. postLog enqueues the request on the shared client and
 * reports the outcome to an optional UploadListener.
 */
package com.dianping.codelog.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志记录的格式化与上传。上传在 OkHttp 的线程中进行，只有 HTTP 200 才算成功。
 */
public class UploadUtils {
    private static final String TAG = UploadUtils.class.getSimpleName();
    private static final String UPLOAD_URL = "http://log.example.com/codelog/upload";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // 单条日志的字符数上限，须远小于单个日志文件的大小上限
    private static final int MAX_LOG_LENGTH = 10 * 1024;
    private static final int MAX_TAG_LENGTH = 256;
    /**
     * One client serves all uploads, so they share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    public static JSONObject formatMessage(String type, long time, String tag, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("time", time);
            json.put("tag", tag);
            json.put("message", message);
            return json;
        } catch (JSONException e) {
            LogLog.e(TAG, "format message fail " + e);
            // Returns null on failure; postLogImmediately skips a null record, and other callers
            // must accept one.
            return null;
        }
    }

    public static String filterLog(String m) {
        if (m == null) {
            return "";
        }
        // A 20000-character message keeps only its first 10240 characters; null becomes an empty
        // string, never null.
        return m.length() > MAX_LOG_LENGTH ? m.substring(0, MAX_LOG_LENGTH) : m;
    }

    public static String filterTag(String tag) {
        if (tag == null) {
            return null;
        }
        // Trims before measuring, so surrounding spaces do not count toward the 256 limit; unlike
        // filterLog, null stays null.
        tag = tag.trim();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    /**
     * 错误日志立即上传，其他类型不上传。
     */
    public static void postLogImmediately(boolean isError, JSONObject json, UploadListener listener) {
        if (!isError || json == null) {
            return;
        }
        // The brackets turn the single record into a one-element JSON array.
        postLog("[" + json.toString() + "]", listener);
    }

    public static void postLog(String log, final UploadListener listener) {
        Request request = new Request.Builder()
                .url(UPLOAD_URL)
                .post(RequestBody.create(JSON, log))
                .build();
        // enqueue returns at once; the listener runs later on a client thread, never on the
        // caller's thread.
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogLog.e(TAG, "post log fail " + e);
                if (listener != null) {
                    listener.onFail();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                // The body is never read, so the response is closed right after taking the code,
                // which releases the connection.
                response.close();
                if (listener == null) {
                    return;
                }
                // Any code other than 200, including other 2xx codes, counts as failure.
                if (code == 200) {
                    listener.onSuccess();
                } else {
                    listener.onFail();
                }
            }
        });
    }
}
