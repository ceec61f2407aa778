/*
 * OK button of the confirm dialogue: builds the result intent from the dialogue's action, typed
 * code and ticked rows, then finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

// OK: the action goes back with what was typed (operator code) or ticked (numbers)
final class ConfirmDialoguePositiveClickListener implements View.OnClickListener {
    final ConfirmDialogue dialogue;

    ConfirmDialoguePositiveClickListener(ConfirmDialogue confirmDialogue) {
        dialogue = confirmDialogue;
    }

    @Override
    public final void onClick(View v) {
        String action = dialogue.extras.getString("Action");
        dialogue.resultIntent.putExtra("Return Action", action);
        if ("OperatorCodeAlert".equals(action)) {
            String code = dialogue.operatorCodeInput.getText().toString().trim();
            // A blank operator code returns before any result is set, so the dialogue stays open.
            if (code.length() == 0) {
                return;
            }
            dialogue.resultIntent.putExtra("OperatorCode", code);
        }
        // Only ticked rows are kept, in list order, each stripped of every non-digit, so "+44 20
        // 7946" becomes "44207946". Without a phone list no SelectedNumbers extra is added.
        if (dialogue.phoneList != null) {
            ArrayList<String> numbers = new ArrayList<>();
            for (int i = 0; i < dialogue.phoneList.size(); i++) {
                if (dialogue.checkedStates.get(i)) {
                    numbers.add(dialogue.phoneList.get(i).replaceAll("\\D", ""));
                }
            }
            dialogue.resultIntent.putStringArrayListExtra("SelectedNumbers", numbers);
        }
        dialogue.setResult(Activity.RESULT_OK, dialogue.resultIntent);
        dialogue.finish();
    }
}
