/*
 * Turns an audio file into a WAV file in the app's samples folder and reports progress through a
 * SoundFile. decodeFile first asks ActivityMain.decodeFile to convert the input while polling
 * ActivityMain.getProgress on the main thread. On a -1 result it falls back to
 * decodeWithExtractor, which decodes with MediaExtractor and MediaCodec into a temporary WAV, and
 * passes that WAV through ActivityMain.decodeFile again before loading the result into the
 * listener's WAV file. decodeAndPlay instead decodes with MediaCodec and streams the PCM to an
 * AudioTrack and a WAV file at once, then hands the WAV path to the listener. Both MediaCodec
 * loops open the WAV with a WavSoundFile before any data and patch it with the sample rate after
 * the last byte.
 */
package com.dortalix.audiostudio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortalix.audiostudio.soundfile.Mp4SoundFile;
import com.dortalix.audiostudio.soundfile.OggSoundFile;
import com.dortalix.audiostudio.soundfile.SoundFile;
import com.dortalix.audiostudio.soundfile.WavSoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioDecoder  {
    Context context;
    int sdkVersion;

    /**
     * Receives progress as (done, total) pairs and owns the WAV SoundFile that decodeFile loads.
     * decodeAndPlay casts it to OggSoundFile or Mp4SoundFile.
     */
    SoundFile listener;

    String label;
    String inputPath;
    String outputPath;

    String displayName;
    /**
     * Set only by decodeAndPlay, from the channel count of track 0.
     */
    int channelCount;

    public AudioDecoder(String filename, String fileLabel, SoundFile progressListener) {
        inputPath = filename;
        label = fileLabel;
        context = ApplicationAudioStudio.getAppContext();
        listener = progressListener;
        sdkVersion = Build.VERSION.SDK_INT;
        displayName = ActivityMain.getDisplayName(filename);
        String samplesPath = context.getExternalFilesDir(null).getAbsolutePath() + ActivityMain.SAMPLES_FOLDER;

        String fileNameWithoutExtension = ActivityMain.getNameWithoutExtension(filename);

        // Built from the samples folder, the result of getNameWithoutExtension and ".wav";
        // decodeFile rebuilds the same path before using it.
        outputPath = samplesPath + fileNameWithoutExtension + ".wav";
    }

    /**
     * Decodes the first track whose MIME type starts with "audio/" into a WAV at outputPath. It
     * returns true only when at least one decoded byte was written, and any exception yields
     * false. Resources closed on the success path are set to null, so the finally block only
     * cleans up what an early return or an exception left open.
     */
    private boolean decodeWithExtractor(String inputPath, String outputPath) {
        android.media.MediaExtractor extractor = null;
        android.media.MediaCodec codec = null;
        FileOutputStream out = null;
        try {
            extractor = new android.media.MediaExtractor();
            extractor.setDataSource(inputPath);
            MediaFormat format = null;
            int trackIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    break;
                }
            }
            // When no track is audio, format still holds the last track's format, so trackIndex is
            // the real test; format stays null only when the file has no tracks.
            if (trackIndex == -1 || format == null) {
                return false;
            }
            extractor.selectTrack(trackIndex);

            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Stays 0 when the container gives no duration, which turns off progress reports
            // below.
            long durationUs = 0;
            if (format.containsKey("durationUs")) {
                durationUs = format.getLong("durationUs");
            }

            codec = android.media.MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            out = new FileOutputStream(outputPath);
            WavSoundFile writer = new WavSoundFile();
            writer.setChannels(channels);
            // startWriting runs before any PCM byte reaches out and updateHeader runs after the
            // last one, so the writer brackets the raw data.
            writer.startWriting(out);

            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            long totalBytes = 0;

            // Each pass feeds at most one compressed sample and drains at most one output buffer.
            // The 10000 microsecond (10 ms) timeouts let the loop alternate instead of blocking on
            // either side. The loop ends when an output buffer carries the end-of-stream flag, or
            // early if the codec hands back a null input buffer.
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null) {
                            break;
                        }
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long sampleTime = 0;
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream is queued to make the codec flush its
                        // remaining output.
                        if (sampleSize < 0) {
                            sampleSize = 0;
                            sawInputEOS = true;
                        } else {
                            sampleTime = extractor.getSampleTime();
                            if (durationUs > 0) {
                                // Progress is sample time against duration in microseconds, e.g.
                                // 1500000 of 3000000 at the halfway point.
                                listener.updateProgress(sampleTime, durationUs);
                            }
                        }
                        codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                sampleTime,
                                sawInputEOS ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0
                        );
                        // No advance after end-of-stream, and sawInputEOS stops further input
                        // dequeues.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer != null && info.size > 0) {
                        // Copies exactly info.size bytes. Output buffers of size 0, such as a bare
                        // end-of-stream buffer, write nothing but are still released below.
                        byte[] data = new byte[info.size];
                        outputBuffer.get(data);
                        ((Buffer) outputBuffer).clear();
                        out.write(data);
                        totalBytes += data.length;
                    }
                    // Every dequeued output buffer must go back to the codec, or it runs out of
                    // buffers and the loop stalls.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                } else if (outputIndex == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The codec's output format can differ from the container's. The new rate goes
                    // into the final header and the new channel count into the writer.
                    MediaFormat newFormat = codec.getOutputFormat();
                    if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        writer.setChannels(channels);
                    }
                }
            }

            // The header gets the last known sample rate, which may be the codec's rather than the
            // container's.
            writer.updateHeader(out, sampleRate);
            out.flush();
            out.close();
            // Null marks the stream as closed so finally does not close it again; codec and
            // extractor follow the same pattern.
            out = null;
            codec.stop();
            codec.release();
            codec = null;
            extractor.release();
            extractor = null;

            // An input that decodes to nothing counts as a failure, even though the file now
            // exists.
            return totalBytes > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignore) {}
            try {
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
            } catch (Exception ignore) {}
            try {
                if (extractor != null) extractor.release();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Produces the WAV at outputPath and loads it into the listener's SoundFile. A failed fallback
     * shows a message and returns without loading. Other exceptions are swallowed, so callers get
     * no signal beyond progress and that message.
     */
    public void decodeFile(){
        try {
            final String samplesPath = context.getExternalFilesDir(null).getAbsolutePath() + ActivityMain.SAMPLES_FOLDER;
            File samplesDirectory = new File(samplesPath);
            if (!samplesDirectory.exists()) {
                samplesDirectory.mkdirs();
            }
            String fileNameWithoutExtension = ActivityMain.getNameWithoutExtension(inputPath) ;
            outputPath = samplesPath + fileNameWithoutExtension + ".wav";

            File wavFile = new File(outputPath);
            // Deleting an older WAV first means the later load reads only what this run wrote.
            if (wavFile.exists()) {
                wavFile.delete();
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            // Runs on the main looper every 100 ms and turns the fraction from
            // ActivityMain.getProgress into a percentage, e.g. 0.37 becomes 37 of 100. It
            // reschedules itself until progress reaches 1.0.
            final Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    double progress = ActivityMain.getProgress();
                    listener.updateProgress((long) (progress * 100), 100);
                    if (progress < 1.0) {
                        handler.postDelayed(this, 100);
                    }
                }
            };
            handler.post(progressUpdater);
            int mainSampleRate = TrackGroup.getInstance().getMainSampleRate();
            int selectedTrack = TrackGroup.getInstance().getSelectedTrack();
            // A result of -1 signals failure. The track index and the target sample rate come from
            // TrackGroup, and polling stops right after the call returns, whatever its result.
            int result = ActivityMain.decodeFile(selectedTrack,inputPath, outputPath, mainSampleRate);
            handler.removeCallbacks(progressUpdater);
            if (result == -1) {
                // The fallback writes next to the final file with a .tmp suffix, then converts
                // that WAV to outputPath with the same native call. The temp file is deleted
                // whether or not the second pass succeeds.
                String tempOutput = outputPath + ".tmp";
                if (decodeWithExtractor(inputPath, tempOutput)) {
                    int fallbackResult = ActivityMain.decodeFile(selectedTrack, tempOutput, outputPath, mainSampleRate);
                    new File(tempOutput).delete();
                    if (fallbackResult == -1) {
                        try {
                            ActivityMain.instance.showMessage("Decoder Error. File is not supported!");
                        } catch (Exception e) {}
                        return;
                    }
                } else {
                    new File(tempOutput).delete();
                    try {
                        ActivityMain.instance.showMessage("Decoder Error. File is not supported!");
                    } catch (Exception e) {}
                    return;
                }
            }
            // createWavFile runs only when the listener has no file yet; the getter is then read
            // again so wfile refers to the object just created.
            SoundFile wfile = listener.getWavFile();
            if(wfile == null){
                listener.createWavFile();
            }
            wfile = listener.getWavFile();

            wfile.load(new File(outputPath));
            // Final 100-of-100 report, sent only after the load succeeds.
            listener.updateProgress(100, 100);
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes track 0, plays each decoded chunk through an AudioTrack and writes the same bytes to
     * a WAV named after the full input file name, e.g. clip.ogg becomes clip.ogg.wav in the
     * samples folder. On success it stores that path on the listener and calls onDecodeComplete.
     * Only IOException is caught; it releases resources and shows an error message.
     */
    public void decodeAndPlay(){
        FileOutputStream o = null;
        android.media.MediaExtractor extractor = null;
        android.media.MediaCodec codec = null;
        AudioTrack track = null;
        try {
            String name = new File(inputPath).getName();

            final String samplesPath = context.getExternalFilesDir(null).getAbsolutePath() + ActivityMain.SAMPLES_FOLDER;
            File samplesDirectory = new File(samplesPath);
            if (!samplesDirectory.exists()) {
                samplesDirectory.mkdirs();
            }
            String wavPath = samplesPath + name + ".wav";

            File wavFile = new File(wavPath);
            if (wavFile.exists()) {
                wavFile.delete();
            }

            o = new FileOutputStream(wavPath);

            String mime = "";
            int sampleRate = 0;
            int channels = 0;
            long presentationTimeUs = 0;
            long duration = 0;

            extractor = new android.media.MediaExtractor();
            extractor.setDataSource(inputPath);
            // Track 0 is taken as the audio track, and its format is expected to supply the MIME
            // type, channel count, durationUs and sample rate.
            MediaFormat format = extractor.getTrackFormat(0);
            mime = format.getString(MediaFormat.KEY_MIME);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            channelCount = channels;
            duration = format.getLong("durationUs");

            WavSoundFile writer = new WavSoundFile();
            writer.setChannels(channels);
            writer.startWriting(o);

            codec = android.media.MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            sampleRate  = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // Two channels select stereo output, and any other count plays as mono. Both use
            // 16-bit PCM with the minimum buffer size for the track's sample rate.
            if(channels == 2)
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            else
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            // Playback starts before any data arrives; in MODE_STREAM each later write feeds the
            // track as decoding proceeds.
            track.play();

            // elapsedUs sums the deltas between successive sample times starting from 0, so it
            // always equals the latest sample time. For example, times 0, 23220 and 46440 give a
            // sum of 46440.
            long previousTimeUs = 0;
            long elapsedUs = 0;

            extractor.selectTrack(0);

            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {

                        ByteBuffer buffer = codec.getInputBuffer(inputIndex);

                        if(buffer == null)
                        {
                            return;
                        }
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            sampleSize = 0;
                            sawInputEOS = true;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                            elapsedUs += presentationTimeUs - previousTimeUs;

                            // Reports elapsed microseconds against durationUs, e.g. 2000000 of
                            // 8000000 for a quarter of the track.
                            listener.updateProgress(elapsedUs, duration);
                            previousTimeUs = presentationTimeUs;
                        }
                        // The end-of-stream buffer carries no data and a time of 0.
                        codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                sawInputEOS ? 0 : presentationTimeUs,
                                sawInputEOS ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0
                        );
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outputIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                    if(buffer == null)
                    {
                        return;
                    }
                    byte[] data = new byte[info.size];
                    buffer.get(data);
                    ((Buffer) buffer).clear();
                    // Each non-empty chunk goes to the speaker and to the file in the same order,
                    // so the WAV holds exactly what was played.
                    if (data.length > 0) {
                        track.write(data, 0, data.length);
                        o.write(data);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                } else if (outputIndex == android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = codec.getOutputFormat();
                }
            }
            listener.updateProgress(100, 100);

            // The header takes the sample rate from the container format, which is also the rate
            // the AudioTrack was built with.
            writer.updateHeader(o, sampleRate);

            track.flush();
            track.release();
            o.flush();
            o.close();
            codec.stop();
            codec.release();
            extractor.release();

            // The listener type is picked by a substring test on the whole path. A path containing
            // ".ogg" requires an OggSoundFile listener and one containing ".mp4" an Mp4SoundFile.
            // Other paths skip setWavPath but still get onDecodeComplete.
            if(inputPath.contains(".ogg")){
                ((OggSoundFile)listener).setWavPath(wavPath);
            }
            else if(inputPath.contains(".mp4")){
                ((Mp4SoundFile)listener).setWavPath(wavPath);
            }
            listener.updateProgress(100, 100);
            listener.onDecodeComplete();

        } catch (IOException ex) {
            // Cleanup for I/O failures only; the codec is released here without a stop call.
            try {
                if (o != null) o.close();
            } catch (IOException e) {}
            if (track != null) track.release();
            if (codec != null) codec.release();
            if (extractor != null) extractor.release();
            try {
                ActivityMain.instance.showMessage("Decoder Error. File is not supported!");
            } catch (Exception e) {}
        }
    }
}
