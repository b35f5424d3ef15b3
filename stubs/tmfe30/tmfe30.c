/*
 * Stand-in for the native voice front end behind cn.zalravan.libtmfe.test.JNI (the real library is
 * not part of this project): an energy threshold finds where speech starts and ends, and the data it
 * hands back is the audio it was sent, as 16-bit little-endian PCM. Not the real front end.
 *
 * Frames are 10 ms. Parameters (mfeSetParam, ids as in JNI.PARAM_*): 2 longest speech in frames,
 * 3 longest pause after speech in 100 ms units, 4 shortest speech in frames, 5 longest wait for
 * speech in 100 ms units, 6 energy threshold (mean absolute sample) for speech. Unset ones take the
 * defaults below. mfeDetect answers 0 no voice yet, 1 speech, 2 speech ended, 3 no input within the
 * wait, 4 speech too short, 5 speech too long. One voice session at a time.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define JF(name) JNICALL Java_cn_zalravan_libtmfe_test_JNI_##name

static int params[11] = {0, 0, 2000, 15, 20, 60, 600, 0, 0, 0, 0};
static int rate = 16000, opened, started;
static int state, frames, speechFrames, silentFrames, frameFill;
static long frameEnergy;
static unsigned char *out;
static int outLen, outCap;

static void keep(const jshort *s, int n) {
    if (outLen + 2 * n > outCap) {
        outCap = (outLen + 2 * n) * 2;
        out = realloc(out, outCap);
    }
    for (int i = 0; i < n; i++) {
        out[outLen++] = (unsigned char)(s[i] & 0xff);
        out[outLen++] = (unsigned char)((s[i] >> 8) & 0xff);
    }
}

/* One 10 ms frame ended: move the state on. */
static void frame(int voiced) {
    frames++;
    if (state == 0) {
        if (voiced) {
            state = 1;
            speechFrames = 1;
            silentFrames = 0;
        } else if (frames >= params[5] * 10) {
            state = 3;
        }
    } else if (state == 1) {
        speechFrames++;
        silentFrames = voiced ? 0 : silentFrames + 1;
        if (silentFrames >= params[3] * 10) {
            state = speechFrames - silentFrames < params[4] ? 4 : 2;
        } else if (speechFrames >= params[2]) {
            state = 5;
        }
    }
}

JNIEXPORT void JF(mfeSetLogLevel)(JNIEnv *env, jobject self, jint level) {
}

JNIEXPORT jint JF(mfeInit)(JNIEnv *env, jobject self, jint sampleRate, jint format) {
    if (sampleRate != 8000 && sampleRate != 16000) return -109;
    rate = sampleRate;
    return 0;
}

JNIEXPORT jint JF(mfeExit)(JNIEnv *env, jobject self) {
    free(out);
    out = NULL;
    outLen = outCap = 0;
    opened = 0;
    return 0;
}

JNIEXPORT jint JF(mfeOpen)(JNIEnv *env, jobject self) {
    opened = 1;
    return 0;
}

JNIEXPORT jint JF(mfeStart)(JNIEnv *env, jobject self) {
    if (!opened) return -102;
    started = 1;
    state = frames = speechFrames = silentFrames = frameFill = 0;
    frameEnergy = 0;
    outLen = 0;
    return 0;
}

JNIEXPORT jint JF(mfeStop)(JNIEnv *env, jobject self) {
    started = 0;
    return 0;
}

JNIEXPORT jint JF(mfeClose)(JNIEnv *env, jobject self) {
    opened = started = 0;
    return 0;
}

JNIEXPORT jint JF(mfeEnableNoiseDetection)(JNIEnv *env, jobject self, jboolean enable) {
    return 0;
}

JNIEXPORT jint JF(mfeSendData)(JNIEnv *env, jobject self, jshortArray data, jint len) {
    if (!started) return -102;
    if (data == NULL) return -103;
    if (len <= 0) return 0;
    if (len > (*env)->GetArrayLength(env, data)) return -109;
    jshort *s = (*env)->GetShortArrayElements(env, data, NULL);
    int per = rate / 100;
    for (int i = 0; i < len; i++) {
        frameEnergy += abs(s[i]);
        if (++frameFill == per) {
            frame(frameEnergy / per >= params[6]);
            frameFill = 0;
            frameEnergy = 0;
        }
    }
    /* the audio from the start of speech on is what goes to the server */
    if (state >= 1) keep(s, len);
    (*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JF(mfeDetect)(JNIEnv *env, jobject self) {
    return started || state > 1 ? state : -102;
}

JNIEXPORT jint JF(mfeGetCallbackData)(JNIEnv *env, jobject self, jbyteArray data, jint len) {
    if (outLen == 0) return -1;
    int n = outLen < len ? outLen : len;
    (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *)out);
    memmove(out, out + n, outLen - n);
    outLen -= n;
    return n;
}

JNIEXPORT jint JF(mfeGetEndFrame)(JNIEnv *env, jobject self) {
    return state > 1 ? frames - silentFrames : -1;
}

JNIEXPORT jint JF(mfeGetStartFrame)(JNIEnv *env, jobject self) {
    return state >= 1 ? frames - speechFrames : -1;
}

JNIEXPORT jint JF(mfePutCvn)(JNIEnv *env, jobject self, jbyte value) {
    return 0;
}

JNIEXPORT jint JF(mfeGetParam)(JNIEnv *env, jobject self, jint id) {
    return id >= 1 && id <= 10 ? params[id] : -109;
}

JNIEXPORT jint JF(mfeSetParam)(JNIEnv *env, jobject self, jint id, jint value) {
    if (id < 1 || id > 10) return -109;
    params[id] = value;
    return 0;
}
