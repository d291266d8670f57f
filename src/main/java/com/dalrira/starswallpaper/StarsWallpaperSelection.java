/*
 * Wallpaper chooser screen: it shows three pixel-art previews, greys out all but the selected one
 * and stores a tap's index in StarsWallpaper's shared preferences. A checkbox switches to
 * time-based selection and stores the wallpaper for the current hour. A status line says whether
 * this package's live wallpaper is active and, if not, opens the system live-wallpaper chooser on
 * touch; the check runs in onCreate and again on each onResume. Two credit lines show a toast on
 * one tap and open a web page on a second tap within two seconds. onCreate must initialise
 * StarsWallpaper's preferences before reading them, and build listeners before the status check
 * uses them.
 */
package com.dalrira.starswallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// This takes care of the wallpaper chooser view, indicated by the "live
// wallpaper" button
public class StarsWallpaperSelection extends Activity {
    ImageView imageView1, imageView2, imageView3, settingsButton;

    TextView setText, jaredText, bretText;
    LinearLayout settingsLine;
    CheckBox checkBox1;

    /**
     * Built in setListeners and attached by checkIfSet, so setListeners must run first.
     */
    private View.OnTouchListener setTextListener;

    /**
     * Opaque ARGB colour shared by all styled text and the set status.
     */
    int textColor = 0xFFB4C93D;

    Typeface tf;

    // This check gets run whenever activity is brought to the front
    @Override
    protected void onResume() {
        super.onResume();
        checkIfSet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_layout);

        // Check if our wallpaper is set
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        wpm.getWallpaperInfo();

        // Find ImageViews
        imageView1 = findViewById(R.id.ImageViewWallpaper1);
        imageView2 = findViewById(R.id.ImageViewWallpaper2);
        imageView3 = findViewById(R.id.ImageViewWallpaper3);
        settingsButton = findViewById(R.id.settingsButton);
        settingsLine = findViewById(R.id.settingsLine);
        checkBox1 = findViewById(R.id.checkBox1);
        jaredText = findViewById(R.id.textViewJared);
        bretText = findViewById(R.id.textViewBret);
        setText = findViewById(R.id.textViewSetAsWallpaper);
        
        // Set ImageView images
        setImage(imageView1, R.drawable.preview1);
        setImage(imageView2, R.drawable.preview2);
        setImage(imageView3, R.drawable.preview3);
        setImage(settingsButton, R.drawable.settings);
        
        // Set custom typeface
        tf = Typeface.createFromAsset (getApplicationContext().getAssets(),"fonts/04B_03.ttf");
        setTextSettings(setText);
        setTextSettings(checkBox1);
        setTextSettings(jaredText);
        setTextSettings(bretText);
        setTextSettings(findViewById(R.id.textViewSettings));
        setTextSettings(findViewById(R.id.textViewArt));
        setTextSettings(findViewById(R.id.textViewCode));
        
        // preferences
        StarsWallpaper.initPreferences(getBaseContext());
        
        // Saved wallpaper setting
        int selectedWallpaper = StarsWallpaper.preferences.getInt("wallpaper", 0);
        setBlackAndWhite(selectedWallpaper);
        
        // Saved switchOnTime setting
        boolean usingTime = StarsWallpaper.preferences.getBoolean("switchOnTime", false);
        // Restored before setListeners, so this setChecked does not run the listener that writes
        // back and changes the wallpaper.
        checkBox1.setChecked(usingTime);
        
        // Set listeners
        setListeners();
        
        // Check if our wallpaper is set
        checkIfSet();
    }
    
    private boolean checkIfSet() {
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        WallpaperInfo info = wpm.getWallpaperInfo();

        // If the wallpaper is ours, change text
        boolean isSet = (info != null && info.getPackageName().equals(getPackageName()) && StarsWallpaper.preferences != null);
        if (isSet) {
            setText.setTextColor(textColor);
            setText.setText("Pixelscapes set as wallpaper");
            // Once set, touching the status line does nothing.
            setText.setOnTouchListener(null);
        } else {
            setText.setTextColor(0xFFFF0000);
            setText.setText("Press here to set as\nlive wallpaper");
            setText.setOnTouchListener(setTextListener);
        }
        return isSet;
    }
    
    private void setImage(ImageView imageView, int drawableId) {
        // Doubles each side, e.g. 100x60 becomes 200x120, with filtering off so pixels stay
        // hard-edged.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawableId);
        int newHeight = bmp.getHeight() * 2;
        int newWidth = bmp.getWidth() * 2;
        bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
        imageView.setImageBitmap(bmp);
        Drawable draw = imageView.getDrawable();
        // Also disables filtering when the ImageView scales the bitmap further.
        draw.setFilterBitmap(false);
    }

    private void setTextSettings(TextView textView) {
        textView.setTypeface(tf);
        textView.setTextColor(textColor);
    }
    
    private void setBlackAndWhite(int wallpaper) {
        // All three are greyed first, then only the index's view is restored; an index outside 0-2
        // leaves all grey.
        setBlackAndWhite(imageView1, true);
        setBlackAndWhite(imageView2, true);
        setBlackAndWhite(imageView3, true);

        switch(wallpaper) {
            case 0:
                setBlackAndWhite(imageView1, false);
                break;
            case 1:
                setBlackAndWhite(imageView2, false);
                break;
            case 2:
                setBlackAndWhite(imageView3, false);
                break;
        }
    }

    private void setBlackAndWhite(ImageView imageView, boolean blackAndWhite) {
        ColorFilter colorFilter = null;
        if (blackAndWhite) {
            float lumR = 0.33f;
            float lumG = 0.33f;
            float lumB = 0.33f;
            float lmax = 1f;
            // Each of R, G and B becomes 0.33 of the channel sum plus 1, e.g. (200,100,0) gives
            // 100 in each channel; alpha passes unchanged.
            float[] lm = new float[] {
                  lumR, lumG, lumB, 0f, lmax,
                  lumR, lumG, lumB, 0f, lmax,
                  lumR, lumG, lumB, 0f, lmax,
                  0f, 0f, 0f, 1f, 0f
            };
            colorFilter = new ColorMatrixColorFilter(lm);
        }
        // A null filter restores the original colours.
        imageView.setColorFilter(colorFilter );
    }
    
    private void openSettings() {
        Intent settings = new Intent(this, StarsWallpaperPreferences.class);
        startActivity(settings);
    }
    
    // Set up event listeners for the ImageViews
    private void setListeners() {
        setListener(imageView1, 0);
        setListener(imageView2, 1);
        setListener(imageView3, 2);
        // Each credit line gets its own DoubleClickListener, so taps on different lines do not
        // combine.
        setListener(jaredText, "Alex", "http://artist.example");
        setListener(bretText, "Sam", "http://developer.example");

        setTextListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivity(intent);
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        };

        settingsLine.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
               openSettings();
               return false;
            }
        });

        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StarsWallpaper.editor.putBoolean("switchOnTime", isChecked);
                StarsWallpaper.editor.commit();
                
                // select the wallpaper for the current hour
                if (isChecked) {
                    Date date = new Date();
                    // Date.getHours gives the local hour 0-23, which StarsWallpaper maps to a
                    // wallpaper index.
                    int wp = StarsWallpaper.getWallpaperBasedOnTime(date.getHours());
                    setWallpaper(wp);
                }
            }
        });
    }
    
    // Treats two taps within two seconds as a double tap
    abstract public class DoubleClickListener implements View.OnClickListener {
        private static final long DOUBLE_CLICK_TIME_DELTA = 2000; //millisecond diff to count as double click
    
        /**
         * Starts at 0, so the first tap always shows the toast.
         */
        long lastClickTime = 0;
    
        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            lastClickTime = clickTime;
        }
    
        abstract public void onSingleClick(View v);
        
        abstract public void onDoubleClick(View v);
    }

    private void setListener(TextView textView, final String name, final String url) {
        textView.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
                Context context = getApplicationContext();
                CharSequence text = "Tap again to open " + name + "'s site";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }

            @Override
            public void onDoubleClick(View v) {
                // The string is the standard VIEW action, so the system picks an app for the URL.
                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(browserIntent);
            }
        });
    }
    
    private void setListener(ImageView imageView, final int wallpaper) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // disable time based changing
                setTime(false);
                setWallpaper(wallpaper);
                return false;
            }
        });
    }
    
    private void setTime(boolean set) {
        checkBox1.setChecked(set);
    }
    
    private void setWallpaper(int wallpaper) {
        // commit writes synchronously, so the stored index is saved before the previews are
        // recoloured.
        StarsWallpaper.editor.putInt("wallpaper", wallpaper);
        StarsWallpaper.editor.commit();

        // re-set black and white areas
        setBlackAndWhite(wallpaper);
    }
}
