/*
 * A settings row with an HTML label, a ToggleButton on the right third and a gray bottom line,
 * backed by a boolean in the default SharedPreferences. setPrefKey chooses the key, may switch
 * mPrefs to the preferences of ActivityMain's application context, and refreshes the toggle;
 * getValue and setValue then read and write that key. The row itself never writes the toggle's
 * checked state to preferences: callers attach a click listener and call setValue.
 */
package com.dortalix.audiostudio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

public class ViewTogglePreference
            extends ViewGroup {
    /**
     * Shared by all instances: it sets the label height in init and the toggle's bottom edge in
     * onLayout.
     */
    public static int HEIGHT = (int) 150;

    View mBottomLine;
    TextView mTxtLabelView;
    ToggleButton mButton;

    boolean mPrefEnabled;

    String mPrefKey;
    boolean mDefaultVal;

    SharedPreferences mPrefs;

    Context mContext;

    @TargetApi(21)
    public ViewTogglePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mTxtLabelView = new TextView(context, attrs, defStyleAttr, defStyleRes);
        this.mButton = new ToggleButton(context, attrs, defStyleAttr, defStyleRes);
        this.mBottomLine = new View(context, attrs, defStyleAttr, defStyleRes);

        init(mContext);
    }

    public ViewTogglePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mTxtLabelView = new TextView(context, attrs, defStyleAttr);
        this.mButton = new ToggleButton(context, attrs, defStyleAttr);
        this.mBottomLine = new View(context, attrs, defStyleAttr);

        init(mContext);
    }

    public ViewTogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTxtLabelView = new TextView(context, attrs);
        this.mButton = new ToggleButton(context, attrs);
        this.mBottomLine = new View(context, attrs);

        init(mContext);
    }

    public ViewTogglePreference(Context context) {
        super(context);
        this.mTxtLabelView = new TextView(context);
        this.mButton = new ToggleButton(context);
        this.mBottomLine = new View(context);

        init(mContext);
    }


    /**
     * Reads the key set by setPrefKey and gives false when the preferences hold no entry for it.
     */
    public boolean getValue() {
        return mPrefs.getBoolean(mPrefKey, false);
    }

    void init(Context context) {

        // The context comes from ApplicationAudioStudio.getContext(), not from the parameter,
        // which every constructor passes as the still-null mContext.
        mContext = ApplicationAudioStudio.getContext();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        this.mBottomLine.setBackgroundColor(Color.GRAY);
        this.mTxtLabelView.setTextSize(12.f);
        this.mTxtLabelView.setTextColor(Color.WHITE);
        this.mTxtLabelView.setBackgroundColor(Color.BLACK);
        this.mTxtLabelView.setHeight(HEIGHT - 20);
        this.mTxtLabelView.setGravity(Gravity.CENTER_VERTICAL);

        this.addView(this.mTxtLabelView);
        this.addView(this.mButton);
        this.addView(this.mBottomLine);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!changed)
            return;

        int w = r - l;
        int h = b - t;
        int w_div_3 = w/3;

        // For w=600, w_div_3 is 200: the label spans 10 to 400 and the toggle 400 to 600, running
        // from 10 down to HEIGHT whatever h is.
        this.mTxtLabelView.layout(10, 10, w-w_div_3, h-10);
        this.mButton.layout(w-w_div_3, 10, w, HEIGHT);
        this.mBottomLine.layout(0, h-1, w, h);
    }

    public void setButtonOffLabel(String l) {
        mButton.setTextOff(l);
    }
    public void setButtonOnLabel(String l) {
        mButton.setTextOn(l);
    }
    public void setOnClickToggleListener(OnClickListener listener)
    {
        this.mButton.setOnClickListener(listener);

    }

    public void setLabel(String l) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTxtLabelView.setText(Html.fromHtml(l, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mTxtLabelView.setText(Html.fromHtml(l));
        }

    }

    /**
     * Call this before getValue, setValue or updateView depend on the key; mDefaultVal is only
     * stored.
     */
    public void setPrefKey(String prefKey, boolean isDefaultVal) {
        mPrefKey = prefKey;
        mDefaultVal = isDefaultVal;


        // When ActivityMain has an instance, mPrefs is replaced by the default preferences of its
        // application context; otherwise the one from init stays.
        if (ActivityMain.getInstance() != null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(
                    ActivityMain.getInstance().getApplicationContext());

        updateView();

    }

    /**
     * commit writes synchronously on the calling thread and does not refresh the toggle.
     */
    public void setValue(boolean val) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(mPrefKey, val);
        editor.commit();
    }
    void updateLocationView() {
        boolean on = ControllerConsent. hasLocationNotification(mContext);
        mButton.setChecked(on);
    }

    protected void updateView() {
        // Only the location-notification key syncs the toggle, and it reads from ControllerConsent
        // rather than from mPrefs; other keys leave the checked state as it is. Putting the
        // constant first keeps a null key from throwing.
        if("LOCATION_NOTIFICATION_ENABLED".equals(mPrefKey))
            updateLocationView();

    }
}
