package com.talrezo.dailydata;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
