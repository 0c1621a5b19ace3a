/*
 * Copies all seven sections of a TSConfig when created, exposes the copies for changes, and passes
 * them back through commit() to TSConfig.apply(). Every commit writes all seven sections, so of
 * two overlapping editors the last one wins: if A and B are created, B commits an http change and
 * A then commits an app change, A's unchanged http copy replaces B's change.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.config.state.PersistenceState;

/**
 * Changes to the configuration, made on copies of its sections and stored together by commit().
 * An editor that is never committed changes nothing.
 */
public class Editor {
    private final TSConfig config;
    private final AppState app;
    private final ActivityState activity;
    private final AuthState auth;
    private final GeoState geo;
    private final HttpState http;
    private final LoggerState logger;
    private final PersistenceState persistence;

    public Editor(TSConfig config) {
        this.config = config;
        // Copies keep edits out of the live config until commit().
        this.app = config.app().copy();
        this.activity = config.activity().copy();
        this.auth = config.auth().copy();
        this.geo = config.geo().copy();
        this.http = config.http().copy();
        this.logger = config.logger().copy();
        this.persistence = config.persistence().copy();
    }

    public AppState app() { return app; }
    public ActivityState activity() { return activity; }
    public AuthState auth() { return auth; }
    public GeoState geo() { return geo; }
    public HttpState http() { return http; }
    public LoggerState logger() { return logger; }
    public PersistenceState persistence() { return persistence; }

    public void commit() {
        // The copies become the config's live sections, so later changes made through this
        // editor's getters reach them too.
        config.apply(app, activity, auth, geo, http, logger, persistence);
    }
}
