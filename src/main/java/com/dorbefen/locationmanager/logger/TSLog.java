/*
 * Routes library messages by level. Each Logger call goes to write, which reads the logger
 * settings from TSConfig and drops any message above logLevel. Messages that pass are printed to
 * Logcat, rows older than logMaxDays are pruned, and the message is inserted into the database
 * log. The static context set through setContext is shared by these paths; until it is set,
 * messages still reach Logcat unfiltered, and getLog and destroyLog fail. getLog, emailLog and
 * uploadLog all format rows through render.
 */
package com.dorbefen.locationmanager.logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.http.HttpService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's log: each message that the configured logLevel lets through goes to
 * android.util.Log and to the log table of the database.
 */
public class TSLog {
    public static final String TAG = "LocationManager";

    /**
     * Ordered so that write can drop a message whose number exceeds logLevel, and used as indexes
     * into LEVEL_NAMES.
     */
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;
    public static final int LEVEL_VERBOSE = 5;

    /**
     * Indexed by level number, so it must keep the order of the LEVEL_ constants; WARNING is
     * written as WARN.
     */
    private static final String[] LEVEL_NAMES = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};

    /**
     * volatile, so a context set on one thread is seen by write on others; null until setContext
     * is called.
     */
    private static volatile Context context;

    public static final Logger logger = new Logger();

    /** The application whose database and config the log uses; set by TSConfig. */
    public static void setContext(Context appContext) {
        context = appContext;
    }

    /** The message as the odometer logs it. */
    public static String info(String message) {
        // Returns the message unchanged and writes nothing itself.
        return message;
    }

    public static class Logger {
        public void debug(String message) { write(LEVEL_DEBUG, message); }
        public void info(String message) { write(LEVEL_INFO, message); }
        public void warn(String message) { write(LEVEL_WARNING, message); }
        public void error(String message) { write(LEVEL_ERROR, message); }
    }

    private static void write(int level, String message) {
        Context ctx = context;
        if (ctx == null) {
            // Before setContext there is no config, so nothing is filtered and nothing is stored.
            Log.println(priority(level), TAG, message);
            return;
        }
        LoggerState config = TSConfig.getInstance(ctx).logger();
        // With logLevel 3, ERROR, WARNING and INFO pass and DEBUG is dropped; logLevel 0 drops
        // every Logger call, since each one is at least 1.
        if (level > config.logLevel) return;
        Log.println(priority(level), TAG, message);
        long now = System.currentTimeMillis();
        // Pruning runs before each insert; logMaxDays 3 deletes rows older than 259200000 ms, and
        // the long literal keeps that product from overflowing int.
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // Rows older than logMaxDays are dropped as new ones come.
        if (config.logMaxDays > 0) db.pruneLog(now - config.logMaxDays * 86400000L);
        db.insertLog(now, LEVEL_NAMES[level], message);
    }

    /**
     * DEBUG and any level without its own case print at Log.DEBUG.
     */
    private static int priority(int level) {
        switch (level) {
            case LEVEL_ERROR: return Log.ERROR;
            case LEVEL_WARNING: return Log.WARN;
            case LEVEL_INFO: return Log.INFO;
            default: return Log.DEBUG;
        }
    }

    /**
     * One line per row: row[0] is cast to Long and formatted as month-day time with milliseconds
     * in the default time zone, then the other two columns follow as text. An empty result gives
     * an empty string.
     */
    private static String render(Context ctx, SQLQuery query) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder out = new StringBuilder();
        for (Object[] row : DatabaseHelper.getInstance(ctx).getLog(query)) {
            out.append(format.format(new Date((Long) row[0]))).append(' ')
                    .append(row[1]).append(' ').append(row[2]).append('\n');
        }
        return out.toString();
    }

    public static void getLog(SQLQuery query, TSGetLogCallback callback) {
        Context ctx = context;
        if (ctx == null) {
            // Fails rather than open a database with no configuration behind it.
            callback.onFailure("Log not ready: no configuration loaded");
            return;
        }
        callback.onSuccess(render(ctx, query));
    }

    public static void destroyLog(TSCallback callback) {
        Context ctx = context;
        if (ctx == null) {
            callback.onFailure("Log not ready: no configuration loaded");
            return;
        }
        DatabaseHelper.getInstance(ctx).deleteLog();
        callback.onSuccess();
    }

    /**
     * Starts, from the activity, an email to `email` with the log in its body.
     */
    public static void emailLog(Activity activity, String email, SQLQuery query, TSEmailLogCallback callback) {
        if (activity == null) {
            callback.onFailure("emailLog requires an Activity");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, "Location log")
                .putExtra(Intent.EXTRA_TEXT, render(activity.getApplicationContext(), query));
        // startActivity throws ActivityNotFoundException, a RuntimeException, when no app handles
        // ACTION_SEND, and that is reported through onFailure.
        try {
            activity.startActivity(intent);
            // Success means the send screen was started, not that any mail was sent.
            callback.onSuccess();
        } catch (RuntimeException e) {
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * Posts the log as the file "log.txt" of a multipart form to url, off the calling thread.
     */
    public static void uploadLog(Context ctx, String url, SQLQuery query, TSCallback callback) {
        // The log is rendered on the calling thread before the upload is handed to HttpService. It
        // uses the given ctx rather than the static one, so it works before setContext.
        String log = render(ctx.getApplicationContext(), query);
        HttpService.getInstance(ctx).upload(url, "log.txt", log, callback);
    }
}
