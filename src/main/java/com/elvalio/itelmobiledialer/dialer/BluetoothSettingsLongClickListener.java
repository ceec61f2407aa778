/*
 * A long press on the bluetooth button goes through CallFrameGUIActivity.checkHeadset with a
 * BluetoothHeadsetSettingsListener. Returning true consumes the press.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

final class BluetoothSettingsLongClickListener implements View.OnLongClickListener {
    final CallFrameGUIActivity activity;

    BluetoothSettingsLongClickListener(CallFrameGUIActivity callFrameGUIActivity) {
        activity = callFrameGUIActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.checkHeadset(new BluetoothHeadsetSettingsListener(activity));
        return true;
    }
}
