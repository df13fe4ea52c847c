/*
 * A compact offset editor: a label, a minus button, a numeric edit field and a plus button, placed
 * in that order across the width by onLayout. The field always shows mOffset, which is the
 * negation of the value that callers see through getOffsetValue, setOffsetValue and the listener.
 * Holding a button starts a Timer whose ticks are posted to a main-looper Handler; each tick steps
 * mOffset and rewrites the field. Typed text flows back through the TextWatcher into mOffset and
 * on to mNumPickerListener. setOffsetValue clears mHasOffsetUpdate, so the next non-empty text
 * change after it only re-arms the flag and reports nothing.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ViewNumberPicker
                    extends ViewGroup {

    Button mBtnMinus;
    Button mBtnPlus;
    TextView mTextView;
    ViewEditTextE mEditNum;
    /**
     * Offset as shown in the edit field; the public value is its negation, so setOffsetValue(30)
     * stores -30 and getOffsetValue then returns 30.
     */
    int mOffset;
    Handler mHandler;
    Timer mTimerPlus;
    Timer mTimerMinus;
    /**
     * Ticks since the current press began on each button; each is reset to 0 on release, so every
     * hold starts with small steps.
     */
    int mMinusCount;
    int mPlusCount;
    /**
     * Gate for the TextWatcher: while it is false, a non-empty text change sets it to true and
     * does nothing else.
     */
    boolean mHasOffsetUpdate;
    ListenerNumberPicker mNumPickerListener;


    public ViewNumberPicker(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Hides the input method for the window that holds view; a null view or a missing
     * InputMethodManager makes it a no-op.
     */
    public static void hideSoftKeyboard(View view)
    {
        if( view!=null )
        {
            InputMethodManager imm =
                    (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm!=null )
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    public int getOffsetValue() {
        return -1 * mOffset;
    }


    void init(
        final Context context,
        AttributeSet attrs)
    {

        // Both hold counters start at zero, so the first ticks of a press use the small step.
        mPlusCount = mMinusCount = 0;
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        mBtnMinus = new Button(context);
        mBtnPlus  = new Button(context);
        mEditNum  = new ViewEditTextE(context);
        mTextView = new TextView(context);

        mBtnMinus.setText("-");
        mBtnPlus.setText("+");
        mBtnMinus.setBackgroundResource(R.drawable.button_gradientinv_btn_selector);
        mBtnPlus.setBackgroundResource(R.drawable.button_gradientinv_btn_selector);
        mBtnMinus.setTextColor(Color.WHITE);
        mBtnPlus.setTextColor(Color.WHITE);
        mTextView.setText(context.getString(R.string.offset_ms));
        mTextView.setTextColor(
                Color.WHITE);
        mEditNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTextView.setPadding(0, 0, 0, 0);
        mTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        mEditNum.setTextE("0");
        mEditNum.setTextSize(8);
        mTextView.setTextSize(8);

        ViewNumberPicker.this.addView(mBtnMinus);
        ViewNumberPicker.this.addView(mBtnPlus);
        ViewNumberPicker.this.addView(mEditNum);
        ViewNumberPicker.this.addView(mTextView);
        mOffset = 0;
        // Timer tasks run on the Timer's own thread, so each tick is posted here and changes
        // mOffset and the views on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        setBackgroundResource(R.drawable.gradient_horizontal_inverse);
        mHasOffsetUpdate = false;

        mEditNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();


                try {
                    // Empty text, such as a cleared field, leaves mOffset unchanged and reports
                    // nothing.
                    if (text.length() > 0) {
                        if (mHasOffsetUpdate) {
                            mOffset = Integer.parseInt(text);
                            // The listener receives the public sign: typing 50 stores 50 and
                            // reports -50.
                            mNumPickerListener.onOffsetValueChange(-1 * mOffset);
                        } else {
                            mHasOffsetUpdate = true;
                        }
                    }

                } catch (Exception ex) {
                    // Text that Integer.parseInt rejects, such as a lone minus sign or a number
                    // beyond int range, lands here and leaves mOffset as it was.
                    ;
                }

            }


        });

        mBtnMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_DOWN){


                    // Steps once immediately, then every 100 ms until ACTION_UP or ACTION_CANCEL.
                    mTimerMinus = new Timer();
                    mTimerMinus.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // post a runnable to the handler
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The first ten ticks of a hold (count 0 to 9, about one
                                    // second at 100 ms) step by 10 and later ones by 100; holding
                                    // from 0 gives -10 through -100, then -200, -300.
                                    if (mMinusCount/10 == 0) {
                                        mOffset -= 10;
                                        // Java's % keeps the sign of the dividend, so this trims
                                        // toward zero: 25 becomes 15 and stays 10 after trimming,
                                        // while -25 becomes -35 and then -30.
                                        mOffset = mOffset - mOffset % 10;
                                    } else {
                                        mOffset -= 100;
                                        mOffset = mOffset - mOffset % 100;
                                    }
                                    mEditNum.setTextE(String.valueOf(mOffset));
                                    mMinusCount++;
                                }
                            });
                        }
                    }, 0/*delay until first execution*/, 100/*interval millis before execution*/);

                } else if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){

                    // The release or a cancel stops the repeat and resets the count for the next press.
                    if (mTimerMinus != null) {
                        try {
                            mMinusCount = 0;
                            mTimerMinus.cancel();
                        } catch (Exception ex) {
                            ;
                        }
                    }
                }

                return false;
            }
        });

        mBtnPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_DOWN){

                    mTimerPlus = new Timer();
                    mTimerPlus.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // post a runnable to the handler
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Mirror of the minus stepping: from -25 one tick gives -15,
                                    // trimmed toward zero to -10; after ten ticks the step grows
                                    // to 100.
                                    if (mPlusCount/10 == 0) {
                                        mOffset += 10;
                                        mOffset = mOffset - mOffset % 10;
                                    } else {
                                        mOffset += 100;
                                        mOffset = mOffset - mOffset % 100;
                                    }
                                    mEditNum.setTextE(String.valueOf(mOffset));
                                    mPlusCount++;
                                }
                            });
                        }
                    }, 0/*delay until first execution*/, 100/*interval millis before execution*/);

                } else if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){

                    // A release with no earlier press finds no timer and does nothing; cancelling
                    // stops further ticks, though a tick already posted to the Handler still runs.
                    if (mTimerPlus != null) {
                        try {
                            mPlusCount = 0;
                            mTimerPlus.cancel();
                        } catch (Exception ex) {
                            ;
                        }
                    }
                }

                return false;
            }
        });


        mEditNum.setSelected(false);

        try {
            hideSoftKeyboard(mEditNum);
        } catch(Exception ex) {
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Splits the width into fifteenths: for w=300 each is 20, giving label 0-60, minus 60-120,
        // field 120-240 and plus 240-300. Any remainder of w/15 widens the field, because plus is
        // anchored to the right edge.
        int w = r - l;
        int h = b - t;
        int w_div_15 = w/15;

        mTextView.layout(0, 0, 3*w_div_15, h);
        mBtnMinus.layout(3*w_div_15, 0, 6*w_div_15, h);
        mEditNum.layout(6*w_div_15, 0, w - 3*w_div_15, h);
        mBtnPlus.layout(w - 3*w_div_15, 0, w, h);
    }

    public ViewNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public ViewNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context, attrs);
    }

    public void setNumPickerListener(ListenerNumberPicker listener) {
        mNumPickerListener = listener;
    }

    /**
     * Takes the public value and stores its negation, so the field shows -offset; clearing
     * mHasOffsetUpdate keeps the next non-empty text change from being parsed or reported.
     */
    public void setOffsetValue(int offset) {
        mOffset = -1 * offset;
        mHasOffsetUpdate = false;
        mEditNum.setTextE(String.valueOf(mOffset));
    }

    /** A button still held when the view goes stops stepping. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimerMinus != null) mTimerMinus.cancel();
        if (mTimerPlus != null) mTimerPlus.cancel();
    }
}
