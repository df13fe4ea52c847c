/*
 * Drives the edit menu of a Robolectric-built ActivityMain against a constant-level WAV and checks
 * the files that each edit writes. Each test loads the file into the selected track and selects
 * part of it by playhead pixels. It then clicks an edit item, waits for the track to open the new
 * file, which the checks expect to be named a0.wav, and reads its samples back. Undo is checked by
 * the track going back to a.wav, and each later edit selects again first.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Edits of the selected track on a 2 s stereo WAV (level 8000) with 0.5 to 1.0 s selected. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * Positions in the edit dialog's item list, which clickOnItem uses, so they must follow the
     * dialog's item order.
     */
    private static final int CUT = 0, CROP = 1, SILENCE = 2, FADE_IN = 3, FADE_OUT = 4, NORMALIZE = 5,
            REPEAT = 6, ACTIONS = 7, UNDO = 8;
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    private AudioTrackView track;
    private File original;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        track = main.trackGroup.getSelectedWaveTrack();
        // 44100 Hz and 2.0 s, with every sample at 8000, so any change in level shows which part
        // an edit touched.
        original = TestAudio.constant(dir.newFile("a.wav"), 44100, 2.0, 8000);
        TestAudio.load(track, original);
        for (int i = 0; i < 3; i++) track.onPlaybackPaused();
        select();
    }

    /** 0.5 to 1.0 s at zoom level 0 (about 400 px a second). */
    private void select() {
        // select places the selection from the start of the track, so the player must still stand
        // at 0.
        assertEquals(0, track.getPlayerPos());
        // At about 400 px a second, 200 px is 0.5 s and 400 px is 1.0 s; the first call sets the
        // start and the second the end.
        track.setPlayheadPosition(200);
        track.setPlayhead(400);
    }

    private void edit(int item) {
        main.findViewById(R.id.button_edit).performClick();
        // Picks the item by its position in the list, then runs the main looper so the posted work
        // starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the track to open the file, then reads it back as a WAV. */
    private AudioEngine.Wav opened(String name) throws Exception {
        // An edit writes a new file, so waiting on the path's ending tells the new file from the
        // old one; the second wait then holds until the track shows a selection again.
        waitFor(() -> track.getSoundFile() != null && track.getSoundFile().getPath().endsWith(name));
        waitFor(() -> track.getSelectionWidth() > 0);
        return AudioEngine.readWav(new File(track.getSoundFile().getPath()));
    }

    private static double seconds(AudioEngine.Wav wav) {
        // Frames over rate: 66150 frames at 44100 Hz is 1.5 s.
        return wav.frames() / (double) wav.rate;
    }

    private static int left(AudioEngine.Wav wav, double seconds) {
        // Left channel of interleaved stereo, at twice the frame index: 0.5 s at 44100 Hz is frame
        // 22050, which is sample 44100.
        return wav.samples[2 * (int) (seconds * wav.rate)];
    }

    @Test
    public void cutCropSilenceAndFadesWorkOnTheSelectionAndUndoBringsBackTheFile() throws Exception {
        // Cutting the 0.5 s selection from 2 s leaves 1.5 s; the 0.01 s tolerance allows for frame
        // rounding.
        edit(CUT);
        assertEquals(1.5, seconds(opened("a0.wav")), 0.01);
        edit(UNDO);
        // Undo reopens the original itself, so its length is exact.
        assertEquals(2.0, seconds(opened("a.wav")), 0.001);

        select();
        edit(CROP);
        // Crop keeps only the 0.5 s selection.
        assertEquals(0.5, seconds(opened("a0.wav")), 0.01);
        edit(UNDO);
        opened("a.wav");

        select();
        edit(SILENCE);
        AudioEngine.Wav silenced = opened("a0.wav");
        // These samples bracket both edges, just before and at the start and just before and at
        // the end, so the silenced range must be exactly 0.5 to 1.0 s.
        assertEquals(8000, left(silenced, 0.49));
        assertEquals(0, left(silenced, 0.5));
        assertEquals(0, left(silenced, 0.99));
        assertEquals(8000, left(silenced, 1.0));
        edit(UNDO);
        opened("a.wav");

        select();
        edit(FADE_IN);
        AudioEngine.Wav in = opened("a0.wav");
        // The fade in rises from near 0 at the start of the range to half level, 4000, at its
        // middle, and audio after the range keeps full level.
        assertTrue(left(in, 0.51) < 400);
        assertEquals(4000, left(in, 0.75), 100);
        assertEquals(8000, left(in, 1.2));
        edit(UNDO);
        opened("a.wav");

        select();
        edit(FADE_OUT);
        AudioEngine.Wav out = opened("a0.wav");
        // The fade out mirrors this: near full level at the start, half at the middle, and audio
        // before the range untouched.
        assertTrue(left(out, 0.51) > 7600);
        assertEquals(4000, left(out, 0.75), 100);
        assertEquals(8000, left(out, 0.3));
    }

    @Test
    public void anEditTakesTheSelectedTracksOwnSelectionAsItStandsNow() throws Exception {
        // A second track gets its own 40 to 80 px selection, so an edit that took the wrong
        // track's selection would change the cut length.
        AudioTrackView other = main.trackGroup.getAudioTrackMap().get(1);
        TestAudio.load(other, original);
        other.setPlayheadPosition(40);
        other.setPlayhead(80);
        // Waits until track 0 reports a duration, so that play has something to play.
        waitFor(() -> ActivityMain.getDuration(0) > 0);
        main.findViewById(R.id.button_play).performClick();
        // The end mark is taken only once playback has passed 1.2 s, which is beyond the
        // selection's first end at 1.0 s.
        waitFor(() -> ActivityMain.getPlaybackPosition() > 1200);
        main.findViewById(R.id.button_mark_end).performClick();
        double end = ActivityMain.getPlaybackPosition() / 1000;
        // Lets 50 ms of main-looper time pass so the work posted by the mark runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // One zoom step out: the selection stays 0.5 s to the mark.
        track.onHandleReleasedRight();
        edit(CUT);
        // The cut removes 0.5 s up to the mark: a mark at 1.3 s cuts 0.8 s and leaves 1.2 s.
        assertEquals(2.0 - (end - 0.5), seconds(opened("a0.wav")), 0.03);
    }

    /**
     * Picks percent mode only when asked, otherwise leaves the value in dB, then types it and
     * presses OK. The dialog is returned so that a refusal can be seen by it staying open.
     */
    private Dialog normalize(boolean percent, String value) {
        edit(NORMALIZE);
        Dialog gain = ShadowDialog.getLatestDialog();
        if (percent) gain.findViewById(R.id.gain_percent).performClick();
        ((EditText) gain.findViewById(R.id.gain_value)).setText(value);
        gain.findViewById(R.id.gain_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return gain;
    }

    @Test
    public void normalizeTakesDbOrPercentAndRefusesABadValue() throws Exception {
        normalize(false, "-6");
        // −6 dB of full scale is 32767 × 10^(−6/20), about 16422. It is read at 1.5 s, outside the
        // selection, so normalizing covers the whole file.
        assertEquals(16422, left(opened("a0.wav"), 1.5), 1);
        edit(UNDO);
        opened("a.wav");
        normalize(true, "50");
        // 50 percent of 32767 is 16383.5, checked as 16383 within 1.
        assertEquals(16383, left(opened("a0.wav"), 1.5), 1);
        edit(UNDO);
        opened("a.wav");
        // Text that is not a number keeps the dialog open, shows a toast and leaves the track on
        // the original file.
        Dialog refused = normalize(false, "abc");
        assertTrue(refused.isShowing());
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        assertTrue(track.getSoundFile().getPath().endsWith("a.wav"));
    }

    @Test
    public void repeatThreeTimesGivesSixSeconds() throws Exception {
        // OK alone, with the count the dialog already shows, must turn 2 s into 6 s, three times
        // the file.
        edit(REPEAT);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonValueOk).performClick();
        assertEquals(6.0, seconds(opened("a0.wav")), 0.001);
    }

    /**
     * Opens the actions dialog from the edit menu and clicks one of its buttons by id.
     */
    private void action(int id) {
        edit(ACTIONS);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFourActionsOfTheActionDialog() throws Exception {
        // Amplify doubles the selection from 8000 to 16000 and leaves 1.2 s, past the selection's
        // end, at 8000.
        action(R.id.amplify);
        AudioEngine.Wav amplified = opened("a0.wav");
        assertEquals(16000, left(amplified, 0.7));
        assertEquals(8000, left(amplified, 1.2));
        edit(UNDO);
        opened("a.wav");

        select();
        // amplify_lines takes the selection to full scale, 32767, and leaves 0.2 s, before the
        // selection, at 8000.
        action(R.id.amplify_lines);
        AudioEngine.Wav lines = opened("a0.wav");
        assertEquals(32767, left(lines, 0.7));
        assertEquals(8000, left(lines, 0.2));
        edit(UNDO);
        opened("a.wav");

        // Run after undo without selecting again, it brings 0.2 s to full scale as well, so this
        // action reached the start of the file.
        action(R.id.fix_amplitude);
        assertEquals(32767, left(opened("a0.wav"), 0.2));
        edit(UNDO);
        opened("a.wav");

        select();
        // Delete removes the 0.5 s selection, the same as cut.
        action(R.id.delete);
        assertEquals(1.5, seconds(opened("a0.wav")), 0.01);
    }
}
