package com.welsanix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
