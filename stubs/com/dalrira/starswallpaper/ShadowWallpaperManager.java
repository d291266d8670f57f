// Stand-in for the system's WallpaperManager under Robolectric: Robolectric's own shadow of it
// can't load on SDK 35. It keeps the live wallpaper that was set, as the system service would, and
// answers getWallpaperInfo with it; until one is set, another wallpaper is active and it answers
// null. Listed under shadows= in robolectric.properties.
package com.dalrira.starswallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

    private static WallpaperInfo wallpaperInfo;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return wallpaperInfo;
    }

    /** Makes the live wallpaper service named by component the active wallpaper. */
    @Implementation
    protected boolean setWallpaperComponent(ComponentName component) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(component);
        ResolveInfo service = context.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        wallpaperInfo = new WallpaperInfo(context, service);
        return true;
    }
}
