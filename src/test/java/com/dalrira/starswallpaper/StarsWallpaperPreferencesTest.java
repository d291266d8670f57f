/*
 * Exercises the settings activity under Robolectric against the default shared preferences. Before
 * each test, one speed and the scroll percentage are stored, so the tests can tell stored values
 * apart from the defaults the screen writes for absent keys. The helpers open the activity, read a
 * preference's summary and simulate a tap through performClick with the preference screen. The
 * tests cover summaries, the launcher-icon toggle and the reset button, which only acts on a quick
 * second tap.
 */
package com.dalrira.starswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StarsWallpaperPreferencesTest {

    /**
     * The scroll summary is "(" followed by the value and then this text, so the stored 50 is
     * expected to show as "(50" plus this suffix.
     */
    private static final String SCROLL_SUMMARY =
            "%) Affects how much the scene moves when you scroll/tilt* your homescreen";

    private SharedPreferences prefs;

    @Before
    public void storeValues() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so both values are in place before the activity reads them
        // during setup.
        prefs.edit().putString("speed2", "2.5").putString("scrollPercent", "50").commit();
    }

    private StarsWallpaperPreferences open() {
        return Robolectric.buildActivity(StarsWallpaperPreferences.class).setup().get();
    }

    private static CharSequence summary(StarsWallpaperPreferences p, String key) {
        return p.findPreference(key).getSummary();
    }

    private static void tap(StarsWallpaperPreferences p, String key) {
        p.findPreference(key).performClick(p.getPreferenceScreen());
    }

    @Test
    public void opensWithDefaultSpeedsAndShowsStoredValues() {
        StarsWallpaperPreferences p = open();
        // speed1 and speed3 were never stored, so opening the screen must have written "1.0" for
        // them, while speed2 keeps its stored "2.5".
        assertEquals("1.0", prefs.getString("speed1", null));
        assertEquals("1.0", prefs.getString("speed3", null));
        assertEquals("2.5", prefs.getString("speed2", null));
        assertEquals("1.0", summary(p, "speed1"));
        assertEquals("2.5", summary(p, "speed2"));
        assertEquals("(50" + SCROLL_SUMMARY, summary(p, "scrollPercent"));

        ((EditTextPreference) p.findPreference("speed3")).setText("4");
        ((EditTextPreference) p.findPreference("scrollPercent")).setText("20");
        // After setText, the summary must show the new text, so summaries follow later edits and
        // not only the values present when the screen opened.
        assertEquals("4", summary(p, "speed3"));
        assertEquals("(20" + SCROLL_SUMMARY, summary(p, "scrollPercent"));
    }

    @Test
    public void showIconEnablesAndDisablesTheLauncherIcon() {
        StarsWallpaperPreferences p = open();
        PackageManager pm = p.getPackageManager();
        ComponentName icon = new ComponentName(p, StarsWallpaperIconActivity.class);

        // The assertions expect the first tap to disable the icon activity's component and the
        // second tap to enable it again.
        tap(p, "showIcon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(icon));
        tap(p, "showIcon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(icon));
    }

    @Test
    public void resetNeedsASecondTapAndRestoresDefaults() {
        StarsWallpaperPreferences p = open();
        tap(p, "resetButton");
        assertEquals("2.5", prefs.getString("speed2", null));
        // A single tap leaves the stored values alone and keeps the screen open.
        assertFalse(p.isFinishing());

        tap(p, "resetButton");
        assertEquals("1.0", prefs.getString("speed2", null));
        // After a reset, scrollPercent is stored as "100.0", not "100", and the test compares
        // strings exactly.
        assertEquals("100.0", prefs.getString("scrollPercent", null));
        assertEquals("1.0", summary(p, "speed2"));
        assertEquals("All values reset!", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
    }

    @Test
    public void aResetTapTwoSecondsAfterTheLastIsSingle() {
        StarsWallpaperPreferences p = open();
        Preference reset = p.findPreference("resetButton");
        StarsWallpaperPreferences.DoubleClickListener listener =
                (StarsWallpaperPreferences.DoubleClickListener) reset.getOnPreferenceClickListener();
        // lastClickTime is set two seconds back, so this call is not a double tap: no values
        // change and no toast is shown.
        listener.lastClickTime = System.currentTimeMillis() - 2000;
        listener.onPreferenceClick(reset);
        assertEquals("2.5", prefs.getString("speed2", null));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
