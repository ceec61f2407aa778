package com.elvalio.itelmobiledialer.util;

// The build's version, as android:versionName in the manifest gives it
public final class BuildInfo {
    public static final String versionName = "1.0";

    private BuildInfo() {
    }
}
