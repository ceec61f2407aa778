/*
 * Hosts a single AlertDialog over a transparent layout. The dialog is chosen by the DialogType
 * serialized under "KEY_DIALOG_TYPE", with optional message, title and link strings from the same
 * intent. onCreate builds a dialog for three type groups: a call-limit notice, a server-pushed
 * message, and a registration or missing-SIM notice; every other type reaches the default branch
 * and shows nothing. Each dialog's dismiss and cancel listeners finish the activity, so closing
 * the dialog by any route also closes its host. For a pushed message with a link, the positive
 * button opens the link and logs an analytics event before dismissing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.AnalyticsTracker;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AnalyticsParam;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class DialogActivity extends BaseActivity {

    /**
     * Shared by all branches; the lambda parameters named dialog below shadow this field inside
     * their bodies.
     */
    Dialog dialog;
    DialogType dialogType;
    String dialogMessage;
    String dialogTitle;
    String dialogLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transparent_layout);
        dialogType = (DialogType) getIntent().getSerializableExtra("KEY_DIALOG_TYPE");
        dialogMessage = getIntent().getStringExtra("KEY_DIALOG_MESSAGE");
        dialogTitle = getIntent().getStringExtra("KEY_DIALOG_TITLE");
        dialogLink = getIntent().getStringExtra("KEY_DIALOG_LINK");

        // Only types with a case here produce a dialog; the rest leave the transparent activity
        // open with nothing shown.
        switch (dialogType) {
            case CALL_LIMIT_EXCEED:
                AlertDialog.Builder limitDialogBuilder = new AlertDialog.Builder(this);
                limitDialogBuilder.setTitle("Call limit exceeded");
                if (TextUtils.isEmpty(dialogMessage)) {
                    limitDialogBuilder.setMessage("Call limit exceeded ... Please try again later.");
                } else {
                    // Double quotes are stripped from a supplied message, so "\"Try again\"" is
                    // shown as Try again; an empty or null message falls back to the built-in
                    // text.
                    limitDialogBuilder.setMessage(dialogMessage.replaceAll("\"", ""));
                }
                limitDialogBuilder.setCancelable(true);
                // AlertDialog dismisses itself after a button press, so the dismiss listener below
                // also runs after this handler.
                limitDialogBuilder.setPositiveButton(
                        R.string.ok,
                        (dialog, id) -> finishOnLimitOk(dialog, id));

                dialog = limitDialogBuilder.create();
                // The dismiss and cancel listeners both finish the activity, so the button, back,
                // or a touch outside each end the host along with the dialog.
                dialog.setOnDismissListener(dialog ->
                        finishOnLimitDismiss(dialog));
                dialog.setOnCancelListener(dialog ->
                        finishOnLimitCancel(dialog));
                if (dialog != null) {
                    dialog.show(); }
                break;
            case MESSAGE_FROM_FCM:
                AlertDialog.Builder fcmdialogBuilder = new AlertDialog.Builder(this);

                if (TextUtils.isEmpty(dialogTitle)) {
                    fcmdialogBuilder.setTitle("Message from Bluefield");
                } else {
                    fcmdialogBuilder.setTitle(dialogTitle);
                }

                if (TextUtils.isEmpty(dialogMessage)) {
                    fcmdialogBuilder.setMessage("This is a message from server");
                } else {
                    fcmdialogBuilder.setMessage(dialogMessage.replaceAll("\"", ""));
                }
                fcmdialogBuilder.setCancelable(true);
                // Without a link, the only button just dismisses, which then finishes the activity
                // through the dismiss listener; with a link, a cancel button is added next to the
                // link-opening one.
                if(TextUtils.isEmpty(dialogLink)) {
                    fcmdialogBuilder.setPositiveButton(
                            R.string.ok,
                            (dialog, id) -> dismissOnPositive(dialog, id));
                } else {
                    fcmdialogBuilder.setPositiveButton(
                            R.string.ok,
                            (dialog, id) -> openLinkAndDismiss(dialog, id));
                    fcmdialogBuilder.setNegativeButton(
                            R.string.cancel,
                            (dialog, id) -> dismissOnNegative(dialog, id));
                }

                dialog = fcmdialogBuilder.create();
                dialog.setOnDismissListener(dialog ->
                        finishOnFcmDismiss(dialog));
                dialog.setOnCancelListener(dialog ->
                        finishOnFcmCancel(dialog));
                if (dialog != null) {
                    dialog.show(); }
                break;
            // Both types share one dialog. It has no title, and its fallback text speaks of a
            // registration limit.
            case SIM_NOT_PRESENT:
            case SIP_REGISTRATION_ERROR_MSG:
                AlertDialog.Builder registrationDialogBuilder = new AlertDialog.Builder(this);
                if (TextUtils.isEmpty(dialogMessage)) {
                    registrationDialogBuilder.setMessage("Registration limit exceeded ... Please try again later.");
                } else {
                    registrationDialogBuilder.setMessage(dialogMessage.replaceAll("\"", ""));
                }
                registrationDialogBuilder.setCancelable(true);
                registrationDialogBuilder.setPositiveButton(
                        R.string.ok,
                        (dialog, id) -> finishOnRegistrationOk(dialog, id));

                dialog = registrationDialogBuilder.create();
                dialog.setOnDismissListener(dialog ->
                        finishOnRegistrationDismiss(dialog));
                dialog.setOnCancelListener(dialog ->
                        finishOnRegistrationCancel(dialog));
                if (dialog != null) {
                    dialog.show(); }
                break;
            default:
                break;
        }
        Log.e("DialogActivity", "SIPProvider, onCreate in DialogActivity");
    }

    @Override
    protected void onDestroy() {
        Log.e("DialogActivity", "SIPProvider, onDestroy in DialogActivity");
        super.onDestroy();
    }

    private void finishOnRegistrationOk(DialogInterface dialog, int id) {
        finish();
    }

    private void finishOnRegistrationDismiss(DialogInterface dialog) {
        finish();
    }

    private void finishOnRegistrationCancel(DialogInterface dialog) {
        finish();
    }

    private void finishOnLimitOk(DialogInterface dialog, int id) {
        finish();
    }

    private void finishOnLimitDismiss(DialogInterface dialog) {
        finish();
    }

    private void finishOnLimitCancel(DialogInterface dialog) {
        finish();
    }

    private static void dismissOnPositive(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Opens the link with ACTION_VIEW, logs "update_link_push_clicked" with no parameters, then
     * dismisses, which finishes the activity through the dismiss listener.
     */
    private void openLinkAndDismiss(DialogInterface dialog, int id) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(dialogLink));
        startActivity(i);

        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
        analyticsTracker.logEventWithParams("update_link_push_clicked", new AnalyticsParam[0]);

        dialog.dismiss();
    }

    private static void dismissOnNegative(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void finishOnFcmDismiss(DialogInterface dialog) {
        finish();
    }

    private void finishOnFcmCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Of these values, only CALL_LIMIT_EXCEED, MESSAGE_FROM_FCM, SIP_REGISTRATION_ERROR_MSG and
     * SIM_NOT_PRESENT have a case in onCreate; the others reach the default branch.
     */
    public enum DialogType {
        FORBIDDEN, TIME_OUT, BUSY, NO_INTERNET, CALL_LIMIT_EXCEED, ERROR_REASON, INVALID_NUMBER,
        INSUFFICIENT_BALANCE, SERVICE_UNAVAILABLE, DESTINATION_NOT_ALLOWED, RATE_APP,
        REGISTRATION_NOT_ALLOWED, REGISTRATION_FAILED, LIMITED_CONNECTIVITY, TEMPORARILY_NOT_AVAILABLE,
        SIP_REGISTRATION_ERROR_MSG, MESSAGE_FROM_FCM, SIM_NOT_PRESENT
    }
}
