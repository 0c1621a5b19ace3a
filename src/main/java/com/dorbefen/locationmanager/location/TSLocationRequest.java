package com.dorbefen.locationmanager.location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/**
 * What getCurrentPosition and watchPosition have in common: whether the fixes are recorded, the
 * extras they carry and the callback that receives them.
 */
public abstract class TSLocationRequest {
    public final boolean persist;
    public final JSONObject extras;
    public final TSLocationCallback callback;
    /** Seconds to wait for a fix. */
    public final int timeout;

    protected TSLocationRequest(Builder builder) {
        this.persist = builder.persist;
        this.extras = builder.extras;
        this.callback = builder.callback;
        this.timeout = builder.timeout;
    }

    public abstract static class Builder {
        protected boolean persist = true;
        protected JSONObject extras;
        protected TSLocationCallback callback;
        protected int timeout = 30;

        public Builder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
