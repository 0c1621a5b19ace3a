/*
 * Builds a repeating position request. Its Builder starts from the shared request defaults but
 * turns persist off, raises timeout from 30 to 60 seconds and adds an interval that defaults to
 * 1000 ms.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/**
 * A fix every `interval` ms until stopped; `timeout` seconds without one is an error.
 */
public class TSWatchPositionRequest extends TSLocationRequest {
    public final long interval;

    private TSWatchPositionRequest(Builder builder) {
        super(builder);
        this.interval = builder.interval;
    }

    public static class Builder extends TSLocationRequest.Builder {
        private long interval = 1000;

        public Builder(Context context) {
            // Set in the constructor, so setPersist or setTimeout called afterwards still
            // overrides these defaults.
            this.persist = false;
            this.timeout = 60;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public TSWatchPositionRequest build() {
            return new TSWatchPositionRequest(this);
        }
    }
}
