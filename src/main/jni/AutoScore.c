/*
 * The native library behind AutoScore.java. GetScore analyses one cardiotocography trace (fetal
 * heart rate and uterine activity, two samples a second); every other getter returns a result of
 * the last GetScore call, kept here until the next call.
 */
#include <string.h>
#include "com_taltavel_autoscore_AutoScore.h"

#define LIBRARY_NAME_VERSION "AutoScore 1.0"
#define NO_FURTHER_STRINGS "AutoScore: no further strings"

#define SAMPLES_PER_SECOND 2
#define FHR_MIN_VALID 50
#define FHR_MAX_VALID 210
#define BASELINE_HALF_WINDOW_S 300 /* 5 minutes either side */
#define BASELINE_BAND_BPM 10

#define TONE_HALF_WINDOW_S 300 /* 5 minutes either side */
#define CONTRACTION_MIN_AMP 10
#define CONTRACTION_MIN_LASTING_S 30
#define HYPERTONUS_LASTING_S 120 /* a contraction lasting more is a hypertonus */
#define TOCO_CONTRACTION 1
#define TOCO_HYPERTONUS 2

#define ACCE_MIN_AMP_BPM 15
#define ACCE_MIN_LASTING_S 15
#define ACCE_NONE 0
#define ACCE_PERIODIC 1 /* every acceleration overlaps a contraction */
#define ACCE_SPORADIC 2

#define DECE_MIN_AMP_BPM 15
#define DECE_MIN_LASTING_S 15
#define PROLONGED_LASTING_S 120 /* a deceleration lasting this long is prolonged */
#define VARIABLE_ONSET_S 30     /* a shorter onset to nadir is variable */
#define LATE_LAG_S 15           /* a nadir more than this after the contraction's peak is late */
#define DECE_EARLY 1
#define DECE_LATE 2
#define DECE_VARIABLE 3
#define DECE_PROLONGED 4

#define MINUTE_S 60
#define MINUTE_MIN_VALID 100 /* valid samples a minute needs to count */

/* Fischer's score: five items of 0, 1 or 2. */
#define SCORE_BASELINE_LOW 100         /* under it: 0 */
#define SCORE_BASELINE_NORMAL_LOW 120  /* from it to SCORE_BASELINE_NORMAL_HIGH: 2 */
#define SCORE_BASELINE_NORMAL_HIGH 160
#define SCORE_BASELINE_HIGH 180        /* over it: 0 */
#define SCORE_BANDWIDTH_LOW 5          /* under it: 0 */
#define SCORE_BANDWIDTH_NORMAL_LOW 10  /* from it to SCORE_BANDWIDTH_HIGH: 2 */
#define SCORE_BANDWIDTH_HIGH 30        /* over it: 1 */
#define SCORE_CYCLES_LOW 2             /* under it: 0 */
#define SCORE_CYCLES_HIGH 6            /* over it: 2 */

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

/* Per window sample, what find_runs reads: a run is a stretch of key > 0, its peak the first
 * sample of its largest key; amp and value are kept for that sample. */
static int key[MAX_WINDOW], amp[MAX_WINDOW], value[MAX_WINDOW];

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

/* Moves an empty histogram to sample 0, or one of sample i - 1 to sample i: it then counts the
 * window samples within a half window either side of i; with fhrOnly, the valid FHR ones alone. */
static void slide(int *hist, const unsigned char *samples, int i, int halfWindow, int fhrOnly)
{
    int in = i == 0 ? 0 : i + halfWindow, out = i - halfWindow - 1;
    for (; in <= i + halfWindow && in < windowLen; in++)
        if (!fhrOnly || VALID_FHR(samples[in]))
            hist[samples[in]]++;
    if (out >= 0 && (!fhrOnly || VALID_FHR(samples[out])))
        hist[samples[out]]--;
}

/* Fills baseline and baseFhr; returns the number of valid FHR samples in the window. */
static int find_baseline(void)
{
    int hist[LEVELS] = {0};
    int i, valid = 0, nonZero = 0;
    long sum = 0;
    for (i = 0; i < windowLen; i++)
    {
        int m;
        slide(hist, fhr, i, BASELINE_HALF_WINDOW_S * SAMPLES_PER_SECOND, 1);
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

/* Keeps each run of key > 0 lasting at least minLasting seconds whose amp at its peak is at
 * least minAmp, with type 0. */
static void find_runs(Events *events, int minLasting, int minAmp)
{
    int i = 0;
    while (i < windowLen)
    {
        int first = i, peak = i;
        if (key[i] <= 0)
        {
            i++;
            continue;
        }
        for (; i < windowLen && key[i] > 0; i++)
            if (key[i] > key[peak])
                peak = i;
        if (i - first >= minLasting * SAMPLES_PER_SECOND && amp[peak] >= minAmp)
        {
            int k = events->num++;
            events->pos[k] = windowStart + peak;
            events->posl[k] = windowStart + first;
            events->posr[k] = windowStart + i - 1;
            events->type[k] = 0;
            events->amp[k] = amp[peak];
            events->value[k] = value[peak];
            events->lasting[k] = (i - first) / SAMPLES_PER_SECOND;
        }
    }
}

/* The samples of event k's run. */
static int run_samples(const Events *events, int k)
{
    return events->posr[k] - events->posl[k] + 1;
}

/* Returns the first contraction that overlaps event k, or -1 where none does. */
static int first_overlapping_contraction(const Events *events, int k)
{
    int c;
    for (c = 0; c < tocos.num; c++)
        if (events->posl[k] <= tocos.posr[c] && tocos.posl[c] <= events->posr[k])
            return c;
    return -1;
}

/* tone(i) is the median of the toco samples within 5 minutes either side. */
static void find_contractions(void)
{
    int hist[LEVELS] = {0};
    int i;
    for (i = 0; i < windowLen; i++)
    {
        int tone;
        slide(hist, toco, i, TONE_HALF_WINDOW_S * SAMPLES_PER_SECOND, 0);
        tone = median(hist, 0, LEVELS - 1);
        key[i] = toco[i] > tone ? toco[i] : 0;
        amp[i] = toco[i] - tone;
        value[i] = toco[i];
    }
    find_runs(&tocos, CONTRACTION_MIN_LASTING_S, CONTRACTION_MIN_AMP);
    for (i = 0; i < tocos.num; i++)
        tocos.type[i] = run_samples(&tocos, i) > HYPERTONUS_LASTING_S * SAMPLES_PER_SECOND
                        ? TOCO_HYPERTONUS : TOCO_CONTRACTION;
}

/* Finds the runs of valid FHR samples above the baseline (direction 1) or below it (-1). */
static void find_fhr_runs(Events *events, int direction, int minLasting, int minAmp)
{
    int i;
    for (i = 0; i < windowLen; i++)
    {
        int away = direction * (fhr[i] - baseline[i]);
        key[i] = amp[i] = VALID_FHR(fhr[i]) && away > 0 ? away : 0;
        value[i] = fhr[i];
    }
    find_runs(events, minLasting, minAmp);
}

static void find_accelerations(void)
{
    int i;
    find_fhr_runs(&acces, 1, ACCE_MIN_LASTING_S, ACCE_MIN_AMP_BPM);
    acceType = acces.num > 0 ? ACCE_PERIODIC : ACCE_NONE;
    for (i = 0; i < acces.num; i++)
        if (first_overlapping_contraction(&acces, i) < 0)
            acceType = ACCE_SPORADIC;
}

static int deceleration_type(int k)
{
    int c = first_overlapping_contraction(&deces, k);
    if (run_samples(&deces, k) >= PROLONGED_LASTING_S * SAMPLES_PER_SECOND)
        return DECE_PROLONGED;
    if (c < 0 || deces.pos[k] - deces.posl[k] < VARIABLE_ONSET_S * SAMPLES_PER_SECOND)
        return DECE_VARIABLE;
    if (deces.pos[k] - tocos.pos[c] > LATE_LAG_S * SAMPLES_PER_SECOND)
        return DECE_LATE;
    return DECE_EARLY;
}

static void find_decelerations(void)
{
    int i;
    find_fhr_runs(&deces, -1, DECE_MIN_LASTING_S, DECE_MIN_AMP_BPM);
    for (i = 0; i < deces.num; i++)
        deces.type[i] = deceleration_type(i);
}

static void mark_events(char *inEvent, const Events *events)
{
    int k, i;
    for (k = 0; k < events->num; k++)
        for (i = events->posl[k]; i <= events->posr[k]; i++)
            inEvent[i - windowStart] = 1;
}

/* Averages the bandwidth and the upward baseline crossings over the whole minutes that have
 * enough signal and no acceleration or deceleration. */
static void find_variability(void)
{
    static char inEvent[MAX_WINDOW];
    int minute = MINUTE_S * SAMPLES_PER_SECOND;
    int start, counted = 0, bandwidths = 0, cycles = 0;
    memset(inEvent, 0, windowLen);
    mark_events(inEvent, &acces);
    mark_events(inEvent, &deces);
    for (start = 0; start + minute <= windowLen; start += minute)
    {
        int i, valid = 0, low = LEVELS, high = 0, sign = 0, upward = 0, clear = 1;
        for (i = start; i < start + minute; i++)
        {
            int difference = fhr[i] - baseline[i];
            if (inEvent[i])
                clear = 0;
            if (!VALID_FHR(fhr[i]))
                continue;
            valid++;
            if (fhr[i] < low)
                low = fhr[i];
            if (fhr[i] > high)
                high = fhr[i];
            if (difference > 0 && sign < 0)
                upward++;
            if (difference != 0)
                sign = difference > 0 ? 1 : -1;
        }
        if (clear && valid >= MINUTE_MIN_VALID)
        {
            counted++;
            bandwidths += high - low;
            cycles += upward;
        }
    }
    if (counted > 0)
    {
        fhrVar = (float)bandwidths / counted;
        fhrCpm = (float)cycles / counted;
    }
}

static int score(void)
{
    int baselineItem = baseFhr < SCORE_BASELINE_LOW || baseFhr > SCORE_BASELINE_HIGH ? 0
        : baseFhr < SCORE_BASELINE_NORMAL_LOW || baseFhr > SCORE_BASELINE_NORMAL_HIGH ? 1 : 2;
    int bandwidthItem = fhrVar < SCORE_BANDWIDTH_LOW ? 0
        : fhrVar < SCORE_BANDWIDTH_NORMAL_LOW || fhrVar > SCORE_BANDWIDTH_HIGH ? 1 : 2;
    int cyclesItem = fhrCpm < SCORE_CYCLES_LOW ? 0 : fhrCpm <= SCORE_CYCLES_HIGH ? 1 : 2;
    int decelerationItem = 2, k;
    for (k = 0; k < deces.num; k++)
        if (deces.type[k] == DECE_LATE || deces.type[k] == DECE_PROLONGED)
            decelerationItem = 0;
        else if (deces.type[k] == DECE_VARIABLE && decelerationItem > 1)
            decelerationItem = 1;
    /* The acceleration item is the acceleration type: none 0, periodic 1, sporadic 2. */
    return baselineItem + bandwidthItem + cyclesItem + acceType + decelerationItem;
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
    if (find_baseline() == 0)
        return 0;
    find_contractions();
    find_accelerations();
    find_decelerations();
    find_variability();
    return (jchar)score();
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
