/*
 * Tests the wallpaper service and its renderer under Robolectric without a GPU. startWallpaper
 * creates the service and engine as the system would, takes the renderer from the GL view by
 * reflection, and runs its surface and first-frame callbacks on the test thread. frame advances
 * the simulated clock and draws once, and the other helpers reach into private fields for the
 * scene list and each scene's images. The preferences are set before startWallpaper, or before
 * onSurfaceChanged, because those are the calls after which the tests expect changed settings to
 * apply.
 */
package com.dalrira.starswallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StarsWallpaperTest {

    /**
     * Camera units per second at speed 1. The tests show the camera moving against the sign of the
     * speed: 0.5 s at speed -2 gives +58.82535.
     */
    private static final float CAMERA_SPEED = 58.82535f;

    private SharedPreferences prefs;
    private StarsWallpaper service;
    private WallpaperService.Engine engine;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void resetPreferences() {
        StarsWallpaper.preferences = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the service and its engine as the phone does, then does the GL thread's part. */
    private void startWallpaper() {
        // A whole second on the frame clock, so that the first frame's delta is 0
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000 - SystemClock.uptimeMillis() % 1000));
        service = Robolectric.buildService(StarsWallpaper.class).create().get();
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // The renderer is read from GLSurfaceView's private mRenderer field, because this view's
        // GL thread has no GPU to run it on.
        renderer = field(glSurfaceView(), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        renderer.onDrawFrame(null);
    }

    private GLSurfaceView glSurfaceView() {
        return field(engine, "glSurfaceView");
    }

    private void frame(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        renderer.onDrawFrame(null);
    }

    private List<?> scenes() {
        return field(renderer, "wallpapers");
    }

    private Object scene(int index) {
        return scenes().get(index);
    }

    private List<StarsWallpaper.ScrollingImage> images(int scene) {
        return field(scene(scene), "images");
    }

    private <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    @Test
    public void eachFrameDrawsTheStoredScene() {
        for (int stored = 0; stored < 3; stored++) {
            prefs.edit().putInt("wallpaper", stored).commit();
            startWallpaper();
            assertEquals(3, scenes().size());
            frame(100);
            for (int scene = 0; scene < 3; scene++) {
                // Only the scene that was drawn has an elapsed time above 0, so each run must
                // advance the stored scene and no other.
                assertEquals("stored " + stored + ", scene " + scene,
                        scene == stored, images(scene).get(0).elapsed > 0);
            }
        }
        // A new GL context builds the scenes again with its textures, in place of the old
        Object old = scene(2);
        renderer.onSurfaceCreated(null, null);
        assertEquals(3, scenes().size());
        assertNotSame(old, scene(2));
    }

    @Test
    public void windmillTurnsAndAnimationsStepAndWrap() {
        prefs.edit().putInt("wallpaper", 1).commit();
        startWallpaper();
        StarsWallpaper.ScrollingImage windmill = field(scene(1), "windmill");
        StarsWallpaper.ScrollingImage birds = field(scene(1), "birds");

        // 250 ms turns the windmill 10 degrees, so it turns 40 degrees per second, and moves the
        // birds one frame ahead; after 750 ms the birds are back at frame 0.
        frame(250);
        assertEquals(10f, windmill.angle, 1e-4f);
        assertEquals(1, birds.currentFrame);
        frame(250);
        frame(250);
        assertEquals(30f, windmill.angle, 1e-4f);
        assertEquals(0, birds.currentFrame);
    }

    @Test
    public void cameraAndSpritesMoveAtTheSceneSpeed() {
        prefs.edit().putInt("wallpaper", 1).putString("speed2", "-2").commit();
        startWallpaper();
        StarsWallpaper.ScrollingImage birds = field(scene(1), "birds");

        frame(500);
        assertEquals(CAMERA_SPEED * 0.5f * 2, service.camera.x, 1e-3f);
        // The birds start at x -50 and move at 0.6 of the camera's base rate, using neither the
        // factor 2 nor the sign of the speed setting: -50 + 58.82535 × 0.5 × 0.6 ≈ -32.35.
        assertEquals(-50 + CAMERA_SPEED * 0.5f * 0.6f, birds.x, 1e-3f);
    }

    @Test
    public void speedSettingsParseAsTheRuleSays() {
        startWallpaper();
        // Per the expected values, ".5" and "-2" parse, while exponent notation, a leading plus
        // sign and the empty string all give 0; a missing key falls back to the default "1.0".
        String[] stored = {".5", "-2", "1e3", "+2", ""};
        float[] speeds = {0.5f, -2f, 0f, 0f, 0f};
        for (int i = 0; i < stored.length; i++) {
            prefs.edit().putString("speed1", stored[i]).commit();
            assertEquals(stored[i], speeds[i], service.getFloatFromPreference("speed1", "1.0"), 0f);
        }
        prefs.edit().remove("speed1").commit();
        assertEquals(1f, service.getFloatFromPreference("speed1", "1.0"), 0f);
    }

    @Test
    public void homeScreenScrollShiftsLayersByTheirShare() {
        prefs.edit().putString("speed1", "0").putString("scrollPercent", "50").commit();
        startWallpaper();
        // With speed1 at 0 the camera stays still, so each layer is offset only by xPixels × its
        // share × scrollPercent: -200 × 0.05 × 0.5 = -5 for layer 0 and -200 × 0.3 × 0.5 = -30 for
        // layer 4.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -200, 0);
        frame(100);
        List<StarsWallpaper.ScrollingImage> scene = images(0);
        assertEquals(-200 * 0.05f * 0.5f, scene.get(0).getDrawX(), 1e-4f);
        assertEquals(-200 * 0.3f * 0.5f, scene.get(4).getDrawX(), 1e-4f);

        prefs.edit().putString("scrollPercent", "0").commit();
        // scrollPercent is expected to be re-read in onSurfaceChanged, so a value of 0 removes the
        // shift from layer 4.
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertEquals(0f, scene.get(4).getDrawX(), 0f);
    }

    @Test
    public void timeSwitchStoresAndDrawsTheSceneForTheHour() {
        int forHour = StarsWallpaper.getWallpaperBasedOnTime(new Date().getHours());
        int other = (forHour + 1) % 3;
        prefs.edit().putInt("wallpaper", other).putBoolean("switchOnTime", true).commit();
        startWallpaper();
        frame(100);
        assertEquals(forHour, prefs.getInt("wallpaper", -1));
        assertTrue(images(forHour).get(0).elapsed > 0);

        // With the switch off, the next frame must keep the stored scene and not replace it with
        // the hour's scene.
        prefs.edit().putInt("wallpaper", other).putBoolean("switchOnTime", false).commit();
        renderer.onSurfaceChanged(null, 1080, 1920);
        frame(100);
        assertEquals(other, prefs.getInt("wallpaper", -1));
    }

    @Test
    public void surfaceChangeRereadsSettingsAndSetsTheProjection() {
        startWallpaper();
        prefs.edit().putInt("wallpaper", 2).putBoolean("switchOnTime", true)
                .putString("scrollPercent", "50").commit();
        renderer.onSurfaceChanged(null, 800, 400);

        assertEquals(2, (int) field(renderer, "wallpaper"));
        assertTrue((boolean) field(renderer, "switchOnTime"));
        assertEquals(0.5f, service.scrollPercent, 0f);
        float[] projection = new float[16];
        // An 800 by 400 surface has an aspect ratio of 2, and the height is fixed at 255, so the
        // expected orthographic view runs from 0 to 510 wide and from 0 to 255 high.
        Matrix.orthoM(projection, 0, 0, 2 * 255, 0, 255, 0.1f, 1000);
        assertArrayEquals(projection, field(renderer, "mProjectionMatrix"), 1e-6f);
    }

    @Test
    public void aFrameDeltaThatWrapsPastTheSecondCountsTheRest() {
        startWallpaper();
        // Starting from a whole second, 950 ms and then 80 ms more cross into the next second at
        // 1030; the full 80 ms must still count, moving the camera by about -4.706.
        frame(950);
        float before = service.camera.x;
        frame(80);
        assertEquals(-CAMERA_SPEED * 0.08f, service.camera.x - before, 1e-3f);
    }

    @Test
    public void hoursMapToScenes() {
        int[] hours = {4, 5, 12, 13, 20, 21};
        // From these points, hours 5 to 12 map to scene 2, hours 13 to 20 to scene 1, and hours 21
        // to 4 to scene 0.
        int[] scenes = {0, 2, 2, 1, 1, 0};
        for (int i = 0; i < hours.length; i++) {
            assertEquals("hour " + hours[i], scenes[i], StarsWallpaper.getWallpaperBasedOnTime(hours[i]));
        }
    }

    /** Records what the engine asks of its GL view; Robolectric's own shadow ignores it. */
    @Implements(GLSurfaceView.class)
    public static class RecordingGLSurfaceView extends ShadowGLSurfaceView {
        /**
         * The list is static, so it is shared across tests; the test that uses it clears it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void onResume() {
            calls.add("resume");
        }

        @Implementation
        protected void onPause() {
            calls.add("pause");
        }
    }

    @Test
    @Config(shadows = RecordingGLSurfaceView.class)
    public void glViewFollowsVisibilityAndGoesWithTheEngine() {
        RecordingGLSurfaceView.calls.clear();
        startWallpaper();
        engine.onVisibilityChanged(false);
        assertEquals(List.of("resume", "pause"), RecordingGLSurfaceView.calls);

        // The GL thread is read from GLSurfaceView's private field. The engine's onDestroy
        // detaches the view from its window, and the test expects that thread to have ended by the
        // time the call returns.
        Thread glThread = field(glSurfaceView(), "mGLThread");
        assertTrue(glThread.isAlive());
        engine.onDestroy();
        assertFalse(glThread.isAlive());
    }
}
