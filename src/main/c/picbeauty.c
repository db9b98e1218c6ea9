/*
 * picbeauty: native beautify filters for
 * com.norromex.picbeauty.algorithm.NativeAlgorithm.
 *
 * Pictures are 4 bytes per pixel (R,G,B,A on the device), rows are
 * `stride` bytes apart.  All four bytes of a pixel are treated alike,
 * except by the warmth filter, which moves byte 0 (R) and byte 2 (B).
 * Calls are serialised by the Java side, so plain static state is used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define BPP          4    /* bytes per pixel */
#define SMOOTH_R     2    /* smoothing window radius (5x5) */
#define SMOOTH_T     32   /* max difference to the centre to be averaged */
#define SPOT_R       6    /* spot (acne) disc radius in pixels */
#define SPOT_RING    2    /* width of the ring sampled around a spot */
#define MAX_SPOTS    256

/* Address of pixel (x, y) of a picture laid out like the kept one. */
#define PX(img, x, y) \
    ((img) + (size_t)(y) * (size_t)g_stride + (size_t)(x) * BPP)

static unsigned char *g_src;   /* kept copy of the picture */
static unsigned char *g_dst;   /* current result */
static int g_w, g_h, g_stride;
static size_t g_size;

static int g_spot_x[MAX_SPOTS], g_spot_y[MAX_SPOTS];
static int g_spots;

static int g_whiten, g_smooth;
static float g_warmth = 50.0f;

static int clamp(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Edge-preserving blur from src into dst: each byte moves toward the mean
 * of the window bytes within SMOOTH_T of it, by strength/100. */
static void smooth(const unsigned char *src, unsigned char *dst, int strength)
{
    int x, y, c, dx, dy;

    for (y = 0; y < g_h; y++) {
        for (x = 0; x < g_w; x++) {
            for (c = 0; c < BPP; c++) {
                int centre = PX(src, x, y)[c];
                int sum = 0, n = 0, avg;

                for (dy = -SMOOTH_R; dy <= SMOOTH_R; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= g_h)
                        continue;
                    for (dx = -SMOOTH_R; dx <= SMOOTH_R; dx++) {
                        int xx = x + dx, v;
                        if (xx < 0 || xx >= g_w)
                            continue;
                        v = PX(src, xx, yy)[c];
                        if (abs(v - centre) <= SMOOTH_T) {
                            sum += v;
                            n++;
                        }
                    }
                }
                avg = (sum + n / 2) / n;   /* n >= 1: the centre counts */
                PX(dst, x, y)[c] = (unsigned char)
                    (centre + (avg - centre) * strength / 100);
            }
        }
    }
}

/* Whitening: v + (255 - v) * v * strength / (255 * 100), via a table. */
static void whiten(unsigned char *img, int strength)
{
    unsigned char lut[256];
    int x, y, c, v;

    for (v = 0; v < 256; v++)
        lut[v] = (unsigned char)(v + (255 - v) * v * strength / 25500);
    for (y = 0; y < g_h; y++) {
        unsigned char *p = PX(img, 0, y);
        for (x = 0; x < g_w; x++, p += BPP)
            for (c = 0; c < BPP; c++)
                p[c] = lut[p[c]];
    }
}

/* Warmth: R += d, B -= d with d = (warmth - 50) * 0.6 (up to +-30). */
static void warm(unsigned char *img, float warmth)
{
    int x, y, d;

    if (warmth != warmth)           /* NaN: neutral */
        warmth = 50.0f;
    if (warmth < 0.0f)
        warmth = 0.0f;
    if (warmth > 100.0f)
        warmth = 100.0f;
    d = (int)((warmth - 50.0f) * 0.6f);
    if (d == 0)
        return;
    for (y = 0; y < g_h; y++) {
        unsigned char *p = PX(img, 0, y);
        for (x = 0; x < g_w; x++, p += BPP) {
            p[0] = (unsigned char)clamp(p[0] + d, 0, 255);
            p[2] = (unsigned char)clamp(p[2] - d, 0, 255);
        }
    }
}

/* Fill the disc of radius SPOT_R at (cx, cy) with the per-byte mean of the
 * ring just outside it (positions outside the image are ignored). */
static void fill_spot(unsigned char *img, int cx, int cy)
{
    const int r2 = SPOT_R * SPOT_R;
    const int o = SPOT_R + SPOT_RING, o2 = o * o;
    long sum[BPP] = { 0 };
    int n = 0, x, y, c, x0, x1, y0, y1;

    if (cx < -o || cy < -o || cx >= g_w + o || cy >= g_h + o)
        return;                     /* nothing of it lies in the image */
    x0 = clamp(cx - o, 0, g_w - 1);
    x1 = clamp(cx + o, 0, g_w - 1);
    y0 = clamp(cy - o, 0, g_h - 1);
    y1 = clamp(cy + o, 0, g_h - 1);
    for (y = y0; y <= y1; y++) {
        for (x = x0; x <= x1; x++) {
            int d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (d2 <= r2 || d2 > o2)
                continue;
            for (c = 0; c < BPP; c++)
                sum[c] += PX(img, x, y)[c];
            n++;
        }
    }
    if (n == 0)
        return;
    for (y = y0; y <= y1; y++) {
        for (x = x0; x <= x1; x++) {
            int d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (d2 > r2)
                continue;
            for (c = 0; c < BPP; c++)
                PX(img, x, y)[c] =
                    (unsigned char)((sum[c] + n / 2) / n);
        }
    }
}

/* Remake the result from the kept picture with the remembered parameters. */
static void remake(void)
{
    int i;

    if (!g_src)
        return;
    memcpy(g_dst, g_src, g_size);   /* also keeps any row padding */
    if (g_smooth > 0)
        smooth(g_src, g_dst, g_smooth);
    if (g_whiten > 0)
        whiten(g_dst, g_whiten);
    warm(g_dst, g_warmth);
    for (i = 0; i < g_spots; i++)
        fill_spot(g_dst, g_spot_x[i], g_spot_y[i]);
}

static void release_all(void)
{
    free(g_src);
    free(g_dst);
    g_src = g_dst = NULL;
    g_w = g_h = g_stride = 0;
    g_size = 0;
    g_spots = 0;
    g_whiten = g_smooth = 0;
    g_warmth = 50.0f;
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_process(
    JNIEnv *env, jobject obj, jint whiten_v, jint smooth_v, jfloat warmth_v)
{
    g_whiten = clamp(whiten_v, 0, 100);
    g_smooth = clamp(smooth_v, 0, 100);
    g_warmth = warmth_v;
    remake();
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_setPicture(
    JNIEnv *env, jobject obj, jbyteArray buf, jint width, jint height,
    jint line_size)
{
    size_t len;

    release_all();
    if (!buf || width <= 0 || height <= 0 || line_size / BPP < width)
        return;
    if ((size_t)height > SIZE_MAX / (size_t)line_size)
        return;
    g_size = (size_t)line_size * (size_t)height;
    g_src = calloc(g_size, 1);
    g_dst = malloc(g_size);
    if (!g_src || !g_dst) {
        release_all();
        return;
    }
    g_w = width;
    g_h = height;
    g_stride = line_size;
    len = (size_t)(*env)->GetArrayLength(env, buf);
    if (len > g_size)
        len = g_size;
    (*env)->GetByteArrayRegion(env, buf, 0, (jsize)len, (jbyte *)g_src);
    memcpy(g_dst, g_src, g_size);
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_getPicture(
    JNIEnv *env, jobject obj, jbyteArray buf)
{
    size_t len;

    if (!g_dst || !buf)
        return;
    len = (size_t)(*env)->GetArrayLength(env, buf);
    if (len > g_size)
        len = g_size;
    (*env)->SetByteArrayRegion(env, buf, 0, (jsize)len, (const jbyte *)g_dst);
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_releasePicture(
    JNIEnv *env, jobject obj)
{
    release_all();
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_addAcneAndProcess(
    JNIEnv *env, jobject obj, jint x, jint y)
{
    if (!g_dst || g_spots >= MAX_SPOTS)
        return;
    g_spot_x[g_spots] = x;
    g_spot_y[g_spots] = y;
    g_spots++;
    fill_spot(g_dst, x, y);
}

JNIEXPORT void JNICALL
Java_com_norromex_picbeauty_algorithm_NativeAlgorithm_delLastAcneAndProcess(
    JNIEnv *env, jobject obj)
{
    if (!g_dst)
        return;
    if (g_spots > 0)
        g_spots--;
    remake();
}
