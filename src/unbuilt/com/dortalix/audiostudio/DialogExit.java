/*
 * Asks the user to confirm exiting. OK delivers the caller's Message to its target Handler, while
 * the cancel button or cancelling the dialog calls the main activity's showExitDialogAd.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class DialogExit extends Dialog {

    private Message mResponse;

    public DialogExit(Context context, Resources r, String prompt, Message resp) {
        super(context);
        setContentView(R.layout.dialog_exit);
        setTitle(R.string.app_name);

        Button b = (Button) findViewById(R.id.button_exitok);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mResponse is assigned later in the constructor, but a click can only happen
                // after construction has finished.
                mResponse.sendToTarget();
                dismiss();
            }
        });

        b = (Button) findViewById(R.id.button_exitcancel);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so the ad is requested only once on
                // this path.
                dismiss();
                ActivityMain.This.showExitDialogAd();
            }
        });

        mResponse = resp;

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ActivityMain.This.showExitDialogAd();
            }
        });
    }
}
