/*
 * Declares a GET of time/standard whose reply is parsed into SntpNetWorkResult.
 */
package com.meituan.android.time.retrofit;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.http.GET;

public interface SntpTimeService {

    @GET("time/standard")
    Call<SntpNetWorkResult> getStandardNetTime();
}
