package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class TopUpConnectTask extends AsyncTask {
    final CountrySelectedListener flow;
    final int index;

    TopUpConnectTask(CountrySelectedListener flow, int i) {
        this.flow = flow;
        this.index = i;
    }

    @Override
    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(this.flow.activity, "", this.flow.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (!this.flow.activity.topUpData.isConnected()) {
            this.flow.activity.topUpData.connect();
        }
        if (this.flow.activity.topUpData.isConnected()) {
            Socket socket = this.flow.activity.topUpData.getSocket();
            String sessionKey = this.flow.activity.topUpData.countries.sessionKey;
            String user = TopUpConfig.userName;
            String sessionRef = sessionKey + user + TopUpConfig.sessionRefSuffix;
            int operatorId = this.flow.activity.topUpData.countries.entries.get(this.index).getId();
            TopUpSocketClient.send(socket, sessionRef, operatorId, TopUpConfig.userName);
        } else {
            TopUpConfig.progressDialog.dismiss();
            this.flow.activity.handler.post(new NotConnectedToastRunnable(this));
        }
        return null;
    }
}
