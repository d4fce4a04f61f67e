/* Stand-in for libqer, the app's native library (FFmpeg, SoundTouch, WebRTC NS/VAD through JNI).
   MainApplication loads it at class-load time; the JNI functions of thirdpart/ live in this folder. */
#include <jni.h>
