package recording;

import audio.Mp3Recorder;

import java.io.File;

/**
 * Mutable state for one recording. The recorder and file stay null until set, and recording starts
 * false.
 */
public class RecordingSession {
    public Mp3Recorder config;
    public AudioRecorder recorder;
    public File file;
    public boolean recording;

    public RecordingSession() {
        this.config = null;
        this.recorder = null;
        this.recording = false;
        // A fresh Mp3Recorder is created for each session.
        this.config = new Mp3Recorder();
    }
}
