package com.norromex.picbeauty;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
