/*
 * Robolectric tests of the main screen. They cover the track rows, loading WAV files and the read
 * error, and the play, pause and stop buttons. They also cover taps and drags that select, seek
 * and scroll, the effect of offset, volume and mute on the mix, the offset stepper's cancel
 * handling, the region markers, and zoom and scroll kept in step across tracks. What the engine
 * mixes is checked against the PCM bytes it writes to AudioTrack. A ShadowAudioTrack listener,
 * added in start() and removed in stop(), copies those bytes into played. The listener writes
 * while the test thread reads, so both sides lock played.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.load;
import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    private AudioTrackView track1, track2;
    /**
     * Raw output bytes as read by the helpers below: 16-bit little-endian stereo, 4 bytes per
     * frame.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener capture =
            (AudioTrack t, byte[] data, android.media.AudioFormat f) -> {
                synchronized (played) {
                    played.write(data, 0, data.length);
                }
            };

    @Before
    public void start() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        track1 = main.trackGroup.getAudioTrackMap().get(0);
        track2 = main.trackGroup.getAudioTrackMap().get(1);
        // The listener list is static on ShadowAudioTrack, so stop() must remove the listener, or
        // an older test's buffer would keep getting data.
        ShadowAudioTrack.addAudioDataListener(capture);
    }

    @After
    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(capture);
        // Stops the engine so playback started by a test does not go on into the next one.
        main.trackGroup.onMediaStop();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Runs the UI work the click posted before any assertion reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frame i of what the engine wrote to the audio output, left channel. */
    private short playedLeft(int frame) {
        synchronized (played) {
            // A frame takes 2 channels × 2 bytes, so frame 30000 starts at byte 120000 and its
            // left sample comes first. This throws if the frame has not been written yet, so
            // callers first wait on playedFrames().
            return ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getShort(frame * 4);
        }
    }

    private int playedFrames() {
        synchronized (played) {
            // Integer division drops a partly written last frame.
            return played.size() / 4;
        }
    }

    @Test
    public void startShowsTrackRowsTimeFieldsAndBanner() {
        assertEquals(2, ((ViewTrackGroup) main.findViewById(R.id.tracks)).getChildCount());
        assertNotNull(main.findViewById(R.id.vertical_playhead));
        assertNotNull(main.findViewById(R.id.vertical_time));
        assertNotNull(main.findViewById(R.id.bannerView));
        click(R.id.button_add_track);
        assertEquals(3, main.trackGroup.getAudioTrackMap().size());
        // The added track becomes the selected one, at index 2.
        assertEquals(2, main.trackGroup.getSelectedTrack());
    }

    @Test
    public void twoWavFilesOpenIntoTwoTracksWithWaveforms() throws Exception {
        load(track1, TestAudio.sine(dir.newFile("a.wav"), 44100, 2, 1.0, 440, 12000));
        load(track2, TestAudio.sine(dir.newFile("b.wav"), 44100, 1, 2.0, 220, 12000));
        // getNumFrames gives 50 for the 1 s stereo file and 100 for the 2 s mono file, so it
        // follows duration and not channel count.
        assertEquals(50, track1.getSoundFile().getNumFrames());
        assertEquals(100, track2.getSoundFile().getNumFrames());
        assertTrue(track1.getSelectionWidth() > 0);
        assertTrue(track2.getSelectionWidth() > track1.getSelectionWidth());
        waitFor(() -> ActivityMain.getDuration(1) > 0);
        // Engine durations are in milliseconds, checked to within 1 ms.
        assertEquals(1000, ActivityMain.getDuration(0), 1);
        assertEquals(2000, ActivityMain.getDuration(1), 1);
    }

    @Test
    public void aFileThatIsNotAudioShowsTheReadError() throws Exception {
        File bad = dir.newFile("noise.wav");
        // 4000 zero bytes under a .wav name, which must fail to read.
        java.nio.file.Files.write(bad.toPath(), new byte[4000]);
        track1.loadTrack(bad.getAbsolutePath(), 0, false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.read_error), shadowOf(dialog).getMessage().toString());
        // A failed read leaves the track with no sound file.
        assertEquals(null, track1.getSoundFile());
    }

    @Test
    public void playAllPauseAndStopMoveThePlayheadAndTheEngine() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 3.0, 1000));
        waitFor(() -> ActivityMain.getDuration(0) > 0);
        click(R.id.button_play_all);
        assertTrue(ActivityMain.isPlaying());
        waitFor(() -> ActivityMain.getPlaybackPosition() > 300);
        // While playing, the single-track play button shows the pause label, even though play-all
        // was pressed.
        assertEquals(main.getString(R.string.pause), ((android.widget.Button) main.findViewById(R.id.button_play)).getText().toString());
        click(R.id.button_play_all);
        assertFalse(ActivityMain.isPlaying());
        double paused = ActivityMain.getPlaybackPosition();
        SystemClock.sleep(100);
        // A 100 ms real sleep must not move a paused position at all, so the tolerance is 0.
        assertEquals(paused, ActivityMain.getPlaybackPosition(), 0);
        click(R.id.button_stop_all);
        assertEquals(0, ActivityMain.getPlaybackPosition(), 0);
        assertFalse(ActivityMain.isTrackPlaying(0));
    }

    @Test
    public void playAfterAPauseGoesOnFromThereAndStopShowsPlay() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 5.0, 1000));
        waitFor(() -> ActivityMain.getDuration(0) > 0);
        click(R.id.button_play);
        waitFor(() -> ActivityMain.getPlaybackPosition() > 700);
        // Advances the main looper's clock so the cursor updates scheduled during playback run
        // before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        click(R.id.button_play);
        double paused = ActivityMain.getPlaybackPosition();
        assertTrue(paused > 700);
        // The on-screen cursor is the paused time in pixels minus the scroll offset, within 2 px.
        assertEquals(main.trackGroup.milliSeconds2Pixels((int) paused) - main.trackGroup.getScrollOffset(), track1.cursorX, 2);
        click(R.id.button_play);
        // Play after a pause resumes at or beyond the paused position and does not restart from 0.
        assertTrue(ActivityMain.isTrackPlaying(0) && ActivityMain.getPlaybackPosition() >= paused);
        click(R.id.button_stop);
        assertEquals(main.getString(R.string.play), ((android.widget.Button) main.findViewById(R.id.button_play)).getText().toString());
    }

    @Test
    public void aSecondTapOnTheSelectedTrackSeeks() throws Exception {
        load(track2, TestAudio.constant(dir.newFile("a.wav"), 44100, 10.0, 1000));
        tap(track1, 100);
        // The first tap on a track that is not selected only selects it, so the position stays 0.
        tap(track2, 100);
        assertEquals(1, main.trackGroup.getSelectedTrack());
        assertEquals(0, ActivityMain.getPlaybackPosition(), 0);
        tap(track2, 100);
        // A second tap on the now-selected track seeks to the time at x = 100.
        assertEquals(track2.positionToSeconds(100) * 1000, ActivityMain.getPlaybackPosition(), 1);
    }

    private void tap(AudioTrackView track, float x) {
        long t = SystemClock.uptimeMillis();
        float y = track.getHeight() / 2f;
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart, at mid-height, with no move in between.
        track.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDragScrollsOnFromWhereTheTracksAreAndATapAfterItSeeksWhereTapped() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 60.0, 1000));
        load(track2, TestAudio.constant(dir.newFile("b.wav"), 44100, 60.0, 1000));
        drag(track1, 300, 100);
        drag(track2, 300, 150);
        // Scroll builds on the current offset and does not restart for each track: 300 → 100
        // scrolls 200, then 300 → 150 adds 150, giving 350.
        assertEquals(350, main.trackGroup.getScrollOffset());
        // Zoomed out until the file is narrower than the view, where a drag does not scroll.
        for (int i = 0; i < 3; i++) track1.onHandleReleasedRight();
        drag(track1, 300, 0);
        tap(track1, 100);
        // The tap right after the drag that did not scroll must still seek to the tapped x.
        assertEquals(track1.positionToSeconds(100) * 1000, ActivityMain.getPlaybackPosition(), 1);
    }

    @Test
    public void offsetVolumeAndMuteChangeWhatTheEngineMixes() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 2.0, 1000));
        load(track2, TestAudio.constant(dir.newFile("b.wav"), 44100, 2.0, 2000));
        track1.setVolume(0.5f, true);
        track2.onValueChanged(-500);
        waitFor(() -> ActivityMain.getDuration(1) > 0);
        click(R.id.button_play_all);
        waitFor(() -> playedFrames() > 44100);
        // Frame 100 is before track 2's 500 ms (22050-frame) delay, so it holds only track 1 at
        // half volume: 1000 × 0.5 = 500.
        assertEquals(500, playedLeft(100));
        // Frame 30000 is past 22050, so track 2's full 2000 adds to track 1's 500, giving 2500.
        assertEquals(2500, playedLeft(30000));
        click(R.id.button_stop_all);
        main.setTrackMuted(1, true);
        synchronized (played) {
            // Clearing under the lock makes the frame indices count again from the start of the
            // next playback.
            played.reset();
        }
        click(R.id.button_play_all);
        waitFor(() -> playedFrames() > 30000);
        // Frame 25000 would read 2500 with track 2 audible; 500 shows the mute took it out of the
        // mix.
        assertEquals(500, playedLeft(25000));
    }

    /** A press on the offset stepper's + that a parent takes over, with a cancel, stops stepping. */
    @Test
    public void aCancelledPressOnTheOffsetStepperStopsStepping() throws Exception {
        // The stepper is reached through the private controlPanel field of the track view.
        StepperView stepper = org.robolectric.util.ReflectionHelpers.getField(track1, "controlPanel");
        long t = SystemClock.uptimeMillis();
        stepper.plusButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        stepper.plusButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        Thread.sleep(50);
        // The 50 ms sleep and idle let any step already scheduled by the press run before the
        // baseline is read.
        shadowOf(Looper.getMainLooper()).idle();
        int value = stepper.getValue();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A further 300 ms with no change shows that no repeated stepping is still scheduled after
        // the cancel.
        assertEquals(value, stepper.getValue());
    }

    private void drag(android.view.View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // One move straight to the end point, then up; the events are 20 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markersSelectARegionByTouchAndAtTheLivePosition() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 10.0, 1000));
        EndMarkerView start = null, end = null;
        for (int i = 0; i < track1.getChildCount(); i++) {
            if (track1.getChildAt(i) instanceof EndMarkerView) {
                // The first EndMarkerView in child order is taken as the start marker and the
                // second as the end marker.
                if (start == null) start = (EndMarkerView) track1.getChildAt(i);
                else end = (EndMarkerView) track1.getChildAt(i);
            }
        }
        TestAudio.draw(main);
        int right = track1.getSelectionWidth();
        drag(start, 0, 40);
        drag(end, 250, 120);
        assertEquals(40, track1.leftPos);
        // The end marker moved 130 px to the left (250 → 120), so rightPos is the full selection
        // width minus 130.
        assertEquals(right - 130, track1.rightPos);
        click(R.id.button_play_all);
        waitFor(() -> ActivityMain.getPlaybackPosition() > 600);
        click(R.id.button_mark_start);
        int live = TestAudio.pixels(track1, ActivityMain.getPlaybackPosition());
        // Mark-start puts the left edge within 3 px of the pixel for the live playback position.
        assertTrue(Math.abs(track1.leftPos - live) <= 3);
        assertTrue(track1.leftPos > 0);
    }

    @Test
    public void zoomAndScrollKeepTheTracksInStep() throws Exception {
        load(track1, TestAudio.constant(dir.newFile("a.wav"), 44100, 30.0, 1000));
        load(track2, TestAudio.constant(dir.newFile("b.wav"), 44100, 30.0, 1000));
        // Loading leaves getPlayerPos at 3, and the two tracks share this value.
        assertEquals(3, track2.getPlayerPos());
        track1.onPlaybackPaused();
        // Each onPlaybackPaused call lowers getPlayerPos by one, and the change shows on both
        // tracks.
        assertEquals(2, track1.getPlayerPos());
        assertEquals(2, track2.getPlayerPos());
        for (int i = 0; i < 10; i++) track1.onHandleReleasedRight();
        // Ten steps up from 2 stop at 6, so 6 is the upper bound.
        assertEquals(6, track2.getPlayerPos());
        for (int i = 0; i < 10; i++) track2.onPlaybackPaused();
        // Ten steps down from 6 stop at 0, the lower bound.
        assertEquals(0, track1.getPlayerPos());
        main.trackGroup.setSelectedTrack(0);
        track1.onTouchDrag(200, false);
        track1.onTimeDrag(50);
        // The 200 px touch drag followed by onTimeDrag(50) leaves the shared scroll offset at 150.
        assertEquals(150, main.trackGroup.getScrollOffset());
        assertEquals(track1.getPlayerStart(), track2.getPlayerStart());
        assertTrue(track2.getPlayerStart() > 0);
    }
}
