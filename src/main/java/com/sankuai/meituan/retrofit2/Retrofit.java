/*
 * Builds a java.lang.reflect.Proxy for a service interface. Each call of a service method builds a
 * Request from the base url plus the GET path, resolves a converter from the first type argument
 * of the return type, and returns a Call. Executing that Call runs the request through the
 * caller's RawCall.Factory and converts the body only for 2xx codes. Converter factories are asked
 * in the order they were added.
 */
package com.sankuai.meituan.retrofit2;

import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.raw.RawCall;
import com.sankuai.meituan.retrofit2.raw.RawResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns an interface of GET methods into calls on the caller's transport.
 */
public final class Retrofit {
    private final String baseUrl;
    private final RawCall.Factory callFactory;
    private final List<Converter.Factory> converterFactories;

    private Retrofit(String baseUrl, RawCall.Factory callFactory, List<Converter.Factory> converterFactories) {
        this.baseUrl = baseUrl;
        this.callFactory = callFactory;
        this.converterFactories = converterFactories;
    }

    /**
     * Each method of the service carries a GET annotation with a path relative to the base url and
     * returns Call of the type that a converter factory turns the body into.
     */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            final Request request = new Request.Builder().url(baseUrl + method.getAnnotation(GET.class).value()).build();
            // For a method returning Call<SntpNetWorkResult> this gives SntpNetWorkResult; the
            // return type must be parameterized for the cast to hold.
            Type type = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            // The converter is resolved when the service method is called, so a missing converter
            // throws IllegalArgumentException there rather than at execute.
            final Converter<ResponseBody, ?> converter = responseBodyConverter(type);
            return (Call<Object>) () -> {
                RawResponse response = callFactory.get(request).execute();
                // Example: 204 with a body is converted, 503 keeps its code with a null body, and
                // a 2xx without a body also gives null.
                boolean successful = response.code() >= 200 && response.code() < 300;
                return new Response<>(response.code(),
                        successful && response.body() != null ? converter.convert(response.body()) : null);
            };
        });
    }

    private Converter<ResponseBody, ?> responseBodyConverter(Type type) {
        for (Converter.Factory factory : converterFactories) {
            Converter<ResponseBody, ?> converter = factory.responseBodyConverter(type);
            if (converter != null) {
                return converter;
            }
        }
        throw new IllegalArgumentException("No converter for " + type);
    }

    public static final class Builder {
        private String baseUrl;
        private RawCall.Factory callFactory;
        private final List<Converter.Factory> converterFactories = new ArrayList<>();

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder callFactory(RawCall.Factory callFactory) {
            this.callFactory = callFactory;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Retrofit build() {
            // The factory list is copied, so factories added to this builder afterwards leave the
            // built instance unchanged.
            return new Retrofit(baseUrl, callFactory, new ArrayList<>(converterFactories));
        }
    }
}
