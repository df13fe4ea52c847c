/*
 * Mixes added WAV tracks into one output file and, for an .mp3 target, encodes the mix, reporting
 * progress through a SoundFile.ProgressCallback. initBuffers must run before addTrack, which fills
 * the maps it creates. mixToFile checks each track's sample rate, has ActivityMain mix into a WAV
 * file while a 100 ms timer reports stage 0, then encodes with a second timer reporting stage 1.
 * Both timers poll progress fractions from ActivityMain and report them as 0 to 100.
 */
package com.dortalix.audiostudio;

import com.dortalix.audiostudio.soundfile.SoundFile;
import com.dortalix.audiostudio.soundfile.WavSoundFile;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrackMixer {
    /**
     * Length of the byte buffer created by initBuffers.
     */
    public static int BUFFER_SIZE = 16384;
    SoundFile.ProgressCallback progressListener;

    HashMap<Integer, WavSoundFile> trackMap;
    HashMap<Integer, WavSoundFile> trackSet;
    HashMap<Integer, ByteBuffer> trackByteBuffers;
    HashMap<Integer, byte[]> trackBuffers;
    HashMap<Integer, Integer> trackOffsets;
    HashMap<Integer, Float> trackVolumes;
    HashMap<Integer, WavSoundFile> tracks;
    byte[] buffer;
    byte[] tempBuffer;
    String outputPath;
    int offset = 0;
    private int position;
    /**
     * Starts at the project rate and is lowered by addTrack to the lowest track rate; mixToFile
     * then replaces it with the main rate.
     */
    private int sampleRate = ActivityMain.PROJECT_SAMPLE_RATE;
    private int channelCount = 2;
    private int trackCount;
    int encodedFrames;
    int mixedFrames;
    private ScheduledExecutorService progressExecutor;
    private ScheduledExecutorService encodeExecutor;

    private void reportMixProgress() {
        double mixProgress = ActivityMain.getMixProgress();
        // Stage 0 is mixing; a fraction of 0.425 is sent as 42 out of 100.
        progressListener.onProgress(0, (long)(mixProgress * 100.0), 100.0F);
    }

    public void addTrack(int trackIndex, SoundFile soundFile) {
        try {
            // A soundFile that is not a WavSoundFile fails this cast, and the catch skips it
            // without counting it.
            WavSoundFile wavSoundFile = (WavSoundFile) soundFile;
            this.tracks.put(trackIndex, wavSoundFile);
            this.trackMap.put(trackIndex, wavSoundFile);
            this.trackSet.put(trackIndex, wavSoundFile);
            this.trackVolumes.put(trackIndex, wavSoundFile.getVolume());
            int trackSampleRate = soundFile.getSampleRate();
            if (trackSampleRate < this.sampleRate) {
                this.sampleRate = trackSampleRate;
            }
            trackCount++;
        }
        catch(Exception e) {

        }
    }

    int getTrackCount() {
        return trackCount;
    }

    public void initBuffers() {
        buffer = new byte[BUFFER_SIZE];
        tempBuffer = new byte[2];
        tracks = new HashMap<Integer, WavSoundFile>();
        trackMap = new HashMap<Integer, WavSoundFile>();
        trackBuffers = new HashMap<Integer, byte[]>();
        trackByteBuffers = new HashMap<Integer, ByteBuffer>();
        trackOffsets = new HashMap<Integer, Integer>();
        trackSet = new HashMap<Integer, WavSoundFile>();
        trackVolumes = new HashMap<Integer, Float>();
        trackCount = 0;
        mixedFrames = 0;
        encodedFrames = 0;
    }

    void startProgressTimer() {
        this.progressExecutor = Executors.newScheduledThreadPool(1);
        // Each call makes a new executor; stopProgressTimer shuts down the latest one.
        this.progressExecutor.scheduleWithFixedDelay(() -> reportMixProgress(), 0L, 100L, TimeUnit.MILLISECONDS);
    }

    void startEncodeTimer() {
        this.encodeExecutor = Executors.newSingleThreadScheduledExecutor();

        Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                double progress = ActivityMain.getEncodeProgress();
                // Stage 1 is encoding, scaled to percent the same way.
                progressListener.onProgress(1, (long)(progress*100.0), 100.0F);
            }
        };
        this.encodeExecutor.scheduleWithFixedDelay(periodicTask, 0L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * Every track must match the main sample rate. The first mismatch shows a message and returns
     * without writing anything. For "song.mp3" the mix goes to "song.wav", which is then encoded
     * into "song.mp3". Returns false when nothing or not all was written.
     */
    public boolean mixToFile(String file) {
        this.startProgressTimer();
        String mixFile;
        this.sampleRate = TrackGroup.getInstance().getMainSampleRate();
        // An unset main rate falls back to the project rate before the tracks are checked.
        if(this.sampleRate == 0) this.sampleRate = ActivityMain.PROJECT_SAMPLE_RATE;
        for(Map.Entry<Integer, WavSoundFile> cursor : this.trackMap.entrySet()) {
            WavSoundFile t = cursor.getValue();
            int trackSampleRate = t.getSampleRate();
            // Any mismatch aborts the whole mix; the timer is stopped first so it does not keep
            // reporting.
            if(trackSampleRate != this.sampleRate) {
                ActivityMain.instance.showMessage(String.format("Sample Rate of Tracks are Different: %d & %d", this.sampleRate, trackSampleRate));
                this.stopProgressTimer();
                return false;
            }
        }
        if(file.endsWith(".mp3"))
            mixFile = file.replace(".mp3", ".wav");
        else mixFile = file;
        outputPath = file;

        // Runs the mix into mixFile; the progress timer is stopped once this returns.
        ActivityMain.mix(mixFile);
        this.stopProgressTimer();

        this.position = 0;

        if(this.outputPath.endsWith(".mp3")) {
            try {
                // The encoder uses the checked rate and two channels.
                ActivityMain.initEncoder(channelCount, sampleRate, ActivityMain.bitRate, 1, 5);
                startEncodeTimer();
                int result = ActivityMain.encodeFile(mixFile, file);
                stopEncodeTimer();
                // A result of 0 from encodeFile counts as success.
                return result == 0;
            }
            catch (Exception e) {
                stopEncodeTimer();
                return false;
            }
        }
        // For any other extension the mixed WAV is itself the output.
        return true;
    }

    public void setProgressListener(SoundFile.ProgressCallback progressCallback) {
        progressListener = progressCallback;
    }

    void stopProgressTimer() {
        // The checks let this run before any timer started or after it was already stopped.
        if(this.progressExecutor != null && !this.progressExecutor.isShutdown()) {
            this.progressExecutor.shutdown();
        }
    }

    void stopEncodeTimer() {
        if(this.encodeExecutor != null && !this.encodeExecutor.isShutdown()) {
            this.encodeExecutor.shutdown();
        }
    }
}
