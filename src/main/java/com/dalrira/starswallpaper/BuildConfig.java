package com.dalrira.starswallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
