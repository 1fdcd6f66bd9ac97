/*
 * Stand-in for the app's native library "native": its renderer, its stream receiver and its USB
 * audio (UAC) device. This machine has no GPU, no camera stream and no USB audio device, so this
 * file only does the plain work the Kotlin side asks of them, computed from what it is given:
 * frame sizes read from JPEG headers, UDP datagrams received on real sockets and handed to the
 * bridges' callbacks, and no UAC device.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define FN(cls, name) Java_com_cyvalia_monitorplusflutter_##cls##_##name
#define MAX_SESSIONS 16
#define FLAG_NOT_LAST 2

enum { VIDEO, AUDIO, META, KINDS };
enum { MONITORING, PLAYBACK, BRIDGES };

typedef struct {
    volatile int running;
    int bridge;
    int fd[KINDS];
    pthread_t thread;
    jint frame;          /* size of the newest JPEG this session took in */
    unsigned long stamp; /* when it came, counted in frames */
} session_t;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static session_t sessions[MAX_SESSIONS];
static jobject bridges[BRIDGES];
static int decode[KINDS] = { 1, 1, 1 };
static jint current_frame;
static unsigned long frame_count, drawn_stamp;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* (width << 16) | height from the first start-of-frame marker, 0 when the bytes are not a JPEG. */
static jint jpeg_size(const uint8_t *p, size_t n) {
    if (n < 4 || p[0] != 0xFF || p[1] != 0xD8) return 0;
    size_t i = 2;
    while (i + 9 < n) {
        if (p[i] != 0xFF) return 0;
        uint8_t m = p[i + 1];
        if (m == 0xFF) { i++; continue; }
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { i += 2; continue; }
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            uint32_t h = (p[i + 5] << 8) | p[i + 6], w = (p[i + 7] << 8) | p[i + 8];
            return w && h ? (jint) ((w << 16) | h) : 0;
        }
        i += 2 + ((p[i + 2] << 8) | p[i + 3]);
    }
    return 0;
}

static jlong now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* ---- Renderer ---- */

JNIEXPORT jint JNICALL FN(NativeRenderer, rendererInit)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL FN(NativeRenderer, rendererProcessFromJPEG)(
        JNIEnv *env, jobject thiz, jlong address, jint length, jint flags) {
    pthread_mutex_lock(&lock);
    if (length > 0) current_frame = jpeg_size((const uint8_t *) (intptr_t) address, (size_t) length);
    jint size = current_frame;
    pthread_mutex_unlock(&lock);
    return size;
}

/* The main pass draws the newest frame taken in since the last one drawn (0 while there is none);
 * the passes for the targets draw that same frame again. */
JNIEXPORT jint JNICALL FN(NativeRenderer, rendererProcessFromPulling)(JNIEnv *env, jobject thiz, jint flags) {
    pthread_mutex_lock(&lock);
    jint size = 0;
    if (flags & FLAG_NOT_LAST) {
        size = current_frame;
    } else {
        session_t *newest = NULL;
        for (int i = 0; i < MAX_SESSIONS; i++) {
            session_t *s = &sessions[i];
            if (s->running && s->stamp > drawn_stamp && (!newest || s->stamp > newest->stamp)) newest = s;
        }
        if (newest) {
            drawn_stamp = newest->stamp;
            size = current_frame = newest->frame;
        }
    }
    pthread_mutex_unlock(&lock);
    return size;
}

JNIEXPORT jint JNICALL FN(NativeRenderer, rendererProcessFromTexture)(
        JNIEnv *env, jobject thiz, jint texture, jint width, jint height, jfloatArray matrix) {
    return width > 0 && height > 0 ? (jint) (((uint32_t) width << 16) | (uint32_t) height) : 0;
}

/* ---- Receive sessions ---- */

static void call_back(JNIEnv *env, int bridge, const char *name, const char *sig, ...) {
    jobject obj = bridges[bridge];
    if (!obj) return;
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (id) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, id, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jbyteArray bytes(JNIEnv *env, const uint8_t *data, ssize_t n) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) n, (const jbyte *) data);
    return array;
}

static void receive(JNIEnv *env, session_t *s, int kind, uint8_t *buf, size_t cap) {
    ssize_t n = recv(s->fd[kind], buf, cap, 0);
    if (n < 0) {
        jstring message = (*env)->NewStringUTF(env, strerror(errno));
        call_back(env, s->bridge, "onError", "(ILjava/lang/String;)V", (jint) errno, message);
        (*env)->DeleteLocalRef(env, message);
        return;
    }
    if (s->bridge == MONITORING && !decode[kind]) return;
    jlong ts = now_us();
    if (kind == VIDEO) {
        jint size = jpeg_size(buf, (size_t) n);
        if (size) {
            pthread_mutex_lock(&lock);
            s->frame = size;
            s->stamp = ++frame_count;
            pthread_mutex_unlock(&lock);
        }
    }
    if (s->bridge == MONITORING && kind != META) return;
    jbyteArray data = bytes(env, buf, n);
    if (kind == META && s->bridge == MONITORING)
        call_back(env, MONITORING, "onMetaData", "([B)V", data);
    else if (kind == META)
        call_back(env, PLAYBACK, "onMetaData", "([BJ)V", data, ts);
    else if (kind == AUDIO)
        call_back(env, PLAYBACK, "onAudioAU", "([BJ)V", data, ts);
    else /* no RTP header here: the RTP time is the receive time on the 90 kHz video clock */
        call_back(env, PLAYBACK, "onVideoAU", "([BJJ)V", data, ts * 9 / 100, ts);
    (*env)->DeleteLocalRef(env, data);
}

static void *receive_loop(void *arg) {
    session_t *s = arg;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
    uint8_t buf[65536];
    while (s->running) {
        struct pollfd fds[KINDS];
        for (int k = 0; k < KINDS; k++) fds[k] = (struct pollfd) { .fd = s->fd[k], .events = POLLIN };
        if (poll(fds, KINDS, 50) <= 0) continue;
        for (int k = 0; k < KINDS && s->running; k++)
            if (fds[k].revents & (POLLIN | POLLERR)) receive(env, s, k, buf, sizeof buf);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stop_session(session_t *s) {
    s->running = 0;
    pthread_join(s->thread, NULL);
    for (int k = 0; k < KINDS; k++) if (s->fd[k] >= 0) close(s->fd[k]);
    memset(s, 0, sizeof *s);
}

static session_t *running(jint handle) {
    return handle >= 0 && handle < MAX_SESSIONS && sessions[handle].running ? &sessions[handle] : NULL;
}

static void init(JNIEnv *env, int bridge, jobject obj) {
    if (bridges[bridge]) (*env)->DeleteGlobalRef(env, bridges[bridge]);
    bridges[bridge] = (*env)->NewGlobalRef(env, obj);
}

static void finalize(JNIEnv *env, int bridge) {
    for (int i = 0; i < MAX_SESSIONS; i++)
        if (sessions[i].running && sessions[i].bridge == bridge) stop_session(&sessions[i]);
    if (bridges[bridge]) (*env)->DeleteGlobalRef(env, bridges[bridge]);
    bridges[bridge] = NULL;
}

/* Binds a UDP socket for each port (0: any free port, below 0: none) and starts the receive thread. */
static jint start(JNIEnv *env, int bridge, jstring bind_addr, jint video, jint audio, jint meta) {
    session_t *s = NULL;
    for (int i = 0; i < MAX_SESSIONS && !s; i++) if (!sessions[i].running) s = &sessions[i];
    if (!s || !bridges[bridge]) return -1;
    const char *addr = (*env)->GetStringUTFChars(env, bind_addr, NULL);
    struct sockaddr_in sa = { .sin_family = AF_INET };
    int ok = inet_pton(AF_INET, addr, &sa.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, bind_addr, addr);
    jint ports[KINDS] = { video, audio, meta };
    for (int k = 0; k < KINDS; k++) {
        s->fd[k] = -1;
        if (!ok || ports[k] < 0) continue;
        sa.sin_port = htons((uint16_t) ports[k]);
        s->fd[k] = socket(AF_INET, SOCK_DGRAM, 0);
        ok = s->fd[k] >= 0 && bind(s->fd[k], (struct sockaddr *) &sa, sizeof sa) == 0;
    }
    if (!ok) {
        for (int k = 0; k < KINDS; k++) if (s->fd[k] >= 0) close(s->fd[k]);
        memset(s, 0, sizeof *s);
        return -1;
    }
    s->bridge = bridge;
    s->running = 1;
    pthread_create(&s->thread, NULL, receive_loop, s);
    return (jint) (s - sessions);
}

static jint stop(jint handle) {
    session_t *s = running(handle);
    if (!s) return -1;
    stop_session(s);
    return 0;
}

static jint port(jint handle, int kind) {
    session_t *s = running(handle);
    struct sockaddr_in sa;
    socklen_t len = sizeof sa;
    if (!s || s->fd[kind] < 0 || getsockname(s->fd[kind], (struct sockaddr *) &sa, &len) != 0) return -1;
    return ntohs(sa.sin_port);
}

JNIEXPORT void JNICALL FN(MonitoringBridge, nativeInit)(JNIEnv *env, jobject thiz, jobject bridge, jobject renderer) {
    init(env, MONITORING, bridge);
}

JNIEXPORT void JNICALL FN(MonitoringBridge, nativeFinalize)(JNIEnv *env, jobject thiz) {
    finalize(env, MONITORING);
}

JNIEXPORT jint JNICALL FN(MonitoringBridge, nativeStart)(JNIEnv *env, jobject thiz, jint type, jstring bind_addr,
        jstring source_addr, jint video, jint audio, jint meta, jbyteArray key, jbyteArray iv, jbyteArray auth,
        jint flag) {
    return start(env, MONITORING, bind_addr, video, audio, meta);
}

JNIEXPORT jint JNICALL FN(MonitoringBridge, nativeStop)(JNIEnv *env, jobject thiz, jint handle) {
    return stop(handle);
}

JNIEXPORT void JNICALL FN(MonitoringBridge, nativeSetDecodeEnable)(
        JNIEnv *env, jobject thiz, jboolean video, jboolean audio, jboolean meta) {
    decode[VIDEO] = video;
    decode[AUDIO] = audio;
    decode[META] = meta;
}

JNIEXPORT jint JNICALL FN(MonitoringBridge, nativeGetActualVideoPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, VIDEO);
}

JNIEXPORT jint JNICALL FN(MonitoringBridge, nativeGetActualAudioPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, AUDIO);
}

JNIEXPORT jint JNICALL FN(MonitoringBridge, nativeGetActualMetaPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, META);
}

JNIEXPORT void JNICALL FN(PlaybackBridge, nativeInit)(JNIEnv *env, jobject thiz, jobject bridge) {
    init(env, PLAYBACK, bridge);
}

JNIEXPORT void JNICALL FN(PlaybackBridge, nativeFinalize)(JNIEnv *env, jobject thiz) {
    finalize(env, PLAYBACK);
}

JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeStart)(JNIEnv *env, jobject thiz, jint type, jstring bind_addr,
        jstring source_addr, jint video, jint audio, jint meta, jbyteArray key, jbyteArray iv, jbyteArray auth,
        jint target_node, jint flag) {
    return start(env, PLAYBACK, bind_addr, video, audio, meta);
}

JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeStop)(JNIEnv *env, jobject thiz, jint handle) {
    return stop(handle);
}

/* Drops the datagrams still queued on the session's sockets. */
JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeFlush)(JNIEnv *env, jobject thiz, jint handle) {
    session_t *s = running(handle);
    if (!s) return -1;
    uint8_t buf[2048];
    for (int k = 0; k < KINDS; k++)
        while (s->fd[k] >= 0 && recv(s->fd[k], buf, sizeof buf, MSG_DONTWAIT) >= 0) {}
    return 0;
}

JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeGetActualVideoPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, VIDEO);
}

JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeGetActualAudioPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, AUDIO);
}

JNIEXPORT jint JNICALL FN(PlaybackBridge, nativeGetActualMetaPort)(JNIEnv *env, jobject thiz, jint handle) {
    return port(handle, META);
}

/* ---- UAC: no USB audio device is attached here ---- */

JNIEXPORT jintArray JNICALL FN(AudioCapturer, uacGetAudioProfile)(JNIEnv *env, jobject thiz) {
    return NULL;
}

JNIEXPORT jint JNICALL FN(AudioCapturer, uacRetrieveAudioData)(JNIEnv *env, jobject thiz) {
    return 0;
}
