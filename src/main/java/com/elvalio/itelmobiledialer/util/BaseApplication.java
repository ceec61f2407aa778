/*
 * Sets up process-wide helpers: on create it attaches crash reporting and initializes
 * AppContextHolder and ResourceHelper, and on terminate it detaches and clears them before the
 * superclass call.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA settings: after a crash, a dialog built from these strings and icons asks the user, and the
 * report is sent by mail.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resToastText = R.string.crash_toast_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogIcon = android.R.drawable.ic_dialog_info
)
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AcraInitializer.get().attach(this);
        // ImageUtil.circleCrop calls AppContextHolder.get(), so this has to run before it.
        AppContextHolder.init(this);
        ResourceHelper.init(this);
    }

    @Override
    public void onTerminate() {
        AcraInitializer.get().attach(null);
        ResourceHelper.clear();
        super.onTerminate();
    }
}
