package com.dalrira.starswallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StarsWallpaper extends OpenGLES2WallpaperService {
	
	public static SharedPreferences.Editor editor;
	public static SharedPreferences preferences = null;

	public int screenHeight;
	public int screenWidth;

	/** Camera offset */
	public PointF camera = new PointF(0, 0);

	/** Speed applied to the camera */
	public float cameraSpeed = 58.82535f;
	public float scrollPercent;

	/** Direction of camera */
	public int cameraDirection = -1;

	/** How many bytes per float. */
	private final int mBytesPerFloat = 4;

	final String vertexShader = "uniform mat4 u_MVPMatrix;      \n"
			+ "attribute vec4 a_Position;     \n"
			+ "attribute vec4 a_Color;\t\t\n"
			+ "attribute vec2 a_TexCoordinate;\n"
			+ "varying vec2 v_TexCoordinate;  \n"
			+ "varying vec4 v_Color;\t\t\t\n"
			+ "void main()                    \n"
			+ "{                              \n"
			+ "   gl_Position = u_MVPMatrix   \n"
			+ "               * a_Position;   \n"
			+ "   v_TexCoordinate = a_TexCoordinate;          \n"
			+ "\tv_Color = a_Color;\t\t\t\n" + "}                              \n";

	final String fragmentShader = "precision mediump float;       \n"
			+ "uniform sampler2D u_Texture;   \n"
			+ "varying vec2 v_TexCoordinate;\t\n"
			+ "varying vec4 v_Color;\t\n"
			+ "void main()                    \n"
			+ "{                              \n"
			+ "   gl_FragColor = texture2D(u_Texture, v_TexCoordinate).rgba * v_Color;     \n"
			+ "}                              \n";

	/**
	 * Six vertices of five floats, forming two triangles over the unit square. V is 0 at y = 1, so
	 * the bitmap's top row lands at the top of the quad.
	 */
	private final float[] squareTextureCoordinateData = {
			// X, Y, Z, U, V
			1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f };

	private final float[] uvs = { 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 0.0f, 0.0f };

	private final FloatBuffer mSquareVertices;

	public StarsWallpaper() {
		mSquareVertices = ByteBuffer
				.allocateDirect(
						squareTextureCoordinateData.length * mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// GL reads vertex data straight from this buffer, so it must be direct and in native byte
		// order. position(0) rewinds it after the put so reads start at the first vertex.
		mSquareVertices.put(squareTextureCoordinateData).position(0);
	}

	@Override
	GLSurfaceView.Renderer getNewRenderer() {
		return new StarsWallpaperRenderer();
	}
	
	/**
	 * Accepts digits with an optional fraction and an optional leading minus. Prefixing "0" lets
	 * ".5" parse as "0.5" and "." parse as 0. Empty or non-matching input, such as "1e3" or "+2",
	 * yields 0, and "-" alone yields -0.0. A very long digit string can give Infinity.
	 * initPreferences must have run first.
	 */
	public float getFloatFromPreference(String key, String defValue) {
		String input = preferences.getString(key, defValue);
		String regex = "([0-9]*)(\\.([0-9]*))?";
		String negRegex = "-([0-9]*)(\\.([0-9]*))?";
		boolean negate = false;
		float outputF = 0;
		if (Pattern.matches(negRegex, input)) {
			negate = true;
			input = input.substring(1);
		}
		if (input.length() != 0 && Pattern.matches(regex, input)) {
			outputF = Float.parseFloat("0" + input);
		}
		return (negate ? -1 : 1) * outputF;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		StarsWallpaper.initPreferences(getBaseContext());
	}

	/**
	 * Only the first call sets the shared static preferences and editor. Later calls keep them,
	 * whatever context they pass.
	 */
	public static void initPreferences(Context context) {
		if(preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
		}
	}

	/**
	 * Helper function to link a program.
	 * 
	 * @param vertexShaderHandle
	 *            An OpenGL handle to an already-compiled vertex shader.
	 * @param fragmentShaderHandle
	 *            An OpenGL handle to an already-compiled fragment shader.
	 * @return An OpenGL handle to the program.
	 */
	public static int linkShaders(int vertexShaderHandle,
			int fragmentShaderHandle) {
		int programHandle = GLES20.glCreateProgram();

		// A zero handle means failure. a_Position is bound to location 0 before linking, because
		// bindings only take effect at link time. A program that fails to link is deleted before
		// the throw.
		if (programHandle != 0) {
			// Bind the vertex shader to the program.
			GLES20.glAttachShader(programHandle, vertexShaderHandle);

			// Bind the fragment shader to the program.
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);

			// Bind attributes
			GLES20.glBindAttribLocation(programHandle, 0, "a_Position");

			// Link the two shaders together into a program.
			GLES20.glLinkProgram(programHandle);

			// Get the link status.
			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS,
					linkStatus, 0);

			// If the link failed, delete the program.
			if (linkStatus[0] == 0) {
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}
		}

		if (programHandle == 0) {
			throw new RuntimeException("Error creating program");
		}

		return programHandle;
	}

	/**
	 * Loads and compiles a shader, returning the OpenGL object ID.
	 * 
	 * @param shaderCode
	 *            The shader code.
	 * @param type
	 *            Type of shader (GLES20.GL_VERTEX_SHADER or
	 *            GLES20.GL_FRAGMENT_SHADER).
	 * @return An OpenGL object ID.
	 */
	public static int loadShader(final String shaderCode, final int type) {
		int shaderHandle = GLES20.glCreateShader(type);

		if (shaderHandle != 0) {
			GLES20.glShaderSource(shaderHandle, shaderCode);
			GLES20.glCompileShader(shaderHandle);

			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS,
					compileStatus, 0);

			// A shader that fails to compile is deleted, so only a usable handle is ever returned.
			if (compileStatus[0] == 0) {
				// Delete the shader
				GLES20.glDeleteShader(shaderHandle);
				shaderHandle = 0;
			}

		}

		if (shaderHandle == 0) {
			throw new RuntimeException("Error creating "
					+ (type == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment")
					+ " shader");
		}

		return shaderHandle;
	}

	/**
	 * Load a texture from the context.
	 * 
	 * @param context
	 *            The context the view or app uses for the drawables
	 * @param resourceId
	 *            Resource id of the packaged image
	 * @return A handle to an OpenGL texture; throws if none could be created
	 */
	public static int loadTexture(final Context context, final int resourceId) {
		int[] textureHandle = new int[1];

		// Create Texture
		GLES20.glGenTextures(1, textureHandle, 0);

		if (textureHandle[0] != 0) {
			// Load image
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the bitmap at its file pixel size rather than scaling it for screen density.
			options.inScaled = false;
			final Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), resourceId, options);

			// Bind texture
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

			// Nearest-neighbour filtering
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

			// Load bitmap to texture
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

			// GL holds its own copy after texImage2D, so the bitmap's memory can be released at
			// once.
			bitmap.recycle();
		}
		if (textureHandle[0] == 0) {
			throw new RuntimeException("Error loading resources");
		}

		return textureHandle[0];
	}

	public class Wallpaper1 extends Wallpaper {

		private Layer starsLayer = new Layer(0.05f);

		private Layer layer1 = new Layer(0.1f);
		private Layer layer2 = new Layer(0.2f);
		private Layer layer3 = new Layer(0.3f);

		private ScrollingImage stars = new ScrollingImage(0.2f,
				R.drawable.stars_frame1, R.drawable.stars_frame2,
				R.drawable.stars_frame3, R.drawable.stars_frame4);

		private ScrollingImage layer1image, layer2image, smoke, layer3image;

		public Wallpaper1() {
			super();
			this.addImage(stars).layer = starsLayer;

			layer1image = new ScrollingImage(R.drawable.parallax_layer1);
			this.addImage(layer1image).layer = layer1;

			layer2image = new ScrollingImage(R.drawable.parallax_layer2);
			this.addImage(layer2image).layer = layer2;

			smoke = new ScrollingImage(0.3f, R.drawable.smoke_frame1,
					R.drawable.smoke_frame2, R.drawable.smoke_frame3,
					R.drawable.smoke_frame4);
			this.addImage(smoke).layer = layer2;

			layer3image = new ScrollingImage(R.drawable.parallax_layer3);
			this.addImage(layer3image).layer = layer3;

			layer2image.alpha = 0.99f;
			smoke.x = 291;
			smoke.y = 96;

			smoke.padding = 381;
		}

		@Override
		public float getSpeed() {
			return getFloatFromPreference("speed1", "1.0");
		}
	}
	
	public class Wallpaper2 extends Wallpaper {

		private Layer layer1 = new Layer(0.1f);
		private Layer layer2 = new Layer(0.2f);
		private Layer layer3 = new Layer(0.3f);

		private ScrollingImage bg = new ScrollingImage(0.2f,
				R.drawable.bgb);

		private ScrollingImage layer1image, layer2image, layer3image, birds, windmill, boat;

		public Wallpaper2() {
			super();
			this.addImage(bg).layer = layer1;
			 layer1image = new ScrollingImage(R.drawable.clouds); 
			 this.addImage(layer1image).layer = layer1;
			 layer1image.y = 47;
			 birds = this.addImage(new ScrollingImage(0.2f, R.drawable.birds_1,
			 R.drawable.birds_2, R.drawable.birds_3)); 
			 birds.layer = layer1;
			 birds.speedX = 0.6f;
			 birds.padding = 2000;
			 birds.x = -50;
			 birds.y = 30;
			 birds.speedX = 0.6f;
			
			 layer2image = new ScrollingImage(R.drawable.parallax_layer2b);
			 this.addImage(layer2image).layer = layer2;
			
			 windmill = this.addImage(new ScrollingImage(R.drawable.windmill)); 
			 windmill.layer = layer2;
			 windmill.angle = 0;
			 windmill.x = 144;
			 windmill.y = 123;
			 windmill.padding = 317;
			 windmill.centerOO();
			
			 boat = new ScrollingImage(0.5f, R.drawable.boat_1,
			 R.drawable.boat_2);
			 this.addImage(boat).layer = layer2;
			 boat.speedX = 0.1f;
			 boat.x = 100;
			 boat.y = 187;
			 boat.padding = 500;
		}
		
		@Override
		public void draw(float dt, StarsWallpaperRenderer renderer, float[] mModelMatrix) {
			// The angle is advanced before super.draw, so this frame already uses it. The windmill
			// turns 40 degrees per second.
			windmill.angle += 40 * dt;
			super.draw(dt, renderer, mModelMatrix);
		}
		
		@Override
		public float getSpeed() {
			return getFloatFromPreference("speed2", "1.0");
		}
	}

	public class Wallpaper3 extends Wallpaper {
		
		private Layer layer1 = new Layer(0.1f);
		private Layer layer2 = new Layer(0.2f);
		private Layer layer3 = new Layer(0.12f);
		
		private ScrollingImage bg = new ScrollingImage(0.2f,
				R.drawable.bgc);
		
		private ScrollingImage klouds, whale, layer2image, eel1, eel2, eel3, fish1, fish2, fish3, fish4, fish5, shark1, shark2, shark3, water, ocean_lights;
		
		public Wallpaper3() {
			super();

			this.addImage(bg).layer = layer1;
			 klouds = new ScrollingImage(R.drawable.klouds); 
			 this.addImage(klouds).layer = layer1;
			 
			 // createWhale
			 whale = new ScrollingImage(0.2f, R.drawable.whale0, R.drawable.whale1,
			 R.drawable.whale2, R.drawable.whale3, R.drawable.whale4,
			 R.drawable.whale5, R.drawable.whale6, R.drawable.whale7,
			 R.drawable.whale8);
			 this.addImage(whale); whale.layer = layer3;
			 whale.speedX = 0.2f;
			 whale.y = 176;
			 whale.padding = 2500;
			 // Starts half the tile gap in, at 1250.
			 whale.x = whale.padding / 2;
			
			 layer2image = new ScrollingImage(R.drawable.parallax_layer2c);
			 this.addImage(layer2image).layer = layer2;
			
			
			 // createEels
			 eel1 = createEel(eel1, 100, 170);
			 eel2 = createEel(eel2, 900, 165);
			 eel3 = createEel(eel3, 1400, 210);
			 // Staggers the animation phase so the copies do not move in step.
			 eel2.currentFrame = 1;
			 eel3.currentFrame = 9;
			
			 
			 // createFishes
			 fish1 = createFish(fish1, 300, 170, 1f, 1000);
			 fish2 = createFish(fish2, 750, 148, 1f, 1000);
			 fish3 = createWeirdFish(fish3, 900, 160, 1f, 1000);
			 fish4 = createFish(fish4, 800, 210, -1f, 1000);
			 fish5 = createWeirdFish(fish5, 450, 198, -1f, 1000);
			 fish2.currentFrame = 1;
			 fish3.currentFrame = 2;
			 fish4.currentFrame = 3;
			 fish5.currentFrame = 2;
			 
			 
			 // createShark
			 shark1 = createShark(shark1, -50, 194, 1f, 1500);
			 shark2 = createShark(shark2, 500, 218, -1f, 1500);
			 shark3 = createShark(shark3, 900, 170, 1f, 1500);
			 shark2.currentFrame = 3;
			 shark3.currentFrame = 6;
			 
			 
			 water = new ScrollingImage(R.drawable.water);
			 this.addImage(water).layer = layer2;
			
			 
			 // ocean lights
			 ocean_lights = new ScrollingImage(0.1f, R.drawable.ocean_lights_1, R.drawable.ocean_lights_2,
					 R.drawable.ocean_lights_3, R.drawable.ocean_lights_4, R.drawable.ocean_lights_5,
					 R.drawable.ocean_lights_6, R.drawable.ocean_lights_7, R.drawable.ocean_lights_8,
					 R.drawable.ocean_lights_9, R.drawable.ocean_lights_10, R.drawable.ocean_lights_11,
					 R.drawable.ocean_lights_12, R.drawable.ocean_lights_13, R.drawable.ocean_lights_14,
					 R.drawable.ocean_lights_15, R.drawable.ocean_lights_16, R.drawable.ocean_lights_17,
					 R.drawable.ocean_lights_18, R.drawable.ocean_lights_19, R.drawable.ocean_lights_20,
					 R.drawable.ocean_lights_21, R.drawable.ocean_lights_22, R.drawable.ocean_lights_23);
			 this.addImage(ocean_lights).layer = layer3;
			 ocean_lights.x = -2;
			 ocean_lights.y = 143;
			 ocean_lights.padding = 568;
			 ocean_lights.alpha = 0.478f;
		}
		
		private ScrollingImage createEel(ScrollingImage eel, int x, int y) {
			ScrollingImage eel1 = new ScrollingImage(0.05f, R.drawable.eel1,
				 R.drawable.eel2, R.drawable.eel3, R.drawable.eel4,
				 R.drawable.eel5, R.drawable.eel6, R.drawable.eel7,
				 R.drawable.eel8, R.drawable.eel9, R.drawable.eel10,
				 R.drawable.eel11, R.drawable.eel12, R.drawable.eel13,
				 R.drawable.eel14, R.drawable.eel15, R.drawable.eel16,
				 R.drawable.eel17, R.drawable.eel18, R.drawable.eel19,
				 R.drawable.eel20, R.drawable.eel21, R.drawable.eel22);
			 
			 this.addImage(eel1); 
			 eel1.layer = layer2;
			 eel1.speedX = -0.14f;
			 eel1.x = x;
			 eel1.y = y;
			 eel1.padding = 2000;
			 return eel1;
		}

		private ScrollingImage createShark(ScrollingImage shark, int x, int y, float scaleX, float padding) {
			 
			 ScrollingImage shark1 = new ScrollingImage(0.2f,
					 R.drawable.shark1, R.drawable.shark2, R.drawable.shark3,
					 R.drawable.shark4, R.drawable.shark5, R.drawable.shark6,
					 R.drawable.shark7, R.drawable.shark8, R.drawable.shark9,
					 R.drawable.shark10, R.drawable.shark11, R.drawable.shark12);
			 
			 this.addImage(shark1); 
			 shark1.scaleX = scaleX;
			 shark1.layer = layer2;
			 // The speed sign follows scaleX: 1 gives 0.6 and -1 gives -0.6.
			 shark1.speedX = 0.6f * scaleX;
			 shark1.x = x;
			 shark1.y = y;
			 shark1.padding = 1100;
			 return shark1;
		}

		private ScrollingImage createFish(ScrollingImage fish, int x, int y, float scaleX, float padding) {
			 ScrollingImage fish1 = new ScrollingImage(0.2f,
				 R.drawable.fish1, R.drawable.fish2, R.drawable.fish3, R.drawable.fish4);
			 
			 this.addImage(fish1); 
			 fish1.scaleX = scaleX;
			 fish1.layer = layer2;
			 // scaleX both mirrors the sprite and sets its direction. A scaleX of 1 gives speedX
			 // -0.4, and -1 gives +0.4.
			 fish1.speedX = 0.4f * -scaleX;
			 fish1.x = x;
			 fish1.y = y;
			 fish1.padding = 1300;
			 return fish1;
		}
		
		private ScrollingImage createWeirdFish(ScrollingImage fish, int x, int y, float scaleX, float padding) {
			 ScrollingImage fish1 = new ScrollingImage(0.1f,
				 R.drawable.weird_fish0, R.drawable.weird_fish1, R.drawable.weird_fish2,
				 R.drawable.weird_fish3);
			 
			 this.addImage(fish1); 
			 fish1.scaleX = scaleX;
			 fish1.layer = layer2;
			 fish1.speedX = 0.46f * -scaleX;
			 fish1.x = x;
			 fish1.y = y;
			 fish1.padding = 1250;
			 return fish1;
		}
		
		@Override
		public float getSpeed() {
			return getFloatFromPreference("speed3", "1.0");
		}
	}

	/**
	 * Maps an hour to a wallpaper index. Hours 5 to 12 give 2 and hours 13 to 20 give 1. Every
	 * other value gives 0, including 21 to 4 and anything out of range.
	 */
	public static int getWallpaperBasedOnTime(int currentHour) {
		int wallpaper = 0;
		
		switch(currentHour) {
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				wallpaper = 1;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				wallpaper = 2;
				break;
		}
		
		
		return wallpaper;
	}

	class StarsWallpaperRenderer implements GLSurfaceView.Renderer {

		/** Combined model, view and projection matrix. */
		private float[] mMVPMatrix = new float[16];

		/** Offset of the position data. */
		private final int mPositionOffset = 0;

		/** Size of the position data in elements. */
		private final int mPositionDataSize = 3;

		/** Offset of the texture coordinate data. */
		private final int mTexCoordinateOffset = 3;

		/** Size of the texture coordinate data in elements. */
		private final int mTexCoordinateDataSize = 2;

		/**
		 * Size of the data in bytes. (5 floats) (boxed together) in one row
		 */
		private final int mStrideBytes = mBytesPerFloat
				* (mPositionDataSize + mTexCoordinateDataSize);

		/**
		 * This is a handle to our texture data.
		 */
		private int mTextureDataHandle;

		/** Handle for the texture uniform. */
		private int mTextureUniformHandle;

		/** Handle for the texture coordinates. */
		private int mTextureCoordinateHandle;

		/** Handle for the position coordinates. */
		private int mPositionHandle;

		/** Handle for the color coordinates. */
		private int mColorHandle;

		StarsWallpaperRenderer() {
		}

		/**
		 * Draws a triangle from the given vertex data.
		 * 
		 * @param aTriangleBuffer
		 *            The buffer containing the vertex data.
		 * @param handle
		 *            The texture to draw with.
		 */
		private void drawTriangle(final FloatBuffer aTriangleBuffer,
				int handle, float[] mModelMatrix, float alpha) {
			// Pass in the position information
			aTriangleBuffer.position(mPositionOffset);
			// glVertexAttribPointer reads from the buffer's current position. The position set
			// above therefore picks positions (offset 0) and texture coordinates (offset 3) out of
			// the same interleaved 20-byte rows.
			GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize,
					GLES20.GL_FLOAT, false, mStrideBytes, aTriangleBuffer);

			GLES20.glEnableVertexAttribArray(mPositionHandle);

			// Pass in the texture coordinate information
			aTriangleBuffer.position(mTexCoordinateOffset);
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle,
					mTexCoordinateDataSize, GLES20.GL_FLOAT, false,
					mStrideBytes, aTriangleBuffer);

			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

			// Model * View
			float[] mModelViewMatrix = new float[16];
			Matrix.multiplyMM(mModelViewMatrix, 0, mViewMatrix, 0,
					mModelMatrix, 0);

			// Model * View * Projection
			// MVPMatrix now contains a projection * view * model matrix.
			Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0,
					mModelViewMatrix, 0);

			// Bind texture to fragmentshader
			// Set the active texture unit to texture unit 0.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

			// Bind the texture to this unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);

			// Tell the texture uniform sampler to use this texture in the
			// shader by binding to texture unit 0.
			GLES20.glUniform1i(mTextureUniformHandle, 0);

			// Configure for transparency
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			// Culling was enabled in onSurfaceCreated and is turned off just before this line. A
			// scaleX of -1 mirrors the quad and reverses its winding, so culling would drop
			// mirrored sprites. With no depth test, draw order alone decides what is in front.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glEnable(GLES20.GL_BLEND);
			// A source factor of GL_ONE expects colour already multiplied by alpha. The colour
			// attribute below scales all four channels by alpha, so fading keeps colour and alpha
			// in step.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// Pass in the modelview matrix.
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

			// Set color
			GLES20.glVertexAttrib4f(mColorHandle, alpha, alpha, alpha, alpha);

			// TRIANGLES = 4
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

			GLES20.glDisable(GLES20.GL_BLEND);
		}

		/**
		 * All available wallpapers; the current one is chosen by index
		 */
		private ArrayList<Wallpaper> wallpapers = new ArrayList<Wallpaper>();

		private int wallpaper;
		private boolean switchOnTime = false;
		private Date date;

		/**
		 * @return the speed of the current wallpaper
		 */
		private float getWallpaperSpeed() {
			return wallpapers.get(wallpaper).getSpeed();
		}

		public void release() {

		}

		/**
		 * Store the view matrix. This can be thought of as our camera. This
		 * matrix transforms world space to eye space; it positions things
		 * relative to our eye.
		 */
		private float[] mViewMatrix = new float[16];

		/**
		 * Store the projection matrix. This is used to project the scene onto a
		 * 2D viewport.
		 */
		private float[] mProjectionMatrix = new float[16];

		private long lastTime = 0;

		/**
		 * Initial method calls.
		 * 
		 * @param glUnused
		 * @param config
		 */
		public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
			// Set the background clear color to black.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			// Use culling to remove back faces.
			GLES20.glEnable(GLES20.GL_CULL_FACE);

			// Position the eye in front of the origin.
			final float eyeX = 0.0f;
			final float eyeY = 0.0f;
			final float eyeZ = 1.5f;

			// We are looking toward the distance
			final float lookX = 0.0f;
			final float lookY = 0.0f;
			final float lookZ = 0.0f;

			// Set our up vector. This is where our head would be pointing were
			// we holding the camera.
			final float upX = 0.0f;
			final float upY = 1.0f;
			final float upZ = 0.0f;

			// Set the view matrix. This matrix can be said to represent the
			// camera position.
			// NOTE: In OpenGL 1, a ModelView matrix is used, which is a
			// combination of a model and
			// view matrix. In OpenGL 2, we can keep track of these matrices
			// separately if we choose.
			Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY,
					lookZ, upX, upY, upZ);

			int vertexShaderHandle = loadShader(vertexShader,
					GLES20.GL_VERTEX_SHADER);
			int fragmentShaderHandle = loadShader(fragmentShader,
					GLES20.GL_FRAGMENT_SHADER);

			int programHandle = linkShaders(vertexShaderHandle,
					fragmentShaderHandle);
			mMVPMatrixHandle = GLES20.glGetUniformLocation(
					programHandle, "u_MVPMatrix");
			mPositionHandle = GLES20.glGetAttribLocation(
					programHandle, "a_Position");

			mTextureUniformHandle = GLES20.glGetUniformLocation(
					programHandle, "u_Texture");
			mTextureCoordinateHandle = GLES20.glGetAttribLocation(
					programHandle, "a_TexCoordinate");
			mColorHandle = GLES20.glGetAttribLocation(
					programHandle, "a_Color");

			// Tell OpenGL to use this program when rendering.
			GLES20.glUseProgram(programHandle);

			mTextureDataHandle = loadTexture(StarsWallpaper.this, R.drawable.bg);

			// The list index is the value stored under "wallpaper" and returned by
			// getWallpaperBasedOnTime, so this order must stay 0, 1, 2. Building these loads
			// textures through GL, so it must stay here on the renderer thread, after the context
			// exists.
			wallpapers.clear();
			wallpapers.add(new Wallpaper1());
			wallpapers.add(new Wallpaper2());
			wallpapers.add(new Wallpaper3());

			wallpaper = preferences.getInt("wallpaper", 0);
			switchOnTime  = preferences.getBoolean("switchOnTime", false);
		}

		/** Handle for the MVP matrix uniform. */
		private int mMVPMatrixHandle;

		/**
		 * Draws the current wallpaper each frame.
		 */
		public void onDrawFrame(GL10 glUnused) {
			GLES20.glClearColor(1f, 0.4f, 0.2f, 1);

			// Clear the rendering surface.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			// Only the millisecond part of uptime is kept, so the difference wraps every second
			// and a negative delta gets one second added back. Example: last 950 and now 30 give
			// -0.92 + 1 = 0.08 s. A gap of a second or more loses whole seconds, so 1.2 s reads as
			// 0.2 s. The first frame measures from 0.
			long distime = (SystemClock.uptimeMillis() % 1000L);
			float deltaTime = (distime - lastTime) / 1000f;
			lastTime = distime;

			if (deltaTime < 0)
				deltaTime += 1f;

			// cameraDirection is -1, so camera.x falls over time and getDrawX() moves layered
			// images right. At speed 1 the camera travels about 58.8 units per second.
			camera.x += cameraSpeed * deltaTime * cameraDirection
					* getWallpaperSpeed();

			if(switchOnTime){
				// getHours reads the hour in the device's local time zone.
				date = new Date();
			    int wp = getWallpaperBasedOnTime(date.getHours());
			    
			    // The choice is written only when the hour-based index changes, not on every
			    // frame. commit writes synchronously.
			    if(wp != wallpaper) {
			    	wallpaper = wp;
			    	editor.putInt("wallpaper", wallpaper);
			    	editor.commit();
			    }
			}
			
			// Current wallpaper
			wallpapers.get(wallpaper).draw(deltaTime, this, mModelMatrix);

		}

		@Override
		public void onSurfaceChanged(GL10 glUnused, int width, int height) {
			// Set the OpenGL viewport to the same size as the surface.
			GLES20.glViewport(0, 0, width, height);
			screenWidth = width;
			screenHeight = height;

			// Create an orthographic projection 255 units high; the width
			// varies with the aspect ratio.
			final float ratio = (float) width / height;
			// Multiplying by 0 pins the left edge at 0. So x spans 0 to ratio * 255 and y spans 0
			// to 255; for example, 1080x1920 gives a right edge near 143.4.
			final float left = -ratio * 255 * 0.0f;
			final float right = ratio * 255 * 1.0f;
			final float bottom = 0.0f;
			final float top = 255;
			final float near = 0.1f;
			final float far = 1000.0f;

			Matrix.orthoM(mProjectionMatrix, 0, left, right, bottom, top, near,
					far);

			// Preferences are read again on every surface change, so changed settings take effect
			// then. scrollPercent is stored as a percentage, and the default "100.0" gives 1.0.
			wallpaper = preferences.getInt("wallpaper", 0);
			switchOnTime = preferences.getBoolean("switchOnTime", false);
			scrollPercent = getFloatFromPreference("scrollPercent", "100.0") / 100f;
			Log.d("KEY", Float.toString(scrollPercent));
		}

		/**
		 * The OpenGL ES model matrix.
		 */
		private float[] mModelMatrix = new float[16];

	}

	/**
	 * An object representing parallax layers
	 */
	public class Layer {
		/** Scroll rate of the layer */
		public float scrollX;

		/**
		 * The share of camera movement applied to images on this layer. Smaller values look
		 * farther away, so starsLayer at 0.05 moves slowest.
		 */
		public Layer(float l) {
			scrollX = l;
		}
	}

	public class Image {

		/** Current frame */
		public int currentFrame = 0;

		private int width, height;

		/** Time elapsed since last frame */
		public float elapsed = 0;

		/**
		 * Seconds per animation frame. If greater than zero frames advance
		 * automatically, otherwise they are only changed manually.
		 */
		private float frameRate = 0;
		
		/**
		 * This is a handle to our texture data.
		 */
		private int[] textureHandles;

		private final float[] squareTextureCoordinateData = {
				// X, Y, Z, U, V
				1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
				1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f };

		private final FloatBuffer mSquareVertices;

		/**
		 * Position, scale and rotation of the image.
		 */
		public float x, y, scaleX = 1, scaleY = 1, angle;

		public float originX, originY;

		public float offsetX, offsetY;

		/**
		 * Horizontal speed factor; positive moves right, negative moves left
		 */
		public float speedX = 0;

		/**
		 * Gap between repeated images of the same type
		 */
		public float padding;

		/**
		 * 0 is invisible, 1 is none alpha
		 */
		public float alpha = 1;

		/**
		 * Number of seconds between frames
		 */
		public Image(float frameRate, int... resources) {
			this.frameRate = frameRate;
			// Load image
			textureHandles = new int[resources.length];
			
			// Load all of the textures into an array
			int i = 0;
			for (int resource: resources) {
				textureHandles[i++] = loadTexture(StarsWallpaper.this, resource);
			}
			
			mSquareVertices = ByteBuffer
					.allocateDirect(
							squareTextureCoordinateData.length * mBytesPerFloat)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mSquareVertices.put(squareTextureCoordinateData).position(0);

			// Set position of the image according to the mid point of the
			// camera
			y = 0;
			x = 0;

			// Set the orgin that the item will be rotated about
			originX = 0;
			originY = 0;

			padding = 0;
			angle = 0;
		}

		public Image(int resource) {
			this(0, resource);
		}
		
		public void centerOrigin() {
			originX = -width * 0.5f;
			originY = -height * 0.5f;
		}
		
		public void centerOffset() {
			offsetX = -width * 0.5f;
			offsetY = -height * 0.5f;
		}
		
		/**
		 * Centres both rotation and placement: the image spins about its centre, and x and y then
		 * give that centre.
		 */
		public void centerOO() {
			centerOrigin();
			centerOffset();
		}
		/**
		 * Load a texture from the context.
		 * 
		 * @param context
		 *            The context the view or app uses for the drawables
		 * @param resourceId
		 *            Resource id of the packaged image
		 * @return A handle to an OpenGL texture; throws if none could be created
		 */
		private int loadTexture(final Context context, final int resourceId) {
			int[] textureHandle = new int[1];

			// Create Texture
			GLES20.glGenTextures(1, textureHandle, 0);

			if (textureHandle[0] != 0) {
				// Load image
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Turning off inScaled keeps the bitmap at its file pixel size instead of scaling
				// it for screen density, so width and height stay in the image's own units.
				options.inScaled = false;
				final Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), resourceId, options);

				// Each load overwrites width and height, so they come from the last resource. All
				// frames of one Image must therefore share a size, since geometry, tiling and
				// centring use these values.
				width = bitmap.getWidth();
				height = bitmap.getHeight();

				// Bind texture
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

				// Nearest-neighbour filtering
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

				// Load bitmap to texture
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

				bitmap.recycle();
			}
			if (textureHandle[0] == 0) {
				throw new RuntimeException("Error loading resources");
			}

			return textureHandle[0];
		}

		public void draw(float deltaTime, StarsWallpaperRenderer renderer,
				float[] mModelMatrix) {
			// Once elapsed passes frameRate it resets to 0 instead of carrying the remainder, so
			// each frame lasts a little longer than frameRate. Stepping past the last frame, or a
			// frame set by hand past the end, wraps to 0 below.
			if (frameRate > 0) {
				elapsed += deltaTime;
				if (elapsed > frameRate) {
					elapsed = 0;
					currentFrame++;
				}
			}

			if (currentFrame >= textureHandles.length)
				currentFrame = 0;

			// Move by the image's own speed
			x += cameraSpeed * deltaTime * speedX;

			// Origin matrix
			float[] rotateMatrix = new float[16];
			float[] translateMatrix1 = new float[16];
			float[] translateMatrix2 = new float[16];

			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.setIdentityM(rotateMatrix, 0);
			Matrix.setIdentityM(translateMatrix1, 0);
			Matrix.setIdentityM(translateMatrix2, 0);

			// Scale to the image size and move to the rotation origin
			translateMatrix1[0] = width * scaleX;
			translateMatrix1[5] = height * scaleY;
			
			translateMatrix1[12] = originX;
			translateMatrix1[13] = originY;
			
			Matrix.rotateM(rotateMatrix, 0, angle, 0, 0, 1);
			
			// [0..15] rotate * scale/origin, [16..31] moved back from the origin
			float[] localOrigin = new float[32];
			Matrix.multiplyMM(localOrigin, 0, rotateMatrix, 0, translateMatrix1, 0);
			
			translateMatrix2[12] = -originX;
			translateMatrix2[13] = -originY;
			
			// localOrigin holds two matrices, so this product writes slots 16 to 31 while reading
			// slots 0 to 15. Matrix.multiplyMM gives undefined results when the result overlaps an
			// operand, so the same 16 slots must not be reused. The finished matrix is T2 * R *
			// T1. It scales the unit quad to the image size, shifts it by the origin, rotates it
			// about (0,0) and shifts it back. With centerOrigin() this makes an image spin about
			// its own centre.
			Matrix.multiplyMM(localOrigin, 16, translateMatrix2, 0, localOrigin, 0);
			
			// Y is measured down from the top of the 255 unit high view
			mModelMatrix[13] = (255 - height) - y - offsetY;

			// Determine where to start drawing image (taking padding and
			// offset into account)
			float startX = getDrawX();
			
			float minX = -screenWidth * 0.5f;
			float maxX = screenWidth * 0.5f;
			
			// Steps the start left in whole tiles of width + padding until it is at or left of
			// minX. The next loop then lays copies rightward until maxX, so the image repeats with
			// no gap at any camera offset. Both loops need width + padding > 0, otherwise they
			// never end.
			while (startX > minX) {
				startX -= width + padding;
			}
			
			while (startX < maxX) {
				mModelMatrix[12] = offsetX + startX;

				float[] finalMatrix = new float[16];

				Matrix.multiplyMM(finalMatrix, 0, mModelMatrix, 0, localOrigin, 16);

				renderer.drawTriangle(mSquareVertices, textureHandles[currentFrame],
						finalMatrix, alpha);
				startX += width + padding;
			}

		}

		/**
		 * Base images draw at x. ScrollingImage adds the camera and layer terms.
		 */
		protected float getDrawX() {
			return x;
		}
	}

	public class ScrollingImage extends Image {
		public Layer layer;

		public ScrollingImage(float frameRate, int... resources) {
			super(frameRate, resources);
		}

		public ScrollingImage(int resource) {
			super(resource);
		}

		/**
		 * @return The equation for drawing a const scrolling background
		 */
		@Override
		protected float getDrawX() {
			// Without a layer the image is pinned at 0 and its own x is ignored. With a layer, the
			// image moves by its scrollX share of the camera, which gives the parallax. For
			// example, with camera.x at -100 a 0.1 layer shifts 10 units and a 0.3 layer shifts
			// 30.
			return layer != null ? x - camera.x * layer.scrollX + xPixelOffset
					* layer.scrollX * scrollPercent : 0;
		}
	}

	public class Wallpaper {
		private ArrayList<ScrollingImage> images = new ArrayList<ScrollingImage>();

		public Wallpaper() {

		}

		public ScrollingImage addImage(ScrollingImage image) {
			// Images are drawn in the order they are added, and later ones cover earlier ones, so
			// add them back to front.
			images.add(image);
			return image;
		}

		public void draw(float deltaTime, StarsWallpaperRenderer renderer,
				float[] mModelMatrix) {
			for (ScrollingImage image : images) {
				image.draw(deltaTime, renderer, mModelMatrix);
			}
		}

		public float getSpeed() {
			return 1f;
		}
	}
}
