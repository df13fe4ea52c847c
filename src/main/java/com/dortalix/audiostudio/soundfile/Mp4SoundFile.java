/*
 * Supplies the factory that SoundFile.create matches against the mp4, m4a and aac extensions; all
 * reading and editing come from WavSoundFile.
 */
package com.dortalix.audiostudio.soundfile;

/**
 * An MP4 or AAC file: it is decoded into a WAV file, which then holds its samples.
 */
public class Mp4SoundFile extends WavSoundFile {

	public static SoundFileFactory createFactory() {
		return new SoundFileFactory() {

			@Override
			public String[] getExtensions() {
				return new String[] { "mp4", "m4a", "aac" };
			}

			@Override
			public SoundFile create() {
				return new Mp4SoundFile();
			}
		};
	}
}
