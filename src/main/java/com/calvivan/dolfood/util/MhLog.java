/*
 * Static logger that prefixes each message with the calling class, method and line number read
 * from the stack. With isDebug true, messages go straight to Logcat. Otherwise debug messages are
 * only kept in memory, and all of them are written out as one block ahead of the next error.
 */
package com.calvivan.dolfood.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MhLog {
    private static final String TAG = "MhLog 🍉";
    private static List<String> logList = new ArrayList<>();

    private static boolean isDebug = true;

    public static void d(String msg) {
        debugPrint(getMessage(Log.DEBUG, msg));
    }

    private static void debugPrint(String msg){
        if(isDebug){
            Log.d(TAG, msg);
        } else {
            // logList is never cleared, so each error block repeats every debug line kept so far.
            logList.add(msg);
        }
    }

    public static void e(Throwable e) {
        errorPrint(getMessage(Log.ERROR, null), getErrorMessage(e));
    }

    public static void e(String msg, Throwable e) {
        errorPrint(getMessage(Log.ERROR, msg), getErrorMessage(e));
    }

    private static void errorPrint(String msg, String e){
        if(isDebug){
            Log.e(TAG, msg);
            Log.e(TAG, e);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("---- ERROR PRINT----\n");
            for (String logMsg : logList) {
                sb.append(logMsg);
                sb.append("\n");
            }
            sb.append(msg + "\n");
            sb.append(e + "\n");
            Log.e(TAG, sb.toString());
        }
    }

    private static String getCallInfo(int i) {
        StackTraceElement ste = new Throwable().getStackTrace()[i];
        StringBuilder className = new StringBuilder();
        className.append(ste.getClassName())
                .append(".")
                .append(ste.getMethodName())
                .append("(")
                .append(ste.getLineNumber())
                .append(")");
        return className.toString();
    }

    private static String getMessage(int logType, String msg) {
        String type = logType == Log.DEBUG ? " D" : " E";
        // Depth 3 lands on MhLog's caller: frame 0 is getCallInfo, 1 is getMessage, 2 is d or e,
        // and 3 is the code that called it.
        String className = getCallInfo(3);
        // An empty or null msg, as passed by e(Throwable), yields a _CALL: line holding just the
        // location.
        if (TextUtils.isEmpty(msg)) {
            return className + type + "_CALL:";
        }
        return className + type + "_MSG: " + msg;
    }

    private static String getErrorMessage(Throwable e) {
        // Only the throwable's message is kept, not its stack trace; a null message prints as "
        // ERR null".
        return " ERR " + e.getMessage();
    }
}
