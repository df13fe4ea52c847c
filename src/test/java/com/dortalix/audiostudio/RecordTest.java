/*
 * Exercises recording end to end: a fake microphone source feeds a constant sample, the recorder
 * screen is opened from the track menu, recording is advanced by firing the platform's periodic
 * position callback by hand, and the finished take is handed back to the main screen and read as
 * WAV. start grants the permission, registers free storage and installs the source before
 * ActivityMain is built. stop clears the source and halts playback so the next test starts fresh.
 * Two tests drive AudioRecorder directly, to cover reuse after reset and release while waiting for
 * playback.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The microphone gives a constant 3000 on every sample. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Each test gets its own directory for input WAVs and takes, which is removed after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    private AudioTrackView track;

    @Before
    public void start() {
        // The permission is granted before ActivityMain is built, so it is in place from creation
        // onward.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers 1 << 30 blocks as total, free and available for the app's external files
        // directory, so free space reads as large and the time-left readout is positive.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 30, 1 << 30, 1 << 30);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each 16-bit sample little-endian, low byte then high byte. The i + 1
                // bound stops before a trailing odd byte, so a write never lands past offset +
                // size.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) 3000;
                    data[i + 1] = (byte) (3000 >> 8);
                }
                // Reports the whole request as read, so the recorder never sees a short or failed
                // read.
                return size;
            }
        });
        // setup() runs create, start and resume. The selected wave track is the one the recording
        // is later opened into.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        track = main.trackGroup.getSelectedWaveTrack();
    }

    @After
    public void stop() {
        // The source is static, so clearing it keeps the fake microphone out of other test
        // classes.
        ShadowAudioRecord.clearSource();
        main.trackGroup.onMediaStop();
    }

    /** Track menu, "Record": the recorder screen, started for result code 3. */
    private ActivitySoundRecorder openRecorder() {
        // Item 2 of the track menu is the Record entry. Idling lets the click's posted work run
        // before the started intent is read, and the recorder is then built from that same intent.
        main.findViewById(R.id.button_track_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivitySoundRecorder.class, intent).setup().get();
    }

    /** The platform's periodic notification, once per 120 ms period of recorded audio. */
    private void periods(AudioRecorder recorder, int count) {
        // Reads the recorder's private AudioRecord and the listener registered on it, then calls
        // onPeriodicNotification directly. Each call stands for one 120 ms period, so 25 calls
        // give 3 s and 10 calls give 1.2 s.
        AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
        AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(record, "mPositionListener");
        for (int i = 0; i < count; i++) listener.onPeriodicNotification(record);
    }

    private long secondsLeft(ActivitySoundRecorder recorder) {
        // Advancing the looper 600 ms lets the time-left label refresh. Its last space-separated
        // token is read as H:MM:SS, so "1:02:03" gives 3600 + 120 + 3 = 3723 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        String[] parts = ((TextView) recorder.findViewById(R.id.recordTimeLeft)).getText().toString().split(" ");
        String[] hms = parts[parts.length - 1].split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    /** Stops the recorder and hands its result to the main screen, as Android would. */
    private AudioEngine.Wav finish(ActivitySoundRecorder recorder) throws Exception {
        // A second click on the record button stops recording, and the recorder must then finish
        // with RESULT_OK.
        recorder.findViewById(R.id.recordButton).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The recorder's result intent is delivered to the main screen. The wait holds until the
        // track's sound file is a new one whose name starts with "record".
        Intent request = new Intent(main, ActivitySoundRecorder.class);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        waitFor(() -> track.getSoundFile() != null && track.getSoundFile().getName().startsWith("record"));
        return AudioEngine.readWav(new File(track.getSoundFile().getPath()));
    }

    @Test
    public void aRecordingHoldsTheSignalShowsTimeLeftAndOpensInTheSelectedTrack() throws Exception {
        ActivitySoundRecorder recorder = openRecorder();
        recorder.findViewById(R.id.recordButton).performClick();
        waitFor(() -> recorder.recorder.getState() == AudioRecorder.RecorderState.RECORDING);
        long before = secondsLeft(recorder);
        periods(recorder.recorder, 25);
        long after = secondsLeft(recorder);
        assertTrue(before > 0 && after < before);
        AudioEngine.Wav wav = finish(recorder);
        // 25 periods of 120 ms make 3.0 s. Indexing by 2 * frame (+1) reads interleaved stereo:
        // frame 1000 on channel 0 and frame 100000 on channel 1 must both hold 3000.
        assertEquals(3.0, wav.frames() / (double) wav.rate, 0.01);
        assertEquals(3000, wav.samples[2 * 1000]);
        assertEquals(3000, wav.samples[2 * 100000 + 1]);
    }

    @Test
    public void anOverdubStartedWhilePlayingBeginsWithPlayback() throws Exception {
        // A 5 s constant track is loaded and playback started first, so the take begins with the
        // playback position already past zero. 10 periods then give 1.2 s.
        TestAudio.load(track, TestAudio.constant(dir.newFile("a.wav"), 44100, 5.0, 100));
        waitFor(() -> ActivityMain.getDuration(track.getTrackId()) > 0);
        main.findViewById(R.id.button_play_all).performClick();
        ActivitySoundRecorder recorder = openRecorder();
        recorder.findViewById(R.id.recordButton).performClick();
        waitFor(() -> recorder.recorder.getState() == AudioRecorder.RecorderState.RECORDING);
        assertTrue(ActivityMain.isPlaying() && ActivityMain.getPlaybackPosition() > 0);
        periods(recorder.recorder, 10);
        AudioEngine.Wav wav = finish(recorder);
        assertEquals(1.2, wav.frames() / (double) wav.rate, 0.01);
        assertEquals(3000, wav.samples[2 * 500]);
    }

    @Test
    public void aResetRecorderRecordsASecondTake() throws Exception {
        // One recorder records two files, each needing setOutputFile, prepare and start after
        // reset. Each file must hold only its own 0.6 s from 5 periods, not the sum of both takes.
        AudioRecorder recorder = AudioRecorder.create(false);
        for (String name : new String[]{"one.wav", "two.wav"}) {
            File file = dir.newFile(name);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start(false);
            waitFor(() -> recorder.getState() == AudioRecorder.RecorderState.RECORDING);
            periods(recorder, 5);
            recorder.stop();
            AudioEngine.Wav wav = AudioEngine.readWav(file);
            assertEquals(name, 0.6, wav.frames() / (double) wav.rate, 0.01);
            recorder.reset();
        }
    }

    @Test
    public void aRecorderReleasedWhileWaitingForPlaybackNeverStarts() throws Exception {
        TestAudio.load(track, TestAudio.constant(dir.newFile("a.wav"), 44100, 5.0, 100));
        waitFor(() -> ActivityMain.getDuration(track.getTrackId()) > 0);
        AudioRecorder recorder = AudioRecorder.create(false);
        recorder.setOutputFile(dir.newFile("take.wav").getAbsolutePath());
        recorder.prepare();
        // start(true) makes the recorder wait for playback, and release comes before playback
        // begins. Once playback has advanced and a further 100 ms has passed, the recorder must
        // still be STOPPED rather than RECORDING.
        recorder.start(true);
        recorder.release();
        main.findViewById(R.id.button_play_all).performClick();
        waitFor(() -> ActivityMain.getPlaybackPosition() > 0);
        Thread.sleep(100);
        assertEquals(AudioRecorder.RecorderState.STOPPED, recorder.getState());
    }
}
