/*
 * Receives the Bluetooth headset profile proxy for the call screen, counts the connected headsets
 * and switches call audio to match. When the proxy arrives it is stored on the activity, its
 * connected devices are read, and the proxy is closed at once. Only the count kept in
 * connectedHeadsetCount outlives the callback. Exactly one headset sends "start_bluetooth" through
 * the activity's sendCommand. Any other count shows a no-device message, sends "stop_bluetooth"
 * and unchecks bluetoothButton.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.List;

final class BluetoothHeadsetListener implements BluetoothProfile.ServiceListener {
    final CallFrameGUIActivity activity;

    BluetoothHeadsetListener(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
        if (profile == BluetoothProfile.HEADSET) {
            this.activity.bluetoothHeadset = (BluetoothHeadset) bluetoothProfile;
            Log.d("Tpark", "Enters");
            // The device list is read before closeProfileProxy on the next line, because the proxy
            // is released there.
            List connectedDevices = this.activity.bluetoothHeadset.getConnectedDevices();
            this.activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.activity.bluetoothHeadset);
            Log.d("Tpark", "Connected headset count : " + connectedDevices.size());
            this.activity.connectedHeadsetCount = connectedDevices.size();
            // Only a count of exactly one starts Bluetooth audio. Zero, and also two or more, fall
            // through to the stop branch; the return keeps the stop path from running after a
            // start.
            if (this.activity.connectedHeadsetCount == 1) {
                Toast.makeText(this.activity, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
                this.activity.sendCommand("from_call", "start_bluetooth");
                return;
            }
            Toast.makeText(this.activity, R.string.no_connected_device, Toast.LENGTH_LONG).show();
            this.activity.sendCommand("from_call", "stop_bluetooth");
            this.activity.bluetoothButton.setChecked(false);
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            this.activity.bluetoothHeadset = null;
        }
    }
}
