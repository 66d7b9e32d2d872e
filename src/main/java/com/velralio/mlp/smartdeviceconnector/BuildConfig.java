package com.velralio.mlp.smartdeviceconnector;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
