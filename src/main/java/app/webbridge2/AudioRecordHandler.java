package app.webbridge2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.webkit.WebView;

import app.response.AppHost;
import app.webbridge.FileUtils;
import app.webbridge.NativeCallbackScript;

import biz.source_code.base64Coder.Base64Coder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import recording.AudioRecorder;
import recording.RecordingSession;
import recording.RecordingWriter;

/**
 * Sound commands (SN, SPBR, GPBR, SV, SMP3M) and the player state of AppController.playAudio.
 * Singleton. A recording streams the microphone's 16-bit mono PCM into "<file>.raw"; stopping
 * turns it into a WAV file (16 kHz, with its header) or, in MP3 mode, an MP3 file (44.1 kHz).
 */
public class AudioRecordHandler {

    public static AudioRecordHandler instance = null;

    /** The bound sound page (SN:PS) and its host; playAudio binds the host alone. */
    public volatile AppHost appHost = null;
    public volatile WebView webView = null;

    /** audio.html's data. */
    public Double playbackRate = 1.0;
    public Double volume = 1.0;

    /** SMP3M: the next recording is MP3 (else WAV). */
    private volatile boolean mp3Mode = false;
    /** The running recording (null when none), its writer thread and, in MP3 mode, its session. */
    private AudioRecorder recorder = null;
    private Thread writer = null;
    private RecordingSession session = null;
    /** The last finished recording: SN:CPF's default. */
    private File lastRecording = null;

    public static synchronized AudioRecordHandler getInstance() {
        if (instance == null) {
            instance = new AudioRecordHandler();
        }
        return instance;
    }

    /**
     * Stops a running recording (its file is written) and playback: closes the audio bar (media
     * view in mode 2) on the UI thread. With notify, the bound page then gets window.onsoundstop().
     * Nothing bound, no playback to stop.
     */
    public void notifyStopped(boolean notify) {
        try {
            finishRecording();
        } catch (Exception ignored) {
        }
        if (!(this.appHost instanceof AppController)) {
            return;
        }
        final AppController app = (AppController) this.appHost;
        final WebView page = notify ? this.webView : null;
        app.handler.post(() -> {
            if (app.mediaView != null && app.mediaView.mode == 2 && app.mediaView.getVisibility() == View.VISIBLE) {
                app.setMediaVisibility(false, false, false);
            }
            if (page != null) {
                page.evaluateJavascript("if(window.onsoundstop){window.onsoundstop();}", null);
            }
        });
    }

    /** SPBR; field: the playback rate. */
    public Runnable setPlaybackRate(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.playbackRate = Double.valueOf(rq.nativeRequest);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** GPBR: answers the playback rate. */
    public Runnable getPlaybackRate(AppHost host, WebView webView, NativeCallbackScript rq) {
        return ((AppController) host).buildCallbackTask(webView, rq, this.playbackRate.toString());
    }

    /** SV; field: the volume, 0 to 1. */
    public Runnable setVolume(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.volume = Double.valueOf(rq.nativeRequest);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** SMP3M; field: true = MP3, false = WAV, for the next recording. */
    public Runnable setAudioMode(AppHost host, WebView webView, NativeCallbackScript rq) {
        this.mp3Mode = Boolean.parseBoolean(rq.nativeRequest);
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** SN:SR; field: the file to record to. A recording still running is finished first. */
    public synchronized Runnable startRecording(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        finishRecording();
        File file = FileUtils.resolvePath(((AppController) host).settings, rq.nativeRequest);
        file.getAbsoluteFile().getParentFile().mkdirs();
        AudioRecorder recorder = new AudioRecorder(file);
        int sampleRate = 16000;
        RecordingSession session = null;
        if (this.mp3Mode) {
            session = new RecordingSession();
            session.file = file;
            session.recorder = recorder;
            sampleRate = session.config.sampleRate;
            recorder.bufferSize = 3 * AudioRecord.getMinBufferSize(sampleRate, session.config.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        }
        recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recorder.bufferSize);
        recorder.audioRecord.startRecording();
        recorder.recording = true;
        recorder.startTime = new Date();
        if (session != null) {
            session.recording = true;
        }
        this.recorder = recorder;
        this.session = session;
        this.writer = new Thread(new RecordingWriter(recorder), "RecordingWriter");
        this.writer.start();
        return ((AppController) host).buildCallbackTask(webView, rq, "true");
    }

    /** SN:STR: finishes the recording; answers b64(its absolute path). */
    public synchronized Runnable stopRecording(AppHost host, WebView webView, NativeCallbackScript rq) throws Exception {
        if (this.recorder == null) {
            throw new IllegalStateException("No recording is running");
        }
        finishRecording();
        return ((AppController) host).buildCallbackTask(webView, rq, Base64Coder.encodeString(this.lastRecording.getAbsolutePath()));
    }

    /** Stops the running recording, if any, and writes its WAV or MP3 file from the raw PCM. */
    private synchronized void finishRecording() throws IOException, InterruptedException {
        AudioRecorder recorder = this.recorder;
        if (recorder == null) {
            return;
        }
        this.recorder = null;
        recorder.recording = false;
        try {
            recorder.audioRecord.stop();
            this.writer.join();
        } finally {
            recorder.audioRecord.release();
            recorder.stopTime = new Date();
        }
        File raw = recorder.getRawFile();
        try (InputStream in = new FileInputStream(raw); FileOutputStream out = new FileOutputStream(recorder.outputFile)) {
            if (this.session != null) {
                this.session.recording = false;
                writeMp3(in, out, this.session.config.sampleRate);
            } else {
                long dataBytes = raw.length();
                recorder.writeWavHeader(out, dataBytes, 36 + dataBytes, 16000, 1, 32000);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            raw.delete();
        }
        this.lastRecording = recorder.outputFile;
    }

    /** Encodes 16-bit little-endian mono PCM to MP3 (128 kbit/s) with jump3r. */
    private static void writeMp3(InputStream in, OutputStream out, int sampleRate) throws IOException {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
                128, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        try {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int n;
            while ((n = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } finally {
            encoder.close();
        }
    }

    /** SN:CPF; field: the file, "" = the last recording. Answers its bytes in Base64, "" when missing. */
    public Runnable readRecordingAsBase64(AppHost host, WebView webView, NativeCallbackScript rq) {
        File file = rq.nativeRequest.isEmpty() ? this.lastRecording : FileUtils.resolvePath(((AppController) host).settings, rq.nativeRequest);
        byte[] bytes = file == null ? null : FileUtils.readBytes(file);
        return ((AppController) host).buildCallbackTask(webView, rq, bytes == null ? "" : new String(Base64Coder.encode(bytes)));
    }
}
