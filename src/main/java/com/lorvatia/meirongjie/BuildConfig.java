package com.lorvatia.meirongjie;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
