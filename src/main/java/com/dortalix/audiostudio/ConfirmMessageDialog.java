/*
 * Confirmation dialog: the positive button sends the caller's Message to its target and closes,
 * while the negative button and a cancel close it without sending anything.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;


public class ConfirmMessageDialog extends Dialog {

    private Message resultMessage;

    public ConfirmMessageDialog(Context context, Resources resources, String message, Message resultMsg) {
        super(context);

        setContentView(R.layout.dialog_confirm_message);

        setTitle(R.string.app_name);

        Button okButton = (Button) findViewById(R.id.confirmMessagePositiveButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sent before dismissing, and the dialog then closes, so each Message is
                // dispatched at most once; Android does not allow a Message to be sent again while
                // it is in use.
                resultMessage.sendToTarget();
                ConfirmMessageDialog.this.dismiss();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.confirmMessageNegativeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConfirmMessageDialog.this.dismiss();
            }
        });

        resultMessage = resultMsg;

        // The cancel handler is empty, so a back press closes the dialog without sending the
        // Message.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
    }
}
