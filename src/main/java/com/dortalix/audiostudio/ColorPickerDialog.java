/*
 * Lets the user build an ARGB color from four 0–255 seek bars or an eight-digit hex field,
 * previews it live on a swatch and on a layout the caller passes in, and stores it under the
 * "MUSICPLAYER_COLOR" preference when applied. The constructor loads the saved color, seeds the
 * bars and hex text, then wires the listeners. From then on onProgressChanged keeps the channel
 * fields, currentColor, the preview, the background and the hex text in step. Apply spends one
 * audios token unless billing is enabled, and falls back to a consumption prompt when no tokens
 * remain. saveColor then persists the color and pushes it to ActivityMain, while any other
 * dismissal repaints the background with savedColor, undoing the live preview.
 */
package com.dortalix.audiostudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Used when no color is stored and restored by the reset button: opaque, with red 136, green
     * 191 and blue 255, which the hex field shows as ff88bfff.
     */
    static final int DEFAULT_COLOR = Color.argb(255, 136, 191, 255);

    Context context;
    SharedPreferences preferences;
    LinearLayout backgroundView;
    /**
     * Color being edited, rebuilt from the four channel fields on every bar change or hex entry;
     * this is the value saveColor writes.
     */
    int currentColor;
    /**
     * Color the background reverts to on cancel or dismiss; it starts as the stored preference and
     * becomes DEFAULT_COLOR after a reset.
     */
    int savedColor;
    /**
     * Channel components, each 0–255, mirroring the seek bar positions.
     */
    int alpha;
    int red;
    int green;
    int blue;
    View previewView;
    SeekBar alphaBar;
    SeekBar redBar;
    SeekBar greenBar;
    SeekBar blueBar;
    Button applyButton;
    Button cancelButton;
    Button resetButton;
    EditText hexInput;

    public ColorPickerDialog(Context context, LinearLayout backgroundView) {
        super(context);

        this.context = context;

        setContentView(R.layout.dialog_color_picker);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.backgroundView = backgroundView;

        // Reads the same key saveColor writes, so reopening the dialog shows the last applied
        // color.
        savedColor = preferences.getInt("MUSICPLAYER_COLOR", DEFAULT_COLOR);
        currentColor = savedColor;

        applyButton = findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When billing is enabled the token check is skipped and the color is saved
                // directly.
                if (!BillingManager.getInstance(context).isBillingEnabled()) {
                    int audiosToken = ConsentManager.getAudiosToken(context);
                    // With no tokens left nothing is saved here; the consumption prompt may save
                    // later through its own callback, and it appears only if ActivityMain has an
                    // instance.
                    if (audiosToken <= 0) {
                        if (ActivityMain.getInstance() != null) {
                            confirmRemoveFrom(ColorPickerDialog.this);
                        }
                        return;
                    }
                    // The token is spent before saving, e.g. 3 becomes 2, and the new count goes
                    // to ActivityMain so its display matches the stored value.
                    audiosToken -= 1;
                    ConsentManager.setAudiosToken(context, audiosToken);
                    if (ActivityMain.getInstance() != null) {
                        ActivityMain.getInstance().updateAudiosToken(audiosToken);
                    }
                }
                saveColorFrom(ColorPickerDialog.this);
            }
        });

        // Reverts the live preview whenever the dialog closes without saving; saveColor removes
        // this listener first so an applied color is not overwritten.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ColorPickerDialog.this.backgroundView.setBackgroundColor(ColorPickerDialog.this.savedColor);
            }
        });

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the edit by restoring savedColor; nothing is written to preferences.
                ColorPickerDialog.this.backgroundView.setBackgroundColor(ColorPickerDialog.this.savedColor);
                ColorPickerDialog.this.dismiss();
            }
        });

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving savedColor to the default means a later cancel or dismiss also shows the
                // default. The setProgress calls fire onProgressChanged for each bar whose value
                // changes, and that updates currentColor and the hex text.
                ColorPickerDialog.this.savedColor = DEFAULT_COLOR;
                ColorPickerDialog.this.alphaBar.setProgress(Color.alpha(DEFAULT_COLOR));
                ColorPickerDialog.this.redBar.setProgress(Color.red(ColorPickerDialog.this.savedColor));
                ColorPickerDialog.this.greenBar.setProgress(Color.green(ColorPickerDialog.this.savedColor));
                ColorPickerDialog.this.blueBar.setProgress(Color.blue(ColorPickerDialog.this.savedColor));

                ColorPickerDialog.this.backgroundView.setBackgroundColor(DEFAULT_COLOR);
            }
        });

        previewView  = findViewById(R.id.colorPreview);
        alphaBar = (SeekBar) findViewById(R.id.alpha);
        redBar = (SeekBar) findViewById(R.id.red);
        greenBar = (SeekBar) findViewById(R.id.green);
        blueBar = (SeekBar) findViewById(R.id.blue);
        hexInput = (EditText) findViewById(R.id.hexInput);

        // The preview starts at the stored color.
        previewView.setBackgroundColor(savedColor);

        alpha = Color.alpha(currentColor);
        red = Color.red(currentColor);
        green = Color.green(currentColor);
        blue = Color.blue(currentColor);

        // The bars are set before their listener is attached, so this seeding does not run
        // onProgressChanged or repaint backgroundView.
        alphaBar.setProgress(alpha);
        redBar.setProgress(red);
        greenBar.setProgress(green);
        blueBar.setProgress(blue);

        alphaBar.setOnSeekBarChangeListener(this);
        redBar.setOnSeekBarChangeListener(this);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar.setOnSeekBarChangeListener(this);

        // Tints each bar's track and thumb with the channel it controls, with alpha in white.
        alphaBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        alphaBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        redBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        redBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        greenBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        greenBar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        blueBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        blueBar.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        // Eight lowercase hex digits in alpha, red, green, blue order, the layout applyHexColor
        // reads back; e.g. 255,136,191,255 gives ff88bfff.
        String h =String.format("%02x%02x%02x%02x", alpha, red, green, blue);

        hexInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Check if it's a "Search", "Done" or "Enter" key
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    // Get the input text
                    String inputText = v.getText().toString();

                    // Call the function with the user's input
                    applyHexFrom(ColorPickerDialog.this, inputText);

                    // Closes the soft keyboard after an entry is submitted, using the input
                    // service obtained from ActivityMain.instance.
                    InputMethodManager imm = (InputMethodManager) ActivityMain.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hexInput.getWindowToken(), 0);

                    // Returning true consumes the action; other keys fall through to the default
                    // handling.
                    return true;
                }
                return false;
            }
        });

        if (hexInput != null) {
            // Setting the text from code is not an editor action, so it does not call
            // applyHexColor.
            hexInput.setText(h);
        }
    }

    /**
     * Static forwarders let the anonymous listeners reach the private instance methods of a given
     * dialog.
     */
    static void saveColorFrom(ColorPickerDialog dialog) {
        dialog.saveColor();
    }

    static void confirmRemoveFrom(ColorPickerDialog dialog) {
        dialog.showRemoveDialog();
    }

    static void applyHexFrom(ColorPickerDialog dialog, String hex) {
        dialog.applyHexColor(hex);
    }

    /**
     * The listener is cleared before dismiss so the revert-to-savedColor handler cannot undo the
     * color just applied; apply writes the preference without waiting for the disk.
     */
    private void saveColor() {
        setOnDismissListener(null);
        backgroundView.setBackgroundColor(currentColor);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MUSICPLAYER_COLOR", currentColor);
        editor.apply();

        // ActivityMain receives the new color only if an instance exists.
        if (ActivityMain.getInstance() != null) {
            ActivityMain.getInstance().setMusicPlayerColor(currentColor);
        }

        dismiss();
    }

    /**
     * Builds a prompt that cannot be cancelled. Its positive button asks ActivityMain to run a
     * consumption flow whose callback spends a token and then saves. Its negative button starts
     * purchasePro and saves nothing.
     */
    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_audios_consumption_title));
        builder.setMessage(context.getString(R.string.dialog_confirm_consumption));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().requestConsumption(new Runnable() {
                        @Override
                        public void run() {
                            // The count can already be zero here, so the decrement is clamped: 0 -
                            // 1 gives -1, which is stored as 0.
                            int audiosToken = ConsentManager.getAudiosToken(context) - 1;
                            if (audiosToken < 0) audiosToken = 0;
                            ConsentManager.setAudiosToken(context, audiosToken);
                            if (ActivityMain.getInstance() != null) {
                                ActivityMain.getInstance().updateAudiosToken(audiosToken);
                            }
                            saveColorFrom(ColorPickerDialog.this);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.remove_ads_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BillingManager billingManager = BillingManager.getInstance(context);
                billingManager.purchasePro();
            }
        });

        // Any exception from showing the prompt is caught and ignored, so the picker stays open
        // with nothing saved.
        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Color.parseColor reads the text after the added '#' as six digits (opaque RGB) or eight
     * (ARGB); e.g. 80ff0000 gives alpha 128, red 255, green 0, blue 0.
     */
    private void applyHexColor(String inputText) {
        try {
            int color = Color.parseColor("#" + inputText);
            alpha = Color.alpha(color);
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            currentColor = Color.argb(alpha, red, green, blue);
            // This path does not repaint backgroundView itself. The setProgress calls fire
            // onProgressChanged for each bar whose value changes, which repaints it and rewrites
            // the hex text in eight-digit lowercase form.
            previewView.setBackgroundColor(currentColor);
            alphaBar.setProgress(alpha);
            redBar.setProgress(red);
            greenBar.setProgress(green);
            blueBar.setProgress(blue);
        }
        catch (IllegalArgumentException e) {
            String msg = "Color format error. Correct format example: 11223344";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar == alphaBar) {
            alpha = progress;
        }
        else if(seekBar == redBar) {
            red = progress;
        }
        else if(seekBar == greenBar) {
            green = progress;
        }
        else if(seekBar == blueBar) {
            blue = progress;
        }

        // Recomposes from all four fields, so one bar move changes one component; e.g. moving red
        // from 136 to 200 turns ff88bfff into ffc8bfff.
        currentColor = Color.argb(alpha, red, green, blue);
        previewView.setBackgroundColor(currentColor);

        if (backgroundView != null) {
            // Live preview on the caller's layout, reverted by the dismiss listener unless
            // saveColor runs.
            backgroundView.setBackgroundColor(currentColor);
        }

        String h = String.format("%02x%02x%02x%02x", alpha, red, green, blue);
        if (hexInput != null) {
            hexInput.setText(h);
        }
    }

    /**
     * Only progress changes matter, so the touch start and stop callbacks do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
