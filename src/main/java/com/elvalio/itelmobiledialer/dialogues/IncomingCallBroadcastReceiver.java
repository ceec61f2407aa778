/*
 * Listens for broadcasts on behalf of the incoming-call dialogue.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Closes the incoming-call prompt when the call ends before it is answered
final class IncomingCallBroadcastReceiver extends BroadcastReceiver {
    final IncomingCallDialogue dialogue;

    IncomingCallBroadcastReceiver(IncomingCallDialogue incomingCallDialogue) {
        dialogue = incomingCallDialogue;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Either string extra closes the dialogue; any non-null value counts, an empty string
        // included, and other intents are ignored.
        if (intent.getStringExtra("call_finish") != null || intent.getStringExtra("stop_dialogue") != null) {
            dialogue.finish();
        }
    }
}
