/*
 * A stepper control that lays out a caption, a minus button, a numeric text field and a plus
 * button in one row. Holding a button repeats a step every 100 ms on a scheduler thread, and each
 * step is posted to the UI handler, which changes value, rounds it and writes it to the text
 * field. Text changes are parsed back into value and sent to the ValueListener negated, while
 * setValue stores its argument negated. Callers and the display therefore use opposite signs.
 */
package com.dortalix.audiostudio;

import android.content.Context;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StepperView extends ViewGroup {

    Button minusButton;
    Button plusButton;
    ValueEditText valueInput;

    TextView captionView;
    /**
     * Holds the displayed number. getValue returns it as shown, while the listener and setValue
     * work with its negation.
     */
    int value;
    Handler mainHandler;
    /**
     * These counts track steps applied during the current hold of each button. They pick the step
     * size and are reset when the hold ends.
     */
    int plusCount;
    int minusCount;
    ValueListener changeListener;
    /**
     * False after setValue until the next text change, which is then absorbed without parsing or
     * notifying the listener.
     */
    boolean ignoreText;

    /**
     * A single thread runs both repeat tasks.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    private ScheduledFuture<?> plusRepeat;
    private ScheduledFuture<?> minusRepeat;

    /**
     * Bound to the looper of the constructing thread, so steps run there and not on the scheduler
     * thread.
     */
    private final Handler uiHandler = new Handler();


    /**
     * Down starts repeating, and up or cancel stops it; moves and other actions are ignored.
     */
    private void handleTouch(MotionEvent event, final int direction) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            startRepeat(direction);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopRepeat(direction);
        }
    }

    public StepperView(Context context) {
        super(context);
        init(context, null);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private boolean onMinusTouch(View v, MotionEvent event) {
        handleTouch(event, -1);
        // Returning false leaves the event to the button, so its own press handling still runs.
        return false;
    }

    private boolean onPlusTouch(View v, MotionEvent event) {
        handleTouch(event, 1);
        return false;
    }

    private void stepMinus(int direction) {
        postStep(direction);
    }

    private void stepPlus(int direction) {
        postStep(direction);
    }

    /**
     * Steps by 10 for the first ten steps of a hold and by 100 from the eleventh on. It then
     * rounds toward zero to a multiple of the step, because % keeps the sign of value. For
     * example, 37 plus gives 47 then 40, 37 minus gives 27 then 20, and 440 plus late in a hold
     * gives 540 then 500.
     */
    private void applyStep(int direction) {
        int count = direction < 0 ? minusCount : plusCount;
        int multiplier = 10;
        if (count / 10 != 0) {
            multiplier = 100;
        }
        value = value + (direction * multiplier);
        value = value - (value % multiplier);
        String valueStr = String.valueOf(value);
        // Setting the text fires the watcher, which parses it back into value and notifies the
        // listener when ignoreText is true.
        valueInput.setText(valueStr);
        if (direction < 0) {
            minusCount++;
        } else {
            plusCount++;
        }
    }


    /**
     * A new task starts only when none is active. The first step runs at once, and each later one
     * 100 ms after the previous ends.
     */
    private void startRepeat(final int direction) {
        if (direction < 0) {
            if (minusRepeat == null || minusRepeat.isCancelled()) {
                minusRepeat = scheduler.scheduleWithFixedDelay(() -> stepMinus(direction),0, 100, TimeUnit.MILLISECONDS);
            }
        } else {
            if (plusRepeat == null || plusRepeat.isCancelled()) {
                plusRepeat = scheduler.scheduleWithFixedDelay(() -> stepPlus(direction),0, 100, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Cancelling with interrupt and nulling the future let the next press start a fresh task, and
     * zeroing the count brings back the step of 10.
     */
    private void stopRepeat(final int direction) {
        if (direction < 0 && minusRepeat != null) {
            minusRepeat.cancel(true);
            minusRepeat = null;
            minusCount = 0;
        } else if (direction > 0 && plusRepeat != null) {
            plusRepeat.cancel(true);
            plusRepeat = null;
            plusCount = 0;
        }
    }

    private void postStep(int direction) {
        uiHandler.post(() -> applyStep(direction));
    }

   public int getValue() {
        return value;
    }


    void init(Context context, AttributeSet attrs) {
        plusCount = 0;
        minusCount = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);  // Set parent layout params to this custom view

        // Create buttons and input programmatically
        minusButton = new Button(context);
        plusButton = new Button(context);
        valueInput = new ValueEditText(context);
        captionView = new TextView(context);

        minusButton.setText("-");
        plusButton.setText("+");

        minusButton.setBackgroundResource(R.drawable.rounded_button);
        plusButton.setBackgroundResource(R.drawable.rounded_button);

        minusButton.setTextColor(0xFFFFFFFF);
        plusButton.setTextColor(0xFFFFFFFF);

        captionView.setText(context.getString(R.string.volumn));
        captionView.setTextColor(0xFFFFFFFF);

        // Configure input field
        valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        captionView.setPadding(0,0,0,0);
        captionView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        valueInput.setTextDeferred("0");
        valueInput.setTextSize(8);
        captionView.setTextSize(8);
        // Add views to this layout
        addView(minusButton);
        addView(plusButton);
        addView(valueInput);
        addView(captionView);

        value = 0;

        mainHandler = new Handler(Looper.getMainLooper());

        setBackgroundResource(R.drawable.stepper_background);

        ignoreText = false;

        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped. Text that fails to parse, such as a lone minus sign, is
                // swallowed by the catch and leaves value unchanged.
                String str = s.toString();
                try {
                    if (str.length() > 0) {
                        if (ignoreText) {
                            value = Integer.parseInt(str);
                            changeListener.onValueChanged(-value);
                        } else {
                            ignoreText = true;
                        }

                    }
                } catch (Exception e) { }

            }
        });

        bindTouchListeners();
        valueInput.setSelected(false);
        try {
            hideKeyboard(valueInput);
        } catch (Exception ex) {}
    }

    public void setChangeListener(ValueListener listener) {
        changeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Division happens before multiplication, so partWidth is a multiple of 3. Width 310 gives
        // 20 * 3 = 60, placing the caption at 0-60, minus at 60-120, the field at 120-250 and plus
        // at 250-310, with the field taking whatever remains.
        int partWidth = width / 15 * 3;

        captionView.layout(0, 0, partWidth, height * 1);
        minusButton.layout(partWidth, 0, partWidth * 2, height * 1);
        valueInput.layout(partWidth * 2, 0, width - partWidth, height * 1);
        plusButton.layout(width - partWidth, 0, width, height * 1);


    }

    /**
     * Stores the negated argument and re-arms the first-change skip. For example, setValue(5)
     * makes value -5, and the next text change is not reported.
     */
    public void setValue(int i) {
        value = -i;
        ignoreText = false;
        valueInput.setTextDeferred(String.valueOf(value));
    }

    // Call this method to bind touch listeners
    public void bindTouchListeners() {
        minusButton.setOnTouchListener(this::onMinusTouch);
        plusButton.setOnTouchListener(this::onPlusTouch);
    }
}
