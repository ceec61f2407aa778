/*
 * One shared instance switches ACRA on or off. The first attach with an application initialises
 * ACRA, and later ones re-enable its error reporter.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import org.acra.ACRA;

// Starts crash reporting from the application's @ReportsCrashes settings; attach(null) turns it off
final class AcraInitializer {
    private static final AcraInitializer instance = new AcraInitializer();

    private AcraInitializer() {
    }

    static AcraInitializer get() {
        return instance;
    }

    void attach(final Application application) {
        if (application == null) {
            // Before ACRA.init has run there is no reporter to disable, so a null attach does
            // nothing then.
            if (ACRA.isInitialised()) {
                ACRA.getErrorReporter().setEnabled(false);
            }
        } else if (!ACRA.isInitialised()) {
            ACRA.init(application);
        } else {
            ACRA.getErrorReporter().setEnabled(true);
        }
    }
}
