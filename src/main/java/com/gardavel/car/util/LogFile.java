/*
 * Static logger: `i` always writes to logcat and, once `init` has set the file, appends a
 * timestamped line to that file. The file is opened in append mode and closed on every call. Both
 * methods are synchronized, so lines from different threads do not interleave and the file
 * reference does not change mid-write.
 */
package com.gardavel.car.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 运行日志：带时间戳逐行追加到应用私有目录下的 car.log，同时输出到 Log。
 * init 之前的调用只进 Log。
 */
public class LogFile {

    private static final String TAG = "FnCarLog";
    private static File file;

    public static synchronized void init(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "car.log");
    }

    public static synchronized void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
        if (file == null) return;
        // Line shape: "yyyy-MM-dd HH:mm:ss.SSS [tag] msg" ending in a newline, stored as UTF-8.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " [" + tag + "] " + msg + "\n";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(line.getBytes("UTF-8"));
        } catch (Exception e) {
            // A write failure is only logged as a warning and never reaches the caller.
            Log.w(TAG, "write log failed: " + e);
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignore) {}
        }
    }
}
