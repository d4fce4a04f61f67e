/* Stand-in for libqer, the app's native library (FFmpeg, SoundTouch, WebRTC NS/VAD through JNI).
   MainApplication loads it at class-load time; the JNI functions of thirdpart/ live in this folder.
   This file: JniObjWrapper's factory, which makes the native object its tag names
   ("filter": the FFmpeg volume filter of ffmpeg.c; "soundtouch": the streaming processor of soundtouch.cpp). */
#include <jni.h>
#include <string.h>
#include "qer.h"

JNIEXPORT jlong JNICALL Java_com_weltezo_android_thirdpart_common_jni_JniObjWrapper_createImpl(
        JNIEnv *env, jobject thiz, jstring tag) {
    if (tag == NULL) return 0;
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    if (t == NULL) return 0;
    struct qer_obj *o = NULL;
    if (strcmp(t, "filter") == 0) o = qer_filter_new();
    else if (strcmp(t, "soundtouch") == 0) o = qer_stream_new();
    (*env)->ReleaseStringUTFChars(env, tag, t);
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_common_jni_JniObjWrapper_releaseImpl(
        JNIEnv *env, jobject thiz, jlong handle) {
    struct qer_obj *o = (struct qer_obj *) (intptr_t) handle;
    if (o == NULL) return;
    if (o->kind == QER_FILTER) qer_filter_free(o);
    else if (o->kind == QER_STREAM) qer_stream_free(o);
}
