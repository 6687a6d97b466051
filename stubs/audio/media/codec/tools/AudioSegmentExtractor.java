/*
 * Stand-in for the audio codec tools' AudioSegmentExtractor (no registry serves the library). It
 * reads the range [loop start, loop end) of a PCM WAV source on a thread of its own and writes
 * its samples as raw PCM beside the source, telling its listener the progress (µs reached in the
 * source) and, at the end, the length of what it wrote (ms). A stop or a stop request ends it
 * early.
 */
package audio.media.codec.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioSegmentExtractor {

    public interface ExtractListener {
        void onExtractStarted();

        void onExtractProgress(long positionUs);

        void onExtractDuration(int durationMs);
    }

    private String sentenceName;
    private long loopStartMs;
    private long loopEndMs;
    private String srcAudioPath;
    private volatile boolean stopRequested;
    private ExtractListener listener;
    private int sampleRate;
    private int channelCount;
    private String outputPath;

    public void setSentenceName(String sentenceName) {
        this.sentenceName = sentenceName;
    }

    public void setLoopStart(long loopStartMs) {
        this.loopStartMs = loopStartMs;
    }

    public void setLoopEnd(long loopEndMs) {
        this.loopEndMs = loopEndMs;
    }

    public void setSrcAudioPath(String srcAudioPath) {
        this.srcAudioPath = srcAudioPath;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public void setExtractListener(ExtractListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this::extract).start();
    }

    public void stop() {
        stopRequested = true;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getOutputDir() {
        return new File(srcAudioPath).getParent();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    private void extract() {
        listener.onExtractStarted();
        outputPath = new File(getOutputDir(), sentenceName + ".pcm").getAbsolutePath();
        long written = 0;
        int byteRate = 0;
        try (RandomAccessFile in = new RandomAccessFile(srcAudioPath, "r");
             OutputStream out = new FileOutputStream(outputPath)) {
            byte[] id = new byte[4];
            in.seek(12);
            int blockAlign = 0;
            long dataSize = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    in.skipBytes(2);
                    channelCount = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    byteRate = Integer.reverseBytes(in.readInt());
                    blockAlign = Short.reverseBytes(in.readShort());
                    in.skipBytes((int) size - 14);
                } else if ("data".equals(chunk)) {
                    dataSize = Math.min(size, in.length() - in.getFilePointer());
                    break;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
            if (byteRate == 0 || blockAlign == 0) {
                throw new IOException("Not a PCM WAV file: " + srcAudioPath);
            }
            long dataStart = in.getFilePointer();
            long from = Math.min(loopStartMs * byteRate / 1000 / blockAlign * blockAlign, dataSize);
            long to = Math.min(loopEndMs * byteRate / 1000 / blockAlign * blockAlign, dataSize);
            in.seek(dataStart + from);
            byte[] buffer = new byte[blockAlign * 4096];
            while (!stopRequested && from + written < to) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, to - from - written));
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
                written += read;
                listener.onExtractProgress((from + written) * 1000000L / byteRate);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        listener.onExtractDuration(byteRate == 0 ? 0 : (int) (written * 1000L / byteRate));
    }
}
