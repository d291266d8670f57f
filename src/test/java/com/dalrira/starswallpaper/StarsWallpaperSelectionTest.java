/*
 * Drives the selection activity under Robolectric through its previews, the time-of-day box, the
 * set-as-wallpaper text, the credit lines and the settings line. Each test stores the preference
 * values it needs before opening the activity, because the activity reads them during setup. The
 * helpers send a bare ACTION_DOWN for touch-driven views, use performClick for click-driven ones,
 * and sum up the three previews as a string of colour or grey letters. Started activities are read
 * back through the shadow's queue of intents.
 */
package com.dalrira.starswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StarsWallpaperSelectionTest {

    private SharedPreferences prefs;

    @Before
    public void resetPreferences() {
        // The static field is cleared before each test, so no value left by an earlier test
        // carries into this one.
        StarsWallpaper.preferences = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private ActivityController<StarsWallpaperSelection> open() {
        return Robolectric.buildActivity(StarsWallpaperSelection.class).setup();
    }

    private static void touch(View view) {
        // The arguments are down time, event time, action, x, y and meta state; the tests show
        // that a single down event at 0,0 is enough for these views to act.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Colour or grey for each preview, e.g. "cgg" when only the first is in colour. */
    private static String colours(StarsWallpaperSelection s) {
        // One letter per preview, in order; a preview without a colour filter counts as colour, so
        // "gcg" means only the second preview is in colour.
        String out = "";
        for (ImageView preview : new ImageView[] {s.imageView1, s.imageView2, s.imageView3}) {
            out += preview.getColorFilter() == null ? "c" : "g";
        }
        return out;
    }

    @Test
    public void opensWithTheStoredChoiceAndTimeBox() {
        prefs.edit().putInt("wallpaper", 1).putBoolean("switchOnTime", true).commit();
        StarsWallpaperSelection s = open().get();

        assertEquals("gcg", colours(s));
        assertTrue(s.checkBox1.isChecked());
        BitmapDrawable preview = (BitmapDrawable) s.imageView1.getDrawable();
        // Each preview is expected as a 120 by 200 bitmap with filtering off, so it is scaled
        // without smoothing.
        assertEquals(200, preview.getBitmap().getHeight());
        assertEquals(120, preview.getBitmap().getWidth());
        assertFalse(preview.getPaint().isFilterBitmap());
        assertNotNull(s.tf);
        assertSame(s.tf, s.setText.getTypeface());
        assertSame(s.tf, ((TextView) s.findViewById(R.id.textViewCode)).getTypeface());
    }

    @Test
    public void anyOtherStoredValueLeavesAllPreviewsGrey() {
        prefs.edit().putInt("wallpaper", 3).commit();
        // Index 3 matches none of the three previews, so none is shown in colour.
        assertEquals("ggg", colours(open().get()));
    }

    @Test
    public void touchingAPreviewChoosesItAndStopsTheTimeSwitch() {
        prefs.edit().putInt("wallpaper", 0).putBoolean("switchOnTime", true).commit();
        StarsWallpaperSelection s = open().get();

        // Touching the third preview stores index 2 and also turns the time switch off, both in
        // the check box and in the stored preferences.
        touch(s.imageView3);
        assertEquals(2, prefs.getInt("wallpaper", -1));
        assertEquals("ggc", colours(s));
        assertFalse(s.checkBox1.isChecked());
        assertFalse(prefs.getBoolean("switchOnTime", true));
    }

    @Test
    public void tickingTheTimeBoxChoosesTheSceneForTheHour() {
        // The expected scene is computed from the current local hour in the same way the code
        // does, and "other" is chosen so that the stored value differs from it.
        int forHour = StarsWallpaper.getWallpaperBasedOnTime(new Date().getHours());
        int other = (forHour + 1) % 3;
        prefs.edit().putInt("wallpaper", other).commit();
        StarsWallpaperSelection s = open().get();

        // Ticking the box stores the switch and jumps to the hour's scene; unticking it clears the
        // switch but keeps that scene stored.
        s.checkBox1.performClick();
        assertTrue(prefs.getBoolean("switchOnTime", false));
        assertEquals(forHour, prefs.getInt("wallpaper", -1));
        assertEquals(forHour, colours(s).indexOf('c'));

        s.checkBox1.performClick();
        assertFalse(prefs.getBoolean("switchOnTime", true));
        assertEquals(forHour, prefs.getInt("wallpaper", -1));
    }

    @Test
    public void setAsWallpaperTextOpensTheChooserUntilOursIsSet() {
        ActivityController<StarsWallpaperSelection> controller = open();
        StarsWallpaperSelection s = controller.get();
        assertEquals("Press here to set as\nlive wallpaper", s.setText.getText().toString());
        // 0xFFFF0000 is opaque red in ARGB form.
        assertEquals(0xFFFF0000, s.setText.getCurrentTextColor());
        touch(s.setText);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                shadowOf(s).getNextStartedActivity().getAction());

        WallpaperManager.getInstance(s).setWallpaperComponent(new ComponentName(s, StarsWallpaper.class));
        // The label is only expected to change after a pause and resume cycle, once the activity
        // sees that this wallpaper is active.
        controller.pause().resume();
        assertTrue(s.setText.getText().toString().endsWith("set as wallpaper"));
        assertEquals(s.textColor, s.setText.getCurrentTextColor());
        touch(s.setText);
        // Once this wallpaper is active, touching the text starts no activity.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void creditTapShowsAPromptAndASecondTapOpensTheSite() {
        StarsWallpaperSelection s = open().get();
        // The first click only shows a toast; the second click, made soon after, starts an
        // ACTION_VIEW intent with the site's URI.
        s.bretText.performClick();
        assertEquals("Tap again to open Sam's site", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());

        s.bretText.performClick();
        Intent site = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://developer.example"), site.getData());
    }

    @Test
    public void aTapTwoSecondsAfterTheLastIsSingle() {
        StarsWallpaperSelection s = open().get();
        StarsWallpaperSelection.DoubleClickListener listener =
                (StarsWallpaperSelection.DoubleClickListener) shadowOf(s.jaredText).getOnClickListener();
        // Same two-second rule as the settings reset: a tap this long after the last one only
        // shows the prompt.
        listener.lastClickTime = System.currentTimeMillis() - 2000;
        listener.onClick(s.jaredText);
        assertEquals("Tap again to open Alex's site", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void settingsLineOpensTheSettingsScreen() {
        StarsWallpaperSelection s = open().get();
        touch(s.settingsLine);
        assertEquals(StarsWallpaperPreferences.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
