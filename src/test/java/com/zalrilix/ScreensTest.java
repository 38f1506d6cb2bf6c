/*
 * Robolectric tests that build real activities and one custom view, then check what each leaves
 * behind. The launch activity is driven until it queues its next screen, and that intent is used
 * to build the splash. The splash must then have stored a "splash" flag in ConfigPrefs. Other
 * tests check that a pending transition leaves the login screen open, that the reward screen's
 * layout is inflated, and that touches on the side bar reach its listener and its helper text
 * view.
 */
package com.zalrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.book.ConfigPrefs;

import com.zalrilix.activity.LoginActivity;
import com.zalrilix.activity.StartActivity;
import com.zalrilix.v2.view.SideBar;
import com.zalrilix.v21.SplashActivity;
import com.zalrilix.v23.activity1.SignImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens open with their layouts; a fresh install starts on the splash. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void freshInstallStartsOnTheSplash() throws Exception {
        // The intent carries ACTION_MAIN, as a launcher tap would, and setup() runs the activity
        // through create, start and resume.
        final StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The next activity may be started from the app's own threads, so StandIn.until runs the
        // main looper in 200 ms steps, for up to 20 s, until the shadow reports a started intent.
        Intent next = StandIn.until(() -> shadowOf(start).getNextStartedActivity());
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The splash is built with the exact intent the start screen sent, so it sees the same
        // extras.
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        // The default is false, so this passes only if building the splash wrote the flag as true.
        assertTrue(ConfigPrefs.loadBoolean(RuntimeEnvironment.getApplication(), "splash", false));
    }

    @Test
    public void aScreensOwnTransitionKeepsItOpen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.overridePendingTransition(R.anim.left_in_anim, R.anim.right_out_anim);
        assertFalse(login.isFinishing());
        // A null here means nothing was launched, so the transition alone did not move to another
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(R.anim.left_in_anim, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void rewardScreenOpens() {
        SignImageActivity reward = Robolectric.buildActivity(SignImageActivity.class).setup().get();
        assertNotNull(reward.findViewById(R.id.iamgeview));
    }

    @Test
    public void sideBarReportsTheTouchedLetter() {
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication(), null);
        // Without layout the bar's height is 0. A 270-pixel height gives each of the 27 letters a
        // 10-pixel band, so y 125 falls in the 120 to 130 band.
        bar.layout(0, 0, 30, 270);
        TextView big = new TextView(RuntimeEnvironment.getApplication());
        bar.setTextView(big);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the letter back to the test.
        final String[] touched = new String[1];
        bar.setOnTouchingLetterChangedListener(s -> touched[0] = s);
        long t = SystemClock.uptimeMillis();
        // 27 letters on 270 px: y 125 is the 13th, M.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 125, 0));
        assertEquals("M", touched[0]);
        assertEquals("M", big.getText().toString());
        // The lift uses the same point as the press, so the test checks only the hiding of the
        // text view, not a change of letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 125, 0));
        assertEquals(View.INVISIBLE, big.getVisibility());
    }
}
