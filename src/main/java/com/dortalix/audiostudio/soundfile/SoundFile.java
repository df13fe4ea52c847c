/*
 * Chooses a SoundFile subclass by extension and loads the file, either directly for WAV or through
 * AudioDecoder, which is handed this object. create only sets path and callback, so load must
 * follow, and load returns the WAV SoundFile that holds the samples. For decoded formats,
 * onDecodeComplete reads the file named by setWavPath into the WAV file made by createWavFile, so
 * both must run before it. load then requires that WAV file to have sourceFile set. Volume and the
 * two timeline offsets are plain per-file settings, while subclasses supply the frame data and the
 * edits.
 */
package com.dortalix.audiostudio.soundfile;

import com.dortalix.audiostudio.AudioDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An audio file read into 20 ms frames (byte offset, length and peak of each), with the edits
 * that write a new file from a frame range. Subclasses read one format each; create picks the
 * subclass by the file's extension.
 */
public abstract class SoundFile {

    /**
     * Reports loading (a fraction; returning false stops it) and mixing or encoding steps.
     */
    public interface ProgressCallback {
        boolean onProgress(int step, float done, float total);

        boolean onProgressFraction(double fraction);
    }

    /**
     * create scans these in order and does not stop at a match, so a later factory listing the
     * same extension would win.
     */
    private static final SoundFileFactory[] FACTORIES = {
            WavSoundFile.createFactory(), OggSoundFile.createFactory(), Mp4SoundFile.createFactory() };
    /** Extensions read by decoding the file into a WAV first. */
    private static final List<String> DECODED = Arrays.asList("mp3", "ogg", "mp4", "m4a", "aac", "flac", "3gp", "amr");

    protected ArrayList<Integer> offsets, lengths, peaks;
    /** The decoded WAV file that this file was read into; a WAV file is its own. */
    protected SoundFile soundFile;
    protected int channels, sampleRate;
    /** Bytes per 20 ms frame. */
    protected int bufferSize;
    /** The number of frames. */
    protected int numFrames;
    protected int writePosition;
    /** The whole file's size in bytes. */
    protected int dataSize;
    protected File sourceFile;
    protected String path;
    protected ProgressCallback callback;
    private String wavPath;
    private float volume = 1.0f;
    private int offsetMsecs, startMsecs;

    public static SoundFile create(String path, ProgressCallback callback) {
        // Takes the text after the last dot, lower-cased: "song.OGG" gives "ogg" and so an
        // OggSoundFile. With no dot, the whole path is compared.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        SoundFile file = null;
        for (SoundFileFactory factory : FACTORIES) {
            for (String e : factory.getExtensions()) {
                if (e.equals(extension)) {
                    file = factory.create();
                }
            }
        }
        // Unlisted extensions such as mp3 or flac get a plain WavSoundFile; load still decodes
        // them, because it checks DECODED and not the class.
        if (file == null) {
            file = new WavSoundFile();
        }
        file.path = path;
        file.callback = callback;
        return file;
    }

    /**
     * Reads the file and returns the WAV file that holds its samples, or null when its extension
     * is not one that is read.
     */
    public SoundFile load() throws IOException {
        // Here the extension comes from the file name alone, so a dot in a folder name is not
        // taken for one.
        String name = new File(path).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("wav")) {
            load(new File(path));
        } else if (DECODED.contains(extension)) {
            new AudioDecoder(path, name, this).decodeFile();
            // A decode that left no loaded WAV file fails the whole load instead of returning a
            // half-made result.
            if (getWavFile() == null || getWavFile().sourceFile == null) {
                throw new IOException("Cannot decode " + path);
            }
        } else {
            return null;
        }
        return soundFile;
    }

    public SoundFile getWavFile() {
        return soundFile;
    }

    /**
     * Replaces any earlier WAV file and gives it this file's callback, so its reading progress
     * reaches the same listener.
     */
    public void createWavFile() {
        soundFile = new WavSoundFile();
        soundFile.callback = callback;
    }

    /** Passes decoding progress on to the callback. */
    public void updateProgress(long done, long total) {
        // A total of 0 or less reports nothing, which avoids dividing by zero; 3 done of 4 reports
        // 0.75.
        if (callback != null && total > 0) {
            callback.onProgressFraction((double) done / total);
        }
    }

    /** The WAV file that a decoder writes while it plays; it is read when decoding completes. */
    public void setWavPath(String wavPath) {
        this.wavPath = wavPath;
    }

    /**
     * Needs createWavFile and setWavPath to have run first, because it reads the file at wavPath
     * into the WAV file that createWavFile made.
     */
    public void onDecodeComplete() throws IOException {
        getWavFile().load(new File(wavPath));
    }

    /**
     * The base version only records the file, which getPath later reads.
     */
    public void load(File inputFile) throws IOException {
        sourceFile = inputFile;
    }

    public void finishReading() {
        if (callback != null) {
            callback.onProgressFraction(1.0);
        }
    }

    public String getPath() {
        // Needs sourceFile, which load(File) sets.
        return sourceFile.getAbsolutePath();
    }

    public String getName() {
        // Prefers the path given to create; a file made by createWavFile has no path and falls
        // back to the file it loaded.
        return new File(path != null ? path : getPath()).getName();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** Leading silence before the file on the timeline, at most maxMs. */
    public void setOffsetMsecs(int ms, int maxMs) {
        // A request past the limit is capped: 5000 with maxMs 3000 stores 3000. A negative ms is
        // kept as given.
        offsetMsecs = Math.min(ms, maxMs);
    }

    /** The part of the file skipped at its start, at most maxMs. */
    public void setStartMsecs(int ms, int maxMs) {
        startMsecs = Math.min(ms, maxMs);
    }

    /**
     * Each edit writes its result to targetFile. Frame arguments count 20 ms frames, so startFrame
     * 50 with numFrames 25 covers 1.0 to 1.5 s.
     */
    public abstract void copyPart(File targetFile, int startFrame, int numFrames) throws IOException;

    public abstract void copyWithGap(File targetFile, int startFrame, int numFrames) throws IOException;

    public abstract void fadeRange(File targetFile, int startFrame, int numFrames, boolean fadeIn) throws IOException;

    public abstract void repeat(File targetFile, int count) throws IOException;

    public abstract void normalize(File targetFile, double maxLevel) throws IOException;

    public abstract void silenceRange(File targetFile, int startFrame, int numFrames) throws IOException;

    public abstract String getExtension();

    public abstract int getDataSize();

    public abstract ArrayList<Integer> getPeaks();

    public abstract int getNumFrames();

    public abstract int getSampleRate();

    /** Samples per frame. */
    public abstract int getPeaksPerSecond();
}
