/* libqer stand-in: what the files of this folder share. Every object behind a JniObjWrapper handle
   starts with struct qer_obj, whose kind tells which file made it and must free it. */
#ifndef QER_H
#define QER_H
#include <stdint.h>
#ifdef __cplusplus
extern "C" {
#endif

enum { QER_FILTER = 1, QER_STREAM = 2 };
struct qer_obj { int kind; };

struct qer_obj *qer_filter_new(void);          /* ffmpeg.c */
void qer_filter_free(struct qer_obj *o);
struct qer_obj *qer_stream_new(void);          /* soundtouch.cpp */
void qer_stream_free(struct qer_obj *o);

#ifdef __cplusplus
}
#endif
#endif
