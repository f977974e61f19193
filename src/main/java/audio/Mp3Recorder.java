/*
 * Holds the settings and state of an MP3 recording: sample rate, channel layout and PCM format,
 * the AudioRecord source, output file and stream, an MP3 buffer, a RingBuffer, and start and end
 * times.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.buihha.audiorecorder.PCMFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Mp3Recorder {
    
    public static final int STATE_IDLE = 0;
    public int sampleRate;
    public int channelConfig;

    static {
        // Loaded when the class initializes; without the mp3lame native library, loading throws
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("mp3lame");
    }

    
    public int channels;
    public PCMFormat audioFormat;

    
    public Mp3Recorder() {
        this(44100, AudioFormat.CHANNEL_IN_MONO, PCMFormat.PCM_16BIT);
    }
    
    public Mp3Recorder(int sampleRate, int channelConfig, PCMFormat audioFormat) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    
    public AudioRecord audioRecord = null;

    public FileOutputStream outputStream = null;

    public File outputFile;
    public boolean recording = false;
    
    public byte[] mp3Buffer;
    
    public boolean firstRun = true;
    
    // Buffer information
    public RingBuffer buffer;
    
    public RecordCallback callback;
    public Date startTime = null;
    public Date endTime = null;
}
