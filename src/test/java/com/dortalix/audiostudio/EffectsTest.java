/*
 * Loads generated stereo WAVs into tracks of a Robolectric-built ActivityMain and sets effects,
 * either through the effects panel's sliders or directly through ActivityMain.onFxValue. It then
 * mixes one track to a file and measures the samples. Tones are measured with a Goertzel filter,
 * noise and tails by RMS, and echo by reading single samples. Some tests tear the activity down
 * through its controller and build it again, to check that slider values are kept and are applied
 * again after loading.
 */
package com.dortalix.audiostudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/** The effects panel and the engine's effect chain, heard in the mix of one track (44100 Hz). */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * Sample rate of every generated file; the measuring helpers use it to turn frame counts into
     * seconds and hertz.
     */
    private static final int RATE = 44100;
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume; start is called again after a
        // destroy to get a fresh activity.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so that clicks and the UI work they post
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioTrackView track(int id) {
        return main.trackGroup.getAudioTrackMap().get(id);
    }

    private File file(double seconds, TestAudio.Sample sample) throws IOException {
        // Stereo at RATE, with seconds × RATE frames, so 0.5 s gives 22050 frames; the sample
        // function gives the value for each frame and channel.
        return TestAudio.wav(File.createTempFile("input", ".wav", dir.getRoot()), RATE, 2, (int) (RATE * seconds), sample);
    }

    private static TestAudio.Sample tones(double... hz) {
        // Sums sines of amplitude 4000 and ignores the channel, so both channels match; three
        // tones can peak at 12000, within 16-bit range.
        return (f, c) -> {
            double v = 0;
            for (double h : hz) v += 4000 * Math.sin(2 * Math.PI * h * f / RATE);
            return (int) Math.round(v);
        };
    }

    private static void fx(EffectType type, float value) {
        // Sets the effect on track 0 directly; the effect id passed is the enum's ordinal plus
        // one, so the first EffectType goes as 1.
        ActivityMain.onFxValue(0, type.ordinal() + 1, value, 0, false);
    }

    /** The track mixed alone, as interleaved stereo samples. */
    private short[] mix(int trackId) throws IOException {
        // Restricts the mix to this one track before writing, and the file is read back as 16-bit
        // interleaved samples.
        AudioEngine.setMixScope(trackId, 0, -1);
        File out = File.createTempFile("mixed", ".wav", dir.getRoot());
        ActivityMain.mix(out.getAbsolutePath());
        return AudioEngine.readWav(out).samples;
    }

    /** The amplitude of one frequency in a channel over frames [from, to) (Goertzel). */
    private static double tone(short[] s, int channel, double hz, int from, int to) {
        // c is the Goertzel coefficient 2cos(2πf/RATE). The loop runs the recurrence, and the
        // final magnitude is scaled by 2 over the frame count, so a sine of amplitude 4000 at that
        // frequency reads about 4000.
        double c = 2 * Math.cos(2 * Math.PI * hz / RATE), s1 = 0, s2 = 0;
        for (int f = from; f < to; f++) {
            // Stride 2 plus the channel picks one side of each interleaved pair.
            double s0 = s[2 * f + channel] + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return 2 * Math.sqrt(s1 * s1 + s2 * s2 - c * s1 * s2) / (to - from);
    }

    private static double tone(short[] s, double hz) {
        // Left channel over the whole mix; half the array length is the frame count.
        return tone(s, 0, hz, 0, s.length / 2);
    }

    /** The root mean square of a channel over frames [from, to). */
    private static double rms(short[] s, int channel, int from, int to) {
        double sum = 0;
        // A sine of amplitude A gives an RMS of about A/√2, so 10000 gives about 7071, as the gate
        // check expects.
        for (int f = from; f < to; f++) sum += (double) s[2 * f + channel] * s[2 * f + channel];
        return Math.sqrt(sum / (to - from));
    }

    /** Touches the slider's bar at a height (0 bottom, 1 top) and lets go. */
    private static void drag(FxSlider slider, float height) {
        FxSeekBar bar = slider.seekBar;
        // Height 0 maps to y equal to the bar's height and 1 maps to y = 0, so 0.75 touches a
        // quarter of the way down.
        float y = bar.getHeight() * (1 - height);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 10 px in, with the same time, act as a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /** Types a value into the slider's field and presses Done. */
    private static void type(FxSlider slider, String text) {
        slider.valueEdit.setText(text);
        // Fires Done as the keyboard would, so the slider handles the typed text the same way it
        // would for a user.
        slider.valueEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Track menu of the selected track, then Effects. */
    private AlertDialog openEffects() {
        main.findViewById(R.id.button_track_menu).performClick();
        // Effects sits at position 3 of the track menu's list, so a change in the menu's order
        // breaks this helper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theBassSliderRaisesTheBassInTheMixIsKeptAndResets() throws Exception {
        File in = file(1.0, tones(100, 5000));
        TestAudio.load(track(0), in);
        short[] plain = mix(0);
        openEffects();
        FxSlider bass = main.fxSliders[EffectType.EQ_BASS.ordinal()];
        // 0.75 of the bar on bass's −12 to 12 range is −12 + 0.75 × 24 = 6.
        drag(bass, 0.75f);
        assertEquals(6, bass.getValue(), 0);
        short[] boosted = mix(0);
        // +6 dB is about 2× in amplitude, so 100 Hz must grow past 1.8× while 5000 Hz stays within
        // 10% of its plain level.
        assertTrue(tone(boosted, 100) > 1.8 * tone(plain, 100));
        assertEquals(tone(plain, 5000), tone(boosted, 5000), 0.1 * tone(plain, 5000));

        // A full teardown and a fresh activity: once the file is loaded again, the kept +6 must
        // give the same 100 Hz level as before.
        controller.pause().stop().destroy();
        start();
        TestAudio.load(track(0), in);
        assertEquals(tone(boosted, 100), tone(mix(0), 100), 1);
        openEffects();
        bass = main.fxSliders[EffectType.EQ_BASS.ordinal()];
        assertEquals(6, bass.getValue(), 0);

        // Reset must put the shown value, the value stored for track 0 and the mixed sound all
        // back to plain.
        bass.resetButton.performClick();
        idle();
        assertEquals(0, bass.getValue(), 0);
        assertEquals(0, bass.loadValue(0), 0);
        assertEquals(tone(plain, 100), tone(mix(0), 100), 1);
    }

    @Test
    public void aSliderWhoseRangeStartsBelowZeroOpensAtItsKeptValue() {
        // A slider made here rather than the panel's, so that configure can be tested against a
        // value stored before it runs.
        FxSlider bass = new FxSlider(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(bass);
        idle();
        // The key is built from the prefix, the bass label from resources and track index 0, and
        // it is written before configure so that configure has to read it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putFloat("dortalix_" + main.getString(R.string.bass) + "_0", 6).apply();
        bass.configure(EffectType.EQ_BASS, 0, -12, 12);
        idle();
        // Progress is the kept value's place in the range as a percent: (6 − (−12)) / 24 = 0.75,
        // so 75.
        assertEquals(75, bass.seekBar.getProgress());
        assertEquals(6, bass.getValue(), 0);
    }

    @Test
    public void aTypedValueOutsideTheRangeIsRefused() {
        openEffects();
        FxSlider tempo = main.fxSliders[EffectType.TEMPO_SHIFT.ordinal()];
        // Dragged to the bottom, tempo stands at its least value, 0.5; typing 0 is below that, so
        // 0.5 must stay both shown and stored.
        drag(tempo, 0);
        type(tempo, "0");
        assertEquals(0.5, tempo.getValue(), 0);
        assertEquals(0.5, tempo.loadValue(0), 0);

        FxSlider bass = main.fxSliders[EffectType.EQ_BASS.ordinal()];
        drag(bass, 0.75f);
        // 99 is above bass's top of 12, so the dragged +6 stays.
        type(bass, "99");
        assertEquals(6, bass.getValue(), 0);
        // The plus button then moves 6 to 6.48, a step of 0.48, which is one fiftieth of the 24 dB
        // span.
        bass.plusButton.performClick();
        idle();
        assertEquals(6.48, bass.getValue(), 0.001);
    }

    @Test
    public void aTypedValueIsKeptAsTypedAcrossARestart() {
        openEffects();
        // Typed rather than dragged, so the exact −0.6 must be stored and, after the restart,
        // shown without being moved to a bar position.
        type(main.fxSliders[EffectType.FILTER.ordinal()], "-0.6");
        assertEquals(-0.6, main.fxSliders[EffectType.FILTER.ordinal()].loadValue(0), 1e-6);
        controller.pause().stop().destroy();
        start();
        openEffects();
        FxSlider filter = main.fxSliders[EffectType.FILTER.ordinal()];
        assertEquals(-0.6, filter.getValue(), 1e-6);
        assertEquals(-0.6, filter.loadValue(0), 1e-6);
    }

    @Test
    public void aPresetSavedFromTrackOneSetsTheSameValuesOnTrackTwo() throws Exception {
        // Sets three sliders on track 0, saves them as a named preset and applies it to track 1
        // through its settings dialog; both tracks must then hold the same values and mix to the
        // same samples.
        File in = file(0.5, tones(300));
        TestAudio.load(track(0), in);
        TestAudio.load(track(1), in);
        openEffects();
        drag(main.fxSliders[EffectType.ECHO_MIX.ordinal()], 0.6f);
        drag(main.fxSliders[EffectType.PITCH_SHIFT.ordinal()], 0.75f);
        drag(main.fxSliders[EffectType.EQ_HI.ordinal()], 0.25f);
        // The effects dialog's neutral button starts saving a preset, and the dialog that follows
        // asks for its name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("bright echo");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // In track 1's settings, the negative button opens the preset list, and item 0 is the
        // preset just saved.
        main.showTrackSettings(1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        for (FxSlider slider : main.fxSliders) assertEquals(slider.loadValue(0), slider.loadValue(1), 0);
        // Dragged to 0.75 of the bar, pitch stored 1800 for track 0, and track 1 must hold the
        // same value.
        assertEquals(1800, main.fxSliders[EffectType.PITCH_SHIFT.ordinal()].loadValue(1), 0);
        // 0.25 of the bar gives −6, as it would on a −12 to 12 span: −12 + 0.25 × 24.
        assertEquals(-6, main.fxSliders[EffectType.EQ_HI.ordinal()].getValue(), 0);
        // The same settings on the same file must give identical samples, compared in full.
        assertArrayEquals(mix(0), mix(1));

        // Clearing the track puts every stored effect value for it back to that slider's default.
        track(1).clearTrack();
        for (FxSlider slider : main.fxSliders) assertEquals(slider.getDefaultValue(), slider.loadValue(1), 0);
    }

    @Test
    public void eachEqBandRaisesItsOwnTone() throws Exception {
        // 12 dB is about 4× in amplitude, so each band at +12 must raise its own tone more than
        // threefold and leave the other two under 1.5×; at −12 its own tone must drop below 0.35×.
        TestAudio.load(track(0), file(1.0, tones(100, 1000, 8000)));
        short[] plain = mix(0);
        EffectType[] bands = {EffectType.EQ_BASS, EffectType.EQ_MID, EffectType.EQ_HI};
        double[] hz = {100, 1000, 8000};
        for (int b = 0; b < 3; b++) {
            fx(bands[b], 12);
            short[] out = mix(0);
            for (int h = 0; h < 3; h++) {
                double gain = tone(out, hz[h]) / tone(plain, hz[h]);
                assertTrue(bands[b] + " at " + hz[h] + " Hz: " + gain, h == b ? gain > 3 : gain < 1.5);
            }
            fx(bands[b], -12);
            assertTrue(tone(mix(0), hz[b]) < 0.35 * tone(plain, hz[b]));
            // Set back to 0 before the next band, so only one band is active in each mix.
            fx(bands[b], 0);
        }
    }

    @Test
    public void tempoShortensAndPitchRaisesTheTone() throws Exception {
        // 440 Hz alone, so a doubled tone shows up clearly at 880 Hz.
        TestAudio.load(track(0), file(1.0, tones(440)));
        fx(EffectType.TEMPO_SHIFT, 2);
        short[] fast = mix(0);
        // Tempo 2 halves the length, 44100 frames to about 22050, while 440 Hz must stay over four
        // times stronger than 880 Hz.
        assertEquals(RATE / 2, fast.length / 2, 1);
        assertTrue(tone(fast, 440) > 4 * tone(fast, 880));
        // Each shift is put back to its plain value before the next one, so only one shift shapes
        // each mix: 1 for tempo, 1200 for pitch.
        fx(EffectType.TEMPO_SHIFT, 1);

        // Twice the plain 1200 must move the tone to 880 Hz and keep all 44100 frames.
        fx(EffectType.PITCH_SHIFT, 2400);
        short[] high = mix(0);
        assertEquals(RATE, high.length / 2);
        assertTrue(tone(high, 880) > 4 * tone(high, 440));
        fx(EffectType.PITCH_SHIFT, 1200);

        fx(EffectType.PITCH_TEMPO_SHIFT, 2);
        short[] both = mix(0);
        assertEquals(RATE / 2, both.length / 2, 1);
        assertTrue(tone(both, 880) > 4 * tone(both, 440));
    }

    @Test
    public void karaokeCancelsTheCentreAndKeepsTheSides() throws Exception {
        // 300 Hz in both channels, 700 Hz on the left alone.
        TestAudio.load(track(0), file(0.5, (f, c) -> (int) (4000 * Math.sin(2 * Math.PI * 300 * f / RATE)
                + (c == 0 ? 4000 * Math.sin(2 * Math.PI * 700 * f / RATE) : 0))));
        // Removing what both channels share must leave the 300 Hz centre tone under 10 on the
        // left, while the left-only 700 Hz tone keeps about its 4000.
        fx(EffectType.KARAOKE, 1);
        short[] out = mix(0);
        assertTrue(tone(out, 0, 300, 0, out.length / 2) < 10);
        assertEquals(4000, tone(out, 0, 700, 0, out.length / 2), 100);
    }

    @Test
    public void reverbAddsATailThatItsSettingsShape() throws Exception {
        // A 20 ms burst of noise in the centre, then silence.
        Random random = new Random(1);
        // Seeded with 1, so the burst, and every level measured after it, is the same on each run;
        // values fall in −20000 to 19999.
        int[] noise = new int[RATE / 50];
        for (int f = 0; f < noise.length; f++) noise[f] = random.nextInt(40000) - 20000;
        TestAudio.load(track(0), file(1.0, (f, c) -> f < noise.length ? noise[f] : 0));
        // 0.2 to 0.9 s lies well after the 20 ms burst, so any level there is tail, and with no
        // reverb it must be exactly 0.
        int from = RATE / 5, to = RATE * 9 / 10;
        assertEquals(0, rms(mix(0), 0, from, to), 0);
        fx(EffectType.REVERB, 1);
        short[] room = mix(0);
        assertTrue(rms(room, 0, from, to) > 50);

        // With the largest room, the tail from 0.5 s on must be over three times that of room size
        // 0.5, the value put back afterwards.
        fx(EffectType.ROOM_SIZE, 1);
        assertTrue(rms(mix(0), 0, RATE / 2, to) > 3 * rms(room, 0, RATE / 2, to));
        fx(EffectType.ROOM_SIZE, 0.5f);

        // Damping takes the highs out of the tail: less change from one sample to the next.
        fx(EffectType.REVERB_DAMP, 1);
        short[] damped = mix(0);
        // Below 0.7 of the undamped roughness means the tail's sample-to-sample change fell by at
        // least 30% relative to its level.
        assertTrue(roughness(damped, from, to) < 0.7 * roughness(room, from, to));
        fx(EffectType.REVERB_DAMP, 0.5f);

        // Width 0 must make the tail nearly the same in both channels: the summed left-right
        // difference falls under 1% of the wide tail's.
        fx(EffectType.REVERB_WIDTH, 0);
        short[] narrow = mix(0);
        double sideNarrow = 0, sideWide = 0;
        for (int f = from; f < to; f++) {
            sideNarrow += Math.abs(narrow[2 * f] - narrow[2 * f + 1]);
            sideWide += Math.abs(room[2 * f] - room[2 * f + 1]);
        }
        assertTrue(sideNarrow < 0.01 * sideWide);
    }

    /** How much of a channel's energy is in the sample-to-sample change. */
    private static double roughness(short[] s, int from, int to) {
        // Energy of the first difference over energy of the signal; a 1 kHz sine at 44100 Hz gives
        // 4 sin²(π·1000/44100), about 0.02, and higher frequencies give more.
        double change = 0, level = 0;
        for (int f = from + 1; f < to; f++) {
            change += Math.pow(s[2 * f] - s[2 * f - 2], 2);
            level += Math.pow(s[2 * f], 2);
        }
        return change / level;
    }

    @Test
    public void echoRepeatsEveryBeatsAtTheTempoWithDecay() throws Exception {
        // One 1 ms click at the start.
        TestAudio.load(track(0), file(1.5, (f, c) -> f < 44 ? 10000 : 0));
        // Repeats are read 20 frames in, at frames 11045 and 22070, which stays inside each
        // 44-frame copy of the click; 1/8 s lies in the silence before the first repeat.
        fx(EffectType.ECHO_MIX, 0.5f);
        short[] out = mix(0);
        // 120 bpm and half a beat: a repeat every 250 ms, each half the one before.
        assertEquals(5000, out[2 * (RATE / 4 + 20)], 1);
        assertEquals(2500, out[2 * (RATE / 2 + 20)], 1);
        assertEquals(0, out[2 * (RATE / 8)], 0);

        // At 60 bpm half a beat is 500 ms, so 250 ms must be silent and the first repeat, 5000,
        // falls at 500 ms.
        fx(EffectType.ECHO_TEMPO, 60);
        out = mix(0);
        assertEquals(0, out[2 * (RATE / 4 + 20)], 0);
        assertEquals(5000, out[2 * (RATE / 2 + 20)], 1);
        fx(EffectType.ECHO_TEMPO, 120);

        // A whole beat at 120 bpm is also 500 ms, which gives the same first repeat.
        fx(EffectType.ECHO_BEATS, 1);
        assertEquals(5000, mix(0)[2 * (RATE / 2 + 20)], 1);
        fx(EffectType.ECHO_BEATS, 0.5f);

        // Decay 0 keeps the first repeat but drops every repeat after it.
        fx(EffectType.ECHO_DECAY, 0);
        out = mix(0);
        assertEquals(5000, out[2 * (RATE / 4 + 20)], 1);
        assertEquals(0, out[2 * (RATE / 2 + 20)], 0);
    }

    @Test
    public void flangerFilterGateAndWhooshShapeTheSound() throws Exception {
        TestAudio.load(track(0), file(2.0, tones(100, 5000)));
        // Filter −0.6 must keep 100 Hz near its 4000 and cut 5000 Hz below 100, and +0.6 the
        // reverse, so the sign picks which end passes.
        fx(EffectType.FILTER, -0.6f);
        short[] low = mix(0);
        fx(EffectType.FILTER, 0.6f);
        short[] high = mix(0);
        fx(EffectType.FILTER, 0);
        assertTrue(tone(low, 100) > 3800 && tone(low, 5000) < 100);
        assertTrue(tone(high, 5000) > 3800 && tone(high, 100) < 100);

        // Flanging a steady tone makes its level rise and fall as the delay sweeps.
        TestAudio.load(track(0), file(4.0, tones(1000)));
        // An unflanged steady tone keeps its 20 ms levels within 5% of one another; flanged, the
        // loudest window must be over five times the quietest.
        assertTrue(swing(mix(0)) < 1.05);
        fx(EffectType.FLANGER, 1);
        assertTrue(swing(mix(0)) > 5);
        fx(EffectType.FLANGER, 0);

        // The band-pass sweeps past 1 kHz twice a cycle: one sweep a second gives 8 swells in 4 s.
        fx(EffectType.WHOOSH, 1);
        assertEquals(8, swells(mix(0)));
        // Twice the sweep rate doubles the swells, from 8 to 16.
        fx(EffectType.WHOOSH_FREQUENCY, 2);
        assertEquals(16, swells(mix(0)));
        fx(EffectType.WHOOSH, 0);

        // 0.5 s at 1000, then 0.5 s at 10000: a gate at 0.1 of full scale silences the quiet part only.
        TestAudio.load(track(0), file(1.0, (f, c) -> (int) ((f < RATE / 2 ? 1000 : 10000) * Math.sin(2 * Math.PI * 300 * f / RATE))));
        // 0.1 of full scale is about 3277. The measured windows, 0.1 to 0.4 s and 0.6 to 0.9 s,
        // keep clear of the switch at 0.5 s, and the loud half's RMS is 10000/√2, about 7071.
        fx(EffectType.GATE, 0.1f);
        short[] gated = mix(0);
        assertEquals(0, rms(gated, 0, RATE / 10, RATE * 4 / 10), 1);
        assertEquals(10000 / Math.sqrt(2), rms(gated, 0, RATE * 6 / 10, RATE * 9 / 10), 100);
    }

    /** Levels over 20 ms windows: the loudest over the quietest. */
    private static double swing(short[] s) {
        // Skips the first 0.1 s and floors the quietest level at 1 so that a silent window cannot
        // divide by zero; levels of 700 and 100 give 7.
        double most = 0, least = Double.MAX_VALUE;
        for (int f = RATE / 10; f + RATE / 50 < s.length / 2; f += RATE / 50) {
            double level = rms(s, 0, f, f + RATE / 50);
            most = Math.max(most, level);
            least = Math.min(least, level);
        }
        return most / Math.max(least, 1);
    }

    /** How often the 5 ms level rises past half its loudest. */
    private static int swells(short[] s) {
        // RATE/200 is 220 frames, which is 5 ms. A swell is an upward crossing of half the loudest
        // level, and a mix that already starts above half counts one more, since it has no
        // crossing to find.
        int size = RATE / 200, windows = s.length / 2 / size, count = 0;
        double[] level = new double[windows];
        double most = 0;
        for (int w = 0; w < windows; w++) most = Math.max(most, level[w] = rms(s, 0, w * size, (w + 1) * size));
        for (int w = 1; w < windows; w++) if (level[w] > most / 2 && level[w - 1] <= most / 2) count++;
        return count + (level[0] > most / 2 ? 1 : 0);
    }
}
