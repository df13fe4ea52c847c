/*
 * Records microphone audio into a WAV file with a timestamped name in the app's temp folder and
 * returns its path as the activity result. onCreate creates a probe recorder to learn the sample
 * rate, so that the time-left display is right even before recording starts; tick refreshes that
 * display every half second through StorageMonitor. The button toggles between startRecording and
 * stopRecording, and a null recorder means the screen is idle. Whether the track group is playing
 * is checked once, at start, and passed to the recorder.
 */
package com.dortalix.audiostudio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * Records a 16-bit stereo WAV with AudioRecorder and shows the recording time left. Stopping
 * hands the file back to the main screen (request code 3). A recording started while the tracks
 * play is an overdub: it waits until playback runs.
 */
public class ActivitySoundRecorder extends Activity {
    public static final String EXTRA_PATH = "path";
    /** Largest recording, the WAV format's limit. */
    private static final long MAX_BYTES = 0x7fffffffL;
    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points at this instance.
     */
    public static Activity current;
    /**
     * Null while idle; the button starts a recording when it is null and stops one otherwise, so
     * this field is the screen's record state.
     */
    AudioRecorder recorder;
    private final StorageMonitor monitor = new StorageMonitor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private Button recordButton;
    private TextView timeLeft;

    /**
     * Repaints the remaining time every 500 ms until onDestroy removes the callback; for example,
     * 3725 seconds shows as 1:02:05.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = monitor.estimateRemainingSeconds();
            timeLeft.setText(String.format(Locale.US, "%s %d:%02d:%02d", getString(R.string.time_left),
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_sound_recorder);
        new AdManager(this, BillingManager.isProEnabled());
        timeLeft = findViewById(R.id.recordTimeLeft);
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        monitor.setBitsPerSample(16);
        // The rate the recorder will take, so that the time left shown before recording is for it.
        AudioRecorder probe = AudioRecorder.create(false);
        // Two channels match the stereo recording; the probe is released right away and only its
        // rate is kept.
        monitor.setSampleRate(probe.getSampleRate(), 2);
        probe.release();
        monitor.reset();
        handler.post(tick);
        // The permission request is not awaited; if recording is not possible, startRecording
        // relies on prepare's state check.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    private void startRecording() {
        recorder = AudioRecorder.create(false);
        // The name carries the current time in milliseconds, so each recording gets its own file.
        file = new File(getExternalFilesDir(null) + ActivityMain.TEMP_PATH, "record" + System.currentTimeMillis() + ".wav");
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        // On a failed prepare the error goes to the main screen and recorder returns to null, so
        // the next press tries again.
        if (recorder.getState() != AudioRecorder.RecorderState.READY) {
            ActivityMain.getInstance().showMessage(getString(R.string.record_error));
            recorder = null;
            return;
        }
        // Uses the rate the recorder actually prepared with, and MAX_BYTES as the size the
        // estimate counts down to.
        monitor.setSampleRate(recorder.getSampleRate(), 2);
        monitor.setTarget(file, MAX_BYTES);
        monitor.reset();
        // true when the tracks are playing at this moment, making the recording an overdub.
        recorder.start(TrackGroup.getInstance() != null && TrackGroup.getInstance().isPlaying());
        recordButton.setText(R.string.stop);
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        // The caller reads the recorded file's path from EXTRA_PATH.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, file.getAbsolutePath()));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the half-second tick so the handler no longer runs it after the activity is gone.
        handler.removeCallbacks(tick);
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
