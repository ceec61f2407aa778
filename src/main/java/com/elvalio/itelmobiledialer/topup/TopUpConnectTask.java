/*
 * Sends the request for one country in the background after replacing the shared wait dialog. It
 * reconnects through topUpData if needed, then sends the session reference, the id of the country
 * at the given index and the user name on the socket. Without a connection it dismisses the dialog
 * and posts NotConnectedToastRunnable to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class TopUpConnectTask extends AsyncTask {
    final CountrySelectedListener listener;
    /**
     * Position of the chosen country in topUpData.countries.entries.
     */
    final int index;

    TopUpConnectTask(CountrySelectedListener listener, int position) {
        this.listener = listener;
        this.index = position;
    }

    @Override
    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(this.listener.activity, "", this.listener.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (!this.listener.activity.topUpData.isConnected()) {
            this.listener.activity.topUpData.connect();
        }
        if (this.listener.activity.topUpData.isConnected()) {
            Socket socket = this.listener.activity.topUpData.getSocket();
            String sessionKey = this.listener.activity.topUpData.countries.sessionKey;
            String user = TopUpConfig.userName;
            // Session reference: the countries' session key, then the user name, then the
            // configured suffix, built the same way SendTopUpTask builds it.
            String sessionRef = sessionKey + user + TopUpConfig.sessionRefSuffix;
            int countryId = this.listener.activity.topUpData.countries.entries.get(this.index).getId();
            TopUpSocketClient.send(socket, sessionRef, countryId, TopUpConfig.userName);
        } else {
            TopUpConfig.progressDialog.dismiss();
            this.listener.activity.handler.post(new NotConnectedToastRunnable(this));
        }
        return null;
    }
}
