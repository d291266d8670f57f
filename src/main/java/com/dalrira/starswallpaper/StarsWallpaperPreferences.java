/*
 * Settings screen for three speed values, a scroll percentage, an icon toggle and a reset button,
 * all stored in the default SharedPreferences. onCreate first writes every speed key so it exists,
 * then inflates the preference XML and copies stored values into the summaries. While the screen
 * is visible, a change listener keeps the summaries in step with edits. The icon checkbox enables
 * or disables the launcher activity component, and the reset button needs a double click to
 * restore defaults and close the screen.
 */
package com.dalrira.starswallpaper;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

public class StarsWallpaperPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    String wallpaperSpeedStr;
    EditText spdText;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pref and editor are shared by every helper below, and each write is committed at once.
        pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = pref.edit();

        // Rewrites each speed key with its stored value, or "1.0" if absent, so the inflated
        // EditTextPreferences find a value.
        setDefaultValue("speed1");
        setDefaultValue("speed2");
        setDefaultValue("speed3");
        
        // Missing showIcon is stored as true, so a first run records the icon as shown.
        boolean val = pref.getBoolean("showIcon", true);
        editor.putBoolean("showIcon", val);
        editor.commit();

        // Inflated only after the defaults are written, so the widgets read the stored values.
        addPreferencesFromResource(R.xml.preferences);
        setStartingSummary("speed1");
        setStartingSummary("speed2");
        setStartingSummary("speed3");
        setScrollStartingSummary();

        final CheckBoxPreference cp = (CheckBoxPreference) findPreference("showIcon");
        cp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The checkbox has already toggled and stored its new state when this runs, so the
                // stored value is the wanted icon state.
                boolean value = pref.getBoolean("showIcon", false);
                showIcon(value);
                return true;
            }
        });
        
        // reset feature
        Preference button = findPreference("resetButton");
        // Reset needs two clicks less than 2000 ms apart; a lone click does nothing.
        button.setOnPreferenceClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(Preference preference) {
               // Do nothing
            }
            @Override 
            public void onDoubleClick(Preference v) {
                // These commits also reach onSharedPreferenceChanged while the screen is resumed;
                // the summary calls below refresh the summaries again directly.
                setDefaultValue("speed1","1.0");
                setDefaultValue("speed2","1.0");
                setDefaultValue("speed3","1.0");
                setDefaultValue("scrollPercent","100.0");
                
                setStartingSummary("speed1");
                setStartingSummary("speed2");
                setStartingSummary("speed3");
                setScrollStartingSummary();
                
                Toast.makeText(getApplicationContext(), "All values reset!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        
    }

    // showing or hiding the application icon on the home screen
    public void showIcon(boolean value) {
        // Enabling or disabling the icon activity adds or removes the launcher entry;
        // DONT_KILL_APP keeps the process running through the change.
        if (value==true) {
            PackageManager packageManager = getPackageManager();
            ComponentName componentName = new ComponentName(this, StarsWallpaperIconActivity.class);
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            PackageManager packageManager = getPackageManager();
            packageManager.setComponentEnabledSetting(new ComponentName(this, StarsWallpaperIconActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
    
    // set value of preference
    private void setDefaultValue(String key) {
        // Missing key gives "1.0"; an existing value is written back unchanged.
        String spd = pref.getString(key, "1.0");
        setDefaultValue(key, spd);
    }
    
    private void setDefaultValue(String key, String val) {
        editor.putString(key, val);
        editor.commit();
    }

    // set the summary value of the preference page to the saved value
    private void setStartingSummary(String key) {
        // The key must name an EditTextPreference in the inflated XML for this cast.
        EditTextPreference editTextPref = (EditTextPreference)findPreference(key);
        editTextPref.setSummary(pref.getString(key, "1.0"));
    }
    
    // show the special scroll summary text
    private void setScrollStartingSummary() {
        // A stored "50" gives the summary "(50%) Affects how much…".
        String summary = pref.getString("scrollPercent", "100.0");
        summary = "(" + summary + "%) Affects how much the scene moves when you scroll/tilt* your homescreen";
        EditTextPreference editTextPref = (EditTextPreference)findPreference("scrollPercent");
        editTextPref.setSummary(summary);        
    }
    
    @Override
    protected void onResume() {
        // Registered only between onResume and onPause, so the pair must stay matched.
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // This local pref hides the SharedPreferences field for the rest of the method.
        Preference pref = findPreference(key);

        // Other types, such as the showIcon checkbox, change no summary.
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            if (!etp.getKey().equals("scrollPercent")) {
                pref.setSummary(etp.getText());
                Log.d("KEY","NO"+etp.getKey()+"TEST");
            } else {
                setScrollStartingSummary();
                Log.d("KEY","YES");
            }
        }
    }

    /**
     * Each instance keeps its own lastClickTime, starting at 0, so its first click is a single
     * click.
     */
    abstract public class DoubleClickListener implements Preference.OnPreferenceClickListener {
        private static final long DOUBLE_CLICK_TIME_DELTA = 2000; //millisecond diff to count as double click
    
        long lastClickTime = 0;
    
        @Override
        public boolean onPreferenceClick(Preference preference) {
            long clickTime = System.currentTimeMillis();
            // Clicks at 10000 and 11500 ms differ by 1500, under 2000, so the second is a double
            // click.
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(preference);
            } else {
                onSingleClick(preference);
            }
            // Updated on every click, so a third click within 2000 ms of the second also counts as
            // a double.
            lastClickTime = clickTime;
            return true;
        }
        
        abstract public void onSingleClick(Preference preference);
        
        abstract public void onDoubleClick(Preference preference);
    }
}
