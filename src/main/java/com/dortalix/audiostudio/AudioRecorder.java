/*
 * Records microphone audio either as raw PCM that it writes into a WAV file through AudioRecord,
 * or as AMR-NB in a 3GP file through MediaRecorder. A RecorderState field drives the sequence:
 * construction or reset gives INITIALIZING, setOutputFile then prepare give READY, start polls
 * every 10 ms on a background executor until recording may begin and then sets RECORDING, and stop
 * gives STOPPED. On the raw path, an AudioRecord periodic callback reads each buffer, appends it
 * to the file, counts its bytes and tracks the peak sample; stop then patches the header sizes.
 * Calls made in the wrong state set ERROR.
 */
package com.dortalix.audiostudio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecorder {

    /**
     * Tried in this order by create's raw path, so the highest rate that yields an initialized
     * AudioRecord is used.
     */
    private static final int[] SAMPLE_RATES = {48000, 44100, 22050, 11025, 8000};

    // true once leading frames are no longer skipped
    boolean silenced = false;
    /**
     * Set by start; when true, the capture callback skips leading frames and tryStartRecording
     * waits for track playback to begin before recording.
     */
    boolean monitoring;

    /**
     * With recordMedia true the MediaRecorder branch ignores the rate and channel arguments. A
     * null recordMedia throws on unboxing. If no rate initializes, the last attempt is returned,
     * so callers must check getState.
     */
    public static AudioRecorder create(Boolean recordMedia) {
        AudioRecorder recorder = null;
        boolean audioRecorderInit = false;
        if(recordMedia) {
            recorder = new AudioRecorder(false, MediaRecorder.AudioSource.VOICE_PERFORMANCE, SAMPLE_RATES[3],
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        else {
            // try sample rates from highest to lowest until one initializes
            for(int i = 0; i < SAMPLE_RATES.length; i++) {
                // The constructor sets INITIALIZING only after AudioRecord reports
                // STATE_INITIALIZED; a failed attempt has ERROR and the loop moves on to the next
                // lower rate.
                recorder = new AudioRecorder(true, MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATES[i],
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecorderInit = recorder.getState() == AudioRecorder.RecorderState.INITIALIZING;
                if(audioRecorderInit) break;
            }
        }
        return recorder;
    }
    public enum RecorderState {
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }

    private boolean useAudioRecord;
    private int audioSource;
    private int audioEncoding;
    private int sampleRate;		// 44100 Hz, 48000
    private short channels;		// 1 - mono, 2 - stereo
    private short bitsPerSample; // number of bits per sample: 8 or 16
    /**
     * Frames per callback period: 120 ms of audio, or half the buffer when the platform minimum
     * forces a bigger buffer.
     */
    private int framesPerBuffer;
    /**
     * Allocated by prepare to hold exactly framesPerBuffer frames, so each callback read drains
     * one period.
     */
    private byte[] frameBuffer;
    private RandomAccessFile wavFile;
    private RecorderState state;
    private AudioRecord audioRecord = null;
    private MediaRecorder mediaRecorder = null;
    /**
     * Highest sample value seen by the callback since getMaxAmplitude last read and cleared it.
     */
    private int peakAmplitude = 0;
    private String outputFile = null;
    /**
     * PCM bytes written after the 44-byte header; stop writes it into the two size fields.
     */
    private int dataBytes;
    /**
     * Capacity given to AudioRecord, sized for two callback periods.
     */
    private int bufferSize;
    private AudioRecord.OnRecordPositionUpdateListener positionListener;
    Handler handler = new Handler(Looper.getMainLooper());

    public AudioRecorder(boolean recordRAW, int audioSource, int sampleRate, int channelConfig, int encodingBits) {
        try {
            this.useAudioRecord = recordRAW;
            if(this.useAudioRecord) {
                if (encodingBits == AudioFormat.ENCODING_PCM_16BIT)
                    this.bitsPerSample = 16;
                else
                    this.bitsPerSample = 8;

                if (channelConfig == AudioFormat.CHANNEL_IN_MONO)
                    this.channels = 1;
                else
                    this.channels = 2;

                this.audioSource = audioSource;
                this.sampleRate = sampleRate;
                this.audioEncoding = encodingBits;
                // For example 44100 * 120 / 1000 = 5292 frames, and at 16-bit stereo the next line
                // gives 5292 * 2 * 16 * 2 / 8 = 42336 bytes, room for two periods.
                this.framesPerBuffer = sampleRate * 120 / 1000;	// 120 ms
                this.bufferSize = framesPerBuffer * 2 * bitsPerSample * channels / 8;
                // When the platform minimum is larger, the buffer takes that size and the period
                // is recomputed as half of it in frames, keeping two periods per buffer.
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, encodingBits)) {
                    // Check to make sure buffer size is not smaller than the smallest allowed one
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encodingBits);
                    // Set frame period accordingly
                    framesPerBuffer = bufferSize / (bitsPerSample * 2 * channels / 8);
                }
                // Without RECORD_AUDIO permission no AudioRecord is made and the constructor
                // returns before state is assigned, so getState gives null.
                if (ContextCompat.checkSelfPermission(ActivityMain.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, encodingBits, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new Exception("AudioRecord initialization failed");
                }
                // Runs once per notification period while the recorder runs; this is where
                // captured audio reaches the file.
                positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
                    public void onPeriodicNotification(AudioRecord recorder) {
                        audioRecord.read(frameBuffer, 0, frameBuffer.length); // Fill buffer
                        boolean silent;
                        if(!silenced) {
                            int i = 0;
                            // Counts leading zero bytes; i reaches the length only when the whole
                            // buffer is zero.
                            for (i = 0; i < frameBuffer.length && frameBuffer[i] == 0; i++) ;
                            // While monitoring, a frame is skipped if it is all zero or no track
                            // is playing; the first kept frame sets silenced, so later frames are
                            // written without this check. Without monitoring the first frame sets
                            // silenced at once.
                            silent = (i >= frameBuffer.length) || !(TrackGroup.getInstance() != null && TrackGroup.getInstance().isPlaying());
                            silent = silent & monitoring;
                            if(silent)
                            {
                                silenced = false;
                                return;
                            }
                            silenced = true;
                        }
                        try {
                            // Appended right after the header or the previous buffer; a failed
                            // write is dropped and not counted in dataBytes.
                            wavFile.write(frameBuffer);
                            dataBytes += frameBuffer.length;
                            if (bitsPerSample == 16) {
                                for (int i = 0; i < frameBuffer.length / 2; i++) {
                                    // Only samples above the current peak replace it, so negative
                                    // sample values never raise it.
                                    short curSample = toSample(frameBuffer[i * 2], frameBuffer[i * 2 + 1]);
                                    if (curSample > peakAmplitude) {
                                        peakAmplitude = curSample;
                                    }
                                }
                            } else { // 8 bit
                                for (int i = 0; i < frameBuffer.length; i++) {
                                    if (frameBuffer[i] > peakAmplitude) {
                                        peakAmplitude = frameBuffer[i];
                                    }
                                }
                            }
                        } catch (IOException e) {
                        }
                    }

                    public void onMarkerReached(AudioRecord recorder) {
                        // NOT USED
                    }
                };
                audioRecord.setRecordPositionUpdateListener(positionListener);
                // The period equals framesPerBuffer, matching frameBuffer's size, so the callback
                // fires once for each buffer's worth of captured frames.
                audioRecord.setPositionNotificationPeriod(framesPerBuffer);
            }
            else {
                // MediaRecorder needs source, then output format, then encoder in this order; the
                // output file follows in setOutputFile, before prepare.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            this.peakAmplitude = 0;
            this.outputFile = null;
            this.state = RecorderState.INITIALIZING;
        } catch (Exception e) {
            this.state = RecorderState.ERROR;
        }
    }

    private short toSample(byte b1, byte b2) {
        // The low byte is masked so its sign does not fill the upper bits, and the high byte
        // supplies the sign. For example bytes 0x10 and 0x01 give 0x0110 = 272, and 0x00 and 0x80
        // give -32768.
        return (short)((b1 & 0xFF) | (b2 << 8));
    }

    /**
     * Runs on start's executor every 10 ms and shuts that executor down once recording begins or
     * the state has left READY.
     */
    private void tryStartRecording(boolean monitoring, ScheduledExecutorService executor) {
        // Stopped or released while waiting: nothing is left to start.
        if (this.state != RecorderState.READY) {
            executor.shutdown();
            return;
        }
        // With monitoring off, recording starts on the first attempt. With monitoring on, it waits
        // until a track group exists, is playing and the playback position is above zero.
        boolean tryStart = TrackGroup.getInstance() == null || !TrackGroup.getInstance().isPlaying() || ActivityMain.getPlaybackPosition() <= 0.0;
        tryStart = !(tryStart & monitoring);
        if(tryStart) {
            executor.shutdown();
            if (this.useAudioRecord) {
                try {
                    // The byte count starts fresh so stop writes sizes for this take only.
                    this.dataBytes = 0;
                    this.audioRecord.startRecording();
                    this.audioRecord.read(frameBuffer, 0, frameBuffer.length); // read initial buffer of old recordings
                }
                catch(Exception e) {
                    ActivityMain.instance.showMessage("AudioRecorder v1 is not supported. Please select AudioRecorder v2.");
                }
            }
            else {
                this.mediaRecorder.start();
            }
            this.state = RecorderState.RECORDING;
        }
    }

    /**
     * Raw mode returns the largest sample since the previous call and clears it, so polling gives
     * a per-interval peak; MediaRecorder reports its own maximum, or 0 when it is not in a state
     * to do so. Outside RECORDING the result is 0.
     */
    public int getMaxAmplitude() {
        if (this.state == RecorderState.RECORDING) {
            if(this.useAudioRecord) {
                int peak = this.peakAmplitude;
                this.peakAmplitude = 0;
                return peak;
            }
            else {
                try {
                    return this.mediaRecorder.getMaxAmplitude();
                }
                catch(IllegalStateException e) {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public RecorderState getState() {
        return this.state;
    }

    public void prepare() {
        try {
            if (this.state == RecorderState.INITIALIZING) {
                if(this.useAudioRecord) {
                    // Raw mode needs a working AudioRecord and an output path from setOutputFile;
                    // without either, state becomes ERROR.
                    if ((this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) & (this.outputFile != null)) {
                        // write file header
                        this.wavFile = new RandomAccessFile(this.outputFile, "rw");

                        this.wavFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
                        // The WAV header is 44 bytes; Java writes big-endian, so every multi-byte
                        // number is byte-reversed to the little-endian order WAV uses, while the
                        // tag strings are written as plain bytes.
                        this.wavFile.writeBytes("RIFF");
                        // This RIFF size at offset 4 and the data size at offset 40 stay zero
                        // until stop patches them.
                        this.wavFile.writeInt(0); // Final file size not known yet, write 0
                        this.wavFile.writeBytes("WAVE");
                        this.wavFile.writeBytes("fmt ");
                        this.wavFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
                        this.wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
                        this.wavFile.writeShort(Short.reverseBytes(this.channels)); // Number of channels, 1 for mono, 2 for stereo
                        this.wavFile.writeInt(Integer.reverseBytes(this.sampleRate)); // Sample rate
                        // For 44100 Hz, 16-bit stereo: 44100 * 16 * 2 / 8 = 176400 bytes per
                        // second.
                        this.wavFile.writeInt(Integer.reverseBytes(this.sampleRate * this.bitsPerSample * this.channels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
                        this.wavFile.writeShort(Short.reverseBytes((short) (this.channels * this.bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
                        this.wavFile.writeShort(Short.reverseBytes(this.bitsPerSample)); // Bits per sample
                        this.wavFile.writeBytes("data");
                        this.wavFile.writeInt(0); // Data chunk size not known yet, write 0
                        // One period's frames: 5292 * 16 / 8 * 2 = 21168 bytes, half of the
                        // AudioRecord buffer.
                        this.frameBuffer = new byte[this.framesPerBuffer * this.bitsPerSample / 8 * this.channels];
                        this.state = RecorderState.READY;
                    } else {
                        this.state = RecorderState.ERROR;
                    }
                }
                else {
                    this.mediaRecorder.prepare();
                    this.state = RecorderState.READY;
                }
            } else {
                // Preparing from any state but INITIALIZING frees the native recorder and leaves
                // ERROR.
                release();
                this.state = RecorderState.ERROR;
            }
        } catch (Exception e) {
            this.state = RecorderState.ERROR;
        }
    }

    /**
     * A running recording is finalized by stop. A prepared, unrecorded WAV file is deleted and the
     * state is STOPPED. The native recorder is released either way, so reset is needed before reuse.
     */
    public void release() {
        if (this.state == RecorderState.RECORDING) {
            stop();
        } else {
            // A prepared file with nothing recorded holds only a header, so it is closed and
            // deleted.
            if (this.state == RecorderState.READY & this.useAudioRecord) {
                try {
                    this.wavFile.close();
                } catch (IOException e) {
                }
                (new File(this.outputFile)).delete(); // Remove prepared file
            }
            if (this.state == RecorderState.READY) {
                this.state = RecorderState.STOPPED; // a start still waiting for playback ends
            }
        }

        if(this.useAudioRecord) {
            if (this.audioRecord != null) {
                this.audioRecord.release();
            }
        }
        else {
            if(this.mediaRecorder != null) {
                this.mediaRecorder.release();
            }
        }
    }

    public void reset() {
        try {
            // An object in ERROR is left unchanged; otherwise the old recorder is released and a
            // new one is built from the stored source, rate, encoding and buffer size.
            if (this.state != RecorderState.ERROR) {
                release();
                this.outputFile = null; // Reset file path
                this.peakAmplitude = 0; // Reset amplitude
                if(this.useAudioRecord) {
                    // Without permission, reset returns after release, leaving the state as
                    // release left it.
                    if (ContextCompat.checkSelfPermission(ActivityMain.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    this.audioRecord = new AudioRecord(this.audioSource, this.sampleRate, this.channels + 1, this.audioEncoding, this.bufferSize);
                    audioRecord.getChannelCount();
                    // The same listener is attached again; it reaches the recorder through the
                    // audioRecord field, which now points at the new instance.
                    audioRecord.setRecordPositionUpdateListener(positionListener);
                    audioRecord.setPositionNotificationPeriod(framesPerBuffer);
                }
                else {
                    mediaRecorder = new MediaRecorder();
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                this.state = RecorderState.INITIALIZING;
            }
        } catch (Exception e) {
            this.state = RecorderState.ERROR;
        }
    }

    public void setOutputFile(String outputFile) {
        try {
            // Ignored outside INITIALIZING; MediaRecorder also needs the path here, before
            // prepare.
            if (this.state == RecorderState.INITIALIZING) {
                this.outputFile = outputFile;
                if(!this.useAudioRecord)
                    this.mediaRecorder.setOutputFile(outputFile);
            }
        } catch (Exception e) {
            this.state = RecorderState.ERROR;
        }
    }

    public void start(boolean monitoring) {
        // Stored before the state check, so the capture callback sees the current mode.
        this.monitoring = monitoring;
        if (this.state == RecorderState.READY) {
            this.silenced = false;
            // A new one-thread executor for each start: the first attempt runs at once and each
            // further one 10 ms after the previous ends, until tryStartRecording shuts it down.
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            executor.scheduleWithFixedDelay(() -> tryStartRecording(monitoring, executor), 0L, 10L, TimeUnit.MILLISECONDS);
        } else {
            this.state = RecorderState.ERROR;
        }
    }

    public void stop() {
        if (this.state == RecorderState.RECORDING) {
    	    if(this.useAudioRecord) {
                this.audioRecord.stop(); // Stop recording

                try {
                    // The RIFF size is the file length minus 8, that is dataBytes + 44 - 8; for
                    // 21168 data bytes it is 21204.
                    this.wavFile.seek(4); // Write size to RIFF header
                    this.wavFile.writeInt(Integer.reverseBytes(this.dataBytes + 36));

                    this.wavFile.seek(40); // Write size to Subchunk2Size field
                    this.wavFile.writeInt(Integer.reverseBytes(this.dataBytes));

                    this.wavFile.close();

                } catch (IOException e) {
                    this.state = RecorderState.ERROR;
                }
            }
            else {
                try {
                    this.mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // No audio was captured yet, so there is no recording.
                    this.state = RecorderState.ERROR;
                    return;
                }
            }
            this.state = RecorderState.STOPPED;
        } else {
            this.state = RecorderState.ERROR;
        }
    }

}
