// Stand-in for the crash-report SDK (a remote crash reporting service that no registry serves): the members the app calls.
package com.dianping.core;

public class CatchRecoverConfig {
    private boolean autoRecovery;
    private boolean recoverInBackground;
    private boolean recoverInSubThread;

    public static class Builder {
        private final CatchRecoverConfig config = new CatchRecoverConfig();

        public Builder setAutoRecovery(boolean autoRecovery) {
            config.autoRecovery = autoRecovery;
            return this;
        }

        public Builder recoverInBackground(boolean recoverInBackground) {
            config.recoverInBackground = recoverInBackground;
            return this;
        }

        public Builder recoverInSubThread(boolean recoverInSubThread) {
            config.recoverInSubThread = recoverInSubThread;
            return this;
        }

        public CatchRecoverConfig build() {
            return config;
        }
    }
}
