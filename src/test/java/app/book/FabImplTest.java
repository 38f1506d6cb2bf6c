/*
 * Checks the floating action button helper against a plain 100-pixel view in a live activity. The
 * test class stands in as both the shadow delegate and the visibility listener. As delegate it
 * reports a radius of 50 and keeps whatever shadow padding and background the helper hands it, so
 * assertions can read them back; as listener it logs hidden and shown. Animations are advanced by
 * idling the main looper for 500 milliseconds. The ripple test draws the background in native
 * graphics mode and reads its centre pixel.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The floating action button's hide and show animations, background, shadow and pressed state. */
@RunWith(RobolectricTestRunner.class)
public class FabImplTest implements ShadowViewDelegate, FabImplBase.VisibilityListener {

    /**
     * Log of visibility callbacks, one word and a space per call.
     */
    private final StringBuilder events = new StringBuilder();
    /**
     * Last padding the helper asked for; it starts empty, so a missing call shows as an all-zero
     * rect.
     */
    private final Rect shadowPadding = new Rect();
    private Drawable background;
    private View button;
    private FabImpl fab;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new View(activity);
        activity.setContentView(button, new FrameLayout.LayoutParams(100, 100));
        fab = new FabImpl(button, this);
        // Lets the first layout and any posted work finish before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideAnimatesOutThenShowAnimatesIn() {
        fab.hide(this);
        // Hiding animates first, so the view stays visible until the animation ends.
        assertEquals(View.VISIBLE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("hidden ", events.toString());

        // Hiding a hidden button only reports it.
        fab.hide(this);
        assertEquals("hidden hidden ", events.toString());

        fab.show(this);
        // Showing makes the view visible at once, but reports only when the animation ends.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("hidden hidden ", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("hidden hidden shown ", events.toString());

        // Showing a shown button only reports it.
        fab.show(this);
        assertEquals("hidden hidden shown shown ", events.toString());
    }

    @Test
    public void backgroundLeavesRoomForTheShadowAndPressingRaisesIt() {
        fab.updateBackground(ColorStateList.valueOf(Color.RED), null, Color.BLUE, 2);
        ShadowDrawable shadow = fab.shadowDrawable;
        // The background the helper hands over is its own shadow drawable.
        assertSame(shadow, background);
        // With no elevation yet, no padding is asked for.
        assertEquals(new Rect(), shadowPadding);

        fab.setElevation(4);
        // Elevation 4 gives four pixels of padding on each side.
        assertEquals(new Rect(4, 4, 4, 4), shadowPadding);
        fab.setPressedTranslationZ(2);
        // Padding grows to 6, the elevation plus the pressed translation, so the raised shadow
        // still fits; the resting shadow stays at 4.
        assertEquals(new Rect(6, 6, 6, 6), shadowPadding);
        assertEquals(4f, shadow.getCurrentShadowSize(), 0f);

        fab.setState(FabImplBase.PRESSED_ENABLED_STATE_SET);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pressing animates the shadow up to 6, and releasing brings it back to 4.
        assertEquals(6f, shadow.getCurrentShadowSize(), 0.01f);
        fab.setState(FabImplBase.EMPTY_STATE_SET);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4f, shadow.getCurrentShadowSize(), 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rippleColourShowsOnlyWhilePressed() {
        fab.updateBackground(ColorStateList.valueOf(Color.RED), null, Color.BLUE, 0);
        // The drawable has no size of its own here, so it gets the view's 100×100 bounds before
        // drawing.
        background.setBounds(0, 0, 100, 100);
        assertEquals(Color.RED, centreIn(new int[]{android.R.attr.state_enabled}));
        // In the pressed state the blue colour shows over the red fill.
        assertEquals(Color.BLUE, centreIn(FabImplBase.PRESSED_ENABLED_STATE_SET));
    }

    /**
     * Applies the state, draws the background into a fresh 100×100 bitmap and returns the pixel at
     * its centre.
     */
    private int centreIn(int[] state) {
        background.setState(state);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    @Override
    public float getRadius() {
        // Half of the 100-pixel button.
        return 50;
    }

    @Override
    public void setShadowPadding(int left, int top, int right, int bottom) {
        shadowPadding.set(left, top, right, bottom);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        background = drawable;
    }

    @Override
    public void onHidden() {
        events.append("hidden ");
    }

    @Override
    public void onShown() {
        events.append("shown ");
    }
}
