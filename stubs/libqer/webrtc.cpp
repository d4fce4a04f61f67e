/* libqer stand-in, WebRTC part (thirdpart/webrtc), handing on to Debian's webrtc-audio-processing
   (the AudioProcessing module of its 0.3 API):
   - NS: noise suppression of the recorder's 16-bit mono frames, in place; mode 0..3 is the level
     (low, moderate, high, very high; the app asks for 2);
   - VAD: voice-activity detection; mode 0..3 is the aggressiveness as in WebRTC's VAD (the app asks
     for 1), mapped to the module's likelihood. A buffer is speech when any of its 10 ms blocks is.
   The Java side hands whole 50 ms buffers; the module works on 10 ms blocks, so both chunk. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioProcessing;

struct qer_apm {
    AudioProcessing *apm;
    int rate;
    webrtc::AudioFrame frame;
};

static qer_apm *newApm(int rate) {
    if (rate != 8000 && rate != 16000 && rate != 32000 && rate != 48000) return NULL;
    qer_apm *a = new qer_apm();
    a->apm = AudioProcessing::Create();
    a->rate = rate;
    if (a->apm == NULL) { delete a; return NULL; }
    return a;
}

static void freeApm(jlong handle) {
    qer_apm *a = (qer_apm *) (intptr_t) handle;
    if (a == NULL) return;
    delete a->apm;
    delete a;
}

/* Runs the module over the buffer in 10 ms blocks (a shorter tail is left as it is); writes the
   processed audio back when writeBack, and returns whether any block held voice. */
static bool run(JNIEnv *env, qer_apm *a, jbyteArray buffer, bool writeBack) {
    if (a == NULL || buffer == NULL) return false;
    jsize len = env->GetArrayLength(buffer);
    jbyte *bytes = env->GetByteArrayElements(buffer, NULL);
    if (bytes == NULL) return false;
    int16_t *pcm = (int16_t *) bytes;
    size_t block = (size_t) a->rate / 100, samples = (size_t) len / 2;
    bool voice = false;
    for (size_t at = 0; at + block <= samples; at += block) {
        a->frame.UpdateFrame(0, 0, pcm + at, block, a->rate,
                             webrtc::AudioFrame::kNormalSpeech, webrtc::AudioFrame::kVadUnknown, 1);
        if (a->apm->ProcessStream(&a->frame) != AudioProcessing::kNoError) continue;
        if (writeBack) memcpy(pcm + at, a->frame.data_, block * sizeof(int16_t));
        if (a->apm->voice_detection()->is_enabled() && a->apm->voice_detection()->stream_has_voice()) voice = true;
    }
    env->ReleaseByteArrayElements(buffer, bytes, writeBack ? 0 : JNI_ABORT);
    return voice;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_weltezo_android_thirdpart_webrtc_NS_nativeCreate(
        JNIEnv *, jobject, jint sampleRate, jint mode) {
    qer_apm *a = newApm(sampleRate);
    if (a == NULL) return 0;
    static const webrtc::NoiseSuppression::Level levels[] = {
        webrtc::NoiseSuppression::kLow, webrtc::NoiseSuppression::kModerate,
        webrtc::NoiseSuppression::kHigh, webrtc::NoiseSuppression::kVeryHigh };
    a->apm->noise_suppression()->set_level(levels[mode < 0 ? 0 : mode > 3 ? 3 : mode]);
    a->apm->noise_suppression()->Enable(true);
    return (jlong) (intptr_t) a;
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_webrtc_NS_nativeRelease(JNIEnv *, jobject, jlong handle) {
    freeApm(handle);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_webrtc_NS_processImpl(
        JNIEnv *env, jobject, jlong handle, jbyteArray buffer) {
    run(env, (qer_apm *) (intptr_t) handle, buffer, true);
}

JNIEXPORT jlong JNICALL Java_com_weltezo_android_thirdpart_webrtc_VAD_nativeCreate(
        JNIEnv *, jobject, jint sampleRate, jint mode) {
    qer_apm *a = newApm(sampleRate);
    if (a == NULL) return 0;
    /* WebRTC VAD modes 0..3 = high .. very low likelihood of reporting speech. */
    static const webrtc::VoiceDetection::Likelihood likelihoods[] = {
        webrtc::VoiceDetection::kHighLikelihood, webrtc::VoiceDetection::kModerateLikelihood,
        webrtc::VoiceDetection::kLowLikelihood, webrtc::VoiceDetection::kVeryLowLikelihood };
    a->apm->voice_detection()->set_likelihood(likelihoods[mode < 0 ? 0 : mode > 3 ? 3 : mode]);
    a->apm->voice_detection()->set_frame_size_ms(10);
    a->apm->voice_detection()->Enable(true);
    return (jlong) (intptr_t) a;
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_webrtc_VAD_nativeRelease(JNIEnv *, jobject, jlong handle) {
    freeApm(handle);
}

JNIEXPORT jboolean JNICALL Java_com_weltezo_android_thirdpart_webrtc_VAD_processImpl(
        JNIEnv *env, jobject, jlong handle, jbyteArray buffer) {
    return run(env, (qer_apm *) (intptr_t) handle, buffer, false) ? JNI_TRUE : JNI_FALSE;
}

}
