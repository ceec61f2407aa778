/*
 * Handles the mobile-money broadcasts for MoneyTransferActivity, choosing a branch by the intent
 * action and reading results that the network side left in the static
 * MoneyTransferActivity.connectionManager and related static fields. Login success resubmits
 * pending ids or closes the shared progress dialog. A country list refreshes the activity's
 * itemList and opens the input screen. An amount response opens the confirmation screen or shows
 * an error dialog. A transfer response records the transaction through DataHelper and then clears
 * the shared transfer state.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.MobileMoneyEntry;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class MoneyTransferReceiver extends BroadcastReceiver {
    /**
     * Host activity whose itemList, screens and dialogs are updated from each broadcast.
     */
    final MoneyTransferActivity activity;

    MoneyTransferReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : " + intent.getAction());

        // Every branch compares intent.getAction(), so each intent sent here needs an action; an
        // action that matches none of the four is ignored.
        int desc;

        if (intent.getAction().equals("login_success_action")) {
            String[] pendingItems = DataHelper.getInstance(activity).getPendingMobileMoneyIds();

            // The shared dialog is only dismissed here when nothing is pending; with pending ids
            // it stays up while startRequest runs.
            if (pendingItems.length > 0) {
                activity.startRequest(pendingItems);
            } else {
                ConnectionManager.progressDialog.dismiss();
            }

            // Countries are appended to the existing itemList, which must be non-null, and only
            // when a country list has already arrived.
            if (MoneyTransferActivity.connectionManager.countryList != null) {
                activity.itemList.addAll(MoneyTransferActivity.connectionManager.countryList);
            }
        } else if (intent.getAction().equals("counrty_list_action")) {
            ConnectionManager.progressDialog.dismiss();

            // An existing list is refilled in place so other holders of that list see the new
            // countries; otherwise the manager's list itself is adopted.
            if (activity.itemList != null) {
                activity.itemList.clear();
                activity.itemList.addAll(MoneyTransferActivity.connectionManager.countryList);
            } else {
                activity.itemList = MoneyTransferActivity.connectionManager.countryList;
            }

            activity.switchToInputFragment();
        } else if (intent.getAction().equals("amount_action")) {
            ConnectionManager.progressDialog.dismiss();
            // Reset before the response is inspected, whether or not the amount is accepted.
            MoneyTransferInputFragment.dataLoaded = false;

            // The response is shared by reference, and the code below reads it through
            // transferData.
            MoneyTransferActivity.transferData = MoneyTransferActivity.connectionManager.amountResponse;

            // Status "0" accepts the amount: the input screen's dialog is dismissed and nulled,
            // then the confirmation screen opens.
            if ("0".equals(MoneyTransferActivity.transferData.statusCode)) {
                if (MoneyTransferInputFragment.progressDialog != null) {
                    MoneyTransferInputFragment.progressDialog.dismiss();
                    MoneyTransferInputFragment.progressDialog = null;
                }

                activity.switchToConfirmFragment();
            } else {
                // A non-empty server message takes priority over the code table and ends handling;
                // message must be non-null.
                if (MoneyTransferActivity.transferData.message.length() > 0) {
                    MoneyTransferActivity.showConfirmDialog(activity, MoneyTransferActivity.transferData.message, false);
                    return;
                }

                // Otherwise the status code selects a local message, and "-1" and any unlisted
                // code both map to unknown_error. Example: "-9" shows amount_is_too_high.
                switch (MoneyTransferActivity.transferData.statusCode) {
                    case "-8":
                        desc = R.string.amount_is_too_low;
                        break;
                    case "-9":
                        desc = R.string.amount_is_too_high;
                        break;
                    case "-10":
                        desc = R.string.invalid_amount;
                        break;
                    case "-2":
                        desc = R.string.low_balance;
                        break;
                    case "-1":
                        desc = R.string.unknown_error;
                        break;
                    case "-4":
                        desc = R.string.agent_low_balance;
                        break;
                    case "-5":
                        desc = R.string.agent_rate_not_found;
                        break;
                    default:
                        desc = R.string.unknown_error;
                        break;
                }

                String message = activity.getString(desc);
                MoneyTransferActivity.showConfirmDialog(activity, message, false);
            }
        } else if (intent.getAction().equals("money_transfer_action")) {
            ConnectionManager.progressDialog.dismiss();

            // Both the response and bankData must exist; otherwise only the manager is reset and
            // the shared fields below are left as they are.
            if (MoneyTransferActivity.connectionManager.transferResponse != null && MoneyTransferActivity.bankData != null) {
                // An empty transaction id skips the database write, but the dialog handling and
                // cleanup below still run.
                if (!MoneyTransferActivity.connectionManager.transferResponse.transactionId.equals("")) {
                    String statusDescription = "";

                    // The catch covers a null transactionResult; any exception leaves the
                    // description empty.
                    try {
                        statusDescription = MoneyTransferActivity.connectionManager.transactionResult.description;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Amount and description share one text field, so amount 50 with description
                    // Done is stored as "50 Done". transactionId and status must be decimal
                    // integers, or parseInt throws NumberFormatException.
                    MobileMoneyEntry mobileMoneyEntry = new MobileMoneyEntry(Integer.parseInt(MoneyTransferActivity.connectionManager.transferResponse.transactionId),
                            MoneyTransferActivity.bankData.number, MoneyTransferActivity.bankData.amount + " " + statusDescription,
                            Integer.parseInt(MoneyTransferActivity.connectionManager.transferResponse.status), System.currentTimeMillis());

                    // A non-empty number inserts a new row, while an empty number updates the
                    // status of the existing row with this transaction id.
                    if (!MoneyTransferActivity.bankData.number.equals("")) {
                        DataHelper.getInstance(activity).insertMobileMoney(mobileMoneyEntry);
                    } else {
                        DataHelper.getInstance(activity).updateMobileMoneyStatus(
                                Integer.parseInt(MoneyTransferActivity.connectionManager.transferResponse.transactionId),
                                Integer.parseInt(MoneyTransferActivity.connectionManager.transferResponse.status)
                        );
                    }
                }

                Log.d("masud_money", "" + MoneyTransferActivity.connectionManager.transferResponse.transactionId + " : " + MoneyTransferActivity.connectionManager.transferResponse.status);

                // For any status other than 2, the confirmation screen's dialog is closed,
                // isActive is cleared, the manager is reset and the server message is shown, but
                // only while that dialog still exists.
                if (Integer.parseInt(MoneyTransferActivity.connectionManager.transferResponse.status) != 2) {
                    if (MoneyTransferConfirmationFragment.progressDialog != null) {
                        MoneyTransferConfirmationFragment.progressDialog.dismiss();
                        MoneyTransferConfirmationFragment.progressDialog = null;
                        MoneyTransferActivity.isActive = false;
                        MoneyTransferActivity.connectionManager.reset();
                        MoneyTransferActivity.showConfirmDialog(activity, MoneyTransferActivity.connectionManager.transferResponse.message, true);
                    }
                }

                // Shared transfer state is cleared whatever the status, so the next broadcast
                // starts from empty fields.
                MoneyTransferActivity.transferData.clear();
                ConnectionManager manager = MoneyTransferActivity.connectionManager;
                manager.countryList = null;
                manager.transactionResult = null;
                manager.amountResponse = null;
                manager.transferResponse = null;
                MoneyTransferActivity.bankData.clear();
            } else {
                MoneyTransferActivity.connectionManager.reset();
            }
        }
    }
}
