package com.dorbefen.locationmanager.location;

import android.content.Context;

/**
 * One position: up to `samples` fixes within `timeout` seconds, the most accurate returned (or the
 * first at least as accurate as `desiredAccuracy`); a fix younger than `maximumAge` ms at once.
 */
public class TSCurrentPositionRequest extends TSLocationRequest {
    public final double desiredAccuracy;
    public final long maximumAge;
    public final int samples;

    private TSCurrentPositionRequest(Builder builder) {
        super(builder);
        this.desiredAccuracy = builder.desiredAccuracy;
        this.maximumAge = builder.maximumAge;
        this.samples = builder.samples;
    }

    public static class Builder extends TSLocationRequest.Builder {
        private double desiredAccuracy = 0;
        private long maximumAge = 0;
        private int samples = 3;

        public Builder(Context context) {
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setDesiredAccuracy(double desiredAccuracy) {
            this.desiredAccuracy = desiredAccuracy;
            return this;
        }

        public Builder setMaximumAge(long maximumAge) {
            this.maximumAge = maximumAge;
            return this;
        }

        public Builder setSamples(int samples) {
            this.samples = samples;
            return this;
        }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }
}
