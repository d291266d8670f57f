/*
 * Checks under Robolectric that the package's launcher intent names the icon activity, and that
 * taking that activity through its full setup starts the selection screen and finishes the icon
 * activity. The intent comes from the package manager, so the test relies on the manifest
 * declaring the icon activity as the launcher entry.
 */
package com.dalrira.starswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarsWallpaperIconActivityTest {

    @Test
    public void launcherIconOpensTheSelectionScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StarsWallpaperIconActivity.class.getName(), launch.getComponent().getClassName());

        StarsWallpaperIconActivity icon = Robolectric
                .buildActivity(StarsWallpaperIconActivity.class, launch).setup().get();
        // getNextStartedActivity returns the next intent the activity passed to startActivity, or
        // null if nothing was started, in which case getComponent would throw.
        Intent next = shadowOf(icon).getNextStartedActivity();
        assertEquals(StarsWallpaperSelection.class.getName(), next.getComponent().getClassName());
        assertTrue(icon.isFinishing());
    }
}
