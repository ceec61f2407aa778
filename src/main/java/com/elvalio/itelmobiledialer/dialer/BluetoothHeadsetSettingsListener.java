/*
 * Makes the same headset count as the other headset listener in this package, but reacts to a
 * missing headset by sending the user to the Bluetooth settings screen. The proxy is stored on the
 * activity, its devices are read, the proxy is closed, and the count is saved in
 * connectedHeadsetCount. Exactly one headset gives a short toast and sends "start_bluetooth".
 * Otherwise the activity's onNoHeadsetConnected runs and then the system Bluetooth settings open.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.List;

final class BluetoothHeadsetSettingsListener implements BluetoothProfile.ServiceListener {
    final CallFrameGUIActivity activity;

    BluetoothHeadsetSettingsListener(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        if (profile == BluetoothProfile.HEADSET) {
            this.activity.bluetoothHeadset = (BluetoothHeadset) bluetoothProfile;
            Log.d("Tpark", "Enters in is checked");
            // The device list must be read here, before closeProfileProxy releases the proxy on
            // the next line.
            List connectedDevices = this.activity.bluetoothHeadset.getConnectedDevices();
            this.activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.activity.bluetoothHeadset);
            Log.d("Tpark", "Connected headset count : " + connectedDevices.size());
            this.activity.connectedHeadsetCount = connectedDevices.size();
            Log.d("Tpark", "Connected headset count var: " + this.activity.connectedHeadsetCount);
            if (this.activity.connectedHeadsetCount == 1) {
                Toast.makeText(this.activity, this.activity.getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                this.activity.sendCommand("from_call", "start_bluetooth");
                return;
            }
            // Any count other than one, including two or more headsets, lands here, and
            // onNoHeadsetConnected runs before the settings screen is started.
            this.activity.onNoHeadsetConnected();
            Intent intent = new Intent();
            // This action string is the value of Settings.ACTION_BLUETOOTH_SETTINGS.
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            this.activity.startActivity(intent);
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            this.activity.bluetoothHeadset = null;
        }
    }
}
