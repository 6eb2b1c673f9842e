package com.calvirix.toolbox.utils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 로그를 출력한다.
 * <p>
 * Time 계산 예제:
 * - LogUtils.startLog("Process 1");
 */
public class LogUtils extends BaseUtils {

    /**
     * Keyed by tag. Entries are never removed, so restarting a key reuses its entry.
     */
    private static Map<String, Log> timeLogMap = new HashMap<>();

    /**
     * Debug 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void debug(String format, Object... objects) {
        // The format is applied even with no arguments, so a literal % in the message must be
        // written as %%.
        String message = String.format(format, objects);
        android.util.Log.d(TAG, message);
    }

    /**
     * Error 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void error(String format, Object... objects) {
        String message = String.format(format, objects);
        android.util.Log.e(TAG, message);
    }

    /**
     * Info 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void info(String format, Object... objects) {
        String message = String.format(format, objects);
        android.util.Log.i(TAG, message);
    }

    /**
     * Debug 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void log(String format, Object... objects) {
        debug(format, objects);
    }

    /**
     * 저장하고 있는 모든 times 로그를 출력한다.
     */
    public static void printAll() {
        Set<String> keys = timeLogMap.keySet();
        for (String key : keys) {
            printLog(key);
        }
    }

    /**
     * 특정 로그를 출력한다.
     *
     * @param tag 태그
     */
    public static void printLog(String tag) {
        Log log = timeLogMap.get(tag);
        if (log == null) {
            return;
        }

        debug(log.toString());
    }

    /**
     * 로그 시작.
     *
     * @param key 태그
     */
    public static void startLog(String key) {
        long now = System.currentTimeMillis();

        if (timeLogMap.containsKey(key)) {
            Log timeLog = timeLogMap.get(key);
            // startTime is reset and endTime is cleared so the entry reports as running.
            timeLog.startTime = now;
            timeLog.endTime = 0;
        } else {
            Log log = new Log(key, now, 0);
            timeLogMap.put(key, log);
        }
    }

    /**
     * 로그 종료.
     *
     * @param key 태그
     */
    public static void stopLog(String key) {
        long now = System.currentTimeMillis();

        // For an unknown key nothing is recorded, and printLog then prints nothing.
        if (timeLogMap.containsKey(key)) {
            Log timeLog = timeLogMap.get(key);
            timeLog.endTime = now;
        }

        printLog(key);
    }

    /**
     * Verbose 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void verbose(String format, Object... objects) {
        String message = String.format(format, objects);
        android.util.Log.v(TAG, message);
    }

    /**
     * Warn 레벨로 로그를 출력한다.
     *
     * @param format  로그 포맷
     * @param objects 포맷에서 사용할 값
     */
    public static void warn(String format, Object... objects) {
        String message = String.format(format, objects);
        android.util.Log.w(TAG, message);
    }

    static class Log {

        /** 태그 */
        String key;

        /** 시작시간 */
        long startTime;
        long endTime;

        Log(String key, long startTime, long endTime) {
            this.key = key;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        @NonNull
        public String toString() {

            // An endTime of 0 means the entry has not been stopped yet. Example: start 1000 and
            // end 1250 print 250.000ms.
            if (endTime > 0) {
                long time = endTime - startTime;
                return StringUtils.format("TIME_LOG: %s: %.3fms", key, (double) time);
            } else {
                return StringUtils.format("TIME_LOG: %s: running.. (startedAt: %dms)", key, startTime);
            }
        }
    }

}
