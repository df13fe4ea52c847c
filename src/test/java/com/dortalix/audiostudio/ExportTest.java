/*
 * Robolectric tests that drive ActivityMain's export dialog and check the file it writes. The WAV
 * export is compared sample by sample with a mix computed here. The MP3 exports are checked for
 * the bitrate in their first frame header and for their decoded length. The tests also check that
 * an existing file name is refused, and that the name field follows the content option. Setup
 * loads two generated sine files into the first two tracks, then sets track 1's offset and track
 * 2's volume. Each export test goes through export(), which clicks through the dialog, and then
 * exported(), which waits for the toast naming the written path.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.io.FileInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/** Track 1 (440 Hz, amplitude 20000) starts 500 ms late; track 2 (300 Hz, 30000) plays at half volume. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityMain main;
    /**
     * Decoded copies of the two source files, read here so the expected mix can be built from the
     * sources. Samples are interleaved, so samples[2 * f] is the left channel of frame f.
     */
    private AudioEngine.Wav a, b;

    @Before
    public void start() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AudioTrackView track1 = main.trackGroup.getAudioTrackMap().get(0);
        AudioTrackView track2 = main.trackGroup.getAudioTrackMap().get(1);
        File fa = TestAudio.sine(dir.newFile("a.wav"), 44100, 2, 1.0, 440, 20000);
        File fb = TestAudio.sine(dir.newFile("b.wav"), 44100, 2, 1.0, 300, 30000);
        TestAudio.load(track1, fa);
        TestAudio.load(track2, fb);
        a = AudioEngine.readWav(fa);
        b = AudioEngine.readWav(fb);
        // An offset of -500 shifts track 1 by 500 ms × 44100 / 1000 = 22050 frames, the shift used
        // in the expected mix.
        track1.onValueChanged(-500);
        track2.setVolume(0.5f, true);
        // Waiting for the engine to report a duration for track index 1 keeps every test from
        // exporting before that track is in the engine.
        waitFor(() -> ActivityMain.getDuration(1) > 0);
    }

    /** Export button, then the dialog with this name, content option and format. */
    private Dialog export(String name, int content, int format) {
        main.findViewById(R.id.button_export).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.exportSpinnerLabel)).setSelection(content);
        ((Spinner) dialog.findViewById(R.id.exportSpinnerFormat)).setSelection(format);
        // Lets the queued spinner selection callbacks run before the name is typed, so the field
        // holds name when export is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.exportNameEditText)).setText(name);
        dialog.findViewById(R.id.buttonExport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so a caller can check that it stayed open.
        return dialog;
    }

    private File exported(String fileName) {
        // The name is appended with no separator, so this path is right only when
        // getExportDirectory() ends with one.
        File file = new File(ActivityMain.getExportDirectory() + fileName);
        // String.valueOf turns a missing toast into "null", so waiting never throws; the wait ends
        // only once the toast text ends with this file's path.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(file.getAbsolutePath()));
        return file;
    }

    @Test
    public void theWavExportIsTheOffsetGainScaledClippedSum() throws Exception {
        export("mix", 1, 0);
        AudioEngine.Wav mix = AudioEngine.readWav(exported("mix.wav"));
        assertEquals(44100, mix.rate);
        // The mix lasts as long as its longest track: track 1 ends at 22050 + 44100 = 66150 frames
        // (1.5 s), and track 2 ends at 44100.
        assertEquals(66150, mix.frames());
        boolean clipped = false;
        for (int f = 0; f < mix.frames(); f++) {
            // Left channel only. Frames 0 to 22049 hold only half of b. Frames 22050 to 44099 add
            // a, shifted by 22050. From 44100 on, only a remains.
            double sum = (f >= 22050 ? a.samples[2 * (f - 22050)] : 0) + (f < 44100 ? 0.5 * b.samples[2 * f] : 0);
            // Rounded, then clamped to the 16-bit range. In the overlap, peaks can reach 20000 +
            // 0.5 × 30000 = 35000, which is cut to 32767.
            long expected = Math.max(-32768, Math.min(32767, Math.round(sum)));
            clipped |= expected == 32767;
            assertEquals("frame " + f, expected, mix.samples[2 * f]);
        }
        // Proves the overlap really hit the positive ceiling, so the clamp was tested and not just
        // passed by mixes that never clip.
        assertTrue(clipped);
    }

    private static int bitrate(File mp3) throws Exception {
        try (FileInputStream in = new FileInputStream(mp3)) {
            // Only the first frame's header is read; JLayer's Header.bitrate() gives bits per
            // second.
            Header header = new Bitstream(in).readFrame();
            return header.bitrate();
        }
    }

    @Test
    public void mp3ExportsAt128And320KbpsDecodeToTheMixLength() throws Exception {
        // Format positions 5 and 1 are the ones this test expects to give 128 kbps and 320 kbps.
        export("low", 1, 5);
        File low = exported("low.mp3");
        assertEquals(128000, bitrate(low));
        export("high", 1, 1);
        File high = exported("high.mp3");
        assertEquals(320000, bitrate(high));
        for (File mp3 : new File[]{low, high}) {
            AudioEngine.Wav decoded = AudioEngine.readAudio(mp3);
            // Both files must decode to within 0.1 s of the 1.5 s mix, which leaves room for the
            // frames an MP3 adds.
            assertEquals(1.5, decoded.frames() / (double) decoded.rate, 0.1);
        }
    }

    @Test
    public void aNameThatExistsIsRefusedAndNamePlusOneOffered() throws Exception {
        export("song", 1, 0);
        // Waiting for the first export's toast makes sure song.wav exists before the same name is
        // tried again.
        exported("song.wav");
        Dialog again = export("song", 1, 0);
        // A refused name leaves the dialog open, shows a file_exists alert and puts song1 into the
        // field.
        assertTrue(again.isShowing());
        assertEquals(main.getString(R.string.file_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("song1", ((EditText) again.findViewById(R.id.exportNameEditText)).getText().toString());
    }

    @Test
    public void aContentOptionNamesTheExportUntilANameIsTyped() {
        main.findViewById(R.id.button_export).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.exportNameEditText);
        Spinner label = dialog.findViewById(R.id.exportSpinnerLabel);
        label.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a content option fills the name field with text that ends in a space plus that
        // option's label.
        assertTrue(name.getText().toString().endsWith(" " + label.getSelectedItem()));
        name.setText("mine");
        label.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once a name is typed, picking another option leaves the typed name alone.
        assertEquals("mine", name.getText().toString());
    }
}
