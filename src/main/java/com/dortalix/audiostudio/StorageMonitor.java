package com.dortalix.audiostudio;

import android.os.StatFs;

import java.io.File;

/**
 * Estimates how long recording can continue from free storage and a byte limit on the output file.
 */
class StorageMonitor {

    private int status = 0;
    private File storageDir;
    private File outputFile;
    private long maxBytes;
    private long lastSize, lastFreeBlocks;
    private long sizeSince, freeSince;
    private int bytesPerFrame;
    private int framesPerSecond = 1;

    public StorageMonitor() {
        storageDir = ApplicationAudioStudio.getAppContext().getExternalFilesDir(null);
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only when more than one block is available.
     */
    public boolean hasFreeSpace() {
        StatFs stat = new StatFs(storageDir.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks > 1;
    }

    /**
     * -1 marks both reference times unset, so the next estimate restarts them.
     */
    public void reset() {
        status = 0;
        freeSince = -1L;
        sizeSince = -1L;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bytesPerFrame = bitsPerSample / 8;
    }

    /** Samples per second over all channels, so that the estimates come out in seconds. */
    public void setSampleRate(int sampleRate, int channels) {
        this.framesPerSecond = sampleRate * channels;
    }

    public void setTarget(File outputFile, long maxBytes) {
        this.outputFile = outputFile;
        this.maxBytes = maxBytes;
    }

    /**
     * Each figure is bytes divided by bytes per second, minus the whole seconds since that figure
     * last changed. For example, 1000 blocks * 4096 bytes / 2 / (44100 * 2) = 23 s.
     */
    public long estimateRemainingSeconds() {
        StatFs stat = new StatFs(storageDir.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks(); // availableBlocks * blockSize is free space in bytes
        long bytesPerBlock = stat.getBlockSize();
        long now = System.currentTimeMillis();
        // The elapsed time restarts whenever the free block count changes, so the countdown only
        // runs between StatFs updates.
        if(freeSince == -1 || availableBlocks != lastFreeBlocks) {
            freeSince = now;
            lastFreeBlocks = availableBlocks;
        }
        long freeSeconds = 100; // Arbitrary number of seconds
        if(bytesPerFrame > 0)
            freeSeconds = lastFreeBlocks * bytesPerBlock / bytesPerFrame / framesPerSecond;
        long timePassed = (now - freeSince) / 1000;
        freeSeconds -= timePassed;
        if(outputFile == null) {
            status = 2;
            return freeSeconds;
        }
        outputFile = new File(outputFile.getAbsolutePath());
        long fileSize = outputFile.length();
        if(sizeSince == -1 || fileSize != lastSize) {
            sizeSince = now;
            lastSize = fileSize;
        }
        // With a target set, setBitsPerSample needs at least 8 first, or this division by zero
        // throws ArithmeticException.
        long fileSeconds = (maxBytes - fileSize) / bytesPerFrame / framesPerSecond - 1;
        timePassed = (now - sizeSince) / 1000;
        fileSeconds -= timePassed;
        status = (freeSeconds >= fileSeconds) ? 1 : 2; // 1 - file size limit is the main obstacle, 2 - storage space is
        return Math.min(freeSeconds, fileSeconds);
    }
}
