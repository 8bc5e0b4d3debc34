/*
 * Stand-in for the native video module (camera, microphone, codec), which is not to be had here.
 * A plain device stand-in through JNI: it lists two cameras and one microphone, "records" by
 * writing the recording format below for as long as recording runs, plays a recording back on the
 * clock, reports times and a changing sound level, and makes a small BMP photo.
 *
 * Recording format, shared with the QuickTime stand-in (stubs/java/quicktime/std/movies/Movie.java):
 * the 8 bytes "CYVREC01", then one block of FRAME_BYTES bytes for each FRAME_MS of recorded time.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAGIC "CYVREC01"
#define FRAME_MS 100
#define FRAME_BYTES 1000
#define PHOTO_W 160
#define PHOTO_H 120

static char path[4096];
static int codecOpen, error;
static int recording, recPaused, playing, playPaused;
static double recAcc, recStart, playAcc, playStart, playLen;
static long framesWritten;
static FILE *recFile;
/* the level meter's thread writes to recFile while another one may stop and close it */
static pthread_mutex_t recLock = PTHREAD_MUTEX_INITIALIZER;
static char videoDev[256] = "cam0", audioDev[256] = "mic0", overlay[4096];
static int qualityW, qualityH, previewVisible = 1, previewing;

static const char *cameras[] = {"Stand-in Camera 1", "Stand-in Camera 2"};
static const char *cameraIds[] = {"cam0", "cam1"};
static const char *mics[] = {"Stand-in Microphone"};
static const char *micIds[] = {"mic0"};

static double nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static double recElapsed(void) {
    return recAcc + (recording && !recPaused ? nowMs() - recStart : 0);
}

/* writes the blocks that the time recorded so far calls for */
static void syncRecording(void) {
    pthread_mutex_lock(&recLock);
    if (!recording || !recFile) {
        pthread_mutex_unlock(&recLock);
        return;
    }
    long target = (long) (recElapsed() / FRAME_MS);
    unsigned char frame[FRAME_BYTES];
    while (framesWritten < target) {
        for (int i = 0; i < FRAME_BYTES; i++) frame[i] = (unsigned char) (framesWritten + i + videoDev[3]);
        fwrite(frame, 1, FRAME_BYTES, recFile);
        framesWritten++;
    }
    fflush(recFile);
    pthread_mutex_unlock(&recLock);
}

static double playElapsed(void) {
    double t = playAcc + (playing && !playPaused ? nowMs() - playStart : 0);
    return t > playLen ? playLen : t;
}

static void syncPlaying(void) {
    if (playing && playElapsed() >= playLen) playing = 0;
}

static void stopAll(void) {
    if (recording) {
        syncRecording();
        recAcc = recElapsed();
        pthread_mutex_lock(&recLock);
        if (recFile) fclose(recFile);
        recFile = NULL;
        pthread_mutex_unlock(&recLock);
        recording = 0;
    }
    playing = 0;
}

static jint openCodec(JNIEnv *env, jbyteArray filename) {
    jsize n = (*env)->GetArrayLength(env, filename);
    if (n >= (jsize) sizeof(path)) return 1;
    stopAll();
    (*env)->GetByteArrayRegion(env, filename, 0, n, (jbyte *) path);
    path[n] = 0;
    codecOpen = 1;
    error = 0;
    recAcc = 0;
    framesWritten = 0;
    return 0;
}

static jboolean closeCodec(void) {
    stopAll();
    codecOpen = 0;
    previewing = 0;
    return JNI_TRUE;
}

static void copyString(JNIEnv *env, jbyteArray to, const char *s) {
    jsize n = (*env)->GetArrayLength(env, to), len = (jsize) strlen(s);
    if (len >= n) len = n - 1;
    (*env)->SetByteArrayRegion(env, to, 0, len, (const jbyte *) s);
    jbyte nul = 0;
    (*env)->SetByteArrayRegion(env, to, len, 1, &nul);
}

#define APPLET(name) Java_com_cyveria_videoapplet_CyveriaVideoApplet_##name

JNIEXPORT jint JNICALL APPLET(GetVersion)(JNIEnv *env, jclass cls) { return 2240; }

JNIEXPORT jint JNICALL APPLET(NewNativeCodec)(JNIEnv *env, jobject self, jbyteArray filename,
        jint x, jint y, jint w, jint h, jint mode) {
    return openCodec(env, filename);
}

JNIEXPORT jboolean JNICALL APPLET(DeleteNativeCodec)(JNIEnv *env, jobject self) { return closeCodec(); }

JNIEXPORT jboolean JNICALL APPLET(Pause)(JNIEnv *env, jobject self) {
    double now = nowMs();
    if (recording) {
        syncRecording();
        if (recPaused) recStart = now; else recAcc += now - recStart;
        recPaused = !recPaused;
        return JNI_TRUE;
    }
    syncPlaying();
    if (playing) {
        if (playPaused) playStart = now; else playAcc += now - playStart;
        playPaused = !playPaused;
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL APPLET(Stop)(JNIEnv *env, jobject self) {
    stopAll();
    return JNI_TRUE;
}

static void setTime(JNIEnv *env, jdoubleArray value, double seconds, double length) {
    jsize n = (*env)->GetArrayLength(env, value);
    if (n > 0) (*env)->SetDoubleArrayRegion(env, value, 0, 1, &seconds);
    if (n > 1 && length >= 0) (*env)->SetDoubleArrayRegion(env, value, 1, 1, &length);
}

JNIEXPORT jboolean JNICALL APPLET(IsStopRecording)(JNIEnv *env, jobject self, jdoubleArray value) {
    syncRecording();
    setTime(env, value, recElapsed() / 1000.0, -1);
    return recording ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL APPLET(IsStopPlaying)(JNIEnv *env, jobject self, jdoubleArray value) {
    syncPlaying();
    setTime(env, value, playElapsed() / 1000.0, -1);
    return playing ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL APPLET(GetTimeRecording)(JNIEnv *env, jobject self, jdoubleArray value) {
    syncRecording();
    setTime(env, value, recElapsed() / 1000.0, -1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL APPLET(GetTimePlaying)(JNIEnv *env, jobject self, jdoubleArray value) {
    syncPlaying();
    setTime(env, value, playElapsed() / 1000.0, playLen / 1000.0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL APPLET(Play)(JNIEnv *env, jobject self, jint speed) {
    struct stat st;
    if (!codecOpen || recording || stat(path, &st) != 0) return JNI_FALSE;
    long frames = (st.st_size - (long) strlen(MAGIC)) / FRAME_BYTES;
    if (frames <= 0) return JNI_FALSE;
    playLen = frames * (double) FRAME_MS;
    playAcc = 0;
    playStart = nowMs();
    playPaused = 0;
    playing = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL APPLET(Record)(JNIEnv *env, jobject self) {
    if (!codecOpen || recording) return JNI_FALSE;
    playing = 0;
    recFile = fopen(path, "wb");
    if (!recFile) {
        error = 7; /* the recording file can't be created */
        return JNI_FALSE;
    }
    fwrite(MAGIC, 1, strlen(MAGIC), recFile);
    recAcc = 0;
    recStart = nowMs();
    recPaused = 0;
    framesWritten = 0;
    recording = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL APPLET(GetError)(JNIEnv *env, jobject self, jbyteArray buff) {
    int e = error;
    error = 0;
    if (e != 0 && buff) copyString(env, buff, "cannot create the recording file");
    return e;
}

JNIEXPORT jint JNICALL APPLET(FunGetMaxSample)(JNIEnv *env, jobject self) {
    syncRecording();
    if (!recording || recPaused) return 0;
    double t = recElapsed();
    /* on the 16-bit sample scale: a voice-like swing between about 2000 and 30000 */
    return (jint) (16000 + 9000 * sin(t / 230.0) + 5000 * sin(t / 57.0));
}

JNIEXPORT jboolean JNICALL APPLET(setQuality)(JNIEnv *env, jobject self, jint width, jint height) {
    if (width <= 0 || height <= 0) return JNI_FALSE;
    qualityW = width;
    qualityH = height;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL APPLET(SetPreviewVisible)(JNIEnv *env, jobject self, jboolean visible) {
    previewVisible = visible;
}

JNIEXPORT jint JNICALL APPLET(GetNumberOfDevices)(JNIEnv *env, jobject self, jboolean video, jintArray value) {
    jint n = video ? 2 : 1;
    (*env)->SetIntArrayRegion(env, value, 0, 1, &n);
    return 0;
}

JNIEXPORT jint JNICALL APPLET(GetDeviceData)(JNIEnv *env, jobject self, jboolean video, jint index,
        jbyteArray name, jbyteArray link, jbooleanArray isDefault) {
    if (index < 0 || index >= (video ? 2 : 1)) return 1;
    copyString(env, name, video ? cameras[index] : mics[index]);
    copyString(env, link, video ? cameraIds[index] : micIds[index]);
    jboolean def = index == 0;
    (*env)->SetBooleanArrayRegion(env, isDefault, 0, 1, &def);
    return 0;
}

JNIEXPORT jint JNICALL APPLET(UseDevice)(JNIEnv *env, jobject self, jboolean video, jbyteArray link) {
    char id[256];
    jsize n = (*env)->GetArrayLength(env, link);
    if (n >= (jsize) sizeof(id)) return 1;
    (*env)->GetByteArrayRegion(env, link, 0, n, (jbyte *) id);
    id[n] = 0;
    int known = video ? (!strcmp(id, "cam0") || !strcmp(id, "cam1") || !strcmp(id, "NO_DEVICE"))
                      : !strcmp(id, "mic0");
    if (!known) return 1;
    strcpy(video ? videoDev : audioDev, id);
    return 0;
}

JNIEXPORT jint JNICALL APPLET(Preview)(JNIEnv *env, jobject self) {
    if (!codecOpen) return -1;
    previewing = 1;
    return 0;
}

JNIEXPORT jint JNICALL APPLET(UseOverlayImage)(JNIEnv *env, jobject self, jbyteArray filename) {
    jsize n = (*env)->GetArrayLength(env, filename);
    if (n >= (jsize) sizeof(overlay)) return 1;
    (*env)->GetByteArrayRegion(env, filename, 0, n, (jbyte *) overlay);
    overlay[n] = 0;
    FILE *f = fopen(overlay, "rb");
    if (!f) {
        overlay[0] = 0;
        return 1;
    }
    fclose(f);
    return 0;
}

static void put32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* a 24-bit BMP of the current camera: a colour gradient that differs per camera */
JNIEXPORT jbyteArray JNICALL APPLET(MakePhoto)(JNIEnv *env, jobject self, jintArray res, jfloat quality) {
    jint status = (!codecOpen || !previewing || !strcmp(videoDev, "NO_DEVICE")) ? 1 : 0;
    (*env)->SetIntArrayRegion(env, res, 0, 1, &status);
    if (status) return (*env)->NewByteArray(env, 0);
    static unsigned char bmp[54 + PHOTO_W * PHOTO_H * 3];
    memset(bmp, 0, 54);
    bmp[0] = 'B'; bmp[1] = 'M';
    put32(bmp + 2, sizeof(bmp));
    put32(bmp + 10, 54);
    put32(bmp + 14, 40);
    put32(bmp + 18, PHOTO_W);
    put32(bmp + 22, PHOTO_H);
    bmp[26] = 1; bmp[28] = 24;
    put32(bmp + 34, PHOTO_W * PHOTO_H * 3);
    int cam = videoDev[3] - '0';
    for (int y = 0; y < PHOTO_H; y++)
        for (int x = 0; x < PHOTO_W; x++) {
            unsigned char *p = bmp + 54 + (y * PHOTO_W + x) * 3;
            p[0] = cam ? 200 : x;      /* blue */
            p[1] = y * 2;              /* green */
            p[2] = cam ? x : 200;      /* red */
        }
    jbyteArray out = (*env)->NewByteArray(env, sizeof(bmp));
    (*env)->SetByteArrayRegion(env, out, 0, sizeof(bmp), (const jbyte *) bmp);
    return out;
}

/* the preview: the canvas filled in the current camera's colour, framed in red while recording */
JNIEXPORT void JNICALL Java_com_cyveria_videoapplet_MyCanvas_nativePaint(JNIEnv *env, jobject canvas, jobject g) {
    jclass graphics = (*env)->GetObjectClass(env, g), colorClass = (*env)->FindClass(env, "java/awt/Color");
    jclass component = (*env)->FindClass(env, "java/awt/Component");
    jint w = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, component, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, component, "getHeight", "()I"));
    jmethodID newColor = (*env)->GetMethodID(env, colorClass, "<init>", "(I)V");
    jmethodID setColor = (*env)->GetMethodID(env, graphics, "setColor", "(Ljava/awt/Color;)V");
    jmethodID fillRect = (*env)->GetMethodID(env, graphics, "fillRect", "(IIII)V");
    int shown = previewing && previewVisible && strcmp(videoDev, "NO_DEVICE");
    jint rgb = !shown ? 0x000000 : videoDev[3] == '1' ? 0x3050a0 : 0x30a050;
    if (recording) {
        (*env)->CallVoidMethod(env, g, setColor, (*env)->NewObject(env, colorClass, newColor, 0xd02020));
        (*env)->CallVoidMethod(env, g, fillRect, 0, 0, w, h);
    }
    (*env)->CallVoidMethod(env, g, setColor, (*env)->NewObject(env, colorClass, newColor, rgb));
    (*env)->CallVoidMethod(env, g, fillRect, 4, 4, w - 8, h - 8);
}

/* there is no Cocoa view on this platform: 0 is the null view */
JNIEXPORT jlong JNICALL Java_com_cyveria_videoapplet_CyveriaCocoaComponent_createNSViewLong(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cyveria_videoapplet_TestVideoApplet_NewNativeCodec(JNIEnv *env, jobject self,
        jbyteArray filename, jint x1, jint y1, jint x2, jint y2, jint maxRetry) {
    return openCodec(env, filename);
}

JNIEXPORT jboolean JNICALL Java_com_cyveria_videoapplet_TestVideoApplet_DeleteNativeCodec(JNIEnv *env, jobject self) {
    return closeCodec();
}
