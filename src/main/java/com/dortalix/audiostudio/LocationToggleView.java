/*
 * A settings row that lays out a text label over the left two thirds, a toggle button over the
 * right third and a one-pixel divider along the bottom. bind records a preference key, and for the
 * location-notification key the toggle is checked to match the setting ConsentManager reports;
 * clicks go to the listener given to setToggleListener.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

public class LocationToggleView extends ViewGroup {
    Context appContext;
    SharedPreferences prefs;
    TextView label;
    ToggleButton toggle;
    View divider;
    String key;
    boolean enabled;


    /**
     * The label is made 20 pixels shorter than this, and the toggle's bottom edge is placed at it.
     */
    public static int ROW_HEIGHT = 150;

    public LocationToggleView(Context c) {
        super(c);
        label = new TextView(c);
        toggle = new ToggleButton(c);
        divider = new View(c);
        init(appContext);
    }

    void init(Context context) {
        // The context comes from the application object, whatever argument was passed.
        this.appContext = ApplicationAudioStudio.getAppContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        divider.setBackgroundColor(Color.GRAY);
        label.setTextSize(12);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.BLACK);
        label.setHeight(ROW_HEIGHT - 20);
        label.setGravity(Gravity.CENTER_VERTICAL);
        addView(label);
        addView(toggle);
        addView(divider);
    }

    public void setHtmlText(String htmlText) {
        // The flags overload of fromHtml exists from API 24; older versions use the one-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            label.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        else
            label.setText(Html.fromHtml(htmlText));
    }

    public void setToggleListener(View.OnClickListener toggleListener) {
        toggle.setOnClickListener(toggleListener);
    }

    public void bind(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
        if(ActivityMain.getInstance() != null)
            prefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.getInstance().getApplicationContext());

        updateState();
    }

    void refreshToggle() {
        boolean recordLocation = ConsentManager.isLocationNotificationEnabled(appContext);
        toggle.setChecked(recordLocation);
    }

    protected void updateState() {
        // Other keys leave the toggle unchanged.
        if("LOCATION_NOTIFICATION_ENABLED".equals(key))
            refreshToggle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!changed)
            return;
        int widgetMargin = 10;
        int height = b - t;
        int width = r - l;
        int viewWidth = width / 3;
        // For a 900 by 150 row: the label spans x 10 to 600 and y 10 to 140, the toggle x 600 to
        // 900 and y 10 to 150, and the divider the bottom row y 149 to 150.
        label.layout(widgetMargin, widgetMargin, width - viewWidth, height - widgetMargin);
        toggle.layout(width - viewWidth, widgetMargin, width, ROW_HEIGHT);
        divider.layout(0, height - 1, width, height);
    }
}
