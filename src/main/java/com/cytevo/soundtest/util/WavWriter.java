/*
 * Writes raw audio bytes to a WAV file in the app's external music folder, alternating between two
 * temp files. The constructor picks the file, opens it, and writes a 44-byte header whose size
 * fields are zero. write appends sample bytes through one reusable buffer, and finish patches both
 * size fields from the final file length and closes the stream. The constructor, then any number
 * of write calls, then a single finish call is the only order that works.
 */
package com.cytevo.soundtest.util;

import android.os.Environment;

import com.cytevo.soundtest.ThisApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class WavWriter {
    /**
     * Both paths are fixed when the class is first loaded.
     */
    public static final String firstTempPath = ThisApplication.getAppContext()
            .getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/tmp0.wav";
    public static final String secondTempPath = ThisApplication.getAppContext()
            .getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/tmp1.wav";
    private File outputFile;
    private String outputPath;
    /**
     * The three header parts are 12, 24 and 8 bytes long and are written back to back, so audio
     * starts at offset 44.
     */
    private byte[] riffHeader;
    private byte[] fmtChunk;
    private byte[] dataChunk;
    private FileOutputStream outputStream;
    private FileChannel channel;
    private ByteBuffer buffer;
    private int bytesWritten;
    /**
     * Capacity of the single staging buffer. It must be at least 44 for the header and at least
     * the length of every array passed to write, or ByteBuffer.put throws BufferOverflowException.
     */
    private int bufferSize;
    private int sampleRate;
    private int channelCount;
    private int bitDepth;

    public WavWriter(int sampleRate, int channelCount,
                     int bitDepth, int bufferSize) {
        File file1 = new File(firstTempPath);
        File file2 = new File(secondTempPath);
        // alternate between the two temp files, deleting the previous one
        if (file1.exists()) {
            // If tmp0 exists, with or without tmp1, the output is tmp1 (overwritten if present).
            // If only tmp1 exists, the output is tmp0. If neither exists, the output is tmp0.
            outputFile = new File(secondTempPath);
            outputPath = secondTempPath;
            file1.delete();
        } else {
            if (file2.exists()) {
                outputFile = new File(firstTempPath);
                outputPath = firstTempPath;
                file2.delete();
            } else {
                outputFile = new File(firstTempPath);
                outputPath = firstTempPath;
            }
        }
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitDepth = bitDepth;
        this.bufferSize = bufferSize;
        // Must come after the format fields are assigned, because buildHeaders reads them.
        writeHeader();
        AudioRecorder.lastOutputPath = outputPath;
    }

    /**
     * Least significant byte first: 0x01020304 becomes 04 03 02 01.
     */
    private byte[] toLittleEndian(int i) {
        return new byte[]{(byte) (i & 255), (byte) ((i >> 8) & 255),
                (byte) ((i >> 16) & 255), (byte) ((i >> 24) & 255)};
    }

    /**
     * The flip before the write and the clear after it leave the buffer ready for reuse by write.
     * A failure to open or write prints the trace and ends the process with System.exit(1).
     */
    private void writeHeader() {
        buildHeaders();
        try {
            outputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
        channel = outputStream.getChannel();
        buffer = ByteBuffer.allocate(bufferSize);
        bytesWritten = 0;
        buffer.put(riffHeader).put(fmtChunk).put(dataChunk);
        buffer.flip();
        try {
            channel.write(buffer);
            bytesWritten = riffHeader.length + fmtChunk.length + dataChunk.length;
            buffer.clear();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * The two size fields stay zero because the lengths are only known at finish. Multi-byte
     * fields are little-endian, and channel count and bit depth fill only their low byte.
     */
    private void buildHeaders() {
        riffHeader = new byte[12];
        riffHeader[0] = 0x52;
        riffHeader[1] = 0x49;
        riffHeader[2] = 0x46;
        riffHeader[3] = 0x46;
        // Chunk size
        riffHeader[4] = 0x00;
        riffHeader[5] = 0x00;
        riffHeader[6] = 0x00;
        riffHeader[7] = 0x00;
        riffHeader[8] = 0x57;
        riffHeader[9] = 0x41;
        riffHeader[10] = 0x56;
        riffHeader[11] = 0x45;
        fmtChunk = new byte[24];
        // Sub Chunk 1
        fmtChunk[0] = 0x66; // 01-04的ASCII码
        fmtChunk[1] = 0x6d;
        fmtChunk[2] = 0x74;
        fmtChunk[3] = 0x20;
        // Chunk size:
        fmtChunk[4] = 0x10;
        fmtChunk[5] = 0x00;
        fmtChunk[6] = 0x00;
        fmtChunk[7] = 0x00;
        // Audio format (1=PCM)
        fmtChunk[8] = 0x01;
        fmtChunk[9] = 0x00;
        fmtChunk[10] = (byte) channelCount;
        fmtChunk[11] = 0x00;
        // Sample Rate
        fmtChunk[12] = (byte) (sampleRate & 0xff);
        fmtChunk[13] = (byte) ((sampleRate >> 8) & 0xff);
        fmtChunk[14] = (byte) ((sampleRate >> 16) & 0xff);
        fmtChunk[15] = (byte) ((sampleRate >> 24) & 0xff);
        // Byte Rate
        long bytesPerSecond = sampleRate * channelCount * bitDepth / 8;
        // bytesPerSecond is computed in int before widening: 44100 Hz × 2 channels × 16 bits / 8 =
        // 176400.
        fmtChunk[16] = (byte) (bytesPerSecond & 0xff);
        fmtChunk[17] = (byte) ((bytesPerSecond >> 8) & 0xff);
        fmtChunk[18] = (byte) ((bytesPerSecond >> 16) & 0xff);
        fmtChunk[19] = (byte) ((bytesPerSecond >> 24) & 0xff);
        // Block align
        fmtChunk[20] = (byte) (channelCount * bitDepth / 8);
        // The byte before this is the frame size, for example 2 channels × 16 bits / 8 = 4.
        fmtChunk[21] = 0x00;
        // Bits per sample
        fmtChunk[22] = (byte) bitDepth;
        fmtChunk[23] = 0x00;
        dataChunk = new byte[8];
        // Sub Chunk 2
        // (Audio Data)
        dataChunk[0] = 0x64;
        dataChunk[1] = 0x61;
        dataChunk[2] = 0x74;
        dataChunk[3] = 0x61;
        // ChunkSize：Size of all the audio data
        dataChunk[4] = 0x00;
        dataChunk[5] = 0x00;
        dataChunk[6] = 0x00;
        dataChunk[7] = 0x00;
    }

    /**
     * Sizes come from the final file length. With 88200 audio bytes the file holds 88244, so 88200
     * is written at offset 40 (12 + 24 + 4) and 88236 at offset 4. Positional writes leave the
     * channel position unchanged. The stream is closed here, so no write may follow, and I/O
     * errors are only printed.
     */
    public void finish() {
        int riffDataSize;
        int dataSize;
        byte[] riffDataSizeRaw;
        byte[] dataSizeRaw;
        ByteBuffer rawBuffer = null;
        try {
            // update chunksize
            dataSize = (int) (channel.size() - riffHeader.length - fmtChunk.length - dataChunk.length);
            riffDataSize = (int) (channel.size() - 8);
            dataSizeRaw = toLittleEndian(dataSize);
            rawBuffer = ByteBuffer.allocate(4);
            rawBuffer.clear();
            rawBuffer.put(dataSizeRaw).flip();
            channel.write(rawBuffer, 40);
            riffDataSizeRaw = toLittleEndian(riffDataSize);
            // Cleared before reuse so the second value does not land after the first.
            rawBuffer.clear();
            rawBuffer.put(riffDataSizeRaw).flip();
            channel.write(rawBuffer, 4);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole array into the staging buffer and writes it in one call. An array longer
     * than bufferSize throws, and a failed write ends the process.
     */
    public void write(byte[] data) {
        int remaining;
        if (channel == null) {
            throw new RuntimeException("fileChannel is null");
        }
        buffer.put(data);
        buffer.flip();
        remaining = buffer.remaining();
        try {
            channel.write(buffer);
            bytesWritten += remaining;
            buffer.clear();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
