/*
 * Builds one shared Retrofit client for a fixed base URL, using the supplied call factory and a
 * Gson converter, and hands out calls to the standard network time endpoint.
 */
package com.meituan.android.time.retrofit;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.Retrofit;
import com.sankuai.meituan.retrofit2.converter.gson.GsonConverterFactory;
import com.sankuai.meituan.retrofit2.raw.RawCall;

public class SntpRetrofit {

    private Retrofit retrofit;

    private static final String SNTP_URL = "http://api.mobile.example/";
    private static volatile SntpRetrofit instance;

    private SntpRetrofit(RawCall.Factory callFactory) {
        this.retrofit = new Retrofit.Builder().baseUrl(SNTP_URL).callFactory(callFactory).addConverterFactory(GsonConverterFactory.create()).build();
    }

    public Call<SntpNetWorkResult> getStandardNetTime() {
        return retrofit.create(SntpTimeService.class).getStandardNetTime();
    }

    /**
     * Only the first call's factory is used, and later arguments are ignored. The volatile field
     * and the second null check inside the lock stop concurrent first calls from building two
     * clients.
     */
    public static SntpRetrofit getInstance(RawCall.Factory callFactory) {
        if(instance  == null) {
            synchronized(SntpRetrofit.class){
                if (instance == null) {
                    instance = new SntpRetrofit(callFactory);
                }
            }
        }
        return instance;
    }
}
