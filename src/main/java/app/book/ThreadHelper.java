/*
 * Runs jobs either on one shared background thread or on the Android main thread.
 */
package app.book;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadHelper {

    /**
     * There is one worker thread, so background jobs run one at a time in the order they were
     * submitted.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted jobs run on the UI thread whichever thread posts them.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnBackground(Runnable job){
        executor.execute(job);
    }

    public static void runOnMainThread(Runnable job){
        handler.post(job);
    }
}
