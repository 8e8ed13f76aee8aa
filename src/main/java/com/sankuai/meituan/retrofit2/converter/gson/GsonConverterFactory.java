/*
 * Converts a response body's text into the requested type with one shared Gson instance.
 */
package com.sankuai.meituan.retrofit2.converter.gson;

import com.google.gson.Gson;
import com.sankuai.meituan.retrofit2.Converter;
import com.sankuai.meituan.retrofit2.ResponseBody;

import java.lang.reflect.Type;

/**
 * Converts JSON response bodies with Gson.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create() {
        return new GsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type) {
        // Never returns null, so it accepts every type and ends the search in Retrofit's factory
        // loop.
        return body -> gson.fromJson(body.string(), type);
    }
}
