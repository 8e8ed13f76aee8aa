/*
 * Outcome callback for postLog, run on the HTTP client's callback thread.
 */
package com.dianping.codelog.Utils;

public interface UploadListener {

    void onSuccess();

    void onFail();
}
