/*
 * Presents one audio effect parameter as a vertical seek bar with minus and plus buttons, a typed
 * entry field, a reset button and a label, and keeps its value per track in the default
 * SharedPreferences. setParameters has to run first, because it fixes the label, the effect index,
 * the range and the step, then loads the selected track's value. Seek bar changes go through
 * getSeekBarValue, which maps progress 0..100 onto the range, stores the value and reaches the
 * audio through updateValueText and updateAudio. The buttons, the entry field and setValue change
 * mValue directly and then post a progress change back to the seek bar.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * Vertical seek bar with plus and minus buttons, a typed entry field and a reset button for one
 * effect parameter. The value is stored per track in the default SharedPreferences under
 * "dortalix_" + label + "_" + track. The label is the displayed, mostly localized string, so
 * changing that text changes which stored value is read.
 */
public class ViewFxKnob extends ViewGroup {


    Context mContext;
    AudioEffectType mAudioEffectType;
    /**
     * Semitone count derived from mValue for the two tempo types. updateAudio and getPitch pass it
     * on multiplied by 100.
     */
    double mPitch;
    /**
     * mPVal is the seek bar position on a 0..100 scale, held as a float. mValue is the parameter
     * in its own units, and the buttons and entry field keep it between mMinValue and mMaxValue.
     */
    float mDefaultValue, mValue, mPVal, mMinValue, mMaxValue;
    String mStrLabel;
    /**
     * Last text that updateValueText wrote to the entry field. setValue writes it again.
     */
    String mStrVal;
    View mRightBorder, mBottomBorder;
    /**
     * Step for one button press, a fiftieth of the range, set in setParameters.
     */
    private float mDiff;
    ViewSeekBarV mSeekBar;
    ViewEditTextE mNumPicker;
    TextView mEffectLabel;
    private LinearLayout.LayoutParams mLayoutParams;
    Button mBtnMinus, mBtnPlus;
    SeekBar.OnSeekBarChangeListener mSeekBarListener;
    SharedPreferences mPreferences;
    ImageButton mBtnReset, mFxOnOffButton;
    /**
     * Track whose value is shown. It is part of the preference key and the first argument to
     * ActivityMain.onFxValue.
     */
    int mTrackIX;
    /**
     * Effect number sent to ActivityMain.onFxValue: 1 to 20 by effect type, and 0 for a type the
     * switch does not list.
     */
    int mIndex=0;
    /**
     * True while a finger is down or moving on the seek bar, so only a drag triggers
     * ActivityMain.This.onFxChange.
     */
    boolean mUserEdit = false;

    public ViewFxKnob(Context context) {
        super(context);
        init(context);
    }

    public ViewFxKnob(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public ViewFxKnob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewFxKnob(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);

    }

    public float getDefaultValue(){
        return this.mDefaultValue;
    }

    public float getPValue(){
        return this.mPVal;
    };

    public double getPitch(){
        // mPitch is in semitones, so this returns hundredths of a semitone. For example, 2
        // semitones gives 200.0.
        return mPitch * 100.0d;
    }

    private void hideKeyboard() {
    }

    /**
     * Maps a seek bar position onto the parameter, refreshes the text and audio, and stores the
     * result under this track's key. Example with range 0 to 2: progress 50 gives 0 + 2 * 50 / 100
     * = 1.0. updateValueText runs before the write and may snap mValue for the tempo types, so the
     * snapped value is the one stored.
     */
    void getSeekBarValue(int progress, boolean updateText) {
        mPVal = progress;
        if(this.mAudioEffectType != AudioEffectType.PITCH_SHIFT){
            mValue = mMinValue + ((mMaxValue-mMinValue) * mPVal / 100.0f);
        } else {
            mValue = mMinValue + ((mMaxValue-mMinValue) * mPVal / 100.0f) ;
        }
        updateValueText(updateText);
        String eStr = mStrLabel + "_" + String.valueOf(mTrackIX);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat("dortalix_" + eStr, mValue);
        editor.apply();
        if (mUserEdit) {
            ActivityMain.This.onFxChange();
        }
    }

    /**
     * Reads any track's stored value without changing this view. If nothing has been stored for
     * that track, it returns mDefaultValue.
     */
    public float getTrackValue(int track){
        String eStr = mStrLabel + "_" + String.valueOf(track);
        float fx = mPreferences.getFloat("dortalix_" + eStr, mDefaultValue);
        return fx;
    }

    public float getValue(){
        return mValue;
    }

    /**
     * Builds and adds the child views and wires up the seek bar, entry field and reset button.
     * Plus and minus get their listeners in onLayout instead. The range fields stay at zero until
     * setParameters runs.
     */
    void init(Context context){

        mContext = context;
        mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPitch = 0.0d;
        // For the tempo types, 1.0 is the ratio 2^0, which is zero semitones.
        mValue = 1.0f;
        mTrackIX = 0;
        mMinValue = 0.0f;
        mEffectLabel = new TextView(context);
        mBtnMinus = new Button(context);
        mBtnPlus = new Button(context);
        mBtnMinus.setTextColor(Color.WHITE);
        mBtnPlus.setTextColor(Color.WHITE);
        mEffectLabel.setMaxLines(2);
        mNumPicker = new ViewEditTextE(context);
        mNumPicker.setTextSize(8);
        mNumPicker.setPadding(0,0,0,0);
        mEffectLabel.setTextSize(9);
        mNumPicker.setTextColor(Color.BLACK);
        mSeekBar = new ViewSeekBarV(context);
        int argb = Color.argb(68,22,66,44);
        mEffectLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        mRightBorder = new View(context);
        mRightBorder.setBackgroundColor(Color.BLACK);
        mBottomBorder = new View(context);
        mBottomBorder.setBackgroundColor(Color.BLACK);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        setBackgroundColor(argb);
        mEffectLabel.setTextColor(Color.WHITE);
        mEffectLabel.setWidth(150);
        mBtnMinus.setBackgroundResource(R.drawable.button_gradientinv_touch_selector);
        mBtnPlus.setBackgroundResource(R.drawable.button_gradientinv_touch_selector);
        mBtnMinus.setText("-");
        mBtnPlus.setText("+");
        mBtnMinus.setPadding(0,5,0,0);
        mBtnPlus.setPadding(0,5,0,0);
        mBtnMinus.setGravity(Gravity.CENTER);
        mBtnPlus.setGravity(Gravity.CENTER);
        mBtnMinus.setTextSize(12);
        mBtnPlus.setTextSize(12);
        // Progress runs 0..100, the scale that every progress formula in this class assumes.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);
        addView(mSeekBar);
        addView(mRightBorder);
        addView(mBottomBorder);
        addView(mNumPicker);
        addView(mBtnMinus);
        addView(mBtnPlus);
        addView(mEffectLabel);

        mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Every reported change, whether dragged or set in code, is stored and sent on.
                getSeekBarValue(progress, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The touch listener runs before the seek bar handles ACTION_UP, so mUserEdit is
                // already false when this final position is stored.
                getSeekBarValue(mSeekBar.getProgress(), true);
            }
        };

        mNumPicker.setGravity(Gravity.TOP);
        mNumPicker.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done and Next actions commit the text. Other actions fall through
                // unhandled.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ) {
                    try {
                        // String.format in updateValueText follows the default locale and may
                        // write a decimal comma, so a comma is read here as a point.
                        float typed = Float.valueOf(mNumPicker.getText().toString()
                                .replace(",","."));
                        // pitch is typed in semitones and kept as cents offset by 1200
                        if(mAudioEffectType == AudioEffectType.PITCH_SHIFT){
                            typed = 1200 + 100 * typed;
                        }

                        // A value outside the range is refused and mValue is kept. Returning
                        // false leaves the IME action unconsumed.
                        if (typed >= mMinValue && typed <= mMaxValue) {
                            mValue = typed;
                            updateValueText(true);
                            // updateValueText has just recomputed mPVal from the new mValue. The
                            // posted setProgress reads it later on the UI thread.
                            mSeekBar.post(new Runnable(){
                                public void run(){
                                    mSeekBar.setProgress((int) mPVal);
                                }
                            });
                        } else {
                            return false;
                        }

                    } catch (Exception e) {
                    }
                    // Unparseable text is swallowed: mValue stays unchanged, yet the action still
                    // reports as handled.
                    return true;
                }
                return false;
            }
        });

        mNumPicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String str = mNumPicker.getText().toString();
                if (str.length()==0 || str.length()!=1) return;
                char num=str.charAt(0);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mSeekBar.setFocusable(true);
        // Returns false so the seek bar still receives the touch. This listener only records
        // whether a drag is in progress.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mUserEdit = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    mUserEdit = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    mUserEdit = true;
                }
                return false;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

        // Sends the value back to mDefaultValue through onReset.
        mBtnReset = new ImageButton(mContext);
        mBtnReset.setPadding(4,4,4,4);
        mBtnReset.setImageResource(R.drawable.img_defaults );
        mBtnReset.setBackgroundColor(0);

        mBtnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onReset();
            }
        });
        addView(mBtnReset);
        mBtnReset.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Returns early when the bounds are unchanged, so the geometry, the thumb sync and the button
     * listeners below are redone only after a size or position change. setParameters must have run
     * first: with mMinValue and mMaxValue both 0, the progress division gives infinity, which the
     * int cast turns into Integer.MAX_VALUE.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(changed==false){
            return;
        }

        // rr is the view width, bb is the height less 5 px, and height is a fifth of bb, the size
        // of a button row. For a 200 x 300 view: bb is 295 and height is 59. The bottom row then
        // spans 236 to 295, with minus at 0..59, the field at 59..141 and plus at 141..200.
        int rr = r-l;
        int bb = b-t-5;
        int height = bb / 5;
        int x = rr/2;

        mEffectLabel.layout(30 , 0, rr-5, height);
        mNumPicker.layout(height, bb * 4 / 5, rr - height, bb);
        mBtnMinus.layout(0, bb * 4 / 5, height, bb);
        mBtnPlus.layout(rr - height, bb * 4 / 5, rr, bb);
        mBtnMinus.setWidth(height);
        mBtnPlus.setWidth(height);
        mBtnMinus.setHeight(height);
        mBtnPlus.setHeight(height);

        // The seek bar is 70 px wide and centred. It runs from bb/8 down to 5 px above bb*7/8,
        // which for bb 295 is 36 to 253.
        mSeekBar.layout( x-35, bb / 8, x+35,bb *7 / 8-5) ;
        // Both borders reach 43 to 45 px below the view's own height, outside the bounds passed to
        // onLayout.
        mRightBorder.layout( rr-2, 0, rr,b-t+45) ;
        mBottomBorder.layout( 0, b-t+43, rr,b-t+45) ;

        mLayoutParams.weight=1;
        mLayoutParams.gravity=Gravity.LEFT;
        mSeekBar.setLayoutParams(mLayoutParams);
        mSeekBar.setBackgroundColor(Color.DKGRAY);

        // Puts the thumb back at mValue after a layout. The call is posted so it runs after this
        // layout pass.
        final int progress = (int) (100 * (mValue-mMinValue)/ (mMaxValue-mMinValue));
        mSeekBar.post(new Runnable() {
            public void run() {
                mSeekBar.setProgress(progress);

            }
        });
        // Reset sits in the second row at the left edge, one row unit square.
        mBtnReset.layout(0, height, height, height*2);

        mNumPicker.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // These listeners are replaced on every changed layout. Each press moves mValue by mDiff,
        // clamps it to the range and rounds it to two decimals. With range 0..2 the step is 0.04,
        // so 1.00 becomes 0.96.
        mBtnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mValue -= mDiff;
                if (mValue < mMinValue)
                    mValue = mMinValue;
                // Rounding to hundredths keeps float error from repeated steps out of the shown
                // text.
                mValue = Math.round(mValue*100d)/100f;
                // Recomputes mPVal, which the posted setProgress reads afterwards.
                updateValueText(true);
                mSeekBar.post(new Runnable() {
                    public void run() {
                        mSeekBar.setProgress((int) mPVal);
                    }
                });
            }
        });
        mBtnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of minus, clamped at mMaxValue instead.
                mValue += mDiff;
                if (mValue > mMaxValue)
                    mValue = mMaxValue;
                mValue = Math.round(mValue*100.0)/100.0f;
                updateValueText(true);
                mSeekBar.post(new Runnable() {
                    public void run() {
                        mSeekBar.setProgress((int) mPVal);
                    }

                });
            }
        });
    }

    /**
     * Shows and sends the default for the current track. setValue writes no preference itself, so
     * the stored value changes only if the seek bar reports the new progress to getSeekBarValue.
     */
    public void onReset(){
        setValue(mDefaultValue);
        updateAudio();
    }

    /**
     * Writes the default for any track directly to preferences. It touches neither the displayed
     * value nor the audio.
     */
    public void resetTrackPreference(int settingsTrackIX){
        String eStr = this.mStrLabel + "_" + String.valueOf(settingsTrackIX);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putFloat("dortalix_" + eStr, this.mDefaultValue);
        editor.apply();
    }

    /**
     * Label, index, range and step all come from here, and every later progress, step and key
     * computation depends on them.
     */
    public void setParameters(AudioEffectType audioEffectType, float defaultValue, float minValue, float maxValue){

        mAudioEffectType = audioEffectType;

        switch(audioEffectType) {
            case EQ_BASS:
                mStrLabel = mContext.getString(R.string.bass);
                mIndex = 1;
                break;
            case EQ_MID:
                mStrLabel = mContext.getString(R.string.mid);
                mIndex = 2;
                break;
            case EQ_HI:
                mStrLabel = mContext.getString(R.string.hi);
                mIndex = 3;
                break;
            case PITCH_TEMPO_SHIFT:
                mStrLabel = mContext.getString(R.string.tempo_pitch);
                mIndex = 4;
                break;
            case PITCH_SHIFT:
                mStrLabel = mContext.getString(R.string.pitch);
                mIndex = 5;
                break;
            case TEMPO_SHIFT:
                mStrLabel = mContext.getString(R.string.tempo);
                mIndex = 6;
                break;
            case KARAOKE:
                mStrLabel = "Karaoke";
                mIndex = 7;
                break;
            case REVERB:
                mStrLabel = mContext.getString(R.string.reverb);
                mIndex = 8;
                break;
            case ROOM_SIZE:
                mStrLabel = mContext.getString(R.string.reverb_room_size);
                mIndex = 9;
                break;
            case REVERB_DAMP:
                mStrLabel = mContext.getString(R.string.reverb_damp);
                mIndex = 10;
                break;
            case REVERB_WIDTH:
                mStrLabel = mContext.getString(R.string.reverb_width);
                mIndex = 11;
                break;
            case FLANGER:
                mStrLabel = mContext.getString(R.string.flanger);
                mIndex = 12;
                break;
            case FILTER:
                mStrLabel = mContext.getString(R.string.filter);
                mIndex = 13;
                break;
            case GATE:
                mStrLabel = mContext.getString(R.string.gate);
                mIndex = 14;
                break;
            case WHOOSH:
                mStrLabel = mContext.getString(R.string.whoosh);
                mIndex = 15;
                break;
            case WHOOSH_FREQUENCY:
                mStrLabel = mContext.getString(R.string.whoosh_frequency);
                mIndex = 16;
                break;
            case ECHO_MIX:
                mStrLabel = mContext.getString(R.string.echo_mix);
                mIndex = 17;
                break;
            case ECHO_TEMPO:
                mStrLabel = mContext.getString(R.string.echo_bpm);
                mIndex = 18;
                break;
            case ECHO_DECAY:
                mStrLabel = mContext.getString(R.string.echo_decay);
                mIndex = 19;
                break;
            case ECHO_BEATS:
                mStrLabel = mContext.getString(R.string.echo_beats);
                mIndex = 20;
                break;
            // A type the switch does not list gets an empty label. All such types therefore share
            // the key "dortalix_" + "_" + track.
            default:
                mStrLabel = "";
                mIndex = 0;
                break;
        }


        mDefaultValue = defaultValue;
        mMinValue = minValue;
        mMaxValue = maxValue;
        // Fifty presses cross the whole range. For example, a range of -12..12 gives a step of
        // 0.48.
        mDiff = (mMaxValue-mMinValue) / 50.0f;

        // Without a TrackGroup instance, mTrackIX keeps its previous value, which is 0 after init.
        if(TrackGroup.This != null){
            mTrackIX = TrackGroup.This.getSelectedTrack();
        }

        String eStr = mStrLabel + "_" + String.valueOf(mTrackIX);

        mValue = mPreferences.getFloat("dortalix_" + eStr, mDefaultValue);

        // Uses the arguments, which equal the fields just set. A value of 1.5 in range 0..2 gives
        // progress 75.
        final int progress = (int) (100 * (mValue - minValue) / (maxValue - minValue));
        mSeekBar.post(new Runnable() {
            public void run() {
                mSeekBar.setProgress(progress);

            }
        });
        mEffectLabel.setText(mStrLabel);
    }

    /**
     * Stores a value for any track. Only when that track is the one shown does updateValue reload
     * it and push it to the audio.
     */
    public void setTrackValue(int track, float value){
        String eStr = mStrLabel + "_" + String.valueOf(track);
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putFloat("dortalix_" + eStr, value);
        editor.apply();
        if(mTrackIX == track){
            updateValue(true, mTrackIX);
        }
    }

    /**
     * Takes the value without clamping it to the range. mPVal, which updateValueText computes,
     * positions the thumb once the post runs.
     */
    public void setValue(float value){
        mValue = value;
        updateValueText(true);
        mSeekBar.post(new Runnable() {
            public void run() {
                mSeekBar.setProgress((int) mPVal);
            }
        });
        mNumPicker.setTextE(mStrVal);
    }

    /**
     * A negative mTrackIX sends nothing. The pitch argument is mPitch times 100. mPitch is derived
     * only for the tempo types and otherwise keeps its last value, 0 after init.
     */
    public void updateAudio(){
        if (mTrackIX >= 0) {
            ActivityMain.onFxValue(mTrackIX, mIndex, mValue, (float) (mPitch * 100f), false);
        }
    }

    /**
     * Switches the view to another track by reading that track's stored value. Then, on the UI
     * thread, it moves the thumb, optionally sends audio, and refreshes the text.
     */
    public void updateValue(final boolean audioUpdate, int track){
        mTrackIX = track;
        String eStr = mStrLabel + "_" + String.valueOf(mTrackIX);
        mValue = mPreferences.getFloat("dortalix_" + eStr, mDefaultValue);
        final int progress = (int) (100 * (mValue - mMinValue) / (mMaxValue - mMinValue));

        mSeekBar.post(new Runnable() {
            public void run() {
                mSeekBar.setProgress(progress);
                if(audioUpdate){
                    updateAudio();
                }
                updateValueText(audioUpdate);
            }
        });
    }

    /**
     * Formats mValue for the field according to the effect type and keeps mPVal in step with it.
     * Only the first two branches honour the audioUpdate flag; the last one sends audio every
     * time.
     */
    void updateValueText(boolean audioUpdate){
        if(mAudioEffectType == AudioEffectType.PITCH_TEMPO_SHIFT || mAudioEffectType == AudioEffectType.TEMPO_SHIFT) {
            // For the tempo types, mValue is a speed ratio, and it is snapped to the nearest whole
            // semitone. Example: 1.1 gives 12 * log2(1.1) = 1.65, which rounds to 2, so mValue
            // becomes 2^(2/12) = 1.1225 and the field shows 1.1.
            mPitch = Math.log(mValue) * 12.0f / Math.log(2.0f);
            mPitch = Math.round(mPitch);
            mValue = (float) (Math.pow(2.0f, mPitch / 12.0f) * 1f);
            mPVal = 100 * (mValue - mMinValue) / (mMaxValue - mMinValue);
            if (audioUpdate) {
                updateAudio();
            }
            mStrVal = String.format("%.1f",mValue);
            if(mAudioEffectType == AudioEffectType.PITCH_TEMPO_SHIFT){
                // Only the combined tempo and pitch type adds the semitone count, with two
                // decimals, as a second label line.
                String xx = "\n" + String.format("%.2f", mPitch);
                mEffectLabel.setText(mStrLabel + xx);
            }
            mNumPicker.setTextE(mStrVal);

        } else if(mAudioEffectType == AudioEffectType.PITCH_SHIFT) {
            if (audioUpdate) {
                updateAudio();
            }
            mPVal = 100 * (mValue - mMinValue) / (mMaxValue - mMinValue);
            // Reverses the entry field's conversion: 1400 shows as 2.00 semitones and 1000 as
            // -2.00.
            mStrVal = String.format("%.2f", (mValue - 1200.0f) / 100.0f);
            mNumPicker.setTextE(mStrVal);
        } else {
            // Other types show the plain float text, so 0.5 appears as 0.5.
            mStrVal = String.valueOf(mValue);
            mPVal = 100 * (mValue - mMinValue) / (mMaxValue - mMinValue);
            mNumPicker.setTextE(mStrVal);
            updateAudio();
        }
    }

}
