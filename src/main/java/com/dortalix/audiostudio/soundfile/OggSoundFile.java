/*
 * Supplies the factory that SoundFile.create matches against the ogg extension; the file it makes
 * inherits all reading and editing from WavSoundFile.
 */
package com.dortalix.audiostudio.soundfile;

/**
 * An Ogg Vorbis file: it is decoded into a WAV file, which then holds its samples.
 */
public class OggSoundFile extends WavSoundFile {

	public static SoundFileFactory createFactory() {
		return new SoundFileFactory() {

			@Override
			public String[] getExtensions() {
				return new String[] { "ogg" };
			}

			@Override
			public SoundFile create() {
				return new OggSoundFile();
			}
		};
	}
}
