/*
 * Parses a WAV file's RIFF header and fmt chunk, re-decoding it to the main sample rate when the
 * rates differ, then finds the data chunk and cuts its bytes into 20 ms frames whose offset,
 * length and peak gain go into the shared frame lists. ReadFile feeds 16384-byte blocks to
 * fillChunk, which keeps an unfinished frame in tempFrame and mChunkOffset between calls. The
 * Write methods reopen the input, assume a 44-byte header and copy, silence, fade, cut or repeat
 * byte ranges derived from frame numbers into a file with a zeroed header. initStream opens the
 * stream that readBuffer reads from and closeStream closes.
 */
package com.dortalix.audiostudio.soundfile;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dortalix.audiostudio.ActivityMain;
import com.dortalix.audiostudio.ApplicationAudioStudio;
import com.dortalix.audiostudio.TrackGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads WAV files into per-frame offsets, lengths and peak gains, and writes
 * edited copies of their sample data.
 */
public class CheapWAV extends CheapSoundFile {

  /**
   * Returns a factory that builds a new CheapWAV for each file with the "wav" extension.
   */
  public static CheapSoundFile.Factory getFactory() {
    return new CheapSoundFile.Factory() {
      @Override
      public CheapSoundFile create() {
        return new CheapWAV();
      }
      @Override
      public String[] getSupportedExtensions() {
        return new String[] { "wav" };
      }
    };
  }

  /**
   * Set back to zero by writeEmptyHeader and by fillChunk once it exceeds 7.
   */
  int mCIndex;
  /**
   * Index at which fillChunk inserts the next frame's offset, length and gain; it grows together
   * with mNumFrames.
   */
  int mFrameIndex;
  /**
   * Byte count of audio data: from the data start to the end of the file in ReadFile, or the
   * length passed to writeHeader.
   */
  long mTotalAudioLength;
  /**
   * Counts the RIFF and first chunk header bytes read by ReadFile.
   */
  int mWavOffset;
  /**
   * Holds the bytes of the frame being assembled; it is grown to mFrameBytes when needed and
   * reused across fillChunk calls.
   */
  byte[] tempFrame;
  /**
   * Position in tempFrame where the next fillChunk call resumes filling, set from the length of a
   * frame left unfinished at the end of the previous block.
   */
  int mChunkOffset = 0;
  
  /**
   * Presizes the three frame lists for 10000 frames, about 200 seconds at 50 frames a second.
   */
  public CheapWAV() {
    mFrameOffsets = new ArrayList<Integer>(10000);
    mFrameLens = new ArrayList<Integer>(10000);
    mFrameGains = new ArrayList<Integer>(10000);
    mWavSoundFile = this; 
  }

  @Override
  public int getChannels() {
    return mChannels;
  }

  @Override
  public int getSampleRate() {
    return mSampleRate;
  }

  @Override
  public int getFileSizeBytes() {
	return mFileSize;
  }
	
  @Override
  public int getAvgBitrateKbps() {
    // Assumes 16-bit samples and divides by 1024, so 44100 Hz stereo gives 44100 * 2 * 2 / 1024 =
    // 172.
    return (mSampleRate * mChannels * 2 / 1024);
  }
  
  @Override
  public int getSamplesPerFrame() {
    // Frames are 20 ms long, so 44100 Hz gives 882 samples a frame.
    return mSampleRate / 50;
  }

  @Override
  public int getNumFrames() {
    return mNumFrames;
  }

  @Override
  public ArrayList<Integer> getFrameGains() {
    return mFrameGains;
  }

  @Override
  public ArrayList<Integer> getFrameLens() {
	return mFrameLens;
}

  @Override
  public ArrayList<Integer> getFrameOffsets() {
	return mFrameOffsets;
}

  @Override
  public String getFiletype() {
    return "WAV";
  }
  
  @Override
  public String getFileExtention() {
	  return ".wav";
  	}
  
	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}
	
	public void setChannelCount(int channelCount) {
		mChannels = channelCount;
	}
	
	/**
	 * Plays no audio and reads no header; the channel count is derived from the file length and
	 * the duration MediaPlayer reports. For a 10 s stereo file of 1,764,000 bytes: 1,764,000 *
	 * 1000 / (10,000 * 88,200) = 2.
	 */
	public static int getChannelCount(final String fileToPlayName) {

	    File fileToPlay = new File(fileToPlayName );
	    Uri uri = Uri.fromFile(fileToPlay);
	    MediaPlayer player = MediaPlayer.create(ActivityMain.This, uri);
	    long durationInMilliSec = player.getDuration(); 
	    player.release();
	    
	    // Estimated from the file size per millisecond of 16-bit 44.1 kHz audio (88.2 bytes a
	    // channel)
	    return (int) (fileToPlay.length() * 1000L / (durationInMilliSec * 88200L));
	}

  /**
   * Throws IOException for files under 128 bytes, a missing RIFF/WAVE signature, or a first chunk
   * that is not a valid fmt chunk.
   */
  @Override
  public void ReadFile(File inputFile) throws IOException {
    super.ReadFile(inputFile);
    
    // Target rate that every parsed file must match; other rates are converted first.
    int sampleRate = TrackGroup.This.getMainSampleRate(); 
    
    mFileSize = (int)mInputFile.length();
    if (mFileSize < 128) {
      throw new IOException("File too small to parse " + String.valueOf(mFileSize));
    }
    byte[] buffer = new byte[16384];

    FileInputStream stream = new FileInputStream(mInputFile);
    byte[] riffHeader = new byte[12];
    stream.read(riffHeader, 0, 12);
    mWavOffset += 12;
    
    // "RIFF" must be at bytes 0-3 and "WAVE" at bytes 8-11 of the 12-byte header.
    if (riffHeader[0] != 'R' || riffHeader[1] != 'I' ||
        riffHeader[2] != 'F' || riffHeader[3] != 'F' ||
        riffHeader[8] != 'W' || riffHeader[9] != 'A' ||
        riffHeader[10] != 'V' || riffHeader[11] != 'E') {
      throw new IOException("Not a WAV file");
    }

    mChannels = 0;
    mSampleRate = 0;
    mNumFrames = 0;

    byte[] chunkHeader = new byte[8];
    stream.read(chunkHeader, 0, 8);
    mWavOffset += 8;
    // Chunk length is a little-endian 32-bit value in header bytes 4-7.
    int chunkLen =
      ((chunkHeader[7] & 0xff) << 24) |
      ((chunkHeader[6] & 0xff) << 16) |
      ((chunkHeader[5] & 0xff) << 8) |
      (chunkHeader[4] & 0xff);
      
    // Only the chunk right after the RIFF header is checked as fmt, so a file with any other chunk
    // first fails the check below.
    if (chunkHeader[0] == 'f' &&
        chunkHeader[1] == 'm' &&
        chunkHeader[2] == 't' &&
        chunkHeader[3] == ' ') {          
      // The fmt body must hold at least the 16 bytes read here and at most 1024, the size of the
      // array allocated for it.
      if (chunkLen < 16 || chunkLen > 1024) {
        throw new IOException("WAV file has bad fmt chunk");
      }
        
      byte[] fmtChunk = new byte[chunkLen];
      stream.read(fmtChunk, 0, chunkLen);
      mFileOffset += chunkLen;
        
      // Channels come from fmt bytes 2-3 and the sample rate from bytes 4-7, both little-endian.
      mChannels = ((fmtChunk[3] & 0xff) << 8) | (fmtChunk[2] & 0xff);
      mSampleRate =
        ((fmtChunk[7] & 0xff) << 24) |
        ((fmtChunk[6] & 0xff) << 16) |
        ((fmtChunk[5] & 0xff) << 8) |
        (fmtChunk[4] & 0xff);

      if (mChannels <= 0 || mSampleRate <= 0) {
        throw new IOException("WAV file has bad fmt chunk");
      }
        
      // Convert to the main sample rate and parse the converted copy instead
      if(mSampleRate != sampleRate)
      {
      	// Decodes the input into a temp file under the app's external files directory at the main
      	// sample rate, then parses that copy recursively; its frame data becomes the result and
      	// this call returns without reading further.
      	Context c = ApplicationAudioStudio.getContext();
          String fileToPlayPath = inputFile.getAbsolutePath(); 
          String tempFilePath = c.getExternalFilesDir(null).getAbsolutePath() + ActivityMain.TEMP_PATH + inputFile.getName();            
          int selectedTrackInGroup = TrackGroup.This.getSelectedTrack();
          ActivityMain.decodeFile(selectedTrackInGroup, fileToPlayPath, tempFilePath, sampleRate);            
          Log.v("Samplerates " + String.valueOf(selectedTrackInGroup), String.valueOf(sampleRate) + " " + String.valueOf(mSampleRate));
            
          new File(fileToPlayPath);
          ReadFile(new File(tempFilePath));
      	
      	return; 
      }
    } else if (chunkHeader[0] == 'd' &&
        chunkHeader[1] == 'a' &&
        chunkHeader[2] == 't' &&
        chunkHeader[3] == 'a' &&
        (mChannels == 0 || mSampleRate == 0)) {          
      throw new IOException("Bad WAV file: data chunk before fmt chunk");
    }

    // Reached with a zero rate or channel count whenever the first chunk was neither fmt nor data,
    // since both were reset above.
    if (mChannels <= 0 || mSampleRate <= 0) {
      throw new IOException("Bad WAV file: missing fmt chunk");
    }

    // The samples start after the "data" chunk header, past a longer fmt chunk and any other
    // chunks before it.
    long dataStart = 20 + chunkLen;
    stream.getChannel().position(dataStart);
    // Skips whole chunks by their stated lengths until a "data" header is read. For a 16-byte fmt,
    // dataStart starts at 36; a 26-byte chunk there moves it to 70; a "data" header at 70 makes
    // the samples start at 78.
    while (stream.read(chunkHeader, 0, 8) == 8 && !(chunkHeader[0] == 'd' && chunkHeader[1] == 'a' &&
        chunkHeader[2] == 't' && chunkHeader[3] == 'a')) {
      dataStart += 8 + (((chunkHeader[7] & 0xff) << 24) | ((chunkHeader[6] & 0xff) << 16) |
          ((chunkHeader[5] & 0xff) << 8) | (chunkHeader[4] & 0xff));
      stream.getChannel().position(dataStart);
    }
    dataStart += 8;
    mFileOffset = (int) dataStart;

    // Bytes in one 20 ms frame of 16-bit audio: 44100 Hz stereo gives 44100 * 2 / 50 * 2 = 3528.
    mFrameBytes = mSampleRate * mChannels / 50 * 2; 
    if (mFrameBytes <= 0) {
      throw new IOException("Bad WAV file: invalid frame size");
    }
    mTotalAudioLength = stream.getChannel().size() - dataStart; 
        
    mNumFrames = 0;        	
    mFrameIndex = 0;
        
    stream.getChannel().position(dataStart);
    int bytesRead;
    // The countdown starts at the whole file size, not the data length; each block is passed on
    // with the requested count.
    int buffLen = mFileSize; 
    do {
    	if(buffLen > 16384)
    		bytesRead = 16384;
    	else
    		bytesRead = buffLen; 
        	
  	    stream.read(buffer, 0, bytesRead);
      	        	
    	fillChunk(buffer, bytesRead); 
    	buffLen -= bytesRead; 
        
    } while (buffLen > 0);

    // Errors from close are ignored.
    try {
		stream.close();
	} catch (Exception e) {			
	}
  }

	/**
	 * Copies the data up to the start frame, writes zeros for endFrame frames from there, then
	 * copies the rest, behind a zeroed 44-byte header. endFrame is a frame count, not an end
	 * index.
	 */
	@Override
	public void WriteFileSilence(File outputFile, int startFrame, int endFrame) throws IOException
	{		
		outputFile.createNewFile(); 

	    FileInputStream fileIn = new FileInputStream(mInputFile);
		FileOutputStream fileOut = new FileOutputStream(outputFile);
		
		mFileSize = (int)fileIn.available();
		int sampleDataLength = (int)fileIn.available() - 44;						
		// Bytes per frame, derived from the data length after a 44-byte header divided by the
		// parsed frame count. This is a division by mNumFrames, so a file with no frames ends in
		// ArithmeticException.
		int bpfMono = sampleDataLength / mNumFrames;						
		long sampleSelectionDataLength = sampleDataLength; 
		
		int sampleStart = (int)bpfMono * (int)startFrame; 
		
		// Boundaries are rounded down to multiples of 32 bytes so they fall on whole 16-bit
		// samples for mono and stereo. With 3528 bytes a frame, start frame 10 gives 35280,
		// rounded to 35264; five frames more gives 52904, rounded to 52896.
		sampleStart -= (sampleStart % 32); 
		
		int fadePointEnd = sampleStart + ((int)bpfMono * (int)endFrame); 

		int lastPosition = (int)sampleSelectionDataLength - 1;
		// The tail copy stops here, so the last 1 to 32 bytes of data are not copied; 352,800 data
		// bytes give 352,768.
		lastPosition -= (lastPosition % 32);
		
		fadePointEnd -= (fadePointEnd % 32);
		
		

		// Header space, written as zeros
		byte[] header = new byte[44]; 
		fileOut.write(header, 0, 44);
		
		fileIn.skip(44);	
		// Repeats positioning until the channel reports offset 44, just past the assumed header.
		while(fileIn.getChannel().position() != 44) {
			fileIn.getChannel().position(44);
		}
		
		byte[] buffer = new byte[bpfMono];			
		int totalReaded = 0;			
		int bytesToRead = 0; 
		int bytesRead = 0; 
		while(totalReaded < sampleStart) {				
			bytesToRead = sampleStart - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			fileIn.read(buffer, 0, bytesToRead);				
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;
		}			
		while(fileIn.getChannel().position() != 44 + sampleStart) {
			fileIn.getChannel().position(44 + sampleStart);
		}
		
		totalReaded = sampleStart; 
		
		while(totalReaded < fadePointEnd) {						
			bytesToRead = fadePointEnd - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			// Reading keeps the input in step with the output; the bytes are then replaced by
			// zeros.
			fileIn.read(buffer, 0, bytesToRead);
						
			for(int i = 0; i < bytesToRead; i++)
				buffer[i] = 0;
			
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;			
		}
		
		while(fileIn.getChannel().position() != 44 + fadePointEnd) {
			fileIn.getChannel().position(44 + fadePointEnd);
		}
		totalReaded = fadePointEnd;
		bytesRead = buffer.length;
		// The loop runs at least once; it ends when a read returns 0 bytes, which happens once
		// bytesToRead reaches 0 at lastPosition.
		while(bytesRead >= 1) {			
			bytesToRead = lastPosition - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 			
			bytesRead = fileIn.read(buffer, 0, bytesToRead);				
			fileOut.write(buffer, 0, bytesRead);
			totalReaded += bytesRead;			
		}
		fileIn.close();
		fileOut.close();
	}

    
	/**
	 * Writes a zeroed 44-byte header followed by loopsNumber full copies of the sample data; a
	 * count of zero leaves only the header.
	 */
	@Override
	public void WriteFileLoop(File outputFile, int loopsNumber) throws IOException
	{		
		outputFile.createNewFile(); 

	    FileInputStream fileIn = new FileInputStream(mInputFile);
		FileOutputStream fileOut = new FileOutputStream(outputFile);
		
		mFileSize = (int)fileIn.available();
		int sampleDataLength = (int)fileIn.available() - 44;						
		int bpfMono = sampleDataLength / mNumFrames;						
		
		long loopLength = sampleDataLength * loopsNumber;
					
		// Header space, written as zeros
		byte[] header = new byte[44]; 
		fileOut.write(header, 0, 44);
		
		fileIn.skip(44);			
		while(fileIn.getChannel().position() != 44) {
			fileIn.getChannel().position(44);
		}
		
		byte[] buffer = new byte[bpfMono];			
		int totalReaded = 0;			
		int bytesToRead = 0; 
		
		// Each pass seeks back to the start of the data after the header.
		for(int l = 0; l < loopsNumber; l++) {			
			while(fileIn.getChannel().position() != 44) {
				fileIn.getChannel().position(44);
			}
			totalReaded = 0;			
			
			while(totalReaded < sampleDataLength) {						
				bytesToRead = sampleDataLength - totalReaded; 
				bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
				fileIn.read(buffer, 0, bytesToRead);
				
				fileOut.write(buffer, 0, bytesToRead);
				totalReaded += bytesToRead;			
			}
		}
		fileIn.close();
		fileOut.close();
	}

	
	
    /**
     * Same ranges as WriteFileSilence, but the selected bytes are scaled by a gain that moves
     * linearly from 0 to 1 for a fade-in, or from 1 to 0 for a fade-out.
     */
    @Override
    public void WriteFileFadeInOut(File outputFile, int startFrame, int endFrame, boolean isFadeIn) throws IOException
	{				
    	double aStep, aT; 
		outputFile.createNewFile(); 
		
		if(isFadeIn) {
			aT = 0; 
			aStep = 1.0; 
		}
		else {
			aT = 1.0;
			aStep = -1.0;
		}
		
	    FileInputStream fileIn = new FileInputStream(mInputFile);
		FileOutputStream fileOut = new FileOutputStream(outputFile);
		
		mFileSize = (int)fileIn.available();
		int sampleDataLength = (int)fileIn.available() - 44;						
		int bpfMono = sampleDataLength / mNumFrames;						
		long sampleSelectionDataLength = sampleDataLength; 
		
		int sampleStart = (int)bpfMono * (int)startFrame; 
		
		sampleStart -= (sampleStart % 32); 
		
		int fadePointEnd = sampleStart + ((int)bpfMono * (int)endFrame); 

		int lastPosition = (int)sampleSelectionDataLength - 1;
		lastPosition -= (lastPosition % 32);
		
		fadePointEnd -= (fadePointEnd % 32);
		
		

		// Header space, written as zeros
		byte[] header = new byte[44]; 
		fileOut.write(header, 0, 44);
		
		fileIn.skip(44);	
		while(fileIn.getChannel().position() != 44) {
			fileIn.getChannel().position(44);
		}
		
		byte[] buffer = new byte[bpfMono];			
		int totalReaded = 0;			
		int bytesToRead = 0; 
		int bytesRead = 0; 
		while(totalReaded < sampleStart) {				
			bytesToRead = sampleStart - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			fileIn.read(buffer, 0, bytesToRead);				
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;
		}			
		while(fileIn.getChannel().position() != 44 + sampleStart) {
			fileIn.getChannel().position(44 + sampleStart);
		}
		
		totalReaded = sampleStart; 
		// Gain change per byte across the faded range; it is applied twice per 16-bit sample. When
		// the range is empty the fade loop never runs, so this value is never used.
		double aVolumeStep = aStep / (((double)fadePointEnd - (double)sampleStart));
		while(totalReaded < fadePointEnd) {						
			bytesToRead = fadePointEnd - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			bytesToRead -= bytesToRead % 2; // whole 16-bit samples, so each block starts on a low byte
			fileIn.read(buffer, 0, bytesToRead);
						
			// 16-bit little-endian samples are scaled whole; the step is per byte.
			for(int i = 0; i + 1 < bytesToRead; i += 2) {
				// The low byte is masked while the high byte keeps its sign, rebuilding the signed
				// sample; the scaled product is truncated to a short. Bytes 0x10, 0xF0 give -4080;
				// at gain 0.5 this becomes -2040, written back as 0x08, 0xF8.
				short sample = (short) ((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)) * aT);
				buffer[i] = (byte) sample;
				buffer[i + 1] = (byte) (sample >> 8);
				aT += 2 * aVolumeStep;
			}
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;			
			
			// Logs the gain reached after each block.
			Log.v("FadeCurrVol", String.valueOf(aT));
		}
		
		while(fileIn.getChannel().position() != 44 + fadePointEnd) {
			fileIn.getChannel().position(44 + fadePointEnd);
		}
		totalReaded = fadePointEnd;
		bytesRead = buffer.length;
		// Copies the rest up to the 32-byte-aligned lastPosition, as in WriteFileSilence.
		while(bytesRead >= 1) {						
			bytesToRead = lastPosition - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 			
			bytesRead = fileIn.read(buffer, 0, bytesToRead);				
			fileOut.write(buffer, 0, bytesRead);
			totalReaded += bytesRead;			
		}
		fileIn.close();
		fileOut.close();
	}

    
    
	/**
	 * Writes a zeroed header, copies the data before the start frame, then skips endFrame frames
	 * and copies the rest, removing that span.
	 */
	@Override
	public void WriteFileCut(File outputFile, int startFrame, int endFrame) throws IOException
	{				
		outputFile.createNewFile(); 

	    FileInputStream fileIn = new FileInputStream(mInputFile);
		FileOutputStream fileOut = new FileOutputStream(outputFile);
		
		mFileSize = (int)fileIn.available();
		int sampleDataLength = (int)fileIn.available() - 44;						
		int bpfMono = sampleDataLength / mNumFrames;						
		
		int cutPointStart = (int)bpfMono * (int)startFrame; 
		
		cutPointStart -= (cutPointStart % 32); 
		
		int cutPointEnd = (int)bpfMono * (int)endFrame + cutPointStart; 
		
		int lastPosition = sampleDataLength - 1;
		lastPosition -= (lastPosition % 32);
		
		cutPointEnd -= (cutPointEnd % 32);
		
		long newAudioDataLength = cutPointStart + lastPosition - cutPointEnd; 		

		// Header space, written as zeros
		byte[] header = new byte[44]; 
		fileOut.write(header, 0, 44);
				
		fileIn.skip(44);
		while(fileIn.getChannel().position() != 44)	{
		      fileIn.getChannel().position(44);			
		}
		int lastRead = 0;			
		int totalReaded = 0;

		byte[] buffer = new byte[bpfMono];		
		int bytesToRead = 0; 
		while(totalReaded < cutPointStart) {				
			bytesToRead = cutPointStart - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			fileIn.read(buffer, 0, bytesToRead);				
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;
		}
		// Jumps the input past the removed span without reading it.
		while(fileIn.getChannel().position() != 44 + cutPointEnd) {
			fileIn.getChannel().position(44 + cutPointEnd);						
		}

		totalReaded = cutPointEnd; 
		
		// Copies only up to lastPosition, so the final partial 32-byte block is left out, as in
		// WriteFileSilence.
		while(totalReaded < lastPosition) {			
			bytesToRead = lastPosition - totalReaded; 
			bytesToRead = bpfMono > bytesToRead ? (int)bytesToRead : bpfMono; 
			lastRead = fileIn.read(buffer, 0, bytesToRead);
			fileOut.write(buffer, 0, lastRead);
			totalReaded += lastRead;
		}
		fileIn.close();
		fileOut.close();
	}

	/**
	 * Writes a zeroed header followed by endFrame frames of data taken from the aligned start
	 * frame.
	 */
	@Override
	public void WriteFile(File outputFile, int startFrame, int endFrame) throws IOException
	{				
		outputFile.createNewFile(); 

	    FileInputStream fileIn = new FileInputStream(mInputFile);
		FileOutputStream fileOut = new FileOutputStream(outputFile);
		
		mFileSize = (int)fileIn.available();
		int sampleDataLength = (int)fileIn.available() - 44;						
		int bpfMono = sampleDataLength / mNumFrames;						
		long sampleSelectionDataLength = (int)bpfMono * (int)endFrame; 
		
		int sampleStart = (int)bpfMono * (int)startFrame; 
		
		sampleStart -= (sampleStart % 32); 
		
		// The selection can not run past the end of the sample data
		long lastPosition = sampleDataLength - sampleStart;			
		// With 3528 bytes a frame and 352,800 data bytes, start frame 90 aligns to 317,504; twenty
		// frames ask for 70,560 bytes, but only 35,296 remain, so 35,296 are copied.
		if (sampleSelectionDataLength > lastPosition)
			sampleSelectionDataLength = lastPosition;
		
				
		// Header space, written as zeros
		byte[] header = new byte[44]; 
		fileOut.write(header, 0, 44);
		
		long dataStart = sampleStart + 44;
		fileIn.skip(dataStart);		
		while(fileIn.getChannel().position() != dataStart) {
			fileIn.getChannel().position(dataStart);
		}
		
		int totalReaded = 0;			

		byte[] buffer = new byte[bpfMono];		
		int bytesToRead = 0; 
		while(totalReaded < sampleSelectionDataLength) {						
			long bytesLeft = sampleSelectionDataLength - totalReaded; 
			bytesToRead = bpfMono > bytesLeft ? (int)bytesLeft : bpfMono; 
			fileIn.read(buffer, 0, bytesToRead);
			fileOut.write(buffer, 0, bytesToRead);
			totalReaded += bytesToRead;
		}
		fileIn.close();
		fileOut.close();
	}


	/**
	 * Writes 44 zero bytes at the stream's current position; only the data length is kept, in
	 * mTotalAudioLength, and mFileOffset is set so frame offsets start after the header.
	 */
	public void writeHeader(FileOutputStream out, int channels, long sampleSelectionDataLength, int sampleRate) throws IOException
	{
				
		// Header space, written as zeros
		byte[] header = new byte[44];
		out.write(header, 0, 44);
		
		mFileOffset = 44; 
		mTotalAudioLength = sampleSelectionDataLength; 		
	}

	/**
	 * Resets the frame counters before new data is parsed through fillChunk, so the first frame is
	 * recorded at offset 44.
	 */
	public void writeEmptyHeader(FileOutputStream out) throws IOException
	{
		mFrameIndex = 0;
		mNumFrames = 0;
		mCIndex = 0; 
		mFileOffset = 44;
		writeHeader(out, mChannels, 0, mSampleRate);
	}

	/**
	 * Takes the data length as everything after the first 44 bytes, seeks to offset 0 and writes
	 * the header block there again, then refreshes the length, frame size and file size.
	 */
	public void writeHeaderEnd(FileOutputStream out, int sampleRate) throws IOException
	{	    
		long stremalength = out.getChannel().size();
		long dataLength =  stremalength - 44;
		
		out.getChannel().position(0);
		
		writeHeader(out, mChannels, dataLength, sampleRate);
		mTotalAudioLength = dataLength; 
		mFrameBytes = mSampleRate * mChannels / 50 * 2; 
		mFileSize = (int)stremalength;  
	}
	
	/**
	 * Each complete frame adds one entry to the three frame lists at mFrameIndex and moves
	 * mFileOffset by its length; a frame cut off at the end of the block stops the loop so the
	 * next call can continue it. Exceptions are shown as a toast.
	 */
	public void fillChunk(byte[] byteBuffer, int buffLen) {				
		try {
			
			mFrameBytes = mSampleRate * mChannels / 50 * 2; 
			if(tempFrame == null || tempFrame.length < mFrameBytes)
				tempFrame = new byte[mFrameBytes];
			
			int frameLen = mFrameBytes;
			for(int i = 0; i < buffLen; ) {
									
				// Only the last frame of a block can be shorter than mFrameBytes.
				if((i + mFrameBytes) > (buffLen))
					frameLen = (buffLen - i);
				else
					frameLen = mFrameBytes; 


				for(int j = mChunkOffset; j < frameLen; j++) {
					tempFrame[j] = (byte)byteBuffer[i];
					i++;
				}
						
				// An unfinished frame is not recorded; its length is kept in mChunkOffset below.
				if(frameLen < mFrameBytes) {
					break; 
				}
							
				mChunkOffset = 0;							

				byte[] lchunk = new byte[frameLen];				
				for(int k = 0; k < mFrameBytes; k++) {					
					lchunk[k] = tempFrame[k];											
				}
								
				// Peak of the high bytes of the first channel, every other sample
				int mGain = 0;
									
				// Byte 1 is the high byte of the first little-endian sample; the step of 4 *
				// channels bytes skips one sample frame. Math.abs on a byte gives a gain from 0 to
				// 128, for example a high byte of -128 gives 128.
				for(int j = 1; j < frameLen; j+= (4 * mChannels)) {
					int mult = Math.abs(lchunk[j]);
					if(mult > mGain)
						mGain = mult;
				}
				
				try {
					// When an insert fails, the message is shown and the rest of the block is
					// skipped.
					mFrameOffsets.add(mFrameIndex, mFileOffset);
					mFrameLens.add(mFrameIndex, frameLen);
					mFrameGains.add(mFrameIndex, mGain);		
				} catch (Exception e) {
					ActivityMain audioStudio = ActivityMain.This; 
					if(audioStudio != null)
						audioStudio.showToast(e.getMessage());
					break; 					
				}

				mFrameIndex++;
				mNumFrames++;
				// The whole frame, also the part that the previous chunk held
				mFileOffset += frameLen;
			}
			if(frameLen < mFrameBytes)
				mChunkOffset = frameLen; 
			else
				mChunkOffset = 0;
			
			if(mCIndex > 7)
				mCIndex = 0; 
			
			} catch (Exception e) {
				Toast.makeText(ActivityMain.This
						.getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();			
			}

	}
	
	/**
	 * Size of the open stream, shifted by mOffsetBytes and reduced by mStartBytes; when the stream
	 * cannot be read the offset terms cancel and mFileSize is returned.
	 */
	public int getFileSize()
	{
		try {
		return (int) mFileInputStream.getChannel().size() + mOffsetBytes - mStartBytes; 
		} catch (Exception e) {
			return mFileSize + mOffsetBytes - mOffsetBytes;
			}
	}
	
  /**
   * Opens a new input stream and moves it to mStartBytes past the 44-byte header when mStartBytes
   * is not negative; on any error the stream is set to null.
   */
  public void initStream() {
	  	
		try {
			mFileInputStream = new FileInputStream(mInputFile);
			mFileSize = (int)mFileInputStream.available();

			mChunkOffset = 0;

			if (mStartBytes >= 0) {
				FileChannel fotofileChannel = mFileInputStream.getChannel();				
				while (fotofileChannel.position() != (mStartBytes + 44)) {
					fotofileChannel.position(mStartBytes + 44);
				}
			}
			
		} catch (Exception e) {
			mFileInputStream = null;
		}		
	}
	

	/**
	 * Fills buffer from the stream's current position; start_pos is used only for range checks,
	 * not to seek. Bytes past buffLen are always zeroed.
	 */
	public void readBuffer(byte[] buffer, int start_pos, int buffLen) {
		int startBufferAt = 0;
		Arrays.fill(buffer, buffLen, buffer.length, (byte) 0);		

		int lFileSize;

		if (mOffsetBytes <= 0) {
			lFileSize = (mFileSize + mOffsetBytes - mStartBytes);
		} else {
			lFileSize = (mFileSize + mOffsetBytes - mStartBytes);
			// With a positive mOffsetBytes, a range ending before it returns without reading,
			// leaving the first buffLen bytes as they were.
			if (start_pos + buffLen < mOffsetBytes)
				return;

			if (start_pos < mOffsetBytes && (start_pos + buffLen) > mOffsetBytes) {
				// A range straddling mOffsetBytes reads stream data after the lead-in: offset
				// 1000, start 800 and length 512 read 312 bytes into buffer[200..512).
				startBufferAt = mOffsetBytes - start_pos;
			} else {
				startBufferAt = 0;
			}
		}

		// A position at or past the shifted file size gives an all-zero buffer.
		if (start_pos >= lFileSize) {
			Arrays.fill(buffer, 0, buffer.length, (byte) 0);
			return;
		}

		int lToRead = buffLen - startBufferAt;

		try {
			// Read errors, including a stream that initStream left null, are ignored.
			mFileInputStream.read(buffer, startBufferAt, lToRead);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes the stream if open and clears it, so initStream must run again before the next
	 * readBuffer.
	 */
	public void closeStream() {		
		try {
			if(mFileInputStream != null)
				mFileInputStream.close();

			mFileInputStream = null;
		} catch (Exception e) {
		}
	}	
  
}
