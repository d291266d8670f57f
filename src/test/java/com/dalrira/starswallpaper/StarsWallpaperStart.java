/*
 * Walks through the program's start as a phone would, printing what each screen shows instead of
 * asserting it. It opens the icon activity from a launcher intent, then opens the selection screen
 * with the intent that activity started, and prints its label, preview colours and time switch. It
 * then makes the wallpaper active, creates the service and its engine, makes the engine visible
 * and scrolls it. Finally it calls the renderer's callbacks on this thread to stand in for the GL
 * thread, and prints the scene and camera position for five frames.
 */
package com.dalrira.starswallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start under Robolectric: does what the phone does and prints what it shows.
 * Run it with: mvn -q test -Dtest=StarsWallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
public class StarsWallpaperStart {

    @Test
    public void start() throws Exception {
        // The home screen's icon
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StarsWallpaperIconActivity icon = Robolectric
                .buildActivity(StarsWallpaperIconActivity.class, launch).setup().get();
        Intent next = shadowOf(icon).getNextStartedActivity();
        // The selection screen is built with the very intent the icon activity started, so it
        // receives the same extras that launch would pass.
        StarsWallpaperSelection selection = Robolectric
                .buildActivity(StarsWallpaperSelection.class, next).setup().get();

        System.out.println("Selection screen: " + ((TextView) selection
                .findViewById(R.id.textViewSetAsWallpaper)).getText().toString().replace('\n', ' '));
        int[] previews = {R.id.ImageViewWallpaper1, R.id.ImageViewWallpaper2, R.id.ImageViewWallpaper3};
        for (int i = 0; i < previews.length; i++) {
            ImageView preview = selection.findViewById(previews[i]);
            System.out.println("  preview " + (i + 1) + ": "
                    + (preview.getColorFilter() == null ? "colour" : "grey"));
        }
        System.out.println("  switch by time of day: "
                + ((CheckBox) selection.findViewById(R.id.checkBox1)).isChecked());

        // The wallpaper picker sets the live wallpaper and starts its service
        WallpaperManager.getInstance(selection)
                .setWallpaperComponent(new ComponentName(selection, StarsWallpaper.class));
        // create runs the service's onCreate; the engine's onCreate then builds the GL view on the
        // engine's own surface holder.
        StarsWallpaper service = Robolectric.buildService(StarsWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // xPixels of -540 is stored in the service's xPixelOffset, which the renderer can use for
        // the home screen scroll.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -540, 0);

        // The GL thread's part, as there is no GPU here
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(
                ReflectionHelpers.getField(engine, "glSurfaceView"), "mRenderer");
        // The renderer is taken from GLSurfaceView's private mRenderer field, which setRenderer
        // fills, and called with null GL10 arguments.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        for (int frame = 1; frame <= 5; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // Each frame comes 100 ms of simulated uptime after the previous one.
            renderer.onDrawFrame(null);
            System.out.println("Frame " + frame + ": wallpaper "
                    + ReflectionHelpers.getField(renderer, "wallpaper") + ", camera x " + service.camera.x);
        }
    }
}
