/*
 * Asks for a target peak level for the selected track, in dB or percent, and calls normalize on
 * that track with the level as a 16-bit sample amplitude. Switching units converts the text in
 * place. OK reads the selected track again, checks the value, converts it to a linear factor in
 * (0, 1] and scales it by 32767.
 */
package com.dortalix.audiostudio;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Locale;

public class GainDialog extends Dialog {

    public GainDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_normalize_gain);
        String baseTitle = context.getString(R.string.normalize_gain);
        AudioTrackView audioTrackView = TrackGroup.getInstance().getSelectedWaveTrack();
        if (audioTrackView != null) {
            int selectedTrack = audioTrackView.getTrackId();
            // Track ids start at 0 but are shown from 1, so id 0 appears as track 1.
            baseTitle += " (" + context.getString(R.string.track) + " " + String.valueOf(selectedTrack + 1) + ")";
        }
        setTitle(baseTitle);
        final EditText gainValue = (EditText) findViewById(R.id.gain_value);
        final RadioGroup gainMode = (RadioGroup) findViewById(R.id.gain_mode);
        final RadioButton dbButton = (RadioButton) findViewById(R.id.gain_db);
        // 0.0 dB means full scale, a linear gain of 1.
        gainValue.setText("0.0");
        dbButton.setChecked(true); // default to dB
        gainMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String input = gainValue.getText().toString().trim();
                // Partial entries such as a lone minus sign or point are left as typed rather than
                // converted.
                if (input.isEmpty() || input.equals("-") || input.equals(".")) return;
                try {
                    double value = Double.parseDouble(input);
                    // checkedId is the newly checked mode, so the text is still in the other unit;
                    // e.g. -6 dB becomes 10^(-6/20)*100, shown as 50.1.
                    if (checkedId == R.id.gain_percent) {
                        // dB → %
                        double percent = Math.pow(10.0, value / 20.0) * 100.0;
                        gainValue.setText(String.format(Locale.US, "%.1f", percent));
                    } else {
                        // % → dB
                        if (value > 0) {
                            double db = 20.0 * Math.log10(value / 100.0);
                            gainValue.setText(String.format(Locale.US, "%.1f", db));
                        } else {
                            // Double.parseDouble rejects this text, so a later switch leaves it
                            // unchanged and OK reports an invalid number.
                            gainValue.setText("-inf"); // infinitely quiet
                        }
                    }
                } catch (NumberFormatException e) {
                    // ignore invalid input
                }
            }
        });
        Button okButton = (Button) findViewById(R.id.gain_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection is read again at click time; with no track selected the dialog
                // just closes.
                AudioTrackView awt = TrackGroup.getInstance().getSelectedWaveTrack();
                if (awt == null) {
                    dismiss();
                    return;
                }
                String input = gainValue.getText().toString().trim();
                if (input.isEmpty()) {
                    Toast.makeText(getContext(), "Enter a value", Toast.LENGTH_SHORT).show();
                    return;
                }
                double value;
                try {
                    value = Double.parseDouble(input);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Invalid number", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean useDb = dbButton.isChecked();
                // Validate
                if (useDb) {
                    if (value > 0.0) {
                        Toast.makeText(getContext(), "dB value must be \u2264 0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Allow any value ≤ 0 (including very negative)
                } else {
                    if (value <= 0.0 || value > 100.0) {
                        Toast.makeText(getContext(), "% must be between 0 and 100", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Convert to linear gain in [0, 1]
                double linearGain;
                if (useDb) {
                    // -6 dB gives about 0.501 and 50 percent gives 0.5.
                    linearGain = Math.pow(10.0, value / 20.0);
                } else {
                    linearGain = value / 100.0;
                }
                // Scaled to the 16-bit peak: 0.501 * 32767 is about 16423, and 1.0 gives 32767.
                awt.normalize(linearGain * 32767.0);
                dismiss();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.gain_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GainDialog.this.dismiss();
            }
        });
    }
}
