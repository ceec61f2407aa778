package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.res.Resources;

// The application context, set once by BaseApplication; get() gives its resources
public final class AppContextHolder {
    private static Context context;

    private AppContextHolder() {
    }

    public static void init(final Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Resources get() {
        return context.getResources();
    }
}
