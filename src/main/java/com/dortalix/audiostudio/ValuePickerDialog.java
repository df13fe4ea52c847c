/*
 * Lets the user choose a melody step count and hands it to ActivityMain.applyMelodySteps together
 * with the id of the selected track. Both buttons close the dialog, and OK applies the value only
 * if a track is still selected when it is pressed.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class ValuePickerDialog extends Dialog {

    NumberPicker valuePicker;

    public ValuePickerDialog(Context context, Resources resources, String message, Message resultMsg) {
        super(context);

        setContentView(R.layout.dialog_value_picker);

        AudioTrackView audioTrackView = TrackGroup.getInstance().getSelectedWaveTrack();

        String titleString = context.getString(R.string.melody_steps);

        if (audioTrackView != null) {
            int selectedTrack = audioTrackView.getTrackId();
            // The track number shown is the id plus one.
            titleString += " (" + context.getString(R.string.track) + " " + String.valueOf(selectedTrack + 1) + ")";
        }
        setTitle(titleString);

        valuePicker = (NumberPicker)findViewById(R.id.value_picker);
        // Allowed steps run from 2 to 50, starting at 3.
        valuePicker.setMaxValue(50);
        valuePicker.setMinValue(2);
        valuePicker.setValue(3);

        Button okButton = (Button) findViewById(R.id.buttonValueOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The track is looked up again at click time, since the selection may have changed
                // while the dialog was open.
                AudioTrackView audioTrackView = TrackGroup.getInstance().getSelectedWaveTrack();
                if (audioTrackView != null) {
                    int selectedSteps = valuePicker.getValue();
                    int selectedTrack = audioTrackView.getTrackId();
                    ActivityMain.instance.applyMelodySteps(selectedTrack, selectedSteps);
                }
                ValuePickerDialog.this.dismiss();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonValueCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ValuePickerDialog.this.dismiss();
            }
        });
    }

}
