/*
 * Shows a color picker dialog in which four seek bars and a hex text field edit one ARGB color,
 * previewed live on a sample view and on a layout the caller supplies. Editing starts from the
 * color saved in the default shared preferences, or from DEFAULT_COLOR. Moving a bar or entering
 * hex rewrites the channel fields and mColor, and each path copies its result into the other
 * inputs. OK saves the color and passes it to the main activity; without a valid license it then
 * spends one token or offers a purchase. Cancel and any other dismissal restore mInitColor on the
 * layout.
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

public class DialogColor extends Dialog implements SeekBar.OnSeekBarChangeListener {
    /**
     * Preference key under which the chosen ARGB color is saved and read back.
     */
    public static final String MUSICPLAYER_COLOR = "MUSICPLAYER_COLOR";
    /**
     * Fully opaque color (alpha 0xff) used when no color has been saved and by the reset button.
     */
    final static int DEFAULT_COLOR = Color.argb(0xff, 0x88, 0xbf, 0xff);

    Context mContext;
    Button mBtnOK;
    Button mBtnCancel;
    Button mBtnReset;
    LinearLayout mLayout;
    EditText mEditText;
    View mViewColor;
    SeekBar mSeekBarAlpha;
    SeekBar mSeekBarRed;
    SeekBar mSeekBarGreen;
    SeekBar mSeekBarBlue;
    /**
     * mColor is the color being edited and mInitColor the color restored on cancel or dismissal;
     * the four channel fields hold mColor's components, each 0..255.
     */
    int mColor;
    int mInitColor;
    int mColorAlpha;
    int mColorRed;
    int mColorGreen;
    int mColorBlue;
    SharedPreferences mPrefs;

    public DialogColor(Context context, LinearLayout layout) {
        super(context);

        mContext = context;
        setContentView(R.layout.dialog_color);

        mPrefs = PreferenceManager.getDefaultSharedPreferences (context);

        mLayout = layout;

        // On first use nothing is saved yet, so the dialog starts from DEFAULT_COLOR.
        mInitColor = mPrefs.getInt (MUSICPLAYER_COLOR, DEFAULT_COLOR);
        mColor = mInitColor;

        mBtnOK = (Button) findViewById(R.id.okColorButton);
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss listener is cleared first so that the dismiss() below does not put
                // mInitColor back on the layout.
                setOnDismissListener(null);
                mLayout.setBackgroundColor(mColor);
                // save color to the preferences
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putInt (MUSICPLAYER_COLOR, mColor);
                edit.apply();
                if (ActivityMain.getInstance() != null)
                    ActivityMain.getInstance().setThemeColor(mColor);
                // The color is already saved and applied at this point; an unlicensed user then
                // pays one token, or sees the purchase alert when none are left.
                if(!ControllerLicense.getInstance(mContext).isLicenseOK()) {
                    int token = ControllerConsent.getToken(mContext);
                    if(token <= 0) {
                        showBuyThemeAlert();
                    } else {
                        // The decremented count is stored and also passed to TrackGroup when one
                        // exists.
                        token--;
                        ControllerConsent.setToken(mContext, token);
                        if(TrackGroup.This != null)
                            TrackGroup.This.setToken(token);
                    }
                }
                dismiss();
            }
        });
        // Any dismissal other than through OK, such as the back key, restores mInitColor; after a
        // reset that is DEFAULT_COLOR.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mLayout.setBackgroundColor(mInitColor);
            }
        });

        mBtnCancel = (Button) findViewById(R.id.cancel_color_button);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setBackgroundColor(mInitColor);
                dismiss();
            }
        });

        mBtnReset = (Button) findViewById(R.id.resetColorButton);
        mBtnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset also makes the default the restore color. Each setProgress that changes a
                // value fires onProgressChanged, which rebuilds mColor, the layout color and the
                // hex text.
                mInitColor = DEFAULT_COLOR;
                mSeekBarAlpha.setProgress(Color.alpha(mInitColor));
                mSeekBarRed.setProgress(Color.red(mInitColor));
                mSeekBarGreen.setProgress(Color.green(mInitColor));
                mSeekBarBlue.setProgress(Color.blue(mInitColor));
                mLayout.setBackgroundColor(mInitColor);
            }
        });

        mViewColor = findViewById(R.id.colorView);
        mSeekBarAlpha = (SeekBar) findViewById(R.id.seekBarAlpha);
        mSeekBarRed = (SeekBar) findViewById(R.id.seekBarRed);
        mSeekBarGreen = (SeekBar) findViewById(R.id.seekBarGreen);
        mSeekBarBlue = (SeekBar) findViewById(R.id.seekBarBlue);
        mEditText = (EditText) findViewById(R.id.hexCode);

        // The sample view is set only here; later it is updated by onProgressChanged and
        // updateColorView.
        mViewColor.setBackgroundColor(mInitColor);

        mColorAlpha = Color.alpha(mColor);
        mColorRed = Color.red(mColor);
        mColorGreen = Color.green(mColor);
        mColorBlue = Color.blue(mColor);

        // The bars are set before their listeners are attached, so these calls do not trigger
        // onProgressChanged.
        mSeekBarAlpha.setProgress(mColorAlpha);
        mSeekBarRed.setProgress(mColorRed);
        mSeekBarGreen.setProgress(mColorGreen);
        mSeekBarBlue.setProgress(mColorBlue);

        mSeekBarAlpha.setOnSeekBarChangeListener(this);
        mSeekBarRed.setOnSeekBarChangeListener(this);
        mSeekBarGreen.setOnSeekBarChangeListener(this);
        mSeekBarBlue.setOnSeekBarChangeListener(this);

        // Each bar's track and thumb are tinted with the channel that bar controls.
        mSeekBarAlpha.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mSeekBarAlpha.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mSeekBarRed.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        mSeekBarRed.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        mSeekBarGreen.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        mSeekBarGreen.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        mSeekBarBlue.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        mSeekBarBlue.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);

        // The hex text is eight lowercase digits in AARRGGBB order; DEFAULT_COLOR, for example,
        // gives ff88bfff.
        String color = String.format("%02x%02x%02x%02x", mColorAlpha, mColorRed, mColorGreen, mColorBlue);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {

                // Accepts the search or done IME actions, or a hardware Enter key-down; event can
                // be null, so it is checked before it is read, and && binds tighter than || here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String session_id = textView.getText().toString();
                    updateColorView(session_id);
                    // After the text is applied the soft keyboard is hidden, and returning true
                    // marks the action as handled.
                    InputMethodManager inputManager = (InputMethodManager) ActivityMain.This.
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        if(mEditText != null) {
            mEditText.setText(color);
        }
    }

    /**
     * Update the color view from the text in color format.
     *
     * @param color - Format must be AARRGGBB (Alpha Red Green Blue)
     */
    private void updateColorView(String color) {
        // Color.parseColor accepts '#' followed by 6 hex digits (RRGGBB, opaque) or 8 (AARRGGBB)
        // and throws IllegalArgumentException otherwise, which the catch below turns into a toast.
        // For example, 80ff0000 yields alpha 128, red 255, green 0 and blue 0.
        try {
            int inputColor = Color.parseColor("#" + color);
            mColorAlpha = Color.alpha(inputColor);
            mColorRed = Color.red(inputColor);
            mColorGreen = Color.green(inputColor);
            mColorBlue = Color.blue(inputColor);
            mColor = Color.argb(mColorAlpha, mColorRed, mColorGreen, mColorBlue);
            mViewColor.setBackgroundColor(mColor);
            // Each bar whose value changes fires onProgressChanged, which updates the layout and
            // reformats the text, so entering abcdef is shown back as ffabcdef.
            mSeekBarAlpha.setProgress(mColorAlpha);
            mSeekBarRed.setProgress(mColorRed);
            mSeekBarGreen.setProgress(mColorGreen);
            mSeekBarBlue.setProgress(mColorBlue);
        } catch(IllegalArgumentException iae) {
            Toast.makeText(mContext, "Color format error. Correct format example: 11223344", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs for user drags and for programmatic setProgress alike. It stores the new value in the
     * one channel that belongs to the moved bar, then recomposes the full color from all four
     * channels.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mSeekBarAlpha) {
            mColorAlpha = progress;
        } else if (seekBar == mSeekBarRed) {
            mColorRed = progress;
        } else if (seekBar == mSeekBarGreen) {
            mColorGreen = progress;
        } else if (seekBar == mSeekBarBlue) {
            mColorBlue = progress;
        }

        mColor = Color.argb(mColorAlpha, mColorRed, mColorGreen, mColorBlue);
        mViewColor.setBackgroundColor(mColor);
        if(mLayout != null) {
            // The layout previews the color live; cancel or dismissal puts mInitColor back.
            mLayout.setBackgroundColor(mColor);
        }
        // The hex text is rewritten on every change so that it always matches the bars.
        String color = String.format("%02x%02x%02x%02x", mColorAlpha, mColorRed, mColorGreen, mColorBlue);
        if(mEditText != null) {
            mEditText.setText(color);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Offers a purchase, a rewarded ad, or cancel; because setCancelable(false) is set, the back
     * key does not close this alert.
     */
    void showBuyThemeAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Project Manager");
        alertDialogBuilder.setMessage(mContext.getString(R.string.buy_color_theme));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(mContext.getString(R.string.buy_google_play),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                ControllerLicense.getInstance(mContext).purchase();
            }
        });
        alertDialogBuilder.setNegativeButton(mContext.getString(R.string.try_rewarded),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                if (ActivityMain.getInstance() != null) {
                    ActivityMain.getInstance().showRewarded();
                }
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNeutralButton(mContext.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });
        try {
            alertDialogBuilder.show();
        } catch(Exception e) {
            // the alert could not be shown: fall back to a toast and the purchase flow
            ActivityMain.getInstance().showToast(mContext.getString(R.string.buy_color_theme));
            ControllerLicense.getInstance(mContext).purchase();
        }
    }
}
