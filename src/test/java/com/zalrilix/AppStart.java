/*
 * Launches the app as the launcher would and follows each screen it starts until none comes, then
 * prints the visible texts of the final screen and renders its window to a PNG. The seen and
 * session properties are written into preferences before the launch intent is resolved, so the
 * first screen already sees them. open builds a set-up activity from an Intent; next advances the
 * main looper and watches for a newly started activity; collectTexts walks the view tree. Once, a
 * TabActivity that starts nothing gets its current tab's activity built and attached into its tab
 * content by hand.
 */
package com.zalrilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.book.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the app from its launcher as the system does, follows the
 * screens it opens until it settles, prints the screen it reached with its texts and saves a picture
 * of it as target/start-screen.png. Not a test: run it with -Dtest=AppStart.
 * <p>
 * -Dseen=splash,prompt starts it as an install that has shown those screens before, and
 * -Dsession=uid:token as one that holds a signed-in session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Each comma-separated name becomes a true flag; empty pieces from an empty value or a
        // trailing comma are skipped.
        for (String flag : System.getProperty("seen", "").split(",")) {
            if (!flag.isEmpty()) {
                ConfigPrefs.saveBoolean(app, flag, true);
            }
        }
        String session = System.getProperty("session", "");
        // The value is split at colons: 1:token-1 stores uid 1 and token token-1, and 1:a:b stores
        // token a. commit writes synchronously, before the launch.
        if (session.contains(":")) {
            app.getSharedPreferences("local_share_preferences", android.content.Context.MODE_PRIVATE).edit()
                    .putString("uid", session.split(":")[0]).putString("access_token", session.split(":")[1]).commit();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        Activity tab = null;
        while (true) {
            Intent next = next(screen);
            // Only the first TabActivity that starts nothing gets this treatment; because tab
            // stays set afterwards, a later such host ends the loop.
            if (next == null && screen instanceof TabActivity && tab == null) {
                // The host's part: LocalActivityManager starts the current tab's activity and shows
                // its window in the tab content.
                Intent content = shadowOf(shadowOf(((TabActivity) screen).getTabHost()).getCurrentTabSpec())
                        .getContentAsIntent();
                System.out.println("Tab " + content.getComponent().getClassName());
                // Built without visible(), because its decor view is added into the host's
                // tabcontent instead of getting a window of its own.
                tab = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                        .asSubclass(Activity.class), content).create().start().postCreate(null).resume().get();
                ((ViewGroup) screen.findViewById(android.R.id.tabcontent)).addView(tab.getWindow().getDecorView());
                // The tab activity may itself start the next screen, which the loop then opens.
                next = next(tab);
            }
            if (next == null) {
                break;
            }
            screen = open(next);
        }
        System.out.println("Reached " + screen.getClass().getName()
                + (tab != null && screen instanceof TabActivity ? " showing " + tab.getClass().getName() : ""));
        List<String> texts = new ArrayList<String>();
        View root = screen.getWindow().getDecorView();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // Width and height are kept at least 1, because createBitmap rejects zero sizes, as they
        // would be for a view that was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A relative path, resolved against the working directory; FileOutputStream fails if
        // target does not exist.
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        // An explicit component names the class directly; otherwise the package manager resolves
        // the Intent, as for an action-only Intent.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // resolveActivity returns null when nothing matches, which makes this line throw
            // NullPointerException.
            name = info.activityInfo.name;
        }
        System.out.println("Opened " + name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the app starts within a few seconds, or null once it has settled. */
    private static Intent next(Activity activity) throws Exception {
        // Up to 40 rounds of 200 ms looper time plus 50 ms of real sleep, about 8 s of app time
        // and 2 s of wall time, so background threads can post back.
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views and their whole subtrees are skipped, so texts the user cannot see are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
