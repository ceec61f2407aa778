package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class TopUpConnectTask extends AsyncTask {
    final TopUpFlow flow;
    final int index;

    TopUpConnectTask(TopUpFlow flow, int i) {
        this.flow = flow;
        this.index = i;
        super();
    }

    @Override
    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(this.flow.activity, "", this.flow.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (!this.flow.activity.config.isConnected()) {
            this.flow.activity.config.connect();
        }
        if (this.flow.activity.config.isConnected()) {
            Socket socket = this.flow.activity.config.getSocket();
            String host = this.flow.activity.config.serverInfo.host;
            String prefix = TopUpConfig.serverPrefix;
            String address = host + prefix + TopUpConfig.serverSuffix;
            int operatorId = this.flow.activity.config.serverInfo.operators.get(this.index).getId();
            TopUpSocketClient.send(socket, address, operatorId, TopUpConfig.serverPrefix);
        } else {
            TopUpConfig.progressDialog.dismiss();
            this.flow.activity.handler.post(new NotConnectedToastRunnable(this));
        }
        return null;
    }
}
