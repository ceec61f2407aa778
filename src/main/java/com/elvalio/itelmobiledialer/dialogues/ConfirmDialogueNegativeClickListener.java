/*
 * Cancel on the confirm dialogue: returns the action it was opened for under Return Action, with
 * RESULT_CANCELED, then closes, so the caller can tell which prompt was refused.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

final class ConfirmDialogueNegativeClickListener implements View.OnClickListener {
    final ConfirmDialogue dialogue;

    ConfirmDialogueNegativeClickListener(ConfirmDialogue confirmDialogue) {
        dialogue = confirmDialogue;
    }

    @Override
    public final void onClick(View v) {
        dialogue.resultIntent.putExtra("Return Action", dialogue.extras.getString("Action"));
        dialogue.setResult(Activity.RESULT_CANCELED, dialogue.resultIntent);
        dialogue.finish();
    }
}
