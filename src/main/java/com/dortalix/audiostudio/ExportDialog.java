/*
 * Collects an export file name, a content choice and an output format, and reports them through a
 * Message once the chosen name does not clash with an existing file. The name field is prefilled
 * with the base name plus the selected content label. updateName keeps it in step with the content
 * spinner only while the user has not edited it. The export button builds the path from
 * ActivityMain's export directory, the name and an extension taken from the format. It then either
 * sends the Message and closes, or warns and proposes another name.
 */
package com.dortalix.audiostudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ExportDialog extends Dialog {

    /**
     * Supplied by the caller and filled in only on a successful export; sent at most once because
     * the dialog closes right after.
     */
    private Message resultMessage;
    private EditText nameEdit;
    /**
     * Prefix for generated names; each suggestion is baseName, a space, then a content label.
     */
    private String baseName;
    /**
     * Content labels in spinner order; the position in this list is what arg1 carries back, 0 to
     * 3.
     */
    private ArrayList<String> optionLabels;
    private Spinner labelSpinner;
    /**
     * Spinner position whose label produced the current suggested name, used by updateName to tell
     * generated text from user edits.
     */
    private int lastLabelIndex;
    /**
     * Format spinner position, 0 for wav and 1 to 5 for the mp3 bitrates, sent back as arg2.
     */
    private int formatIndex;
    Context context;

    public ExportDialog(Context context, Resources resources, String baseName, Message resultMsg) {
        super(context);
        this.context = context;

        setContentView(R.layout.dialog_export);

        String exportToString = resources.getString(R.string.save_export_to);

        setTitle(exportToString);

        optionLabels = new ArrayList<String>();
        optionLabels.add(resources.getString(R.string.original_track));
        optionLabels.add(resources.getString(R.string.combined_signal));
        optionLabels.add(resources.getString(R.string.separator_only));
        optionLabels.add(resources.getString(R.string.recognizer_only));

        ArrayList<String> formatLabels = new ArrayList<String>();
        formatLabels.add("wav");
        formatLabels.add("mp3 320kbps");
        formatLabels.add("mp3 256kbps");
        formatLabels.add("mp3 192kbps");
        formatLabels.add("mp3 160kbps");
        formatLabels.add("mp3 128kbps");

        // Matches the position passed to setSelection below, so the field and the spinner agree
        // before any selection event.
        formatIndex = 1; // default: mp3 320kbps

        nameEdit = (EditText)findViewById(R.id.exportNameEditText);

        this.baseName = baseName;

        ArrayAdapter<String> labelOptions = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, optionLabels);
        labelOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> formatOptions = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, formatLabels);
        formatOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        labelSpinner = (Spinner) findViewById(R.id.exportSpinnerLabel);
        labelSpinner.setAdapter(labelOptions);
        labelSpinner.setSelection(0);

        lastLabelIndex = 0;

        Spinner formatSpinner = (Spinner) findViewById(R.id.exportSpinnerFormat);
        formatSpinner.setAdapter(formatOptions);
        formatSpinner.setSelection(formatIndex);

        // Writes the first suggestion without the match check, since the field starts empty and
        // would fail it.
        updateName(false);

        labelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Passes true so that a name the user typed survives a change of content.
                updateName(true);
            }

            public void onNothingSelected(AdapterView<?> parent){
            }
        });

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                formatIndex = pos;
            }

            public void onNothingSelected(AdapterView<?> parent){
            }
        });

        Button exportButton = (Button) findViewById(R.id.buttonExport);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check if file exists
                String name = nameEdit.getText().toString();

                String ext;

                // Only position 0 is wav; every mp3 bitrate shares the same extension.
                if (formatIndex == 0)
                    ext = ".wav";
                else
                    ext = ".mp3";

                String oname = name + ext;

                // The directory string is joined to the file name with no separator added, so it
                // must already end with one.
                String path = ActivityMain.getExportDirectory() + oname;

                File outFile;

                outFile = new File(path);
                // Only an unused name goes ahead; the check runs on the final file name including
                // its extension.
                if (!outFile.exists()) {
                    // Results travel in obj (name without extension), arg1 (content index) and
                    // arg2 (format index); the attached Bundle is empty.
                    resultMessage.obj = name;
                    resultMessage.arg1 = labelSpinner.getSelectedItemPosition();
                    resultMessage.arg2 = formatIndex;

                    Bundle b = new Bundle();
                    resultMessage.setData(b);
                    resultMessage.sendToTarget();
                    ExportDialog.this.dismiss();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.getInstance());
                    builder.setTitle(ExportDialog.this.context.getString(R.string.file_exists));
                    builder.setMessage(path + " " + ExportDialog.this.context.getString(R.string.name_used_enter_new));
                    // The positive button only closes the alert.
                    builder.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Appends 1 to suggest an alternative, e.g. Song becomes Song1 and a second
                    // clash gives Song11; the export dialog stays open so the user can edit the
                    // name and export again.
                    String s = name + "1";
                    nameEdit.setText(s);
                    builder.show();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportDialog.this.dismiss();
            }
        });

        // Assigned after the click listener is created; the listener reads the field when clicked,
        // so it sees this value.
        resultMessage = resultMsg;

        TextView exportPath = (TextView) findViewById(R.id.exportPath);
        exportPath.setText(ActivityMain.getExportPathText());
    }

    /**
     * Replaces the name with baseName plus the selected label and records that label's position.
     * With avoidRespin set, the replacement happens only if the field still holds exactly the
     * suggestion for lastLabelIndex. For base Song, moving from label 0 to label 2 swaps the
     * suffix, but a name the user changed is left as it is.
     */
    private void updateName(boolean avoidRespin) {
        // Keep the current name unless it matches the name for the previous label
        if (avoidRespin) {
            Editable text = nameEdit.getText();
            String oldName = baseName + " " + optionLabels.get(lastLabelIndex);
            // contentEquals compares the Editable's characters directly, case-sensitively.
            if (!oldName.contentEquals(text))
                 return;
        }

        int labelIndex = labelSpinner.getSelectedItemPosition();

        String labelName = optionLabels.get(labelIndex);

        String name = baseName + " " + labelName;
        nameEdit.setText(name);

        lastLabelIndex = labelSpinner.getSelectedItemPosition();
    }
}
