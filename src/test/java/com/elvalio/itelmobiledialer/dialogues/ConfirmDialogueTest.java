/*
 * Drives the confirmation dialogue activity with an "Action" extra and checks what it hands back
 * through its result. One case types an operator code and presses the positive text view,
 * expecting RESULT_OK, the same action echoed as "Return Action" and the typed code. The other
 * presses back on the network alert and expects "Exit" as the returned action.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogueTest {

    @Test
    public void theOperatorCodeIsReturned() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConfirmDialogue.class).putExtra("Action", "OperatorCodeAlert");
        ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, start).setup().get();
        ((EditText) dialogue.findViewById(R.id.operator_code)).setText("1234");
        // No looper idling runs between this click and the asserts, so the click alone must set
        // the result and start finishing the activity.
        dialogue.findViewById(R.id.dialog_positive_textview).performClick();
        assertTrue(dialogue.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertEquals("OperatorCodeAlert", shadowOf(dialogue).getResultIntent().getStringExtra("Return Action"));
        assertEquals("1234", shadowOf(dialogue).getResultIntent().getStringExtra("OperatorCode"));
    }

    @Test
    public void backOnTheNetworkAlertReturnsExit() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ConfirmDialogue.class).putExtra("Action", "ConnectToNetworkAlert");
        ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, start).setup().get();
        // Back on this alert still yields RESULT_OK rather than a cancel, so the caller tells the
        // exit apart only by the returned action string.
        dialogue.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertEquals("Exit", shadowOf(dialogue).getResultIntent().getStringExtra("Return Action"));
    }
}
