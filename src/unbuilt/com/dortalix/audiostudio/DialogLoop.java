/*
 * Lets the user choose how many times to loop the selected wave track, from 2 to 50 with 3
 * preselected. On OK it passes the track id and the count to the main activity's loopFile.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class DialogLoop extends Dialog {
    NumberPicker mNumPicker;
    public DialogLoop(Context context, Resources r, String prompt, Message resp) {
        super(context);
        setContentView(R.layout.dialog_loop_count);

        ViewTrack selectedTrack = TrackGroup.This.getSelectedWaveTrack();

        String title = context.getString(R.string.loop_count);
        if(selectedTrack != null) {
            int trackId = selectedTrack.getTrackId();
            // The track number in the title is one-based, so track id 0 is shown as 1.
            title = title + " (" + context.getString(R.string.track) + " " + String.valueOf(trackId + 1) + ")";
        }

        setTitle(title);

        mNumPicker = (NumberPicker) findViewById(R.id.loop_number_picker);
        mNumPicker.setMaxValue(50);
        mNumPicker.setMinValue(2);
        mNumPicker.setValue(3);

        Button buttonOK = (Button) findViewById(R.id.button_loop_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection is read again when OK is clicked rather than reused from
                // construction; if no track is selected, OK only closes the dialog.
                ViewTrack selectedTrack = TrackGroup.This.getSelectedWaveTrack();
                if(selectedTrack != null) {
                    int count = mNumPicker.getValue();
                    int trackId = selectedTrack.getTrackId();
                    ActivityMain.This.loopFile(trackId, count);
                }
                dismiss();
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_loop_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
