/*
 * Holds every track's 16-bit stereo samples in a static map keyed by track id, guarded by one
 * lock. A single render thread plays the mix: it starts with the first play command and exits when
 * no track plays or the latest playing track ends. The same render step, through each track's
 * effects, also writes offline mixes to WAV. Alongside playback it converts files: MP3, Ogg Vorbis
 * and WAV inputs are decoded, made stereo and resampled to the project rate, and WAV files are
 * encoded to MP3. Decode, mix and encode publish progress through volatile fields that other
 * threads poll.
 */
package com.dortalix.audiostudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dortalix.audiostudio.soundfile.WavSoundFile;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio engine behind ActivityMain's static audio calls: a table of tracks (16-bit stereo
 * samples at the project rate, timeline offset, gains, mute, transport state) and one render
 * thread that writes the mix of the playing tracks to an AudioTrack. Times are milliseconds on
 * the timeline; a track's own position is the timeline position plus its offset.
 */
final class AudioEngine {

    /** One engine slot. */
    static final class Track {
        /**
         * Interleaved left/right samples; null means no file, and such a track is skipped by
         * render and refuses to play.
         */
        short[] samples;
        /**
         * Stereo frames, i.e. samples.length / 2.
         */
        int frames;
        /**
         * Added to the timeline position to give the track's own position.
         */
        int offsetMs;
        /**
         * Per-channel gains, set by setVolume.
         */
        float left = 1.0f, right = 1.0f;
        boolean muted;
        PlaybackState state = PlaybackState.STOPPED;
        final TrackEffects fx = new TrackEffects();

        /** The length on the timeline, at the track's tempo. */
        double lengthMs(int rate) {
            // Divides by the tempo factor; for example, 88200 frames at 44100 Hz and tempo 2 give
            // 1000 ms.
            return frames * 1000.0 / rate / fx.tempo();
        }
    }

    /** 16-bit samples of a WAV file, interleaved as in the file. */
    static final class Wav {
        /**
         * Channel count and rate as read from the file or decoder; samples holds channels values
         * per frame.
         */
        int channels, rate;
        short[] samples;

        int frames() {
            // Integer division drops a trailing partial frame.
            return samples.length / channels;
        }
    }

    /**
     * Frames per step for playback, mixing and encoding; one step of 16-bit stereo is 4096 PCM
     * bytes.
     */
    private static final int CHUNK_FRAMES = 1024;
    /**
     * How far, in ms, the render thread may run ahead of the wall clock before it sleeps.
     */
    private static final int LEAD_MS = 200;
    /**
     * Guards tracks, the track states, renderThread and the mix scope; positionMs is volatile and
     * also written outside it.
     */
    private static final Object lock = new Object();
    private static final Map<Integer, Track> tracks = new HashMap<>();
    /**
     * Timeline position in ms, read without the lock by getPlaybackPosition.
     */
    private static volatile double positionMs;
    private static volatile double decodeProgress, mixProgress, encodeProgress;
    /**
     * -1 makes mix() render all tracks.
     */
    private static int mixTrack = -1;
    /**
     * A mixToMs below 0 means up to the end of the latest track.
     */
    private static double mixFromMs = 0, mixToMs = -1;
    /**
     * These are the values used if encodeFile runs before initEncoder; encodeMode is an index into
     * MPEGMode.values().
     */
    private static int encodeKbps = 128, encodeMode = 1, encodeQuality = 5;
    /**
     * Set by the render loop at the end of playback and cleared by takeEndReached or a new play
     * command.
     */
    private static volatile boolean endReached;
    /**
     * Non-null while the loop runs; the loop nulls it under the lock as it exits, so the next play
     * starts a new thread.
     */
    private static Thread renderThread;

    private AudioEngine() {
    }

    /** A new project: no tracks, the timeline at 0. */
    static void reset() {
        // The render thread is not stopped here; with no tracks left anyPlaying is false, so the
        // loop exits on its next pass.
        synchronized (lock) {
            tracks.clear();
            positionMs = 0;
        }
    }

    static int rate() {
        TrackGroup group = TrackGroup.getInstance();
        // Uses the project rate when TrackGroup has a positive one, otherwise 44100 Hz.
        return group != null && group.getMainSampleRate() > 0 ? group.getMainSampleRate() : 44100;
    }

    private static Track slot(int id) {
        // Creates an empty slot on first use, so any setter called with a new id registers a
        // track; callers hold the lock.
        Track t = tracks.get(id);
        if (t == null) {
            t = new Track();
            tracks.put(id, t);
        }
        return t;
    }

    static void openTrack(int id, String path) {
        Wav wav = null;
        try {
            // Reading and stereo conversion run outside the lock, so a long read does not stall
            // the render thread. The file is not resampled; render treats its frames as being at
            // rate(), which is the rate decodeFile writes. A failed read leaves the slot without
            // samples.
            wav = path == null ? null : stereo(readWav(new File(path)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (lock) {
            Track t = slot(id);
            t.samples = wav == null ? null : wav.samples;
            t.frames = wav == null ? 0 : wav.frames();
            // Loading a file always leaves the track stopped.
            t.state = PlaybackState.STOPPED;
        }
    }

    static void setTrackTimeOffset(int id, int offsetMs) {
        synchronized (lock) {
            slot(id).offsetMs = offsetMs;
        }
    }

    static void setVolume(int id, float left, float right) {
        // Negative ids are ignored here, and only here.
        if (id < 0) return;
        synchronized (lock) {
            Track t = slot(id);
            t.left = left;
            t.right = right;
        }
    }

    static void setTrackMuted(int id, boolean muted) {
        synchronized (lock) {
            slot(id).muted = muted;
        }
    }

    static boolean isMuted(int id) {
        synchronized (lock) {
            return slot(id).muted;
        }
    }

    /** Sets one effect parameter of the track (effect 1..20 in EffectType order). */
    static void setEffect(int id, int effectId, float value) {
        // Effect ids outside 1..FX_SETTINGS.length are ignored.
        if (effectId < 1 || effectId > ActivityMain.FX_SETTINGS.length) return;
        synchronized (lock) {
            slot(id).fx.set(effectId, value);
        }
    }

    static double getDuration(int id) {
        synchronized (lock) {
            Track t = tracks.get(id);
            // Length at the project rate, ignoring tempo unlike Track.lengthMs; for example,
            // 441000 frames give 10000 ms at 44100 Hz. An unknown id gives 0 and creates no slot.
            return t == null ? 0 : t.frames * 1000.0 / rate();
        }
    }

    /** 1 plays or resumes, 2 pauses, 0 stops the track. */
    static void onPlayPauseStop(int id, int command) {
        synchronized (lock) {
            // Any command, even stop, creates a slot for an unknown id.
            Track t = slot(id);
            if (command == 1) {
                // A track without samples cannot start; the method returns before the state
                // changes.
                if (t.samples == null) return;
                t.state = PlaybackState.PLAYING;
                // Clears an end flag left over from an earlier run.
                endReached = false;
                // At most one render thread exists, because it is checked and created under the
                // same lock the loop uses to clear it.
                if (renderThread == null) {
                    renderThread = new Thread(AudioEngine::renderLoop, "AudioEngine");
                    renderThread.start();
                }
            } else {
                // Any command other than 1 or 2 stops the track.
                t.state = command == 2 ? PlaybackState.PAUSED : PlaybackState.STOPPED;
            }
        }
    }

    static boolean isPlaying() {
        synchronized (lock) {
            // False once the thread has exited, whatever the track states say.
            return renderThread != null && anyPlaying();
        }
    }

    static boolean isTrackPlaying(int id) {
        synchronized (lock) {
            Track t = tracks.get(id);
            return renderThread != null && t != null && t.state == PlaybackState.PLAYING;
        }
    }

    /** True once, after playback stopped by itself at the end of every playing track. */
    static boolean takeEndReached() {
        // Read and then cleared, so a second call returns false until the loop reaches the end
        // again.
        boolean end = endReached;
        endReached = false;
        return end;
    }

    static double getPlaybackPosition() {
        return positionMs;
    }

    static void setPlaybackPos(double ms) {
        // Clamps to 0; for example, setPlaybackDiff(-500) at 300 ms moves to 0.
        positionMs = Math.max(0, ms);
    }

    static void setPlaybackDiff(double deltaMs) {
        setPlaybackPos(positionMs + deltaMs);
    }

    /** Seeks the timeline to where the track's own position is ms. */
    static void seek2Position(int id, double ms) {
        synchronized (lock) {
            // Timeline position equals track position minus offset; with offset 2000 and ms 5000
            // the timeline moves to 3000.
            setPlaybackPos(ms - slot(id).offsetMs);
        }
    }

    private static boolean anyPlaying() {
        // Callers hold the lock.
        for (Track t : tracks.values())
            if (t.state == PlaybackState.PLAYING) return true;
        return false;
    }

    /** Adds frames of the chosen tracks (trackId -1: all) from timeline position startMs into out (stereo), through their effects. */
    private static void render(double startMs, int frames, float[] out, boolean playingOnly, int trackId) {
        int rate = rate();
        for (Map.Entry<Integer, Track> e : tracks.entrySet()) {
            Track t = e.getValue();
            // Skips tracks with no samples, muted tracks, tracks not playing when playingOnly is
            // set, and tracks other than the chosen one.
            if (t.samples == null || t.muted || (playingOnly && t.state != PlaybackState.PLAYING)
                    || (trackId != -1 && trackId != e.getKey())) continue;
            // Converts the start to the track's own frame; for example, start 1000 ms with offset
            // 500 at 44100 Hz gives frame 66150.
            t.fx.render(t, Math.round((startMs + t.offsetMs) * rate / 1000.0), frames, out, rate);
        }
    }

    /** The end of the latest playing track on the timeline. */
    private static double playingEndMs() {
        double end = 0;
        for (Track t : tracks.values())
            if (t.state == PlaybackState.PLAYING && t.samples != null)
                end = Math.max(end, t.lengthMs(rate()) - t.offsetMs);
        return end;
    }

    private static void renderLoop() {
        // The rate is read once per thread; a later change does not affect the open AudioTrack.
        int rate = rate();
        int minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack out = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_FRAMES * 4), AudioTrack.MODE_STREAM);
        out.play();
        // mix holds two floats per frame and pcm holds four bytes per frame.
        float[] mix = new float[CHUNK_FRAMES * 2];
        byte[] pcm = new byte[CHUNK_FRAMES * 4];
        long startNanos = System.nanoTime();
        double renderedMs = 0;
        while (true) {
            synchronized (lock) {
                // Exits when every track is stopped or paused.
                if (!anyPlaying()) {
                    renderThread = null;
                    break;
                }
                // Reaching the end stops every track, rewinds to 0 and raises endReached.
                if (positionMs >= playingEndMs()) {
                    for (Track t : tracks.values()) t.state = PlaybackState.STOPPED;
                    positionMs = 0;
                    endReached = true;
                    renderThread = null;
                    break;
                }
                // Cleared on each pass because render adds into the buffer.
                java.util.Arrays.fill(mix, 0);
                render(positionMs, CHUNK_FRAMES, mix, true, -1);
                // Advances by one chunk, about 23.2 ms at 44100 Hz.
                positionMs += CHUNK_FRAMES * 1000.0 / rate;
            }
            // Conversion and the write to the sink run outside the lock, so a blocking write does
            // not hold up the other callers.
            toPcm(mix, pcm, CHUNK_FRAMES * 2);
            out.write(pcm, 0, pcm.length);
            // A sink that does not block is paced by the clock, so the position keeps real time.
            renderedMs += CHUNK_FRAMES * 1000.0 / rate;
            // The lead is audio produced minus wall time elapsed; for example, 1000 ms rendered
            // after 700 ms of real time is 300 ms ahead, so the thread sleeps 100 ms and keeps a
            // 200 ms lead.
            long aheadMs = (long) renderedMs - (System.nanoTime() - startNanos) / 1000000;
            if (aheadMs > LEAD_MS) {
                try {
                    Thread.sleep(aheadMs - LEAD_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        out.stop();
        out.release();
    }

    /** Clips the mix to 16-bit little-endian samples. */
    private static void toPcm(float[] mix, byte[] pcm, int n) {
        for (int i = 0; i < n; i++) {
            // Rounds and clamps; for example, 40000.4 becomes 32767 and -1.6 becomes -2.
            int v = Math.max(-32768, Math.min(32767, Math.round(mix[i])));
            // Low byte first, for little-endian PCM.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
    }

    /** What the next mix renders: one track or all (-1), over [fromMs, toMs) of the timeline (toMs -1: to the end). */
    static void setMixScope(int trackId, double fromMs, double toMs) {
        synchronized (lock) {
            mixTrack = trackId;
            mixFromMs = fromMs;
            mixToMs = toMs;
        }
    }

    static double getMixProgress() {
        return mixProgress;
    }

    /** Renders the tracks in the mix scope, with their offsets, volumes and mute, into a WAV file. */
    static void mix(String outPath) {
        mixProgress = 0;
        int rate = rate();
        double fromMs, toMs;
        synchronized (lock) {
            double end = 0;
            // The end is the latest end among the selected tracks, each at its own tempo; toMs is
            // that end or the requested end, whichever comes first.
            for (Map.Entry<Integer, Track> e : tracks.entrySet())
                if (e.getValue().samples != null && (mixTrack == -1 || mixTrack == e.getKey()))
                    end = Math.max(end, e.getValue().lengthMs(rate) - e.getValue().offsetMs);
            fromMs = Math.max(0, mixFromMs);
            toMs = mixToMs < 0 ? end : Math.min(mixToMs, end);
        }
        // Frame count of the range; for example, 0 to 2000 ms at 44100 Hz gives 88200 frames. A
        // negative range gives 0, and only the header is written.
        long total = Math.max(0, Math.round((toMs - fromMs) * rate / 1000.0));
        File file = new File(outPath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        float[] mix = new float[CHUNK_FRAMES * 2];
        byte[] pcm = new byte[CHUNK_FRAMES * 4];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The header is written first, with the length already known: total*4 data bytes plus
            // 36, the RIFF size of a plain 44-byte header, and 4 bytes per frame as the byte rate.
            out.write(WavSoundFile.waveHeader(2, total * 4 + 36, rate, 4L * rate));
            for (long done = 0; done < total; done += CHUNK_FRAMES) {
                // The last chunk may be shorter than CHUNK_FRAMES.
                int n = (int) Math.min(CHUNK_FRAMES, total - done);
                java.util.Arrays.fill(mix, 0);
                // The lock is taken per chunk, so playback and setters can interleave with a long
                // mix.
                synchronized (lock) {
                    // playingOnly is false, so paused and stopped tracks are mixed too, while
                    // muted ones are still skipped.
                    render(fromMs + done * 1000.0 / rate, n, mix, false, mixTrack);
                }
                toPcm(mix, pcm, n * 2);
                out.write(pcm, 0, n * 4);
                mixProgress = (double) done / total;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set to 1 even when writing failed, so pollers stop waiting; the failure only shows in
        // the log.
        mixProgress = 1;
    }

    static void initEncoder(int channels, int sampleRate, int kbps, int mode, int quality) {
        // channels and sampleRate are not kept; encodeFile takes both from the WAV itself.
        encodeKbps = kbps;
        encodeMode = mode;
        encodeQuality = quality;
    }

    static double getEncodeProgress() {
        return encodeProgress;
    }

    /** Encodes a WAV file to MP3 at the bitrate, channel mode and quality that initEncoder set. */
    static int encodeFile(String wavPath, String mp3Path) {
        encodeProgress = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3Path))) {
            Wav wav = stereo(readWav(new File(wavPath)));
            Lame lame = newLame();
            LameGlobalFlags flags = lame.lame_init();
            flags.num_channels = 2;
            flags.in_samplerate = wav.rate;
            flags.out_samplerate = wav.rate;
            // The channel mode is chosen by its ordinal in MPEGMode.
            flags.mode = MPEGMode.values()[encodeMode];
            // Constant bitrate, no VBR header and no automatic ID3 tag.
            flags.VBR = VbrMode.vbr_off;
            flags.brate = encodeKbps;
            flags.quality = encodeQuality;
            flags.write_id3tag_automatic = false;
            flags.bWriteVbrTag = false;
            // Rejected parameters, such as an unsupported bitrate, become an IOException, and the
            // method returns -1.
            if (lame.lame_init_params(flags) < 0) throw new IOException("Cannot encode at " + encodeKbps + " kbps");
            int frames = wav.frames();
            int[] left = new int[CHUNK_FRAMES], right = new int[CHUNK_FRAMES];
            // Output room per chunk: two bytes per frame plus 7200 spare bytes.
            byte[] mp3 = new byte[CHUNK_FRAMES * 2 + 7200];
            for (int done = 0; done < frames; done += CHUNK_FRAMES) {
                int n = Math.min(CHUNK_FRAMES, frames - done);
                for (int i = 0; i < n; i++) {
                    // Shifting left by 16 turns a 16-bit sample into the full-scale 32-bit int
                    // that lame_encode_buffer_int takes; for example, 1 becomes 65536.
                    left[i] = wav.samples[2 * (done + i)] << 16;
                    right[i] = wav.samples[2 * (done + i) + 1] << 16;
                }
                out.write(mp3, 0, lame.lame_encode_buffer_int(flags, left, right, n, mp3, 0, mp3.length));
                encodeProgress = (double) done / frames;
            }
            // The flush writes the frames still buffered in the encoder.
            out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
            lame.lame_close(flags);
            encodeProgress = 1;
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Progress ends at 1 on failure too; the -1 return is what signals the failure.
            encodeProgress = 1;
            return -1;
        }
    }

    /** The MP3 encoder's parts, joined as the encoder needs them. */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Common common = new Common();
        // Each module is given the other modules it calls; encodeFile uses the encoder only after
        // this wiring is complete.
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
        bs.setModules(ga, mpg, version, vbr);
        id3.setModules(bs, version);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, version);
        Interface intf = new Interface();
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }

    static double getProgress() {
        return decodeProgress;
    }

    /** Decodes inPath into a 16-bit stereo WAV at the given rate; -1 on failure. */
    static int decodeFile(String inPath, String outPath, int rate) {
        decodeProgress = 0;
        try {
            Wav wav = stereo(readAudio(new File(inPath)));
            // Reading fills progress from 0 to 0.5 and resampling from 0.5 to 1; a file already at
            // the rate jumps straight from 0.5 to 1.
            decodeProgress = 0.5;
            writeWav(new File(outPath), resample(wav, rate));
            decodeProgress = 1;
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Reads a WAV, MP3 or Ogg Vorbis file. */
    static Wav readAudio(File file) throws IOException {
        // The decoder is chosen by file suffix alone, ignoring case; every other name is read as
        // WAV.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp3")) return readMp3(file);
        if (name.endsWith(".ogg")) return readOgg(file);
        return readWav(file);
    }

    private static Wav readMp3(File file) throws IOException {
        Wav wav = new Wav();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (CountingInputStream in = new CountingInputStream(new FileInputStream(file))) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // Channel count and rate are taken from each frame, so the last frame's values are
                // the ones kept.
                wav.channels = out.getChannelCount();
                wav.rate = out.getSampleFrequency();
                writeShorts(pcm, out.getBuffer(), out.getBufferLength());
                bitstream.closeFrame();
                // Progress comes from the compressed bytes consumed and fills only the first half
                // of the scale.
                decodeProgress = 0.5 * in.count / file.length();
            }
        } catch (BitstreamException | DecoderException e) {
            throw new IOException("Broken MP3 file: " + file, e);
        }
        return samples(wav, pcm, file);
    }

    private static Wav readOgg(File file) throws IOException {
        Wav wav = new Wav();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        int headers = 0;
        boolean eos = false;
        float[][][] pcmOut = new float[1][][];
        int[] index = null;
        short[] chunk = new short[0];
        try (CountingInputStream in = new CountingInputStream(new FileInputStream(file))) {
            while (!eos) {
                int result = sync.pageout(page);
                // 0 means more data is needed: up to 4096 bytes go into the sync buffer, and the
                // end of the file leaves the loop.
                if (result == 0) {
                    int at = sync.buffer(4096);
                    int n = in.read(sync.data, at, 4096);
                    if (n <= 0) break;
                    sync.wrote(n);
                    decodeProgress = 0.5 * in.count / file.length();
                    continue;
                }
                // A negative result is a gap in the data; the page is skipped.
                if (result < 0) continue;
                // The first page sets up the stream with its serial number and resets the header
                // state.
                if (headers == 0) {
                    stream.init(page.serialno());
                    info.init();
                    comment.init();
                }
                stream.pagein(page);
                while (stream.packetout(packet) == 1) {
                    // The first three packets are the Vorbis headers; after the third, synthesis
                    // is set up and the channel count and rate are known.
                    if (headers < 3) {
                        if (info.synthesis_headerin(comment, packet) < 0) throw new IOException("Not an Ogg Vorbis file: " + file);
                        if (++headers == 3) {
                            dsp.synthesis_init(info);
                            block.init(dsp);
                            wav.channels = info.channels;
                            wav.rate = info.rate;
                            index = new int[info.channels];
                        }
                        continue;
                    }
                    if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                    int n;
                    // pcmOut[0][c] is channel c's float data starting at index[c]; values are
                    // scaled by 32767 and clamped, so 0.5 becomes 16384.
                    while ((n = dsp.synthesis_pcmout(pcmOut, index)) > 0) {
                        // The buffer only grows and is reused across packets.
                        if (chunk.length < n * wav.channels) chunk = new short[n * wav.channels];
                        for (int i = 0; i < n; i++)
                            for (int c = 0; c < wav.channels; c++)
                                chunk[i * wav.channels + c] = (short) Math.max(-32768, Math.min(32767,
                                        Math.round(pcmOut[0][c][index[c] + i] * 32767)));
                        writeShorts(pcm, chunk, n * wav.channels);
                        // Tells the decoder that n frames were consumed.
                        dsp.synthesis_read(n);
                    }
                }
                // Decoding stops after the page marked end of stream.
                eos = page.eos() != 0;
            }
        }
        return samples(wav, pcm, file);
    }

    private static void writeShorts(ByteArrayOutputStream out, short[] s, int n) {
        for (int i = 0; i < n; i++) {
            // write(int) keeps the low 8 bits, so the two calls emit the low byte and then the
            // high byte.
            out.write(s[i]);
            out.write(s[i] >> 8);
        }
    }

    private static Wav samples(Wav wav, ByteArrayOutputStream pcm, File file) throws IOException {
        // An empty decode or one with no channel information is an error.
        if (pcm.size() == 0 || wav.channels <= 0) throw new IOException("No audio in " + file);
        wav.samples = new short[pcm.size() / 2];
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wav.samples);
        return wav;
    }

    /** Counts the bytes read, for the progress of a decode. */
    private static final class CountingInputStream extends FilterInputStream {
        /**
         * Read by the decoders to compute progress against the file length.
         */
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // FilterInputStream.read(byte[]) delegates here, so whole-array reads are counted too;
            // -1 at the end adds nothing.
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }

    /** Reads a 16-bit PCM WAV file, finding its fmt and data chunks. */
    static Wav readWav(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            // The first 12 bytes are "RIFF", the size, and "WAVE".
            in.readFully(head);
            if (!new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE"))
                throw new IOException("Not a WAV file: " + file);
            Wav wav = new Wav();
            byte[] chunk = new byte[8];
            // Walks the file chunk by chunk while a full 8-byte chunk header remains.
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4);
                // The chunk size is unsigned 32-bit.
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int format = b.getShort(0) & 0xffff;
                    wav.channels = b.getShort(2);
                    wav.rate = b.getInt(4);
                    // Format 1 is PCM and 0xfffe is the extensible form; the field at offset 14,
                    // bits per sample, must be 16.
                    if ((format != 1 && format != 0xfffe) || b.getShort(14) != 16 || wav.channels <= 0 || wav.rate <= 0)
                        throw new IOException("Not a 16-bit PCM WAV file: " + file);
                } else if (id.equals("data")) {
                    // The fmt chunk must come before the data chunk.
                    if (wav.channels == 0) throw new IOException("No fmt chunk: " + file);
                    // Clamps to the bytes actually present, so a size larger than the file reads
                    // what is there.
                    size = Math.min(size, in.length() - in.getFilePointer());
                    // An odd size is rounded down to whole 16-bit samples.
                    byte[] data = new byte[(int) size & ~1];
                    in.readFully(data);
                    wav.samples = new short[data.length / 2];
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wav.samples);
                    return wav;
                } else {
                    // Chunks are padded to an even length, so a size of 5 skips 6 bytes.
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            throw new IOException("No data chunk: " + file);
        }
    }

    /** The same sound with two channels: mono is doubled, further channels are dropped. */
    static Wav stereo(Wav wav) {
        // Stereo input is returned as the same object; any other input is converted in the same
        // Wav object.
        if (wav.channels == 2) return wav;
        int frames = wav.frames();
        short[] s = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            s[2 * i] = wav.samples[i * wav.channels];
            // Mono takes channel 0 twice; two or more channels take channels 0 and 1.
            s[2 * i + 1] = wav.samples[i * wav.channels + (wav.channels > 1 ? 1 : 0)];
        }
        wav.samples = s;
        wav.channels = 2;
        return wav;
    }

    /** Linear resampling of a stereo sound to the given rate. */
    static Wav resample(Wav wav, int rate) {
        if (wav.rate == rate) return wav;
        int frames = wav.frames();
        // The long product avoids int overflow; for example, 48000 frames at 48000 Hz become 44100
        // frames at 44100 Hz.
        int outFrames = (int) ((long) frames * rate / wav.rate);
        short[] s = new short[outFrames * 2];
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * wav.rate / rate;
            int f = (int) pos;
            double frac = pos - f;
            // Interpolates between source frame f and the next one, which is clamped to the last
            // frame at the end.
            int g = Math.min(f + 1, frames - 1);
            for (int c = 0; c < 2; c++) {
                s[2 * i + c] = (short) Math.round(wav.samples[2 * f + c] * (1 - frac) + wav.samples[2 * g + c] * frac);
            }
            // Progress is updated every 65536 output frames and covers the second half of the
            // scale.
            if (i % 65536 == 0) decodeProgress = 0.5 + 0.5 * i / outFrames;
        }
        wav.samples = s;
        wav.rate = rate;
        return wav;
    }

    /**
     * Writes the WAV file with frames [start, start + count) multiplied by gain, clipped; gain 0
     * raises the range's peak to full scale.
     */
    static void scaleRange(String source, File target, int start, int count, double gain) throws IOException {
        Wav wav = readWav(new File(source));
        int from = Math.max(0, start) * wav.channels;
        // Frame range converted to sample indices, with the start clamped to 0 and the end clamped
        // to the sound's length.
        int to = Math.min(wav.samples.length, (start + count) * wav.channels);
        if (gain == 0) {
            // The peak starts at 1, so silence gives no division by zero; a peak of 16384 gives a
            // gain of about 2.0.
            int peak = 1;
            for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(wav.samples[i]));
            gain = 32767.0 / peak;
        }
        for (int i = from; i < to; i++) {
            wav.samples[i] = (short) Math.max(-32768, Math.min(32767, Math.round(wav.samples[i] * gain)));
        }
        // The whole file is read before writing, so target may be the source file itself.
        writeWav(target, wav);
    }

    static void writeWav(File file, Wav wav) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            long dataLength = wav.samples.length * 2L;
            // dataLength bytes plus 36 as the RIFF size, and 2 × rate × channels as the byte rate.
            out.write(WavSoundFile.waveHeader(wav.channels, dataLength + 36, wav.rate, 2L * wav.rate * wav.channels));
            // The whole sound is converted in a single buffer.
            ByteBuffer b = ByteBuffer.allocate(wav.samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(wav.samples);
            out.write(b.array());
        }
    }
}
