/*
 * render first checks whether the requested block starts where the last one ended, at the same
 * rate; if not, clear rebuilds the filter coefficients and delay buffers from params with silent
 * state. Each frame is then read by the time stage, run through chain, which skips every stage
 * whose value is off, and added to the caller's buffer. set forces that rebuild by forgetting
 * where the last block ended.
 */
package com.dortalix.audiostudio;

import java.util.Arrays;

/**
 * One engine track's effect chain: the 20 EffectType parameters (index = effect id - 1, ranges in
 * ActivityMain.FX_SETTINGS) and the filter, delay and reverb state carried from one render to the
 * next. The time stage reads the track's samples at its tempo and pitch; the others run on that,
 * in the order EQ, karaoke, filter, gate, whoosh, flanger, echo, reverb. A render that does not
 * follow on from the last one starts from silent state.
 */
final class TrackEffects {
    /**
     * Grains of GRAIN frames start every HOP frames, so each output frame lies in exactly two
     * grains.
     */
    private static final int GRAIN = 2048, HOP = GRAIN / 2;
    /**
     * Lengths in frames at 44100 Hz, scaled to the real rate in clear, with the right side's
     * STEREO_SPREAD longer; at 48000 Hz the first comb is 1214 frames on the left and 1239 on the
     * right.
     */
    private static final int[] COMBS = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
    private static final int[] ALLPASSES = {556, 441, 341, 225};
    private static final int STEREO_SPREAD = 23;

    /**
     * As the code uses them: 0 to 2 EQ gains in dB, 3 tempo and pitch together, 4 cents plus 1200,
     * 5 tempo alone, 6 karaoke, 7 to 10 reverb level, feedback, damping and width, 11 flanger mix,
     * 12 filter, 13 gate threshold, 14 and 15 whoosh mix and rate, 16 to 19 echo mix, bpm, decay
     * and beats.
     */
    final float[] params = new float[ActivityMain.FX_SETTINGS.length];
    /**
     * The frame the next render must start at to keep its state; Long.MIN_VALUE forces a clear.
     */
    private long next = Long.MIN_VALUE;
    private int rate;
    private final Biquad[] eq = {new Biquad(), new Biquad(), new Biquad()};
    private final Biquad filter = new Biquad(), whoosh = new Biquad();
    private double gateEnvelope, gateGain, lfoPhase, flangerPhase;
    private float[] history, echo;
    private int historyAt, echoAt;
    private float[][] combs, allpasses, combStore;
    private int[] combAt, allpassAt;
    private final float[] frame = new float[2], wet = new float[2];

    TrackEffects() {
        for (int i = 0; i < params.length; i++) params[i] = ActivityMain.FX_SETTINGS[i][0];
    }

    /** The track's own playing speed: 2 plays it in half the time. */
    double tempo() {
        return params[3] * params[5];
    }

    /** The frequency ratio: tempo+pitch times the pitch shift (cents + 1200). */
    private double pitch() {
        return params[3] * Math.pow(2, (params[4] - 1200) / 1200.0);
    }

    /** A changed value takes effect from silent state at the next render. */
    void set(int effectId, float value) {
        if (params[effectId - 1] != value) {
            params[effectId - 1] = value;
            next = Long.MIN_VALUE;
        }
    }

    /** Adds n frames of the track from its own frame first on into out (stereo), with its gains. */
    void render(AudioEngine.Track t, long first, int n, float[] out, int sampleRate) {
        // Any jump, rate change or set value therefore drops filter and delay tails once, at the
        // start of a block.
        if (first != next || rate != sampleRate) clear(sampleRate);
        next = first + n;
        double tempo = tempo(), pitch = pitch();
        for (int i = 0; i < n; i++) {
            long u = first + i;
            frame[0] = frame[1] = 0;
            // Equal ratios need no grains: output frame u reads source frame u * tempo, so with
            // tempo 2 frame 100 reads frame 200 and the pitch rises with the speed.
            if (pitch == tempo) {
                read(t, u * tempo, 1, frame);
            } else {
                // Hann grains at half overlap, each laid at its place in the source and read at the pitch.
                for (long g = Math.floorDiv(u, HOP) - 1; g * HOP <= u; g++) {
                    double j = u - g * HOP, w = Math.sin(Math.PI * j / GRAIN);
                    // The grain's start moves at tempo and the reading inside it at pitch: with
                    // tempo 1 and pitch 2, grain 2 at j 452 reads source frame 2048 + 904.
                    read(t, g * HOP * tempo + j * pitch, (float) (w * w), frame);
                }
            }
            chain(frame, u);
            // Added, not stored, so several tracks can mix into one buffer; out must hold 2n
            // floats.
            out[2 * i] += frame[0] * t.left;
            out[2 * i + 1] += frame[1] * t.right;
        }
    }

    /** Adds weight times the source at frame position s, between samples linearly. */
    private static void read(AudioEngine.Track t, double s, float weight, float[] frame) {
        long f = (long) Math.floor(s);
        if (f < 0 || f >= t.frames) return;
        float x = (float) (s - f);
        for (int c = 0; c < 2; c++) {
            // Samples are interleaved left then right, and the last frame blends toward 0; s 10.25
            // weights frames 10 and 11 by 0.75 and 0.25.
            float a = t.samples[(int) (2 * f + c)], b = f + 1 < t.frames ? t.samples[(int) (2 * f + 2 + c)] : 0;
            frame[c] += weight * (a + (b - a) * x);
        }
    }

    /** Delay and reverb buffers exist only for the effects that are on; a changed value clears again. */
    private void clear(int sampleRate) {
        rate = sampleRate;
        double w = 2 * Math.PI / rate;
        eq[0].shelf(w * 250, params[0], false);
        eq[1].peak(w * 1000, params[1]);
        eq[2].shelf(w * 4000, params[2], true);
        float f = params[12];
        // Below 0, params[12] moves a low-pass down from 20 kHz; above 0 it moves a high-pass up
        // from 20 Hz, ten octaves at the ends: -0.5 gives a 625 Hz low-pass and 0.5 a 640 Hz
        // high-pass. At 0 chain skips the filter.
        filter.pass(w * (f < 0 ? 20000 * Math.pow(2, 10 * f) : 20 * Math.pow(2, 10 * f)), 0.7071, f > 0);
        for (Biquad b : eq) b.reset();
        filter.reset();
        whoosh.reset();
        gateEnvelope = gateGain = 0;
        lfoPhase = flangerPhase = 0;
        // 6 ms plus two frames covers the 5 ms top of the sweep: at 44100 Hz that is 268 frames
        // against a delay of at most 221.
        history = params[11] > 0 ? new float[2 * (int) (0.006 * rate + 2)] : null;
        historyAt = 0;
        // Echo delays that do not fit in these 3.1 s are skipped in chain.
        echo = params[16] > 0 ? new float[2 * (int) (3.1 * rate)] : null;
        echoAt = 0;
        combs = null;
        if (params[7] > 0) {
            combs = new float[2 * COMBS.length][];
            combStore = new float[2][COMBS.length];
            combAt = new int[combs.length];
            allpasses = new float[2 * ALLPASSES.length][];
            allpassAt = new int[allpasses.length];
            for (int c = 0; c < 2; c++) {
                for (int k = 0; k < COMBS.length; k++)
                    combs[c * COMBS.length + k] = new float[(COMBS[k] + c * STEREO_SPREAD) * rate / 44100];
                for (int k = 0; k < ALLPASSES.length; k++)
                    allpasses[c * ALLPASSES.length + k] = new float[(ALLPASSES[k] + c * STEREO_SPREAD) * rate / 44100];
            }
        }
    }

    private void chain(float[] x, long u) {
        for (int c = 0; c < 2; c++) {
            for (int b = 0; b < 3; b++)
                if (params[b] != 0) x[c] = eq[b].run(x[c], c);
            if (params[12] != 0) x[c] = filter.run(x[c], c);
        }
        // At params[6] 1, a sound equal in both channels cancels to 0.
        if (params[6] > 0) {
            float l = x[0], r = x[1];
            x[0] = l - params[6] * r;
            x[1] = r - params[6] * l;
        }
        if (params[13] > 0) {
            // Opens at once on a level over the threshold, closes after the level falls for 50 ms.
            double level = Math.max(Math.abs(x[0]), Math.abs(x[1]));
            gateEnvelope = Math.max(level, gateEnvelope * Math.exp(-1 / (0.05 * rate)));
            // The gain eases toward open or shut with a 2 ms time constant and starts shut after
            // clear; the threshold is params[13] times 32768, so 0.01 opens at a level near 328.
            gateGain += ((gateEnvelope >= params[13] * 32768 ? 1 : 0) - gateGain) * (1 - Math.exp(-1 / (0.002 * rate)));
            x[0] *= gateGain;
            x[1] *= gateGain;
        }
        if (params[14] > 0) {
            // A band-pass sweeping 200 Hz to 5 kHz and back, params[15] times a second.
            if (u % 32 == 0 || lfoPhase == 0) {
                double sweep = (1 - Math.cos(2 * Math.PI * lfoPhase)) / 2;
                whoosh.band(2 * Math.PI * 200 * Math.pow(25, sweep) / rate, 4);
            }
            lfoPhase += params[15] / rate;
            for (int c = 0; c < 2; c++) x[c] = (1 - params[14]) * x[c] + params[14] * whoosh.run(x[c], c);
        }
        if (history != null) {
            // The signal plus a copy delayed by 1 to 5 ms, sweeping every 4 s.
            int size = history.length / 2;
            // The new frame is written before the read, so a delay of d reads d frames back;
            // adding size keeps the index from going negative. At 44100 Hz d runs from 44 to 221.
            history[2 * historyAt] = x[0];
            history[2 * historyAt + 1] = x[1];
            double delay = (1 + 2 * (1 - Math.cos(2 * Math.PI * flangerPhase))) * rate / 1000;
            flangerPhase += 0.25 / rate;
            int d = (int) Math.round(delay);
            int at = (historyAt - d + size) % size;
            x[0] += params[11] * history[2 * at];
            x[1] += params[11] * history[2 * at + 1];
            historyAt = (historyAt + 1) % size;
        }
        if (echo != null) {
            // Repeats every beats at bpm, each repeat decay times the one before.
            int length = echo.length / 2;
            // Example: 1 beat at 120 bpm and 44100 Hz gives 22050 frames. At bpm 0 the value
            // rounds to the largest int, and 0/0 rounds to 0, so both fail the range test and add
            // no echo.
            int d = Math.round(params[19] * 60 / params[17] * rate);
            if (d >= 1 && d < length) {
                int at = (echoAt - d + length) % length;
                for (int c = 0; c < 2; c++) {
                    float delayed = echo[2 * at + c];
                    // The buffer keeps the input plus decay times the old repeat, so each repeat
                    // feeds the next; the output only adds the mix.
                    echo[2 * echoAt + c] = x[c] + params[18] * delayed;
                    x[c] += params[16] * delayed;
                }
            }
            echoAt = (echoAt + 1) % length;
        }
        if (combs != null) reverb(x);
    }

    /** Eight damped feedback combs then four all-passes per side, mixed by the width. */
    private void reverb(float[] x) {
        // params[8] from 0 to 1 gives feedback from 0.7 to 0.98, and params[9] gives damping from
        // 0 to 0.4; both sides get the same mono input.
        float feedback = params[8] * 0.28f + 0.7f, damp = params[9] * 0.4f, input = (x[0] + x[1]) * 0.015f;
        wet[0] = wet[1] = 0;
        for (int c = 0; c < 2; c++) {
            for (int k = 0; k < COMBS.length; k++) {
                int i = c * COMBS.length + k;
                float[] buffer = combs[i];
                float y = buffer[combAt[i]];
                combStore[c][k] = y * (1 - damp) + combStore[c][k] * damp;
                buffer[combAt[i]] = input + combStore[c][k] * feedback;
                combAt[i] = (combAt[i] + 1) % buffer.length;
                wet[c] += y;
            }
            for (int k = 0; k < ALLPASSES.length; k++) {
                int i = c * ALLPASSES.length + k;
                float[] buffer = allpasses[i];
                float y = buffer[allpassAt[i]];
                buffer[allpassAt[i]] = wet[c] + y * 0.5f;
                allpassAt[i] = (allpassAt[i] + 1) % buffer.length;
                // Each all-pass stores its input plus half its delayed value, and passes on the
                // delayed value minus the input.
                wet[c] = y - wet[c];
            }
        }
        // At width 1 the sides stay apart (wet1 is 3 times the level, wet2 is 0); at width 0 both
        // are 1.5 times the level, so both sides hear the same.
        float wet1 = 3 * params[7] * (params[10] / 2 + 0.5f), wet2 = 3 * params[7] * (1 - params[10]) / 2;
        x[0] += wet[0] * wet1 + wet[1] * wet2;
        x[1] += wet[1] * wet1 + wet[0] * wet2;
    }

    /** A second-order filter per channel, with coefficients after the audio EQ cookbook. */
    private static final class Biquad {
        double b0, b1, b2, a1, a2;
        final double[] z1 = new double[2], z2 = new double[2];

        void reset() {
            Arrays.fill(z1, 0);
            Arrays.fill(z2, 0);
        }

        float run(float x, int c) {
            double y = b0 * x + z1[c];
            z1[c] = b1 * x - a1 * y + z2[c];
            z2[c] = b2 * x - a2 * y;
            return (float) y;
        }

        private void set(double n0, double n1, double n2, double d0, double d1, double d2) {
            b0 = n0 / d0;
            b1 = n1 / d0;
            b2 = n2 / d0;
            a1 = d1 / d0;
            a2 = d2 / d0;
        }

        /** A shelf of dB gain below (or, high, above) the corner w in radians a sample. */
        void shelf(double w, double dB, boolean high) {
            double a = Math.pow(10, dB / 40), cos = Math.cos(w), s = 2 * Math.sqrt(a) * Math.sin(w) / Math.sqrt(2);
            double h = high ? -1 : 1;
            set(a * ((a + 1) - h * (a - 1) * cos + s), 2 * h * a * ((a - 1) - h * (a + 1) * cos), a * ((a + 1) - h * (a - 1) * cos - s),
                    (a + 1) + h * (a - 1) * cos + s, -2 * h * ((a - 1) + h * (a + 1) * cos), (a + 1) + h * (a - 1) * cos - s);
        }

        /** A bell of dB gain around w, an octave and a bit wide. */
        void peak(double w, double dB) {
            double a = Math.pow(10, dB / 40), alpha = Math.sin(w) / 2, cos = Math.cos(w);
            set(1 + alpha * a, -2 * cos, 1 - alpha * a, 1 + alpha / a, -2 * cos, 1 - alpha / a);
        }

        /** A low-pass (or, high, high-pass) at w. */
        void pass(double w, double q, boolean high) {
            double alpha = Math.sin(w) / (2 * q), cos = Math.cos(w), h = high ? -1 : 1;
            set((1 - h * cos) / 2, h * (1 - h * cos), (1 - h * cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        }

        /** A band-pass at w whose peak gain is 1. */
        void band(double w, double q) {
            double alpha = Math.sin(w) / (2 * q), cos = Math.cos(w);
            set(alpha, 0, -alpha, 1 + alpha, -2 * cos, 1 - alpha);
        }
    }
}
