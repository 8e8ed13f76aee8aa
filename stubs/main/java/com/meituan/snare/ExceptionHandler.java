// Stand-in for the native crash catcher of the crash-report SDK (served by no registry): the members the app calls. No native crash is caught.
package com.meituan.snare;

import android.content.Context;

public class ExceptionHandler {
    private final Reporter reporter;

    private ExceptionHandler(Reporter reporter) {
        this.reporter = reporter;
    }

    public static class Builder {
        private final Reporter reporter;

        public Builder(Context context, Reporter reporter) {
            this.reporter = reporter;
        }

        public ExceptionHandler build() {
            return new ExceptionHandler(reporter);
        }
    }
}
