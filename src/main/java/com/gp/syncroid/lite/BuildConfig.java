package com.gp.syncroid.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
