package recording;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background loop that streams raw audio from the recorder's AudioRecord into the ".raw" sibling
 * file until the recording flag is cleared.
 */
public class RecordingWriter implements Runnable {
    public final AudioRecorder recorder;

    @Override
    public void run() {
        byte[] data = new byte[this.recorder.bufferSize];
        File tempFile = this.recorder.getRawFile();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the file cannot be opened, the trace is printed and nothing is recorded.
        if (outputStream != null) {
            while (this.recorder.recording) {
                // Only the bytes read are written; an error code or an empty read writes nothing.
                int n = this.recorder.audioRecord.read(data, 0, this.recorder.bufferSize);
                if (n > 0) {
                    try {
                        outputStream.write(data, 0, n);
                    }
                    catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // The stream is closed only after the recording flag turns false.
            try {
                outputStream.close();
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public RecordingWriter(final AudioRecorder ar) {
        this.recorder = ar;
    }
}
