/*
 * Lets SoundFile.create map a file extension to a new, unloaded SoundFile instance.
 */
package com.dortalix.audiostudio.soundfile;

/**
 * Makes the SoundFile class that reads the given file extensions.
 */
public interface SoundFileFactory {
    String[] getExtensions();

    SoundFile create();
}
