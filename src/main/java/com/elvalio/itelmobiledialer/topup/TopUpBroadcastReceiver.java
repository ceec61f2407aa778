/*
 * Handles the top-up screen's broadcasts by action, after first dismissing the shared wait dialog.
 * Country and operator lists are shown through MobileTopUpActivity. An amount reply either toasts
 * the server's status message or opens ConfirmTopUpActivity with the cleaned number and the
 * selected country, operator and service positions. A login failure shows a toast and finishes the
 * activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class TopUpBroadcastReceiver extends BroadcastReceiver {
    final MobileTopUpActivity activity;

    TopUpBroadcastReceiver(MobileTopUpActivity mobileTopUpActivity) {
        this.activity = mobileTopUpActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
        TopUpConfig.progressDialog.dismiss();
        if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
            MobileTopUpActivity.showCountries(this.activity);
            return;
        }
        if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
            MobileTopUpActivity.showOperators(this.activity);
        } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
            // Any status code other than "0" stops here with the server's message, and no confirm
            // screen opens.
            if (!this.activity.topUpData.statusInfo.code.equals("0")) {
                 Toast.makeText(activity, activity.topUpData.statusInfo.message, Toast.LENGTH_LONG).show();
                return;
            }
            Intent confirmIntent = new Intent(this.activity, ConfirmTopUpActivity.class);
            // Keeps digits only, then drops a leading "00": "+880 17-11" becomes "8801711" and "00
            // 44 20" becomes "4420".
            String mobile = this.activity.mobileNumberField.getText().toString().replaceAll("\\D", "");
            if (mobile.startsWith("00")) {
                mobile = mobile.substring(2);
            }
            confirmIntent.putExtra("mobile", mobile);
            confirmIntent.putExtra("country_index", this.activity.countrySpinner.getSelectedItemPosition());
            // Same name lookup as in SendTopUpTask: the position in operators.entries of the
            // spinner's selected name.
            int operatorIndex = 0;
            for (OperatorEntry operator : this.activity.topUpData.operators.entries) {
                if (operator.getName().equals(this.activity.operatorSpinner.getSelectedItem().toString())) {
                    break;
                }
                operatorIndex++;
            }
            confirmIntent.putExtra("opeartor_index", operatorIndex);
            confirmIntent.putExtra("service_index", this.activity.serviceTypeSpinner.getSelectedItemPosition());
            // Started for a result with request code 12322, which the activity can match when the
            // confirm screen returns.
            this.activity.startActivityForResult(confirmIntent, 12322);
        } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
            Log.v("MobileTopUpActivity", "Login failed");
            Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
            this.activity.finish();
        }
    }
}
