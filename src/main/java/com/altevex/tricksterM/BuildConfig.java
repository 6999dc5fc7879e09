package com.altevex.tricksterM;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
