/*
 * The native library behind AutoScore.java. GetScore analyses one cardiotocography trace (fetal
 * heart rate and uterine activity, two samples a second); every other getter returns a result of
 * the last GetScore call, kept here until the next call.
 */
#include "com_taltavel_autoscore_AutoScore.h"

#define LIBRARY_NAME_VERSION "AutoScore 1.0"
#define NO_FURTHER_STRINGS "AutoScore: no further strings"

#define SAMPLES_PER_SECOND 2
#define FHR_MIN_VALID 50
#define FHR_MAX_VALID 210
#define BASELINE_HALF_WINDOW_S 300 /* 5 minutes either side */
#define BASELINE_BAND_BPM 10
#define ACCE_MIN_LASTING_S 15
#define DECE_MIN_LASTING_S 15

/* RealLen is a Java short, so no window is longer. */
#define MAX_WINDOW 32767
/* The values of an unsigned byte. */
#define LEVELS 256
/* Events are runs apart from each other, none shorter than an acceleration or deceleration. */
#define MAX_EVENTS (MAX_WINDOW / (ACCE_MIN_LASTING_S * SAMPLES_PER_SECOND) + 1)

#define VALID_FHR(value) ((value) >= FHR_MIN_VALID && (value) <= FHR_MAX_VALID)

typedef struct
{
    int num;
    int pos[MAX_EVENTS], posl[MAX_EVENTS], posr[MAX_EVENTS], type[MAX_EVENTS];
    int amp[MAX_EVENTS], value[MAX_EVENTS], lasting[MAX_EVENTS];
} Events;

/* The last GetScore call's window, as indices into the arrays it was given, and its results. */
static int windowStart, windowLen;
static unsigned char fhr[MAX_WINDOW], toco[MAX_WINDOW];
static int baseline[MAX_WINDOW];
static int baseFhr;
static Events tocos, acces, deces;
static int acceType;
static float fhrVar, fhrCpm;

/* Returns the lower median of the values counted in hist[low..high], or -1 where none is. */
static int median(const int *hist, int low, int high)
{
    int count = 0, seen = 0, value;
    if (low < 0)
        low = 0;
    if (high > LEVELS - 1)
        high = LEVELS - 1;
    for (value = low; value <= high; value++)
        count += hist[value];
    if (count == 0)
        return -1;
    for (value = low; seen + hist[value] <= (count - 1) / 2; value++)
        seen += hist[value];
    return value;
}

/* Moves a histogram of the window samples within a half window either side from sample i - 1
 * to sample i; with fhrOnly, of the valid FHR samples alone. */
static void slide(int *hist, const unsigned char *samples, int i, int halfWindow, int fhrOnly)
{
    int in = i + halfWindow, out = i - halfWindow - 1;
    if (in < windowLen && (!fhrOnly || VALID_FHR(samples[in])))
        hist[samples[in]]++;
    if (out >= 0 && (!fhrOnly || VALID_FHR(samples[out])))
        hist[samples[out]]--;
}

/* Fills baseline and baseFhr; returns the number of valid FHR samples in the window. */
static int find_baseline(void)
{
    int hist[LEVELS] = {0};
    int halfWindow = BASELINE_HALF_WINDOW_S * SAMPLES_PER_SECOND;
    int i, valid = 0, nonZero = 0;
    long sum = 0;
    for (i = 0; i < halfWindow && i < windowLen; i++)
        if (VALID_FHR(fhr[i]))
            hist[fhr[i]]++;
    for (i = 0; i < windowLen; i++)
    {
        int m;
        slide(hist, fhr, i, halfWindow, 1);
        m = median(hist, 0, LEVELS - 1);
        baseline[i] = m < 0 ? (i > 0 ? baseline[i - 1] : 0)
                            : median(hist, m - BASELINE_BAND_BPM, m + BASELINE_BAND_BPM);
        if (VALID_FHR(fhr[i]))
            valid++;
        if (baseline[i] != 0)
        {
            sum += baseline[i];
            nonZero++;
        }
    }
    /* The mean, rounded half up. */
    baseFhr = nonZero ? (int)((2 * sum + nonZero) / (2 * nonZero)) : 0;
    return valid;
}

JNIEXPORT jchar JNICALL Java_com_taltavel_autoscore_AutoScore_GetScore(JNIEnv *env, jobject self,
    jbyteArray pFhr, jbyteArray pToco, jshort frameStart, jshort realLen)
{
    jsize shorter = (*env)->GetArrayLength(env, pFhr);
    jsize tocoLen = (*env)->GetArrayLength(env, pToco);
    if (tocoLen < shorter)
        shorter = tocoLen;
    windowStart = windowLen = 0;
    baseFhr = acceType = 0;
    tocos.num = acces.num = deces.num = 0;
    fhrVar = fhrCpm = 0;
    if (frameStart < 0 || realLen < 0 || frameStart >= shorter)
        return 0;
    windowStart = frameStart;
    windowLen = realLen < shorter - frameStart ? realLen : shorter - frameStart;
    (*env)->GetByteArrayRegion(env, pFhr, windowStart, windowLen, (jbyte *)fhr);
    (*env)->GetByteArrayRegion(env, pToco, windowStart, windowLen, (jbyte *)toco);
    find_baseline();
    return 0;
}

/* A new Java short array holding values[0..n-1]. */
static jshortArray short_array(JNIEnv *env, const int *values, int n)
{
    static jshort buffer[MAX_WINDOW];
    jshortArray array = (*env)->NewShortArray(env, n);
    int i;
    for (i = 0; i < n; i++)
        buffer[i] = (jshort)values[i];
    (*env)->SetShortArrayRegion(env, array, 0, n, buffer);
    return array;
}

JNIEXPORT jstring JNICALL Java_com_taltavel_autoscore_AutoScore_stringFromJNI(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, LIBRARY_NAME_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_taltavel_autoscore_AutoScore_unimplementedStringFromJNI(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, NO_FURTHER_STRINGS);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetBaseFhrArray(JNIEnv *env, jobject self)
{
    return short_array(env, baseline, windowLen);
}

JNIEXPORT jshort JNICALL Java_com_taltavel_autoscore_AutoScore_GetBaseFhr(JNIEnv *env, jobject self)
{
    return (jshort)baseFhr;
}

JNIEXPORT jchar JNICALL Java_com_taltavel_autoscore_AutoScore_GetAcceNum(JNIEnv *env, jobject self)
{
    return (jchar)acces.num;
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAccePos(JNIEnv *env, jobject self)
{
    return short_array(env, acces.pos, acces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAccePosl(JNIEnv *env, jobject self)
{
    return short_array(env, acces.posl, acces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAccePosr(JNIEnv *env, jobject self)
{
    return short_array(env, acces.posr, acces.num);
}

JNIEXPORT jshort JNICALL Java_com_taltavel_autoscore_AutoScore_GetAcceType(JNIEnv *env, jobject self)
{
    return (jshort)acceType;
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAcceAmp(JNIEnv *env, jobject self)
{
    return short_array(env, acces.amp, acces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAcceFhr(JNIEnv *env, jobject self)
{
    return short_array(env, acces.value, acces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetAcceLasting(JNIEnv *env, jobject self)
{
    return short_array(env, acces.lasting, acces.num);
}

JNIEXPORT jchar JNICALL Java_com_taltavel_autoscore_AutoScore_GetDeceNum(JNIEnv *env, jobject self)
{
    return (jchar)deces.num;
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDecePos(JNIEnv *env, jobject self)
{
    return short_array(env, deces.pos, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDecePosl(JNIEnv *env, jobject self)
{
    return short_array(env, deces.posl, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDecePosr(JNIEnv *env, jobject self)
{
    return short_array(env, deces.posr, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDeceType(JNIEnv *env, jobject self)
{
    return short_array(env, deces.type, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDeceAmp(JNIEnv *env, jobject self)
{
    return short_array(env, deces.amp, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDeceFhr(JNIEnv *env, jobject self)
{
    return short_array(env, deces.value, deces.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetDeceLasting(JNIEnv *env, jobject self)
{
    return short_array(env, deces.lasting, deces.num);
}

JNIEXPORT jfloat JNICALL Java_com_taltavel_autoscore_AutoScore_GetFhrVar(JNIEnv *env, jobject self)
{
    return fhrVar;
}

JNIEXPORT jfloat JNICALL Java_com_taltavel_autoscore_AutoScore_GetFhrCpm(JNIEnv *env, jobject self)
{
    return fhrCpm;
}

JNIEXPORT jchar JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoNum(JNIEnv *env, jobject self)
{
    return (jchar)tocos.num;
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoPos(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.pos, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoPosl(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.posl, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoPosr(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.posr, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoType(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.type, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoAmp(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.amp, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoPk(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.value, tocos.num);
}

JNIEXPORT jshortArray JNICALL Java_com_taltavel_autoscore_AutoScore_GetTocoLasting(JNIEnv *env, jobject self)
{
    return short_array(env, tocos.lasting, tocos.num);
}
