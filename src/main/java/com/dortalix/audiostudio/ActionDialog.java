/*
 * Shows a modal prompt with four action buttons; tapping any of them writes that button's view id
 * into arg1 of the caller's Message, sends the Message to its target Handler and closes the
 * dialog.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class ActionDialog extends Dialog {
    Context context; // used to look up strings
    TextView messageView; // for showing the prompt text
    /**
     * Supplied by the caller with its target Handler already set; sendChoice fills in arg1 before
     * sending it.
     */
    private Message resultMessage; // message to store user choice
    public ActionDialog(Context context, String text, Message msg) {
        super(context);
        this.context=context;
        setContentView(R.layout.action_dialog_layout);
        setTitle(R.string.apply_action);
        setCanceledOnTouchOutside(false); // Prevent accidental dismissal
        messageView=(TextView) findViewById(R.id.messageText);
        messageView.setText(this.context.getString(R.string.choose_action)+" \n" +text); // shows the prompt and given text
        findViewById(R.id.amplify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(R.id.amplify);
            }
        });
        findViewById(R.id.amplify_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(R.id.amplify_lines);
            }
        });
        findViewById(R.id.fix_amplitude).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(R.id.fix_amplitude);
            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(R.id.delete);
            }
        });
        // Assigned after the listeners are attached; this works because they read the field only
        // on a tap, after the constructor has returned.
        resultMessage=msg;
    }

    private void handleClick(int index){
        sendChoice(index);
    }

    private void sendChoice(int index){
        // arg1 holds the tapped button's R.id, so the receiving Handler compares it against
        // R.id.amplify, R.id.delete and the other button ids.
        resultMessage.arg1 = index; // returning chosen action code
        resultMessage.sendToTarget(); // send this message to its target Handler
        // The first tap closes the dialog; closing it with Back sends nothing.
        dismiss();

    }
}
