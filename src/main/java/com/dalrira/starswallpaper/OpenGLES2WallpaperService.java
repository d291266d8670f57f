package com.dalrira.starswallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn with OpenGL ES 2.0 through a GLSurfaceView on the engine's own surface.
 */
public abstract class OpenGLES2WallpaperService extends WallpaperService {

	/** The home screen's horizontal scroll in pixels, from onOffsetsChanged */
	public float xPixelOffset;

	abstract GLSurfaceView.Renderer getNewRenderer();

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	class GLEngine extends Engine {

		/** A GLSurfaceView that draws on the wallpaper's surface instead of its own window */
		class WallpaperGLSurfaceView extends GLSurfaceView {

			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			public void onDestroy() {
				super.onDetachedFromWindow();
			}
		}

		private WallpaperGLSurfaceView glSurfaceView;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			glSurfaceView = new WallpaperGLSurfaceView(OpenGLES2WallpaperService.this);
			glSurfaceView.setEGLContextClientVersion(2);
			// The renderer builds the wallpapers in onSurfaceCreated, so the context is kept
			// while the wallpaper is hidden.
			glSurfaceView.setPreserveEGLContextOnPause(true);
			glSurfaceView.setRenderer(getNewRenderer());
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				glSurfaceView.onResume();
			} else {
				glSurfaceView.onPause();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixels, int yPixels) {
			xPixelOffset = xPixels;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glSurfaceView.onDestroy();
		}
	}
}
