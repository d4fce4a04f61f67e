/* libqer stand-in, FFmpeg part (thirdpart/ffmpeg):
   - FFMpeg.nativeExec runs Debian's ffmpeg program with the given arguments (the command line
     without the leading "ffmpeg", split on blanks) and returns its exit status, 0 = success;
   - FFMpegFilter's natives run a libavfilter graph ("volume=…dB" from FFMpegVolumeFilter) in
     process over interleaved s16 PCM, in place. */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavutil/channel_layout.h>
#include <libavutil/frame.h>
#include <libavutil/opt.h>
#include "qer.h"

extern char **environ;

JNIEXPORT jint JNICALL Java_com_weltezo_android_thirdpart_ffmpeg_FFMpeg_nativeExec(
        JNIEnv *env, jclass clazz, jstring cmd) {
    if (cmd == NULL) return -1;
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    if (c == NULL) return -1;
    char *line = strdup(c);
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    size_t max = strlen(line) / 2 + 8, n = 0;
    char **argv = calloc(max, sizeof(char *));
    argv[n++] = "ffmpeg";
    argv[n++] = "-nostdin";      /* never read the JVM's standard input */
    argv[n++] = "-hide_banner";
    argv[n++] = "-loglevel";
    argv[n++] = "error";
    for (char *save = NULL, *a = strtok_r(line, " \t", &save); a != NULL; a = strtok_r(NULL, " \t", &save)) {
        argv[n++] = a;
    }
    argv[n] = NULL;
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) != 0) {
        status = -1;
    } else if (waitpid(pid, &status, 0) < 0) {
        status = -1;
    } else {
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    free(argv);
    free(line);
    return status;
}

/* The "filter" object: PCM format, filter description, and the graph built from both. */
struct qer_filter {
    struct qer_obj obj;
    int rate, channels;
    char *desc;
    AVFilterGraph *graph;
    AVFilterContext *src, *sink;
    AVFrame *frame;
};

struct qer_obj *qer_filter_new(void) {
    struct qer_filter *f = calloc(1, sizeof *f);
    if (f == NULL) return NULL;
    f->obj.kind = QER_FILTER;
    f->rate = 16000;
    f->channels = 1;
    f->frame = av_frame_alloc();
    return &f->obj;
}

static void drop_graph(struct qer_filter *f) {
    avfilter_graph_free(&f->graph);
    f->src = f->sink = NULL;
}

void qer_filter_free(struct qer_obj *o) {
    struct qer_filter *f = (struct qer_filter *) o;
    drop_graph(f);
    av_frame_free(&f->frame);
    free(f->desc);
    free(f);
}

/* abuffer (s16, rate, channels) -> desc -> aformat back to the same s16 format -> abuffersink */
static int build_graph(struct qer_filter *f) {
    char args[160], chain[512];
    AVChannelLayout layout;
    av_channel_layout_default(&layout, f->channels);
    char lname[64];
    av_channel_layout_describe(&layout, lname, sizeof lname);
    snprintf(args, sizeof args, "sample_rate=%d:sample_fmt=s16:channel_layout=%s:time_base=1/%d",
             f->rate, lname, f->rate);
    snprintf(chain, sizeof chain, "%s,aformat=sample_fmts=s16:sample_rates=%d:channel_layouts=%s",
             f->desc, f->rate, lname);
    f->graph = avfilter_graph_alloc();
    AVFilterInOut *outputs = avfilter_inout_alloc(), *inputs = avfilter_inout_alloc();
    int ret = (f->graph && outputs && inputs) ? 0 : -1;
    if (ret >= 0) ret = avfilter_graph_create_filter(&f->src, avfilter_get_by_name("abuffer"), "in", args, NULL, f->graph);
    if (ret >= 0) ret = avfilter_graph_create_filter(&f->sink, avfilter_get_by_name("abuffersink"), "out", NULL, NULL, f->graph);
    if (ret >= 0) {
        outputs->name = av_strdup("in");
        outputs->filter_ctx = f->src;
        inputs->name = av_strdup("out");
        inputs->filter_ctx = f->sink;
        ret = avfilter_graph_parse_ptr(f->graph, chain, &inputs, &outputs, NULL);
    }
    if (ret >= 0) ret = avfilter_graph_config(f->graph, NULL);
    avfilter_inout_free(&inputs);
    avfilter_inout_free(&outputs);
    if (ret < 0) drop_graph(f);
    return ret;
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_ffmpeg_FFMpegFilter_nativeSetAudioFormat(
        JNIEnv *env, jobject thiz, jlong handle, jint sampleRate, jint channelLayout, jint sampleFmt) {
    struct qer_filter *f = (struct qer_filter *) (intptr_t) handle;
    if (f == NULL) return;
    /* The callers pass the channel count as the layout, and 16 (bits) as the sample format:
       only 16-bit PCM is handled. */
    f->rate = sampleRate > 0 ? sampleRate : 16000;
    f->channels = channelLayout > 0 ? channelLayout : 1;
    drop_graph(f);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_ffmpeg_FFMpegFilter_nativeSetFilterComplex(
        JNIEnv *env, jobject thiz, jlong handle, jstring complex) {
    struct qer_filter *f = (struct qer_filter *) (intptr_t) handle;
    if (f == NULL || complex == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, complex, NULL);
    if (c == NULL) return;
    if (f->desc == NULL || strcmp(f->desc, c) != 0) {  /* the recorder sets the same one every frame */
        free(f->desc);
        f->desc = strdup(c);
        drop_graph(f);
    }
    (*env)->ReleaseStringUTFChars(env, complex, c);
}

JNIEXPORT void JNICALL Java_com_weltezo_android_thirdpart_ffmpeg_FFMpegFilter_nativeFilter(
        JNIEnv *env, jobject thiz, jlong handle, jbyteArray buffer, jint len) {
    struct qer_filter *f = (struct qer_filter *) (intptr_t) handle;
    if (f == NULL || buffer == NULL || f->desc == NULL) return;   /* no filter set: unchanged */
    if (f->graph == NULL && build_graph(f) < 0) return;
    jsize size = (*env)->GetArrayLength(env, buffer);
    if (len > size) len = size;
    int frameBytes = 2 * f->channels;
    int samples = len / frameBytes;
    if (samples <= 0) return;
    jbyte *pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (pcm == NULL) return;

    AVFrame *in = f->frame;
    in->format = AV_SAMPLE_FMT_S16;
    in->sample_rate = f->rate;
    in->nb_samples = samples;
    av_channel_layout_default(&in->ch_layout, f->channels);
    int ret = av_frame_get_buffer(in, 0);
    if (ret >= 0) {
        memcpy(in->data[0], pcm, (size_t) samples * frameBytes);
        ret = av_buffersrc_add_frame(f->src, in);   /* takes the frame's data, leaves it blank */
    }
    av_frame_unref(in);
    /* The filters of a plain chain like volume give back as many samples as they got. */
    int done = 0;
    while (ret >= 0 && done < samples) {
        ret = av_buffersink_get_frame(f->sink, in);
        if (ret < 0) break;
        int n = in->nb_samples;
        if (n > samples - done) n = samples - done;
        memcpy(pcm + (size_t) done * frameBytes, in->data[0], (size_t) n * frameBytes);
        done += n;
        av_frame_unref(in);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, pcm, 0);
}
