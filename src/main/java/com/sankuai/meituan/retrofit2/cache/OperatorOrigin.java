/*
 * Per-request cache settings: a mode, validity and expiry times in milliseconds, whether to save
 * the network response, and a key. Instances are made only through Builder, which starts from NET
 * mode, the DEFAULT_ values and a null key.
 */
package com.sankuai.meituan.retrofit2.cache;

import com.sankuai.meituan.retrofit2.http.Origin;

public class OperatorOrigin {
    /**
     * Public and non-final: each new Builder copies the current values, so changing them affects
     * only builders created afterwards.
     */
    public static long DEFAULT_VALID_MILLIS_TIME = -1;
    public static long DEFAULT_EXPIRES_MILLIS_TIME = -1;
    public static boolean DEFAULT_SAVE_NET = false;
    /**
     * how to operate on cache data
     */
    private Origin.Mode mode;
    private long validMillisTime;
    private long expiresMillisTime;
    private boolean saveNet;
    /**
     * Null unless a key is set on the builder.
     */
    private String key;

    private OperatorOrigin(Origin.Mode mode, long validMillisTime, long expiresMillisTime, boolean saveNet, String key) {
        this.mode = mode;
        this.validMillisTime = validMillisTime;
        this.expiresMillisTime = expiresMillisTime;
        this.saveNet = saveNet;
        this.key = key;
    }


    /**
     * NET when built without calling mode(); a null passed to mode() is kept as null.
     */
    public Origin.Mode mode() {
        return mode;
    }

    /**
     * how long cache data is valid
     */
    public long validMillisTime() {
        return validMillisTime;
    }

    /**
     * how long cache can be saved
     */
    public long expiresMillisTime() {
        return expiresMillisTime;
    }

    /**
     * whether to save the net response body
     */
    public boolean saveNet() {
        return saveNet;
    }

    public String key() {
        return key;
    }

    /**
     * The setters do no checking, and build() passes every value through unchanged, so a null mode
     * or negative times reach the OperatorOrigin as given.
     */
    public static class Builder {
        private Origin.Mode mode = Origin.Mode.NET;
        private long validMillisTime = DEFAULT_VALID_MILLIS_TIME;
        private long expiresMillisTime = DEFAULT_EXPIRES_MILLIS_TIME;
        private boolean saveNet = DEFAULT_SAVE_NET;
        private String key;

        public Builder mode(Origin.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder validMillisTime(long validMillisTime) {
            this.validMillisTime = validMillisTime;
            return this;
        }

        public Builder expiresMillisTime(long expiresMillisTime) {
            this.expiresMillisTime = expiresMillisTime;
            return this;
        }

        public Builder saveNet(boolean saveNet) {
            this.saveNet = saveNet;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public OperatorOrigin build() {
            return new OperatorOrigin(mode, validMillisTime, expiresMillisTime, saveNet, key);
        }
    }
}
