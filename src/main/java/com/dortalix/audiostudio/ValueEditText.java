/*
 * An EditText for one number that starts at "0", stays on one line and keeps its text centered,
 * with padding tied to its height. setTextDeferred posts setText to the view's queue, so text set
 * during a layout or listener call appears afterwards, in the order it was posted.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ValueEditText extends EditText {

    public ValueEditText(Context context)
    {
        super(context);
        setup(context);
    }

    public void setup(Context context)
    {
    	setBackgroundResource(2131231212);
        setText("0");
        setClickable(true);
    	setEnabled(true);
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    	setTextColor(Color.BLACK);
    	setGravity(Gravity.CENTER);
    	setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER;

    	setLayoutParams(params);
    	
    	setMaxLines(1);
    }
    
    boolean textPending = false;
    
    public void setTextDeferred(final String text)
    {
    	textPending = true;
    	post(new Runnable() {
    		@Override
    		public void run() {
    			setText(text);
    		}
    	});
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        super.onKeyPreIme(keyCode, event);

        // Returns false whatever super returns, so this view never consumes keys before the IME
        // sees them.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed) {
            return;
        }

		setGravity(Gravity.CENTER);
		final int height=bottom - top;
		// Example: a height of 35 gives padding of 10 at the top and bottom, which leaves 15 px
		// for the text.
		final int pad=2 * height / 7;
		setPadding(0, pad, 0, pad);
    }

}
