package com.elvalio.itelmobiledialer.util;

import android.content.Context;

// The application's resources for code that holds no context (DataHelper's change URIs)
public final class ResourceHelper {
    private static Context context;

    private ResourceHelper() {
    }

    public static void init(final Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void clear() {
        context = null;
    }

    public static String getString(final int resId) {
        return context.getString(resId);
    }
}
