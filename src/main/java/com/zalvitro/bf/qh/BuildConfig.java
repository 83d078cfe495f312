package com.zalvitro.bf.qh;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
