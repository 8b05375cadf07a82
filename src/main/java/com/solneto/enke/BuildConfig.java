package com.solneto.enke;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
