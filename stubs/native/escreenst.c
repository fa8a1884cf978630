/*
 * Stand-in for the device's native screen capture library "escreenst" (libescreenst.so), loaded
 * by com.zalletia.escreen.ScreenCap. On a phone it read the frame buffer and returned each frame
 * as JPEG bytes, which the app splits into UDP packets for the box and also saves as .jpg.
 *
 * Here the "screen" is a 320x480 grey picture made of 8x8 blocks: a diagonal gradient that moves
 * by one block every frame, so each frame differs from the one before. Each capture returns it as
 * a small baseline JPEG (one grey component, DC-only blocks). The third argument of
 * ECloudCapScreen is what the app passes there, its JPEG quality (1..100); it sets the DC
 * quantizer the way libjpeg scales its tables.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCR_W 320
#define SCR_H 480

static int frame_no;

typedef struct {
	unsigned char *buf;
	size_t len, cap;
	unsigned int bits;
	int nbits;
} jpeg_out;

static void put_byte(jpeg_out *o, unsigned char b)
{
	if (o->len == o->cap) {
		o->cap = o->cap ? o->cap * 2 : 4096;
		o->buf = realloc(o->buf, o->cap);
	}
	o->buf[o->len++] = b;
}

static void put_bytes(jpeg_out *o, const unsigned char *b, size_t n)
{
	size_t i;
	for (i = 0; i < n; i++)
		put_byte(o, b[i]);
}

/* Entropy-coded bits, most significant first, with 0xFF stuffed by 0x00. */
static void put_bits(jpeg_out *o, unsigned int code, int len)
{
	while (len-- > 0) {
		o->bits = (o->bits << 1) | ((code >> len) & 1);
		if (++o->nbits == 8) {
			put_byte(o, (unsigned char) o->bits);
			if ((o->bits & 0xFF) == 0xFF)
				put_byte(o, 0);
			o->bits = 0;
			o->nbits = 0;
		}
	}
}

/* The standard (Annex K) luminance DC table: code and length for each size category. */
static const unsigned char dc_bits[16] = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
static const unsigned short dc_code[12] = { 0x0, 0x2, 0x3, 0x4, 0x5, 0x6, 0xE, 0x1E, 0x3E, 0x7E, 0xFE, 0x1FE };
static const unsigned char dc_len[12] = { 2, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 9 };

/* Grey level of block (bx, by) in the given frame. */
static int block_value(int bx, int by, int frame)
{
	return ((bx + by + frame) * 6) % 240 + 8;
}

/* Encodes one frame of the stand-in screen as a baseline JPEG. */
static jpeg_out encode_frame(int frame, int quality)
{
	static const unsigned char soi_app0[] = {
		0xFF, 0xD8, 0xFF, 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0
	};
	static const unsigned char sos[] = { 0xFF, 0xDA, 0x00, 0x08, 1, 1, 0x00, 0, 63, 0 };
	jpeg_out o;
	int scale, q, i, bx, by, prev = 0;

	memset(&o, 0, sizeof(o));
	if (quality < 1 || quality > 100)
		quality = 75;
	scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
	q = (16 * scale + 50) / 100;
	if (q < 1)
		q = 1;
	if (q > 255)
		q = 255;

	put_bytes(&o, soi_app0, sizeof(soi_app0));
	/* DQT: table 0, q for DC; the AC values are never used (every AC coefficient is zero). */
	put_byte(&o, 0xFF); put_byte(&o, 0xDB); put_byte(&o, 0); put_byte(&o, 67); put_byte(&o, 0);
	for (i = 0; i < 64; i++)
		put_byte(&o, (unsigned char) q);
	/* SOF0: 8 bits, height, width, one component (id 1, 1x1, table 0). */
	put_byte(&o, 0xFF); put_byte(&o, 0xC0); put_byte(&o, 0); put_byte(&o, 11); put_byte(&o, 8);
	put_byte(&o, SCR_H >> 8); put_byte(&o, SCR_H & 0xFF);
	put_byte(&o, SCR_W >> 8); put_byte(&o, SCR_W & 0xFF);
	put_byte(&o, 1); put_byte(&o, 1); put_byte(&o, 0x11); put_byte(&o, 0);
	/* DHT DC 0: the standard table. */
	put_byte(&o, 0xFF); put_byte(&o, 0xC4); put_byte(&o, 0); put_byte(&o, 31); put_byte(&o, 0x00);
	put_bytes(&o, dc_bits, 16);
	for (i = 0; i < 12; i++)
		put_byte(&o, (unsigned char) i);
	/* DHT AC 0: only end-of-block, coded as the one bit 0. */
	put_byte(&o, 0xFF); put_byte(&o, 0xC4); put_byte(&o, 0); put_byte(&o, 20); put_byte(&o, 0x10);
	put_byte(&o, 1);
	for (i = 1; i < 16; i++)
		put_byte(&o, 0);
	put_byte(&o, 0x00);
	put_bytes(&o, sos, sizeof(sos));

	for (by = 0; by < SCR_H / 8; by++) {
		for (bx = 0; bx < SCR_W / 8; bx++) {
			/* A flat 8x8 block of level v has DC coefficient 8 * (v - 128). */
			int coef = 8 * (block_value(bx, by, frame) - 128);
			int dc = coef >= 0 ? (coef + q / 2) / q : -((-coef + q / 2) / q);
			int diff = dc - prev, mag = diff < 0 ? -diff : diff, cat = 0;
			prev = dc;
			while (mag) {
				cat++;
				mag >>= 1;
			}
			put_bits(&o, dc_code[cat], dc_len[cat]);
			if (cat)
				put_bits(&o, diff < 0 ? diff + (1 << cat) - 1 : diff, cat);
			put_bits(&o, 0, 1); /* end of block */
		}
	}
	if (o.nbits)
		put_bits(&o, 0x7F, 8 - o.nbits); /* pad with 1 bits */
	put_byte(&o, 0xFF); put_byte(&o, 0xD9);
	return o;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrW(JNIEnv *env, jclass cls)
{
	return SCR_W;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrH(JNIEnv *env, jclass cls)
{
	return SCR_H;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenInit(JNIEnv *env, jclass cls,
		jint desktopCap, jint nativeMaxW, jint nativeMaxH)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenDeinit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jbyteArray JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen(JNIEnv *env, jclass cls,
		jint useTmpImage, jint sizeofcropimage, jint quality)
{
	jpeg_out o = encode_frame(frame_no++, quality);
	jbyteArray result = (*env)->NewByteArray(env, (jsize) o.len);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) o.len, (const jbyte *) o.buf);
	free(o.buf);
	return result;
}

/* Writes the current screen as a JPEG file; a null name writes nothing. */
JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen2File(JNIEnv *env, jclass cls,
		jstring name)
{
	const char *path;
	FILE *f;
	jpeg_out o;

	if (name == NULL)
		return;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	if (path == NULL)
		return;
	o = encode_frame(frame_no, 75);
	f = fopen(path, "wb");
	if (f != NULL) {
		fwrite(o.buf, 1, o.len, f);
		fclose(f);
	}
	free(o.buf);
	(*env)->ReleaseStringUTFChars(env, name, path);
}
