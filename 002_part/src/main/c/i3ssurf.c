/*
 * Keypoint detector of I3S Pattern (libi3ssurf.so): determinant of the Hessian with box filters
 * on an integral image. The ROI is thought of as warped to aSampleSize pixels: the filter sizes
 * 9..51 of that view are scaled by ROI size / aSampleSize, responses are sampled every warped
 * pixel. Space-scale maxima inside the ROI are kept, strongest first, aMinDist * ROI size apart.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define END_MARK (-1000.0f)
#define NR_LOBES 6
/* responses (gray scaled to 0..1, filters normalised by their area) below this are noise */
#define MIN_RESPONSE 1e-4f

typedef struct {
	float x, y, s, r;
} cand_t;

static const uint32_t *ii;	/* integral image, (w+1) x (h+1); unsigned wrap-around keeps box sums exact */
static int iw;

/* sum of the pixels x0..x1, y0..y1 (inclusive) */
static inline double box(int x0, int y0, int x1, int y1) {
	return (double) (uint32_t) (ii[(y1 + 1) * iw + x1 + 1] - ii[y0 * iw + x1 + 1] - ii[(y1 + 1) * iw + x0] + ii[y0 * iw + x0]);
}

/* determinant of the Hessian at (x, y) with lobe l (odd; filter size 3l) */
static float hessian(int x, int y, int l) {
	int h = (3 * l - 1) / 2, m = (l - 1) / 2;
	double n = 9.0 * l * l * 255.0;
	double dyy = (box(x - l + 1, y - h, x + l - 1, y + h) - 3 * box(x - l + 1, y - m, x + l - 1, y + m)) / n;
	double dxx = (box(x - h, y - l + 1, x + h, y + l - 1) - 3 * box(x - m, y - l + 1, x + m, y + l - 1)) / n;
	double dxy = (box(x + 1, y + 1, x + l, y + l) + box(x - l, y - l, x - 1, y - 1) - box(x + 1, y - l, x + l, y - 1)
			- box(x - l, y + 1, x - 1, y + l)) / n;
	return (float) (dxx * dyy - 0.81 * dxy * dxy);
}

static int inside(float x, float y, const float *px, const float *py, int n) {
	int c = 0;
	for (int i = 0, j = n - 1; i < n; j = i++)
		if (((py[i] > y) != (py[j] > y)) && (x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i]) + px[i]))
			c = !c;
	return c;
}

static int byStrength(const void *a, const void *b) {
	float d = ((const cand_t *) b)->r - ((const cand_t *) a)->r;
	return d > 0 ? 1 : d < 0 ? -1 : 0;
}

/* the detection itself, without JNI: returns the count written to ox, oy, os (room for max) */
static int detect(const unsigned char *img, int w, int h, int nrFeatures, float sampleSize, float minDist,
		const float *rx, const float *ry, int nr, float *ox, float *oy, float *os, int max) {
	static const int baseLobes[NR_LOBES] = { 3, 5, 7, 9, 13, 17 };
	if (w < 3 || h < 3 || nrFeatures <= 0)
		return 0;
	float bx0 = rx[0], bx1 = rx[0], by0 = ry[0], by1 = ry[0];
	for (int i = 1; i < nr; i++) {
		bx0 = fminf(bx0, rx[i]); bx1 = fmaxf(bx1, rx[i]);
		by0 = fminf(by0, ry[i]); by1 = fmaxf(by1, ry[i]);
	}
	float roiSize = fmaxf(bx1 - bx0, by1 - by0);
	if (sampleSize <= 0)
		sampleSize = 256;
	float ratio = roiSize / sampleSize;
	int step = ratio < 1 ? 1 : (int) ratio;
	/* lobes in image pixels, odd, distinct, growing */
	int lobes[NR_LOBES], nl = 0;
	for (int i = 0; i < NR_LOBES; i++) {
		int l = (int) lrintf(baseLobes[i] * ratio);
		if (l % 2 == 0)
			l++;
		if (l < 1)
			l = 1;
		if ((nl == 0 || l > lobes[nl - 1]) && 3 * l + 2 < w && 3 * l + 2 < h)
			lobes[nl++] = l;
	}
	if (nl == 0)
		return 0;

	uint32_t *integral = calloc((size_t) (w + 1) * (h + 1), sizeof(uint32_t));
	int gw = w / step, gh = h / step;
	float *resp = calloc((size_t) nl * gw * gh, sizeof(float));
	cand_t *cand = NULL;
	int nc = 0, capacity = 0, count = 0;
	if (!integral || !resp)
		goto done;
	for (int y = 0; y < h; y++) {
		uint32_t rowSum = 0;
		for (int x = 0; x < w; x++) {
			rowSum += img[y * w + x];
			integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + rowSum;
		}
	}
	ii = integral;
	iw = w + 1;
	for (int k = 0; k < nl; k++) {
		int border = (3 * lobes[k] - 1) / 2 + 1;
		for (int gy = 0; gy < gh; gy++)
			for (int gx = 0; gx < gw; gx++) {
				int x = gx * step, y = gy * step;
				if (x >= border && y >= border && x < w - border && y < h - border)
					resp[((size_t) k * gh + gy) * gw + gx] = hessian(x, y, lobes[k]);
			}
	}
	/* local maxima over space and neighbouring scales */
	for (int k = 0; k < nl; k++)
		for (int gy = 1; gy < gh - 1; gy++)
			for (int gx = 1; gx < gw - 1; gx++) {
				float r = resp[((size_t) k * gh + gy) * gw + gx];
				int isMax = r > MIN_RESPONSE;
				for (int dk = -1; dk <= 1 && isMax; dk++) {
					if (k + dk < 0 || k + dk >= nl)
						continue;
					for (int dy = -1; dy <= 1 && isMax; dy++)
						for (int dx = -1; dx <= 1 && isMax; dx++)
							if ((dk || dy || dx) && resp[((size_t) (k + dk) * gh + gy + dy) * gw + gx + dx] >= r)
								isMax = 0;
				}
				if (!isMax || !inside((float) (gx * step), (float) (gy * step), rx, ry, nr))
					continue;
				if (nc == capacity) {
					capacity = capacity ? 2 * capacity : 256;
					cand_t *c = realloc(cand, capacity * sizeof(cand_t));
					if (!c)
						goto done;
					cand = c;
				}
				cand[nc].x = (float) (gx * step);
				cand[nc].y = (float) (gy * step);
				cand[nc].s = 0.4f * lobes[k];	/* 1.2 * filter size / 9 */
				cand[nc++].r = r;
			}
	qsort(cand, nc, sizeof(cand_t), byStrength);
	float d2 = (minDist * roiSize) * (minDist * roiSize);
	for (int i = 0; i < nc && count < nrFeatures && count < max; i++) {
		int ok = 1;
		for (int j = 0; j < count && ok; j++)
			if ((ox[j] - cand[i].x) * (ox[j] - cand[i].x) + (oy[j] - cand[i].y) * (oy[j] - cand[i].y) < d2)
				ok = 0;
		if (ok) {
			ox[count] = cand[i].x;
			oy[count] = cand[i].y;
			os[count++] = cand[i].s;
		}
	}
done:
	free(cand);
	free(resp);
	free(integral);
	return count;
}

JNIEXPORT jint JNICALL Java_SharkPanel_calcSurfFeatures(JNIEnv *env, jobject self, jbyteArray aImg, jint width, jint height,
		jint aNrFeatures, jfloat aSampleSize, jfloat aMinDist, jfloatArray roix, jfloatArray roiy, jfloatArray x, jfloatArray y,
		jfloatArray s) {
	int max = (*env)->GetArrayLength(env, x);
	if (max > 1000)
		max = 1000;
	/* room is left for the end mark */
	int room = max - 1;
	int nr = (*env)->GetArrayLength(env, roix);
	jbyte *img = (*env)->GetByteArrayElements(env, aImg, NULL);
	jfloat *rx = (*env)->GetFloatArrayElements(env, roix, NULL);
	jfloat *ry = (*env)->GetFloatArrayElements(env, roiy, NULL);
	jfloat *ox = (*env)->GetFloatArrayElements(env, x, NULL);
	jfloat *oy = (*env)->GetFloatArrayElements(env, y, NULL);
	jfloat *os = (*env)->GetFloatArrayElements(env, s, NULL);
	int n = 0;
	while (n < nr && rx[n] != END_MARK)
		n++;
	int count = detect((const unsigned char *) img, width, height, aNrFeatures, aSampleSize, aMinDist, rx, ry, n, ox, oy, os,
			room);
	ox[count] = END_MARK;
	(*env)->ReleaseFloatArrayElements(env, s, os, 0);
	(*env)->ReleaseFloatArrayElements(env, y, oy, 0);
	(*env)->ReleaseFloatArrayElements(env, x, ox, 0);
	(*env)->ReleaseFloatArrayElements(env, roiy, ry, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, roix, rx, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, aImg, img, JNI_ABORT);
	return count;
}
