/*
 * Writes Android log lines under one tag through a single lazily created shared instance. Each
 * line carries a timestamp, the level name and the class name of the object passed in. A message
 * is written only when the configured level is at or below its own, and the default is ERROR, so
 * debug, info and warn stay silent until setLevel lowers it. OFF is above every message level, so
 * setting it silences all output.
 */
package com.talsara.xsync;

import android.util.Log;

import java.text.SimpleDateFormat;

public class SimpleLogger {
    public static final int DEBUG = 0;
    public static final int ERROR = 3;
    public static final int INFO = 1;
    public static final int OFF = 5;
    private static final String TAG = "XSync";
    public static final int WARN = 2;
    private static SimpleLogger instance;
    private int level;
    private SimpleDateFormat dataFormat;

    private SimpleLogger() {
        this.level = ERROR;
        this.dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SimpleLogger getInstance() {
        if (instance == null) {
            instance = new SimpleLogger();
        }
        return instance;
    }

    public void debug(Object o, String msg) {
        if (this.level <= DEBUG) {
            // o must be non-null, because its class name is read.
            Log.d(TAG, this.dataFormat.format(Long.valueOf(System.currentTimeMillis())) + " DEBUG [" + o.getClass().getName() + "] " + msg);
        }
    }

    public void error(Object o, String msg) {
        if (this.level <= ERROR) {
            Log.e(TAG, this.dataFormat.format(Long.valueOf(System.currentTimeMillis())) + " ERROR [" + o.getClass().getName() + "] " + msg);
        }
    }

    public SimpleDateFormat getDataFormat() {
        return this.dataFormat;
    }

    public int getLevel() {
        return this.level;
    }

    public void info(Object o, String msg) {
        if (this.level <= INFO) {
            Log.i(TAG, this.dataFormat.format(Long.valueOf(System.currentTimeMillis())) + " INFO [" + o.getClass().getName() + "] " + msg);
        }
    }

    public void setDataFormat(SimpleDateFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void warn(Object o, String msg) {
        if (this.level <= WARN) {
            Log.w(TAG, this.dataFormat.format(Long.valueOf(System.currentTimeMillis())) + " WARN [" + o.getClass().getName() + "] " + msg);
        }
    }
}
