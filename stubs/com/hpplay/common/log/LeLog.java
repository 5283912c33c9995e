// Stand-in for the host SDK's logger: hands each line on to android.util.Log.
package com.hpplay.common.log;

import android.util.Log;

public class LeLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }
}
