/*
 * Wraps android.util.Log behind a shared severity threshold. A message prints only when
 * AppConfig.isDebugServer is true and the threshold is at or below the message's level. Levels
 * rise from VERBOSE 1 to ERROR 5, and OFF 6 lies above every message level, so it silences all
 * output.
 */
package com.lorsalix.uslink.ui2;

import android.util.Log;

import com.lorsalix.uslink.AppConfig;

public class Logger {
    //日志级别
    public static final  int VERBOSE = 1;
    public static final  int DEBUG = 2;
    public static final  int INFO = 3;
    public static final  int WARN = 4;
    public static final  int ERROR = 5;
    public static final  int OFF = 6;

    /**
     * Static and shared by every caller; it starts at VERBOSE, so all levels print until changed.
     */
    public static  int level = VERBOSE;

    public static void enableAll() {
        level = VERBOSE;
    }

    public static void setLevel(int logLevel) {
        // Clamps into VERBOSE..OFF: setLevel(0) gives VERBOSE, setLevel(9) gives OFF, and
        // setLevel(WARN) keeps 4, so only warn and error print.
        if(logLevel <= VERBOSE) {
            level = VERBOSE;
        }
        else if(logLevel >= OFF) {
            level = OFF;
        }
        else {
            level = logLevel;
        }
    }

    public static void disableAll() {
        level = OFF;
    }


    /***
     * 输出普通日志信息
     */
    public static void verbose(String tag, String msg) {
        // With isDebugServer false nothing is logged, whatever the level.
        if(!AppConfig.isDebugServer) {
            return;
        }

        if(level <= VERBOSE) {
            Log.v(tag, msg);
        }
    }

    /***
     * 输出调试日志信息
     */
    public static void debug(String tag, String msg) {

        if(!AppConfig.isDebugServer) {
            return;
        }

        if(level <= DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * 输出一般日志信息
     */
    public static void info(String tag, String msg) {
        if(!AppConfig.isDebugServer) {
            return;
        }
        if (level <= INFO) {
            Log.i(tag, msg);
        }
    }

    /**
     * 输出警告日志
     */
    public static void warn(String tag, String msg) {
        if(!AppConfig.isDebugServer) {
            return;
        }

        if (level <= WARN) {
            Log.w(tag, msg);
        }
    }

    /**
     * 输出错误日志
     * @param tag 类名
     * @param msg 错误信息
     */
    public static void error(String tag, String msg) {
        if(!AppConfig.isDebugServer) {
            return;
        }
        if (level <= ERROR)
            Log.e(tag, msg);
    }

}
