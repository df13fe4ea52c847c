/*
 * Shared test helpers: they build 16-bit little-endian WAV files from a per-sample function, wait
 * on the app's background work by spinning the main looper, load files into tracks and draw an
 * activity's window. waitFor is the sync point the tests use after starting any asynchronous work.
 */
package com.dortalix.audiostudio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortalix.audiostudio.soundfile.WavSoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Test audio files and waiting on the app's threads. */
final class TestAudio {
    private TestAudio() {
    }

    /** A 16-bit WAV whose every sample is value(frame, channel). */
    static File wav(File file, int rate, int channels, int frames, Sample value) throws IOException {
        // Samples interleave channels at 2 bytes each, so 44100 Hz stereo for 5 s is 220500 frames
        // and 882000 bytes. Values are cast to short, so anything outside -32768..32767 wraps.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++)
            for (int c = 0; c < channels; c++)
                b.putShort((short) value.at(f, c));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Passes the data size plus 36, which in the standard WAV layout is the RIFF chunk
            // size, and a byte rate of rate * channels * 2.
            out.write(WavSoundFile.waveHeader(channels, b.capacity() + 36, rate, 2L * rate * channels));
            out.write(b.array());
        }
        return file;
    }

    /** A constant signal: easy to follow through gains and offsets. */
    static File constant(File file, int rate, double seconds, int level) throws IOException {
        // The (int) cast truncates, so a fractional frame count rounds down.
        return wav(file, rate, 2, (int) (rate * seconds), (f, c) -> level);
    }

    static File sine(File file, int rate, int channels, double seconds, double hz, int amplitude) throws IOException {
        return wav(file, rate, channels, (int) (rate * seconds),
                (f, c) -> (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * f / rate)));
    }

    interface Sample {
        int at(int frame, int channel);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and idles the main looper each time, so callbacks posted from worker
        // threads get to run. It fails after 10 s of wall time, and a final idle runs whatever the
        // satisfying event posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads a file into a track the way the track's own open path does, and waits for it. */
    static AudioTrackView load(AudioTrackView track, File file) {
        track.loadTrack(file.getAbsolutePath(), 0, false);
        waitFor(() -> track.getSoundFile() != null);
        return track;
    }

    /** The pixel of a timeline position on a track at its zoom level. */
    static int pixels(AudioTrackView track, double ms) {
        // The milliseconds are truncated to an int before the track converts them.
        return track.pixelsToPosition((int) ms);
    }

    /** Draws the activity's window once, as the screen would. */
    static void draw(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        // Width and height are kept at 1 or more because createBitmap rejects zero, which a window
        // not yet laid out would have.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
    }
}
