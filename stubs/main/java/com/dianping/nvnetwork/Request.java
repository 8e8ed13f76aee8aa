// Stand-in for com.dianping.nvnetwork.Request (the maker's transport, served by no registry): only
// the builder members that com.sankuai.ijetty.shark calls.
package com.dianping.nvnetwork;

import java.io.InputStream;
import java.util.HashMap;

public class Request {
    final String url;
    final String method;
    final HashMap<String, String> headers;
    final InputStream input;
    final boolean isPostFailOver;

    Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        input = builder.input;
        isPostFailOver = builder.isPostFailOver;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private HashMap<String, String> headers = new HashMap<>();
        private InputStream input;
        private boolean isPostFailOver;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder headers(HashMap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder input(InputStream input) {
            this.input = input;
            return this;
        }

        /**
         * Whether a POST may be sent again when its connection fails.
         */
        public Builder isPostFailOver(boolean isPostFailOver) {
            this.isPostFailOver = isPostFailOver;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
