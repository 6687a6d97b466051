/*
 * CutSegmentActivity.convertmp3: encodes a raw 16-bit little-endian PCM file to MP3 with LAME,
 * calling back onConvertProgress(ms encoded so far) and, at the end, onConvertFinished().
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define FRAMES 4096

JNIEXPORT void JNICALL Java_com_cytevo_component_fileChooser_CutSegmentActivity_convertmp3(
        JNIEnv *env, jobject activity, jstring inPcmPath, jstring outMp3Path, jint sampleRate, jint channels) {
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID progress = (*env)->GetMethodID(env, type, "onConvertProgress", "(I)V");
    jmethodID finished = (*env)->GetMethodID(env, type, "onConvertFinished", "()V");
    const char *inPath = (*env)->GetStringUTFChars(env, inPcmPath, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, outMp3Path, NULL);
    FILE *in = fopen(inPath, "rb");
    FILE *out = fopen(outPath, "wb");
    if (in != NULL && out != NULL && channels >= 1 && channels <= 2 && sampleRate > 0) {
        lame_global_flags *lame = lame_init();
        lame_set_in_samplerate(lame, sampleRate);
        lame_set_out_samplerate(lame, sampleRate);
        lame_set_num_channels(lame, channels);
        lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
        lame_set_quality(lame, 5);
        lame_init_params(lame);
        short pcm[FRAMES * 2];
        unsigned char mp3[FRAMES * 2 + 7200];
        long frames = 0;
        size_t read;
        while ((read = fread(pcm, 2 * channels, FRAMES, in)) > 0) {
            int bytes = channels == 1
                    ? lame_encode_buffer(lame, pcm, NULL, (int) read, mp3, sizeof(mp3))
                    : lame_encode_buffer_interleaved(lame, pcm, (int) read, mp3, sizeof(mp3));
            if (bytes > 0) {
                fwrite(mp3, 1, bytes, out);
            }
            frames += read;
            (*env)->CallVoidMethod(env, activity, progress, (jint) (frames * 1000 / sampleRate));
        }
        int bytes = lame_encode_flush(lame, mp3, sizeof(mp3));
        if (bytes > 0) {
            fwrite(mp3, 1, bytes, out);
        }
        lame_close(lame);
    }
    if (in != NULL) fclose(in);
    if (out != NULL) fclose(out);
    (*env)->ReleaseStringUTFChars(env, inPcmPath, inPath);
    (*env)->ReleaseStringUTFChars(env, outMp3Path, outPath);
    (*env)->CallVoidMethod(env, activity, finished);
}
