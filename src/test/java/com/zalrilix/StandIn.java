package com.zalrilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.book.BookManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests do with the backend stand-in (stubs/backend), and waiting for the app's threads. */
public final class StandIn {

    private StandIn() {
    }

    /** Calls the stand-in, e.g. call("POST", "/test/reset", null); paths go to api.service.example. */
    public static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                path.startsWith("http") ? path : "https://api.service.example" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            in.transferTo(reply);
        }
        return new JSONObject(reply.toString("UTF-8"));
    }

    /** Back to the data file's state. */
    public static void reset() throws Exception {
        call("POST", "/test/reset", null);
        BookManager.INSTANCE.resetState();
        BookManager.INSTANCE.setVersionInfo(null);
    }

    /** A stored session of a user of the data file, as the app keeps it after a login. */
    public static void signIn(Context context, int uid, String token) {
        context.getSharedPreferences("local_share_preferences", Context.MODE_PRIVATE).edit()
                .putString("uid", "" + uid).putString("access_token", token).commit();
        BookManager.INSTANCE.setUid(uid);
        BookManager.INSTANCE.setAccessToken(token);
    }

    /** Runs the main looper while the app's own threads talk to the stand-in, until a condition holds. */
    public static <T> T until(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view, or of the view with that id inside it (id 0: the view itself). */
    public static String text(View view, int id) {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * A finger dragged down (dy > 0) or up over a pull view, then lifted, as the framework hands the
     * events to it (Robolectric's WebView and list take none themselves).
     */
    public static void pull(View view, int dy) {
        PullToRefreshBase<?> pullView = (PullToRefreshBase<?>) view;
        long t = SystemClock.uptimeMillis();
        pullView.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        boolean dragging = false;
        for (int i = 1; i <= 10; i++) {
            MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 10f, 0);
            dragging = dragging ? pullView.onTouchEvent(move) : pullView.onInterceptTouchEvent(move);
        }
        pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }

    /** Calls a page's bridge from another thread, as the page's JavaScript would. */
    public static void fromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }
}
