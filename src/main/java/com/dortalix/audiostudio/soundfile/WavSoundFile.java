/*
 * Reads, writes and edits 16-bit PCM WAV files while keeping three parallel tables (offsets,
 * lengths, peaks) with one entry per 20 ms block of audio; numFrames counts these blocks, not
 * sample frames. load checks the RIFF header and the first chunk, and if the sample rate differs
 * from the track group's main rate it resamples through ActivityMain.decodeFile and reloads the
 * result; otherwise it streams the data into appendSamples, which builds the tables. Recording
 * uses setChannels and setSampleRate, then startWriting, appendSamples for each buffer, and
 * updateHeader to patch the sizes. Each edit method reads sourceFile and writes a new file,
 * turning block counts into byte offsets with dataLength / numFrames, so it needs numFrames from
 * an earlier load or append.
 */
package com.dortalix.audiostudio.soundfile;

import android.content.Context;
import android.widget.Toast;

import com.dortalix.audiostudio.ActivityMain;
import com.dortalix.audiostudio.ApplicationAudioStudio;
import com.dortalix.audiostudio.TrackGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements a SoundFile class for WAV files.
 */
public class WavSoundFile extends SoundFile {

	/**
	 * Holds one block as it fills; a block cut off at the end of an appendSamples call stays here
	 * for the next call, with bufferOffset giving how many of its bytes are already filled.
	 */
	byte[] chunkBuffer;
	int totalBytesRead, bufferOffset = 0;
	/**
	 * peakCount is the table index the next block is inserted at; it is zeroed by startWriting and
	 * load.
	 */
	int peakCount, cycle;
	/**
	 * Bytes of sample data after the 44-byte header, as set by writeHeader, updateHeader and load.
	 */
	long dataLength;
	/** Set while the resampled copy of a file loads, which must then be at the main rate. */
	boolean resampled;

	/**
	 * Registers this class for the "wav" extension; each create call returns a fresh instance.
	 */
	public static SoundFileFactory createFactory() {
		return new SoundFileFactory() {

			@Override
			public String[] getExtensions() {
				return new String[] { "wav" };
			}

			@Override
			public SoundFile create() {
				return new WavSoundFile();
			}
		};
	}

	/**
	 * The tables start with room for 10000 blocks, about 200 seconds at 50 blocks per second,
	 * before they have to grow.
	 */
	public WavSoundFile() {
		offsets = new ArrayList<Integer>(10000);
		lengths = new ArrayList<Integer>(10000);
		peaks = new ArrayList<Integer>(10000);
		soundFile = this;
	}

	/**
	 * Cuts the bytes into blocks of bufferSize bytes and, for each whole block, records its file
	 * position, its length and a peak taken from a sample of its bytes; numBytesToWrite bytes of
	 * the array are used and the bytes after them are ignored.
	 */
	public void appendSamples(byte[] bytes, int numBytesToWrite) {
		try {
			// Bytes in 1/50 second of 16-bit audio: 2 channels at 44100 Hz give 2 * 44100 / 50 * 2
			// = 3528 bytes.
			bufferSize = channels * sampleRate / 50 * 2;
			int i = 0, k = 0;
			int length = bufferSize;
			int offset = bufferOffset;
			if (chunkBuffer == null || chunkBuffer.length < bufferSize) {
				chunkBuffer = new byte[bufferSize];
			}

			byte[] currentChunk = new byte[bufferSize];

			while (i < numBytesToWrite) {

				// Length of the current chunk, shorter at the end of the
				// samples
				if (i + bufferSize > numBytesToWrite) {
					length = numBytesToWrite - i;
				} else {
					length = bufferSize;
				}

				// buffer offset is 0 or offset
				// bytes to transfer is length - offset
				int transfer = length - offset;

				// copy from samples to buffer starting from offset
				k = i;
				// On the first pass the copy starts at bufferOffset, so bytes from the previous
				// call stay at the front of chunkBuffer and the new bytes complete the block.
				for (int z = offset; z < length; z++, k++) {
					chunkBuffer[z] = bytes[k];
				}

				// Not enough data for a whole chunkBuffer? keep it for the
				// next call
				if (length < bufferSize) {
					break;
				}

				// Updating buffer offset
				offset = 0;

				System.arraycopy(chunkBuffer, 0, currentChunk, 0, bufferSize);

				int currentLength = bufferSize;
				// The peak loop reads byte 1, the high byte of the first little-endian sample,
				// then steps channels * 4 bytes, so it looks at the first channel of every second
				// sample frame; Math.abs of a signed byte keeps the peak within 0 to 128.
				int peak = 0;

				// Find the peak value of the chunk
				for (int j = 1; j < currentLength; j += channels * 4) {
					int value = Math.abs(currentChunk[j]);
					if (value > peak) {
						peak = value;
					}
				}

				// Running out of memory while the tables grow ends the append with the tables
				// still consistent up to the last stored block; any other failure is shown as a
				// message when ActivityMain.instance exists.
				try {
					// Store the chunk's position, length and peak
					offsets.add(peakCount, writePosition);
					lengths.add(peakCount, currentLength);
					peaks.add(peakCount, peak);
				} catch (OutOfMemoryError e) {
					// Stop appending when out of memory
					break;
				} catch (Exception e) {
					if (ActivityMain.instance != null)
						ActivityMain.instance.showMessage(e.getMessage());
					break;
				}

				// Each stored block adds one frame, so numFrames always equals the number of table
				// entries added since the last reset.
				peakCount++;
				numFrames++;
				i += transfer;

				// writePosition advances only by the bytes taken from this call, so offsets hold
				// the file position where each block ends up.
				writePosition += transfer;
			}
			if (length < bufferSize) { // that means there IS some data
										// in chunkBuffer to prepend to
										// samples buffer in the future
				bufferOffset = length;
			} else { // there is NO data in chunkBuffer, so reset
						// bufferOffset
				bufferOffset = 0;
			}

			if (cycle > 7) {
				cycle = 0;
			}
		} catch (OutOfMemoryError e) {
			return;
		} catch (Exception e) {
			if (ActivityMain.instance != null)
				Toast.makeText(ActivityMain.instance.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Call after setChannels and setSampleRate: it writes a header with zero data length and
	 * starts positions at 44, past the header, so the first block is recorded at offset 44.
	 */
	public void startWriting(FileOutputStream fileOutputStream) throws IOException {
		peakCount = 0;
		numFrames = 0;
		cycle = 0;
		writePosition = 44;
		writeHeader(fileOutputStream, channels, 0, sampleRate);
	}

	/**
	 * The RIFF size field is the data length plus 36, the header bytes after the first 8; the byte
	 * rate assumes 2 bytes per sample, so 44100 Hz stereo gives 176400.
	 */
	public void writeHeader(FileOutputStream fos, int channels, long dataLength, int sampleRate) throws IOException {
		long totalDataLen = dataLength + 36;
		long bitrate = 2 * sampleRate * channels;
		byte[] header = waveHeader(channels, totalDataLen, sampleRate, bitrate);
		fos.write(header, 0, 44);
		writePosition = 44;
		this.dataLength = dataLength;
	}

	/** A 44-byte header of a 16-bit PCM WAV file; totalDataLen is the data size plus 36. */
	public static byte[] waveHeader(int channels, long totalDataLen, int sampleRate, long byteRate) {
		// Fields follow the canonical layout: RIFF tag and size, WAVE and fmt tags, fmt size 16,
		// format 1 (PCM), channels, sample rate, byte rate, block align of channels * 2, 16 bits,
		// data tag and data size; longs are cast to int, so sizes are kept to 32 bits.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt((int) totalDataLen).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt((int) byteRate);
		b.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) (totalDataLen - 36));
		return b.array();
	}

	/**
	 * Run after the last sample has been written: the data length is whatever the stream holds
	 * beyond 44 bytes, and the header is rewritten in place at position 0, which leaves the stream
	 * at byte 44 rather than at its end.
	 */
	public void updateHeader(FileOutputStream fos, int sampleRate) throws IOException {
		long size = fos.getChannel().size();
		long dataLength = size - 44;
		fos.getChannel().position(0);
		writeHeader(fos, channels, dataLength, sampleRate);
		this.dataLength = dataLength;
		bufferSize = channels * sampleRate / 50 * 2;
		dataSize = (int) size;
	}

	@Override
	public void load(File inputFile) throws IOException {
		super.load(inputFile);

		int newSampleRate = TrackGroup.getInstance().getMainSampleRate();

		int bytesRemaining;

		dataSize = (int) sourceFile.length();

		// Files under 128 bytes are rejected before any parsing.
		if (dataSize < 128) {
			throw new IOException("File too small to parse " + dataSize);
		}

		byte[] buffer = new byte[16384];
		FileInputStream stream = new FileInputStream(sourceFile);
		byte[] riffHeader = new byte[12];
		stream.read(riffHeader, 0, 12);
		totalBytesRead += 12;

		// Check the RIFF/WAVE header
		if (riffHeader[0] != 'R' || riffHeader[1] != 'I' || riffHeader[2] != 'F' || riffHeader[3] != 'F'
                || riffHeader[8] != 'W' || riffHeader[9] != 'A'
                || riffHeader[10] != 'V' || riffHeader[11] != 'E') {
			throw new IOException("Not a WAV file");
		}

		// Zeroing channels and sampleRate here means a first chunk that is neither fmt nor a
		// usable data chunk ends in the missing fmt chunk error further down.
		sampleRate = channels = numFrames = 0;
		byte[] chunkHeader = new byte[8];
		stream.read(chunkHeader, 0, 8);
		totalBytesRead += 8;

		// The chunk size is a little-endian 32-bit value in bytes 4 to 7 of the chunk header.
		int chunkLength = (chunkHeader[7] & 0xFF) << 24 | (chunkHeader[6] & 0xFF) << 16 | (chunkHeader[5] & 0xFF) << 8
                | (chunkHeader[4] & 0xFF);
		if (chunkHeader[0] == 'f' && chunkHeader[1] == 'm' && chunkHeader[2] == 't' && chunkHeader[3] == ' ') {
			if (chunkLength < 16 || chunkLength > 1024) {
				throw new IOException("WAV file has bad fmt chunk");
			}
			byte[] fmtChunk = new byte[chunkLength];
			stream.read(fmtChunk, 0, chunkLength);
			writePosition += chunkLength;
			// Channels are read from bytes 2-3 of the fmt chunk and the rate from bytes 4-7; the
			// format tag and bits per sample are not read, and the rest of the class treats the
			// data as 16-bit PCM.
			channels = (fmtChunk[3] & 0xFF) << 8 | fmtChunk[2] & 0xFF;
			sampleRate = (fmtChunk[7] & 0xFF) << 24 | (fmtChunk[6] & 0xFF) << 16 | //
	                (fmtChunk[5] & 0xFF) << 8 | fmtChunk[4] & 0xFF;
			if (channels <= 0 || sampleRate <= 0) {
				throw new IOException("WAV file has bad fmt chunk");
			}

			// Resample to the main sample rate and load the result instead
			if (sampleRate != newSampleRate) {
				// The reloaded copy is already at the main rate; if its rate still differs, this
				// flag makes the second pass throw instead of resampling again.
				if (resampled)
					throw new IOException("Cannot resample " + inputFile.getAbsolutePath());
				Context context = ApplicationAudioStudio.getAppContext();
				String inputFilePath = inputFile.getAbsolutePath();
				String takeFile = context.getExternalFilesDir(null).getAbsolutePath()+ ActivityMain.TEMP_PATH+ inputFile.getName();
				int selectedTrack = TrackGroup.getInstance().getSelectedTrack();
				// When the input is already the temp copy, the decoder writes to a .resample.tmp
				// file that then replaces it, so the decoder never writes over the file it reads.
				boolean override = inputFilePath.equals(takeFile);
				String oldFilename = takeFile;
				if (override)
					takeFile = takeFile + ".resample.tmp";

				// A -1 result from decodeFile is treated as failure.
				if (ActivityMain.decodeFile(selectedTrack, inputFilePath, takeFile, newSampleRate) == -1)
					throw new IOException("Cannot resample " + inputFilePath);
				if (override) {
					File newFile = new File(takeFile);
					File oldFile = new File(oldFilename);
					if (newFile.exists()) {
						oldFile.delete();
						newFile.renameTo(oldFile);
					}
				}
				resampled = true;
				try {
					// The temp copy is loaded by a nested call, and the finally block clears the
					// flag even when that load throws, so later loads of other files can resample
					// again.
					load(new File(oldFilename));
				} finally {
					resampled = false;
				}
				return;

			}

		} else if (chunkHeader[0] == 'd' && chunkHeader[1] == 'a' && chunkHeader[2] == 't' && chunkHeader[3] == 'a') {
			// channels and sampleRate were zeroed above and only the fmt branch sets them, so a
			// data chunk that comes first always fails here.
			if (channels == 0 || sampleRate == 0) {
				throw new IOException("Bad WAV file: data chunk before fmt chunk");
			}
		}
		// Read the sample data
		writePosition = 44;
		// Sample data is taken from byte 44 on, which is where it starts when a 16-byte fmt chunk
		// is followed directly by the data chunk header (12 + 8 + 16 + 8).
		bufferSize = channels * sampleRate / 50 * 2;
		if (channels <= 0 || sampleRate <= 0 || bufferSize <= 0) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			throw new IOException("Bad WAV file: missing or invalid fmt chunk");
		}
		dataLength = stream.getChannel().size() - 44;

		numFrames = 0;
		bytesRemaining = dataSize - 44;
		peakCount = 0;
		stream.getChannel().position(44);
		// Data is fed to appendSamples in reads of up to 16384 bytes; a short read just gives a
		// smaller piece, and a read of zero or less ends the loop.
		while (bytesRemaining > 0) {
			int toBeAppended;
			if (bytesRemaining > 16384) {
				toBeAppended = 16384;
			} else {
				toBeAppended = bytesRemaining;
			}
			toBeAppended = stream.read(buffer, 0, toBeAppended);
			if (toBeAppended <= 0)
				break;
			appendSamples(buffer, toBeAppended);
			bytesRemaining -= toBeAppended;
		}

		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies end blocks of audio starting at block start (end is a count, not an index) into a new
	 * WAV file with its own header, clamping the length to what is left in the source.
	 */
	@Override
	public void copyPart(File targetFile, int start, int end) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);
		dataSize = fis.available();

		int dataLength = fis.available() - 44;

		// Bytes per peak block
		int bufferSize = dataLength / numFrames;

		// With 10 s of 44100 Hz stereo in 500 blocks, bufferSize is 1764000 / 500 = 3528, and
		// start 10, end 50 give offset 35280, aligned down to 35264, and 176400 bytes to copy;
		// numFrames of zero makes the division throw.
		long totalAudioLen = bufferSize * end;

		int offset = bufferSize * start;

		// Offset should align on 32 bytes
		offset = offset - (offset % 32);
		// The 32-byte step keeps mono and stereo 16-bit data on a sample-frame boundary.
		long rest = dataLength - offset;
		if (totalAudioLen > rest) {
			totalAudioLen = rest;
		}
		long totalDataLen = totalAudioLen + 36;
		long bitrate = 2 * sampleRate * this.channels;

		byte[] header = waveHeader(channels, totalDataLen, sampleRate, bitrate);
		fos.write(header, 0, 44);

		offset += 44; // 44 header
		fis.skip(offset);

		// The seek is repeated until the channel reports the wanted position, so copying starts
		// exactly at header plus offset.
		while (!(fis.getChannel().position() == offset)) {
			fis.getChannel().position(offset);
		}

		byte[] trackBuffer = new byte[bufferSize];
		int transferredNow = 0;
		while (transferredNow < totalAudioLen) {
			int toTransfer = bufferSize;
			if (bufferSize > totalAudioLen - transferredNow) {
				toTransfer = (int) (totalAudioLen - transferredNow);
			}
			int successfullyTransferred = fis.read(trackBuffer, 0, toTransfer);
			if (successfullyTransferred <= 0)
				break;
			fos.write(trackBuffer, 0, successfullyTransferred);
			transferredNow += successfullyTransferred;
		}

		fis.close();
		fos.close();

	}

	/**
	 * Writes a copy of the file with end blocks removed, starting at block start: bytes before
	 * offset1 are copied, the read then jumps to offset2, and the rest is copied up to a 32-byte
	 * aligned end.
	 */
	@Override
	public void copyWithGap(File targetFile, int start, int end) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);

		dataSize = fis.available();

		int available = fis.available();
		int dataLength = available - 44;
		int bufferSize = dataLength / numFrames;
		int offset1 = bufferSize * start;
		// Offset should align on 32 bytes
		offset1 = offset1 - (offset1 % 32);
		int offset2 = bufferSize * end + offset1;
		// The source length minus one byte and the header, rounded down to 32, is where copying
		// stops: 1764044 bytes give 1763999, then 1763968.
		dataLength = available - 1 - 44;
		dataLength = dataLength - (dataLength % 32);
		offset1 = offset1 - (offset1 % 32);
		offset2 = offset2 - (offset2 % 32);
		// The kept length is the head plus the tail; 36 is added because waveHeader expects the
		// RIFF size, not the data size.
		long newDataLength = offset1 + dataLength - offset2;
		newDataLength += 36;

		long bitrate = 2 * sampleRate * channels;

		// WAVE header
		byte[] header = waveHeader(channels, newDataLength, sampleRate, bitrate);
		fos.write(header, 0, 44);
		fis.skip(44); // 44 header
		while (!(fis.getChannel().position() == 44)) {
			fis.getChannel().position(44);
		}

		byte[] trackBuffer = new byte[bufferSize];
		int readNow = 0;
		while (readNow < offset1) {
			int toTransfer = bufferSize;
			if (readNow + bufferSize > offset1) {
				toTransfer = offset1 - readNow;
			}
			fis.read(trackBuffer, 0, toTransfer);
			fos.write(trackBuffer, 0, toTransfer);
			readNow += toTransfer;
		}

		// skip area within selectionStart and selectionEnd
		while (!(fis.getChannel().position() == 44 + offset2)) {
			fis.getChannel().position(44 + offset2);
		}

		// continue transferring
		readNow = offset2;
		// Copying resumes at offset2 and stops at the aligned end or at end of file.
		while (readNow < dataLength) {
			int toTransfer = bufferSize;
			if (readNow + bufferSize > dataLength) {
				toTransfer = dataLength - readNow;
			}
			int successfullyTransferred = fis.read(trackBuffer, 0, toTransfer);
			if (successfullyTransferred <= 0)
				break;
			fos.write(trackBuffer, 0, successfullyTransferred);
			readNow += successfullyTransferred;
		}

		fis.close();
		fos.close();
	}

	/**
	 * Scales the samples of end frames-worth of blocks starting at block start from silence to
	 * full level (fade in) or the other way (fade out); bytes outside the range and the header are
	 * copied unchanged.
	 */
	@Override
	public void fadeRange(File targetFile, int start, int end, boolean fadein) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);

		int dataLength = (int) sourceFile.length() - 44;
		int bufferSize = dataLength / numFrames;

		// range is the size of one sample frame, 4 bytes for stereo, and both offsets are rounded
		// down to it so no sample is split.
		int range = channels * 2;
		int offset1 = bufferSize * start;
		// Offset should align 16bit
		offset1 = offset1 - (offset1 % range);
		int offset2 = bufferSize * end + offset1;
		// Offset should align 16bit
		offset2 = offset2 - (offset2 % range);
		if (offset2 > dataLength) {
			offset2 = dataLength;
		}
		// The gain changes by 1 / totalRange per frame, for example 1/4410 over 0.1 s at 44100 Hz;
		// totalRange is at least 1, so the division never meets zero.
		int totalRange = (offset2 - offset1) / range;
		if (totalRange <= 0) {
			totalRange = 1;
		}
		double percent = fadein ? 0 : 1;
		double multiplier = fadein ? 1.0 / totalRange : -1.0 / totalRange;

		byte[] wavHeader = new byte[44];
		fis.read(wavHeader, 0, 44);
		fos.write(wavHeader, 0, 44);

		// Blocks are a whole number of frames (16384 for mono or stereo, 16380 for 3 channels), so
		// a frame never spans two reads and percent carries over from block to block.
		int blockSize = 16384 / range * range; // a multiple of range
		byte[] buffer = new byte[blockSize];

		int readNow = 0;
		while (dataLength > 0) {
			int readSize = blockSize;
			if (readSize > dataLength) {
				readSize = dataLength;
			}

			readSize = fis.read(buffer, 0, readSize);
			if (readSize <= 0) {
				break;
			}

			for (int z = 0; z + 1 < readSize; z = z + range) {
				// Frames before offset1 are skipped; at offset2 processing stops, but the whole
				// block is still written below.
				if (z + readNow < offset1) {
					continue;
				} else if (z + readNow >= offset2) {
					break;
				}
				for (int c = 0; c < channels; c++) {

					int bpos1 = z + c * 2;
					int bpos2 = z + c * 2 + 1;
					if (bpos2 < readSize) // avoid exception
					{
						// The low byte is masked and the high byte keeps its sign when shifted,
						// giving a signed 16-bit value, which is scaled, clamped and written back
						// little-endian.
						int samplein = buffer[bpos1] & 0xFF | buffer[bpos2] << 8;
						int sampleout = (int) Math.round(samplein * percent);
						if (sampleout > 32767) {
							sampleout = 32767;
						}
						if (sampleout < -32768) {
							sampleout = -32768;
						}
						buffer[bpos1] = (byte) (sampleout & 0xFF);
						buffer[bpos2] = (byte) (sampleout >> 8 & 0xFF);
					}
				}
				percent = percent + multiplier;
				if (percent > 1)
					percent = 1;
				if (percent < 0)
					percent = 0;
			}
			fos.write(buffer, 0, readSize);
			dataLength -= readSize;
			readNow += readSize;
		}

		fis.close();
		fos.close();
	}

	/**
	 * Writes a file whose data is the source data count times in a row, with a header sized for
	 * all of it; a count of zero gives a header with no data.
	 */
	@Override
	public void repeat(File targetFile, int count) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);

		dataSize = fis.available();

		long dataLength = fis.available() - 44;
		int bufferSize = (int) (dataLength / numFrames);

		// For example, 1764000 data bytes repeated 3 times give 5292000 bytes and a RIFF size of
		// 5292036.
		long totalAudioLen = dataLength * count;
		long totalDataLen = totalAudioLen + 36;
		long bitrate = sampleRate * 2 * channels;

		byte[] header = waveHeader(channels, totalDataLen, sampleRate, bitrate);
		fos.write(header, 0, 44);
		fis.skip(44); // 44 header

		while (!(fis.getChannel().position() == 44)) {
			fis.getChannel().position(44);
		}

		byte[] trackBuffer = new byte[bufferSize];
		// Each pass seeks back to byte 44 so every copy starts at the first sample.
		for (int z = 0; z < count; z++) {
			while (!(fis.getChannel().position() == 44)) {
				fis.getChannel().position(44);
			}

			int readNow = 0;
			while (readNow < dataLength) {
				int toTransfer = bufferSize;
				if (readNow + bufferSize > dataLength) {
					toTransfer = (int) (dataLength - readNow);
				}
				fis.read(trackBuffer, 0, toTransfer);
				fos.write(trackBuffer, 0, toTransfer);
				readNow += toTransfer;
			}
		}

		fis.close();
		fos.close();
	}

	/**
	 * Two passes: the first finds the largest absolute 16-bit sample over all channels, the second
	 * scales every sample so that peak becomes maxLevel, given in sample units.
	 */
	@Override
	public void normalize(File targetFile, double maxLevel) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);

		// Skip the header
		fis.skip(44);
		int dataLength = (int) sourceFile.length() - 44;

		byte[] buffer = new byte[16384];
		int maxValue = 0;
		int bytesRead = dataLength;
		while (bytesRead > 0) {
			int toRead = Math.min(buffer.length, bytesRead);
			// Reads are kept to an even number of bytes so a sample is not split between reads.
			toRead = toRead - toRead % 2;
			int numread = fis.read(buffer, 0, toRead);
			if (numread <= 0) {
				break;
			}
			for (int z = 0; z + 1 < numread; z = z + 2) {
				int sample = (buffer[z] & 0xFF) | (buffer[z + 1] << 8);
				sample = Math.abs((short) sample);
				if (sample > maxValue) {
					maxValue = sample;
				}
			}
			bytesRead -= numread;
		}
		fis.close();

		// A silent or empty file is copied byte for byte, which also keeps the ratio below from
		// dividing by zero.
		if (maxValue == 0) {
			fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(targetFile);

			byte[] readBuf = new byte[16384];
			int numread;
			while ((numread = fis.read(readBuf)) > 0) {
				fos.write(readBuf, 0, numread);
			}
			fis.close();
			fos.close();
			return;
		}
		// A peak of 16384 with maxLevel 32767 gives a ratio of about 2.0; the results are clamped
		// to the 16-bit range.
		double ratio = maxLevel / maxValue;

		fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);

		// Read the header
		byte[] wavHeader = new byte[44];
		fis.read(wavHeader, 0, 44);
		fos.write(wavHeader, 0, 44);

		// Amplify data
		bytesRead = dataLength;
		while (bytesRead > 0) {
			int toRead = Math.min(buffer.length, bytesRead);
			toRead = toRead - toRead % 2;
			int numread = fis.read(buffer, 0, toRead);
			if (numread <= 0) {
				break;
			}
			for (int z = 0; z + 1 < numread; z = z + 2) {
				// 16 bit little-endian PCM sample
				int bpos1 = z;
				int bpos2 = z + 1;
				int sample = (buffer[bpos1] & 0xFF) | (buffer[bpos2] << 8);

				sample = (int) Math.round(sample * ratio);
				if (sample > 32767) {
					sample = 32767;
				}
				if (sample < -32768) {
					sample = -32768;
				}
				buffer[bpos1] = (byte) (sample & 0xFF);
				buffer[bpos2] = (byte) (sample >> 8 & 0xFF);
			}
			fos.write(buffer, 0, numread);
			bytesRead -= numread;
		}

		fis.close();
		fos.close();
	}

	/**
	 * Copies the file with the bytes of end blocks, starting at block start, set to zero; offsets
	 * are found as in fadeRange and the header is copied unchanged.
	 */
	@Override
	public void silenceRange(File targetFile, int start, int end) throws IOException {
		targetFile.createNewFile();
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(targetFile);

		int dataLength = (int) sourceFile.length() - 44;
		int bufferSize = dataLength / numFrames;

		int range = channels * 2;
		int offset1 = bufferSize * start;
		// Offset should align 16bit
		offset1 = offset1 - (offset1 % range);
		int offset2 = bufferSize * end + offset1;
		// Offset should align 16bit
		offset2 = offset2 - (offset2 % range);
		if (offset2 > dataLength) {
			offset2 = dataLength;
		}

		byte[] wavHeader = new byte[44];
		fis.read(wavHeader, 0, 44);
		fos.write(wavHeader, 0, 44);

		byte[] buffer = new byte[16384];
		int readNow = 0;

		while (dataLength > 0) {
			int readSize = 16384;
			if (readSize > dataLength) {
				readSize = dataLength;
			}

			readSize = fis.read(buffer, 0, readSize);
			if (readSize <= 0) {
				break;
			}

			// Zero the part of the buffer that lies within the range
			int firstPartBegin = Math.max(0, offset1 - readNow);
			// The zeroed span is the overlap of the range with this block, in block-relative
			// positions: with offset1 35280 and a block starting at 32768, zeroing starts at 2512;
			// a range wholly before or after the block makes the span empty.
			int firstPartEnd = Math.min(readSize, offset2 - readNow);
			for (int z = firstPartBegin; z < firstPartEnd; ++z) {
				buffer[z] = 0;
			}

			fos.write(buffer, 0, readSize);
			dataLength -= readSize;
			readNow += readSize;

		}

		fis.close();
		fos.close();
	}

	@Override
	public String getExtension() {
		return ".wav";
	}

	/**
	 * Set from the file length by load and updateHeader, and by the copy and repeat methods from
	 * the size of the source they read.
	 */
	@Override
	public int getDataSize() {
		return dataSize;
	}

	@Override
	public ArrayList<Integer> getPeaks() {
		return peaks;
	}

	@Override
	public int getNumFrames() {
		return numFrames;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Returns sampleRate / 50, for example 882 at 44100 Hz.
	 */
	@Override
	public int getPeaksPerSecond() {
		return sampleRate / 50;
	}
}
