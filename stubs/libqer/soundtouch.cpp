/* libqer stand-in, SoundTouch part (thirdpart/soundtouch), handing on to Debian's SoundTouch library:
   - SoundTouch: tempo and pitch on a 16-bit PCM WAV file, written to a new WAV file (0 = success,
     else getErrorString tells why);
   - SoundTouchProcessor ("soundtouch" JniObjWrapper object): the same effect streamed over the
     player's PCM buffers in place, each buffer giving back as many samples as it holds. SoundTouch
     lags behind its input, so the first buffers start with silence and the surplus is kept for the
     next ones; a later shortfall repeats the last sample emitted. */
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <vector>
#include "qer.h"

using soundtouch::SAMPLETYPE;

static char lastError[256] = "";

static void setError(const char *what, const char *path) {
    snprintf(lastError, sizeof lastError, "%s: %s", what, path ? path : "");
}

static inline SAMPLETYPE toSample(int16_t v) {
#ifdef SOUNDTOUCH_INTEGER_SAMPLES
    return v;
#else
    return v / 32768.0f;
#endif
}

static inline int16_t fromSample(SAMPLETYPE s) {
#ifdef SOUNDTOUCH_INTEGER_SAMPLES
    long v = s;
#else
    long v = (long) (s * 32768.0f + (s >= 0 ? 0.5f : -0.5f));
#endif
    return (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
}

/* ---- files ---- */

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint16_t le16(const unsigned char *p) { return (uint16_t) (p[0] | p[1] << 8); }
static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static void put16(unsigned char *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }

/* Reads the RIFF chunks up to "data"; returns the data size (0 = up to the end of file), -1 if not a
   16-bit PCM WAV. */
static long readWavHeader(FILE *in, int *rate, int *channels) {
    unsigned char h[12], c[8], fmt[16];
    if (fread(h, 1, 12, in) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) return -1;
    bool haveFmt = false;
    while (fread(c, 1, 8, in) == 8) {
        uint32_t size = le32(c + 4);
        if (memcmp(c, "fmt ", 4) == 0 && size >= 16) {
            if (fread(fmt, 1, 16, in) != 16) return -1;
            if (le16(fmt) != 1 || le16(fmt + 14) != 16) return -1;
            *channels = le16(fmt + 2);
            *rate = (int) le32(fmt + 4);
            haveFmt = *channels > 0 && *rate > 0;
            if (fseek(in, (long) (size - 16 + (size & 1)), SEEK_CUR) != 0) return -1;
        } else if (memcmp(c, "data", 4) == 0) {
            return haveFmt ? (long) (size == 0xffffffffu ? 0 : size) : -1;
        } else if (fseek(in, (long) (size + (size & 1)), SEEK_CUR) != 0) {
            return -1;
        }
    }
    return -1;
}

static void writeWavHeader(FILE *out, int rate, int channels, uint32_t dataBytes) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + dataBytes); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); put16(h + 20, 1); put16(h + 22, (uint16_t) channels); put32(h + 24, (uint32_t) rate);
    put32(h + 28, (uint32_t) rate * channels * 2); put16(h + 32, (uint16_t) (channels * 2)); put16(h + 34, 16);
    memcpy(h + 36, "data", 4); put32(h + 40, dataBytes);
    fwrite(h, 1, 44, out);
}

/* Takes every sample SoundTouch has ready and appends it to the file; returns the bytes written. */
static uint32_t drain(soundtouch::SoundTouch *st, FILE *out, int channels,
                      std::vector<SAMPLETYPE> &fbuf, std::vector<int16_t> &ibuf) {
    uint32_t bytes = 0;
    int frames = (int) (fbuf.size() / channels);
    unsigned got;
    while ((got = st->receiveSamples(fbuf.data(), frames)) > 0) {
        for (unsigned i = 0; i < got * channels; i++) ibuf[i] = fromSample(fbuf[i]);
        bytes += (uint32_t) fwrite(ibuf.data(), 2, got * channels, out) * 2;
    }
    return bytes;
}

static int processFile(soundtouch::SoundTouch *st, const char *inPath, const char *outPath) {
    FILE *in = fopen(inPath, "rb");
    if (in == NULL) { setError("cannot open input", inPath); return -1; }
    int rate = 0, channels = 0;
    long left = readWavHeader(in, &rate, &channels);
    if (left < 0) { fclose(in); setError("not a 16-bit PCM WAV file", inPath); return -2; }
    bool toEnd = left == 0;
    FILE *out = fopen(outPath, "wb");
    if (out == NULL) { fclose(in); setError("cannot open output", outPath); return -3; }
    writeWavHeader(out, rate, channels, 0);

    st->clear();
    st->setSampleRate((unsigned) rate);
    st->setChannels((unsigned) channels);
    const int frames = 4096;
    std::vector<int16_t> ibuf((size_t) frames * channels);
    std::vector<SAMPLETYPE> fbuf((size_t) frames * channels);
    uint32_t written = 0;
    for (;;) {
        size_t want = ibuf.size();
        if (!toEnd && (size_t) left / 2 < want) want = (size_t) left / 2;
        size_t n = want ? fread(ibuf.data(), 2, want, in) : 0;
        n -= n % channels;
        if (n == 0) break;
        if (!toEnd) left -= (long) n * 2;
        for (size_t i = 0; i < n; i++) fbuf[i] = toSample(ibuf[i]);
        st->putSamples(fbuf.data(), (unsigned) (n / channels));
        written += drain(st, out, channels, fbuf, ibuf);
    }
    st->flush();
    written += drain(st, out, channels, fbuf, ibuf);
    fclose(in);

    fseek(out, 0, SEEK_SET);
    writeWavHeader(out, rate, channels, written);
    if (ferror(out) | fclose(out)) { setError("cannot write output", outPath); return -4; }
    lastError[0] = 0;
    return 0;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouch_newInstance(JNIEnv *, jclass) {
    return (jlong) (intptr_t) new soundtouch::SoundTouch();
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouch_setTempo(
        JNIEnv *, jobject, jlong handle, jfloat tempo) {
    if (handle) ((soundtouch::SoundTouch *) (intptr_t) handle)->setTempo(tempo);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouch_setPitchSemiTones(
        JNIEnv *, jobject, jlong handle, jfloat pitch) {
    if (handle) ((soundtouch::SoundTouch *) (intptr_t) handle)->setPitchSemiTones(pitch);
}

JNIEXPORT jint JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouch_processFile(
        JNIEnv *env, jobject, jlong handle, jstring inputFile, jstring outputFile) {
    if (!handle || inputFile == NULL || outputFile == NULL) { setError("no instance or file name", NULL); return -1; }
    const char *in = env->GetStringUTFChars(inputFile, NULL);
    const char *out = env->GetStringUTFChars(outputFile, NULL);
    int ret = processFile((soundtouch::SoundTouch *) (intptr_t) handle, in, out);
    env->ReleaseStringUTFChars(inputFile, in);
    env->ReleaseStringUTFChars(outputFile, out);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouch_getErrorString(JNIEnv *env, jclass) {
    return env->NewStringUTF(lastError);
}

/* ---- streaming ---- */

struct qer_stream {
    qer_obj obj;
    soundtouch::SoundTouch st;
    int channels;
    bool started;                  /* some real output has been emitted */
    std::vector<int16_t> last;     /* last frame emitted, repeated on a shortfall */
    std::vector<SAMPLETYPE> fbuf;
};

qer_obj *qer_stream_new(void) {
    qer_stream *s = new qer_stream();
    s->obj.kind = QER_STREAM;
    s->channels = 1;
    s->started = false;
    s->last.assign(1, 0);
    s->st.setSampleRate(16000);
    s->st.setChannels(1);
    return &s->obj;
}

void qer_stream_free(qer_obj *o) {
    delete (qer_stream *) o;
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouchProcessor_nativeSetAudioFormat(
        JNIEnv *, jobject, jlong handle, jint sampleRate, jint channelLayout, jint sampleFmt) {
    qer_stream *s = (qer_stream *) (intptr_t) handle;
    if (s == NULL) return;
    /* As for FFMpegFilter: the channel count stands as the layout, 16-bit samples only. */
    s->channels = channelLayout > 0 ? channelLayout : 1;
    s->st.clear();
    s->st.setSampleRate(sampleRate > 0 ? (unsigned) sampleRate : 16000);
    s->st.setChannels((unsigned) s->channels);
    s->started = false;
    s->last.assign(s->channels, 0);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouchProcessor_nativeSetPitchSemiTones(
        JNIEnv *, jobject, jlong handle, jfloat pitch) {
    if (handle) ((qer_stream *) (intptr_t) handle)->st.setPitchSemiTones(pitch);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouchProcessor_nativeSetTempo(
        JNIEnv *, jobject, jlong handle, jfloat tempo) {
    if (handle) ((qer_stream *) (intptr_t) handle)->st.setTempo(tempo);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_soundtouch_SoundTouchProcessor_nativeFilter(
        JNIEnv *env, jobject, jlong handle, jbyteArray buffer, jint len) {
    qer_stream *s = (qer_stream *) (intptr_t) handle;
    if (s == NULL || buffer == NULL) return;
    jsize size = env->GetArrayLength(buffer);
    if (len > size) len = size;
    int ch = s->channels;
    int frames = len / (2 * ch);
    if (frames <= 0) return;
    jbyte *bytes = env->GetByteArrayElements(buffer, NULL);
    if (bytes == NULL) return;
    int16_t *pcm = (int16_t *) bytes;     /* Java hands little-endian PCM, as this machine is */
    size_t n = (size_t) frames * ch;
    if (s->fbuf.size() < n) s->fbuf.resize(n);

    for (size_t i = 0; i < n; i++) s->fbuf[i] = toSample(pcm[i]);
    s->st.putSamples(s->fbuf.data(), (unsigned) frames);
    unsigned got = s->st.receiveSamples(s->fbuf.data(), (unsigned) frames);

    /* Before any output: silence first, output at the end. Afterwards: output first, the shortfall
       holds the last sample emitted. */
    size_t pad = (size_t) (frames - (int) got) * ch;
    size_t at = s->started ? 0 : pad;
    for (size_t i = 0; i < (size_t) got * ch; i++) pcm[at + i] = fromSample(s->fbuf[i]);
    if (got > 0) {
        memcpy(s->last.data(), pcm + at + (got - 1) * ch, sizeof(int16_t) * ch);
    }
    if (s->started) {
        for (size_t i = (size_t) got * ch; i < n; i++) pcm[i] = s->last[i % ch];
    } else {
        memset(pcm, 0, pad * sizeof(int16_t));
    }
    if (got > 0) s->started = true;
    env->ReleaseByteArrayElements(buffer, bytes, 0);
}

}
