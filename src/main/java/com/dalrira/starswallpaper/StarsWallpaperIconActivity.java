/*
 * Launcher entry point with no visible screen of its own: it hides the title, opens the wallpaper
 * selection screen with CLEAR_TOP so activities above an existing copy in the task are cleared,
 * then finishes itself.
 */
package com.dalrira.starswallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class StarsWallpaperIconActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title
        super.onCreate(savedInstanceState);
        
        Intent settings = new Intent(this, StarsWallpaperSelection.class);
        settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(settings);
        finish(); //user won't see this pop up
        
    }

}
