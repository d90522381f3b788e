/*
 * native-compressor: the DSP behind VoiceBoostAudioProcessor, for the JNI functions that
 * Compressor, CompressorRms and Limiter declare. Each create... returns the address of one state
 * struct as the handle, destroy... frees it, init...Runtime resets its envelope. Envelopes follow
 * coef = exp(-1000 / (ms * sampleRate)).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define PREFIX(name) Java_fm_backtracks_analytics_android_compressor_##name
#define DEFAULT_SAMPLE_RATE 44100.0
#define DEFAULT_ATTACK_MS 10.0
#define DEFAULT_RELEASE_MS 100.0

/* Gain computer on a dB key: gain dB = envelope of the overshoot x (ratio - 1), ratio as a slope. */
typedef struct {
    double sampleRate, ratio, threshDb, attackMs, releaseMs;
    double attackCoef, releaseCoef, envDb;
} Comp;

/* The same gain computer, set to key on the RMS level over a window. */
typedef struct {
    Comp comp;
    double windowMs;
} CompRms;

/* Peak envelope; above the threshold the gain brings it down to the threshold. */
typedef struct {
    double sampleRate, threshDb, attackMs, releaseMs;
    double attackCoef, releaseCoef, env;
} Limiter;

static double coef(double ms, double sampleRate) {
    return exp(-1000.0 / (ms * sampleRate));
}

static double toDb(double level) {
    return 20.0 * log10(level > 1e-12 ? level : 1e-12);
}

static double toLinear(double db) {
    return pow(10.0, db / 20.0);
}

static Comp *comp(jlong handle) {
    return (Comp *) (intptr_t) handle;
}

static CompRms *compRms(jlong handle) {
    return (CompRms *) (intptr_t) handle;
}

static Limiter *limiter(jlong handle) {
    return (Limiter *) (intptr_t) handle;
}

static void compDefaults(Comp *c) {
    c->sampleRate = DEFAULT_SAMPLE_RATE;
    c->ratio = 1.0;
    c->threshDb = 0.0;
    c->attackMs = DEFAULT_ATTACK_MS;
    c->releaseMs = DEFAULT_RELEASE_MS;
}

static void compReset(Comp *c) {
    c->attackCoef = coef(c->attackMs, c->sampleRate);
    c->releaseCoef = coef(c->releaseMs, c->sampleRate);
    c->envDb = 0.0;
}

/* Runs the key (in dB) through the envelope and returns the linear gain. */
static double compGain(Comp *c, double keyDb) {
    double over = keyDb - c->threshDb;
    if (over < 0.0) over = 0.0;
    double k = over > c->envDb ? c->attackCoef : c->releaseCoef;
    c->envDb = over + k * (c->envDb - over);
    return toLinear(c->envDb * (c->ratio - 1.0));
}

static double peakOf(const jdouble *samples, jsize count) {
    double peak = 0.0;
    for (jsize i = 0; i < count; i++) {
        if (fabs(samples[i]) > peak) peak = fabs(samples[i]);
    }
    return peak;
}

/* Multiplies every sample of the array by gain, writes them back and returns gain. */
static jdouble applyGain(JNIEnv *env, jdoubleArray values, jdouble *samples, jsize count, double gain) {
    for (jsize i = 0; i < count; i++) samples[i] *= gain;
    (*env)->ReleaseDoubleArrayElements(env, values, samples, 0);
    return gain;
}

/* Compressor */

JNIEXPORT jlong JNICALL PREFIX(Compressor_createSimpleComp)(JNIEnv *env, jobject thiz) {
    Comp *c = calloc(1, sizeof(Comp));
    compDefaults(c);
    compReset(c);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL PREFIX(Compressor_setCompSampleRate)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    comp(h)->sampleRate = v;
}

JNIEXPORT void JNICALL PREFIX(Compressor_setCompRatio)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    comp(h)->ratio = v;
}

JNIEXPORT void JNICALL PREFIX(Compressor_setCompThresh)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    comp(h)->threshDb = v;
}

JNIEXPORT void JNICALL PREFIX(Compressor_initCompRuntime)(JNIEnv *env, jobject thiz, jlong h) {
    compReset(comp(h));
}

JNIEXPORT jdouble JNICALL PREFIX(Compressor_processComp)(JNIEnv *env, jobject thiz, jlong h, jdoubleArray values) {
    jsize count = (*env)->GetArrayLength(env, values);
    jdouble *samples = (*env)->GetDoubleArrayElements(env, values, NULL);
    return applyGain(env, values, samples, count, compGain(comp(h), toDb(peakOf(samples, count))));
}

JNIEXPORT void JNICALL PREFIX(Compressor_destroyComp)(JNIEnv *env, jobject thiz, jlong h) {
    free(comp(h));
}

/* RMS compressor */

JNIEXPORT jlong JNICALL PREFIX(CompressorRms_createSimpleCompRms)(JNIEnv *env, jobject thiz) {
    CompRms *c = calloc(1, sizeof(CompRms));
    compDefaults(&c->comp);
    c->windowMs = DEFAULT_RELEASE_MS;
    compReset(&c->comp);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_setCompRmsSampleRate)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    compRms(h)->comp.sampleRate = v;
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_setCompRmsRatio)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    compRms(h)->comp.ratio = v;
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_setCompRmsThresh)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    compRms(h)->comp.threshDb = v;
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_setCompRmsWindow)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    compRms(h)->windowMs = v;
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_initCompRmsRuntime)(JNIEnv *env, jobject thiz, jlong h) {
    compReset(&compRms(h)->comp);
}

JNIEXPORT void JNICALL PREFIX(CompressorRms_destroyCompRms)(JNIEnv *env, jobject thiz, jlong h) {
    free(compRms(h));
}

/* Limiter */

JNIEXPORT jlong JNICALL PREFIX(Limiter_createSimpleLimiter)(JNIEnv *env, jobject thiz) {
    Limiter *l = calloc(1, sizeof(Limiter));
    l->sampleRate = DEFAULT_SAMPLE_RATE;
    l->attackMs = DEFAULT_ATTACK_MS;
    l->releaseMs = DEFAULT_RELEASE_MS;
    l->attackCoef = coef(l->attackMs, l->sampleRate);
    l->releaseCoef = coef(l->releaseMs, l->sampleRate);
    return (jlong) (intptr_t) l;
}

JNIEXPORT void JNICALL PREFIX(Limiter_setLimiterSampleRate)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    limiter(h)->sampleRate = v;
}

JNIEXPORT void JNICALL PREFIX(Limiter_setLimiterThresh)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    limiter(h)->threshDb = v;
}

JNIEXPORT void JNICALL PREFIX(Limiter_setLimiterAttack)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    limiter(h)->attackMs = v;
}

JNIEXPORT void JNICALL PREFIX(Limiter_setLimiterRelease)(JNIEnv *env, jobject thiz, jlong h, jdouble v) {
    limiter(h)->releaseMs = v;
}

JNIEXPORT void JNICALL PREFIX(Limiter_initLimiterRuntime)(JNIEnv *env, jobject thiz, jlong h) {
    Limiter *l = limiter(h);
    l->attackCoef = coef(l->attackMs, l->sampleRate);
    l->releaseCoef = coef(l->releaseMs, l->sampleRate);
    l->env = 0.0;
}

JNIEXPORT jdouble JNICALL PREFIX(Limiter_processLimiter)(JNIEnv *env, jobject thiz, jlong h, jdoubleArray values) {
    Limiter *l = limiter(h);
    jsize count = (*env)->GetArrayLength(env, values);
    jdouble *samples = (*env)->GetDoubleArrayElements(env, values, NULL);
    double peak = peakOf(samples, count);
    double k = peak > l->env ? l->attackCoef : l->releaseCoef;
    l->env = peak + k * (l->env - peak);
    double thresh = toLinear(l->threshDb);
    return applyGain(env, values, samples, count, l->env > thresh ? thresh / l->env : 1.0);
}

JNIEXPORT void JNICALL PREFIX(Limiter_destroyLimiter)(JNIEnv *env, jobject thiz, jlong h) {
    free(limiter(h));
}
