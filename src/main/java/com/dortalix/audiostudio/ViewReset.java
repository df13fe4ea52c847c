/*
 * A settings row with an HTML label on the left, a button on the right third and a 1-pixel gray
 * line along the bottom. Callers set the label, the button text and the click listener; setPrefKey
 * only stores the key and the default. The static HEIGHT fixes the label's preferred height and
 * the button's bottom edge for every instance.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ViewReset extends ViewGroup {

    /**
     * Shared and mutable across all instances: init reads it once per view for the label height,
     * while onLayout reads it on each changed layout for the button's bottom.
     */
    public static int HEIGHT = 150;

    View mBottomLine;
    TextView mTxtLabelView;
    Button mButton;

    boolean mPrefEnabled;

    String mPrefKey;
    String mStrLabel;
    boolean mDefaultVal;


    @TargetApi(21)
    public ViewReset(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Children are built from the same attributes and style as the row, so XML attributes set
        // on the row also apply to each child.
        mTxtLabelView = new TextView(context, attrs, defStyleAttr, defStyleRes);
        mButton = new Button(context, attrs, defStyleAttr, defStyleRes);
        mBottomLine = new View(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public ViewReset(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTxtLabelView = new TextView(context, attrs, defStyleAttr);
        mButton = new Button(context, attrs, defStyleAttr);
        mBottomLine = new View(context, attrs, defStyleAttr);

        init();
    }

    public ViewReset(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTxtLabelView = new TextView(context, attrs);
        mButton = new Button(context, attrs);
        mBottomLine = new View(context, attrs);

        init();
    }

    public ViewReset(Context context) {
        super(context);
        mTxtLabelView = new TextView(context);
        mButton = new Button(context);
        mBottomLine = new View(context);

        init();
    }

    void init() {

        mBottomLine.setBackgroundColor(Color.GRAY);
        mTxtLabelView.setTextSize(12.f);
        mTxtLabelView.setHeight(HEIGHT - 20);
        mTxtLabelView.setGravity(Gravity.CENTER_VERTICAL);
        ViewReset.this.addView(mTxtLabelView);
        ViewReset.this.addView(mButton);
        ViewReset.this.addView(mBottomLine);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With unchanged bounds the children keep their earlier positions.
        if (!changed)
            return;

        int w = r - l;
        int h = b - t;
        int w_div_3 = w/3;

        // For w=900, w_div_3 is 300: the label ends 300 before the right edge and the button takes
        // the last 300. Both start 10 pixels down.
        mTxtLabelView.layout(10, 10, w-w_div_3, h-10);
        // The button's bottom is HEIGHT whatever h is, unlike the label and the line, which follow
        // the row's height.
        mButton.layout(w-w_div_3, 10, w, HEIGHT);
        mBottomLine.layout(0, h-1, w, h);
    }

    public void setButtonLabel(String l) {
        mButton.setText(l);
    }
    public void setButtonOnClickListener(OnClickListener listener)
    {
        this.mButton.setOnClickListener(listener);
    }

    public void setLabel(String l) {

        // From Android N on, the mode-taking fromHtml is used in legacy mode; older releases use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTxtLabelView.setText(Html.fromHtml(l, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mTxtLabelView.setText(Html.fromHtml(l));
        }
    }

    public void setPrefKey(String prefKey, boolean isDefaultVal) {
        mPrefKey = prefKey;
        mDefaultVal = isDefaultVal;
    }
}
