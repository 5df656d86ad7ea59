/*
 * libx0p0: the JNI glue between NativeMpvBridgeNative (methods n0..n24) and libmpv.
 *
 * Each Java handle is a pointer to a struct x0p0 that holds the mpv handle, the details of the
 * last END_FILE event, the last warning that mpv logged, and the render state: the Surface that the
 * player attached with its size, and a software render context (MPV_RENDER_API_TYPE_SW) whose
 * frames are drawn into memory by a render thread and counted.
 *
 * mpv hands a client its queued events before its log messages, so the warnings that explain a
 * failed load could come after its END_FILE. They go to a second client of the same core instead,
 * whose log is read each time the first one returns from its wait: by the END_FILE, every warning
 * logged before it has been read.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <mpv/client.h>
#include <mpv/render.h>

struct x0p0 {
    mpv_handle *mpv;
    mpv_handle *log;
    int end_reason;
    int end_error;
    char message[512];

    pthread_mutex_t lock;
    pthread_cond_t wake;
    jobject surface;
    int width;
    int height;
    mpv_render_context *render;
    pthread_t render_thread;
    int render_running;
    int render_update;
    int render_quit;
    int64_t frames;
};

#define FN(name) Java_com_sytedor_tbg_wjapp_player_NativeMpvBridgeNative_##name

static struct x0p0 *from(jlong handle) { return (struct x0p0 *) (intptr_t) handle; }

static void throw_state(JNIEnv *env, const char *what, int error) {
    char text[256];
    snprintf(text, sizeof text, "%s: %s", what, mpv_error_string(error));
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL) (*env)->ThrowNew(env, type, text);
}

static void set_size_property(struct x0p0 *p) {
    char size[64];
    snprintf(size, sizeof size, "%dx%d", p->width, p->height);
    mpv_set_property_string(p->mpv, "android-surface-size", size);
}

/* n0: create. */
JNIEXPORT jlong JNICALL FN(n0)(JNIEnv *env, jobject self) {
    struct x0p0 *p = calloc(1, sizeof *p);
    if (p == NULL) return 0;
    p->mpv = mpv_create();
    if (p->mpv == NULL) {
        free(p);
        throw_state(env, "mpv_create", MPV_ERROR_NOMEM);
        return 0;
    }
    /* No youtube-dl hook: a failed load's own error, not the hook's warning, is the last message. */
    mpv_set_option_string(p->mpv, "ytdl", "no");
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->wake, NULL);
    return (jlong) (intptr_t) p;
}

/* n1: initialize; the log client joins the core. */
JNIEXPORT void JNICALL FN(n1)(JNIEnv *env, jobject self, jlong handle) {
    struct x0p0 *p = from(handle);
    int error = mpv_initialize(p->mpv);
    if (error < 0) throw_state(env, "mpv_initialize", error);
    else if (p->log == NULL) p->log = mpv_create_client(p->mpv, "x0p0-log");
}

/* n2: the least level of log messages to receive. */
JNIEXPORT void JNICALL FN(n2)(JNIEnv *env, jobject self, jlong handle, jstring level) {
    struct x0p0 *p = from(handle);
    const char *text = (*env)->GetStringUTFChars(env, level, NULL);
    mpv_request_log_messages(p->log != NULL ? p->log : p->mpv, text);
    (*env)->ReleaseStringUTFChars(env, level, text);
}

static void keep_warning(struct x0p0 *p, mpv_event *event) {
    mpv_event_log_message *log = event->data;
    if (log->log_level <= MPV_LOG_LEVEL_WARN) {
        snprintf(p->message, sizeof p->message, "%s: %s", log->prefix, log->text);
    }
}

/* Reads what the log client has received so far; its other events are dropped. */
static void read_log(struct x0p0 *p) {
    if (p->log == NULL) return;
    for (;;) {
        mpv_event *event = mpv_wait_event(p->log, 0);
        if (event->event_id == MPV_EVENT_NONE) return;
        if (event->event_id == MPV_EVENT_LOG_MESSAGE) keep_warning(p, event);
    }
}

/* n3: waits up to timeout seconds for the next event and returns its id (0 for none). */
JNIEXPORT jint JNICALL FN(n3)(JNIEnv *env, jobject self, jlong handle, jdouble timeout) {
    struct x0p0 *p = from(handle);
    mpv_event *event = mpv_wait_event(p->mpv, timeout);
    switch (event->event_id) {
        case MPV_EVENT_START_FILE:
            p->message[0] = '\0';
            break;
        case MPV_EVENT_END_FILE: {
            mpv_event_end_file *end = event->data;
            p->end_reason = end->reason;
            p->end_error = end->error;
            break;
        }
        case MPV_EVENT_LOG_MESSAGE:
            keep_warning(p, event);
            break;
        default:
            break;
    }
    /* After a START_FILE has cleared the message, so warnings of the new file logged by now stay. */
    read_log(p);
    return event->event_id;
}

/* n4, n5, n6: the last END_FILE event's reason and error, and the message that explains it. */
JNIEXPORT jint JNICALL FN(n4)(JNIEnv *env, jobject self, jlong handle) { return from(handle)->end_reason; }

JNIEXPORT jint JNICALL FN(n5)(JNIEnv *env, jobject self, jlong handle) { return from(handle)->end_error; }

JNIEXPORT jstring JNICALL FN(n6)(JNIEnv *env, jobject self, jlong handle) {
    struct x0p0 *p = from(handle);
    if (p->message[0] != '\0') return (*env)->NewStringUTF(env, p->message);
    return (*env)->NewStringUTF(env, p->end_error < 0 ? mpv_error_string(p->end_error) : "");
}

static void stop_render(JNIEnv *env, struct x0p0 *p);

/* n7: destroy. */
JNIEXPORT void JNICALL FN(n7)(JNIEnv *env, jobject self, jlong handle) {
    struct x0p0 *p = from(handle);
    stop_render(env, p);
    if (p->log != NULL) mpv_destroy(p->log);
    mpv_terminate_destroy(p->mpv);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
}

/* n8: a command, given as its words. */
JNIEXPORT void JNICALL FN(n8)(JNIEnv *env, jobject self, jlong handle, jobjectArray words) {
    jsize count = (*env)->GetArrayLength(env, words);
    const char **args = calloc((size_t) count + 1, sizeof *args);
    jstring *strings = calloc((size_t) count + 1, sizeof *strings);
    for (jsize i = 0; i < count; i++) {
        strings[i] = (*env)->GetObjectArrayElement(env, words, i);
        args[i] = strings[i] == NULL ? "" : (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    int error = mpv_command(from(handle)->mpv, args);
    for (jsize i = 0; i < count; i++) {
        if (strings[i] != NULL) (*env)->ReleaseStringUTFChars(env, strings[i], args[i]);
    }
    free(args);
    free(strings);
    if (error < 0) throw_state(env, "mpv_command", error);
}

/* n9: an option (before initialize), n10: a property, both as strings. */
JNIEXPORT void JNICALL FN(n9)(JNIEnv *env, jobject self, jlong handle, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    mpv_set_option_string(from(handle)->mpv, n, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL FN(n10)(JNIEnv *env, jobject self, jlong handle, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    mpv_set_property_string(from(handle)->mpv, n, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

static void set_property(JNIEnv *env, jlong handle, jstring name, mpv_format format, void *value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    mpv_set_property(from(handle)->mpv, n, format, value);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

/* n11, n12, n13: a property as a double, a long, a flag. */
JNIEXPORT void JNICALL FN(n11)(JNIEnv *env, jobject self, jlong handle, jstring name, jdouble value) {
    double v = value;
    set_property(env, handle, name, MPV_FORMAT_DOUBLE, &v);
}

JNIEXPORT void JNICALL FN(n12)(JNIEnv *env, jobject self, jlong handle, jstring name, jlong value) {
    int64_t v = value;
    set_property(env, handle, name, MPV_FORMAT_INT64, &v);
}

JNIEXPORT void JNICALL FN(n13)(JNIEnv *env, jobject self, jlong handle, jstring name, jboolean value) {
    int v = value ? 1 : 0;
    set_property(env, handle, name, MPV_FORMAT_FLAG, &v);
}

static int get_property(JNIEnv *env, jlong handle, jstring name, mpv_format format, void *value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int error = mpv_get_property(from(handle)->mpv, n, format, value);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return error;
}

/* n14, n15, n16: a property as a double (NaN when unavailable), a long (Long.MIN_VALUE when
 * unavailable), a flag (false when unavailable). */
JNIEXPORT jdouble JNICALL FN(n14)(JNIEnv *env, jobject self, jlong handle, jstring name) {
    double v = 0;
    return get_property(env, handle, name, MPV_FORMAT_DOUBLE, &v) < 0 ? NAN : v;
}

JNIEXPORT jlong JNICALL FN(n15)(JNIEnv *env, jobject self, jlong handle, jstring name) {
    int64_t v = 0;
    return get_property(env, handle, name, MPV_FORMAT_INT64, &v) < 0 ? INT64_MIN : v;
}

JNIEXPORT jboolean JNICALL FN(n16)(JNIEnv *env, jobject self, jlong handle, jstring name) {
    int v = 0;
    return get_property(env, handle, name, MPV_FORMAT_FLAG, &v) < 0 ? JNI_FALSE : (v ? JNI_TRUE : JNI_FALSE);
}

/* n17: attaches the Surface with its size; n18: detaches it; n19: a new size. */
JNIEXPORT void JNICALL FN(n17)(JNIEnv *env, jobject self, jlong handle, jobject surface, jint width, jint height,
                               jstring tag) {
    struct x0p0 *p = from(handle);
    pthread_mutex_lock(&p->lock);
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = surface == NULL ? NULL : (*env)->NewGlobalRef(env, surface);
    p->width = width;
    p->height = height;
    p->render_update = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    set_size_property(p);
}

JNIEXPORT void JNICALL FN(n18)(JNIEnv *env, jobject self, jlong handle, jstring tag) {
    struct x0p0 *p = from(handle);
    pthread_mutex_lock(&p->lock);
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = NULL;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL FN(n19)(JNIEnv *env, jobject self, jlong handle, jint width, jint height, jstring tag) {
    struct x0p0 *p = from(handle);
    pthread_mutex_lock(&p->lock);
    p->width = width;
    p->height = height;
    p->render_update = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    set_size_property(p);
}

static void on_render_update(void *data) {
    struct x0p0 *p = data;
    pthread_mutex_lock(&p->lock);
    p->render_update = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

/* Draws each new frame into memory at the attached size while a Surface is attached. */
static void *render_loop(void *data) {
    struct x0p0 *p = data;
    void *pixels = NULL;
    size_t capacity = 0;
    pthread_mutex_lock(&p->lock);
    while (!p->render_quit) {
        while (!p->render_update && !p->render_quit) pthread_cond_wait(&p->wake, &p->lock);
        if (p->render_quit) break;
        p->render_update = 0;
        int width = p->width > 0 ? p->width : 1;
        int height = p->height > 0 ? p->height : 1;
        int attached = p->surface != NULL;
        pthread_mutex_unlock(&p->lock);
        uint64_t flags = mpv_render_context_update(p->render);
        if (attached && (flags & MPV_RENDER_UPDATE_FRAME)) {
            size_t stride = (size_t) width * 4;
            if (capacity < stride * (size_t) height) {
                free(pixels);
                capacity = stride * (size_t) height;
                pixels = malloc(capacity);
            }
            int size[2] = {width, height};
            mpv_render_param params[] = {
                {MPV_RENDER_PARAM_SW_SIZE, size},
                {MPV_RENDER_PARAM_SW_FORMAT, "rgb0"},
                {MPV_RENDER_PARAM_SW_STRIDE, &stride},
                {MPV_RENDER_PARAM_SW_POINTER, pixels},
                {MPV_RENDER_PARAM_INVALID, NULL},
            };
            if (pixels != NULL && mpv_render_context_render(p->render, params) >= 0) {
                __atomic_add_fetch(&p->frames, 1, __ATOMIC_SEQ_CST);
            }
        }
        pthread_mutex_lock(&p->lock);
    }
    pthread_mutex_unlock(&p->lock);
    free(pixels);
    return NULL;
}

static void stop_render(JNIEnv *env, struct x0p0 *p) {
    pthread_mutex_lock(&p->lock);
    int running = p->render_running;
    p->render_quit = 1;
    pthread_cond_signal(&p->wake);
    pthread_mutex_unlock(&p->lock);
    if (running) pthread_join(p->render_thread, NULL);
    if (p->render != NULL) {
        mpv_render_context_set_update_callback(p->render, NULL, NULL);
        mpv_render_context_free(p->render);
        p->render = NULL;
    }
    pthread_mutex_lock(&p->lock);
    p->render_running = 0;
    p->render_quit = 0;
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = NULL;
    pthread_mutex_unlock(&p->lock);
}

/* n20: frees the render context and lets the Surface go. */
JNIEXPORT void JNICALL FN(n20)(JNIEnv *env, jobject self, jlong handle) { stop_render(env, from(handle)); }

/* n21: how many frames the render context has drawn. */
JNIEXPORT jlong JNICALL FN(n21)(JNIEnv *env, jobject self, jlong handle) {
    return __atomic_load_n(&from(handle)->frames, __ATOMIC_SEQ_CST);
}

/* n22 and n23: the identity of an object, and a no-op hook; no caller uses them. */
JNIEXPORT jlong JNICALL FN(n22)(JNIEnv *env, jobject self, jobject target) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID hash = (*env)->GetStaticMethodID(env, system, "identityHashCode", "(Ljava/lang/Object;)I");
    return (*env)->CallStaticIntMethod(env, system, hash, target);
}

JNIEXPORT void JNICALL FN(n23)(JNIEnv *env, jobject self, jlong handle) {}

/* n24: prepares the render context: 0 while no Surface is attached, 1 once it runs, -1 when mpv
 * refuses it. */
JNIEXPORT jint JNICALL FN(n24)(JNIEnv *env, jobject self, jlong handle) {
    struct x0p0 *p = from(handle);
    if (p->render != NULL) return 1;
    pthread_mutex_lock(&p->lock);
    int attached = p->surface != NULL;
    pthread_mutex_unlock(&p->lock);
    if (!attached) return 0;
    mpv_render_param params[] = {
        {MPV_RENDER_PARAM_API_TYPE, MPV_RENDER_API_TYPE_SW},
        {MPV_RENDER_PARAM_INVALID, NULL},
    };
    if (mpv_render_context_create(&p->render, p->mpv, params) < 0) {
        p->render = NULL;
        return -1;
    }
    mpv_render_context_set_update_callback(p->render, on_render_update, p);
    p->render_quit = 0;
    if (pthread_create(&p->render_thread, NULL, render_loop, p) != 0) {
        mpv_render_context_free(p->render);
        p->render = NULL;
        return -1;
    }
    p->render_running = 1;
    return 1;
}
