/*
 * STAND-IN for the video decoder that Model/ObjectBook/VKTextureView loads (libtutorial02 and the ffmpeg
 * libraries avutil-55, swresample-2, avcodec-57, avformat-57, swscale-4 that it loads first; the build makes
 * all six from this file). A plain renderer stand-in with no decoding: naInit opens the URI, naGetVideoRes
 * reports a fixed size, getNextDecodedFrame gives grey-ramp RGBA frames while playing (stubs/README.md §8).
 */
#include <jni.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#if __has_include("com_obterel_vk6000_Model_ObjectBook_VKTextureView.h")
#include "com_obterel_vk6000_Model_ObjectBook_VKTextureView.h"
#endif

#define STREAMS 16
#define VIDEO_W 640
#define VIDEO_H 360

static struct { int open, playing, w, h; unsigned frame; } streams[STREAMS];

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naInit(JNIEnv *, jobject, jstring, jint, jint);
JNIEXPORT jintArray JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naGetVideoRes(JNIEnv *, jobject, jint);
JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naSetup(JNIEnv *, jobject, jint, jint, jint);
JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naSetSurface(JNIEnv *, jobject, jobject, jint, jint, jint);
JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naPlay(JNIEnv *, jobject, jint);
JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naStop(JNIEnv *, jobject, jint);
JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naFinish(JNIEnv *, jobject, jint);
JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_getNextDecodedFrame(JNIEnv *, jobject, jint);

/* 0 when host:port accepts a TCP connection within 3 s. */
static int tcpOpen(const char *host, const char *port)
{
	struct addrinfo hints = {0}, *res;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
	int ok = -1;
	for (struct addrinfo *a = res; a != NULL && ok != 0; a = a->ai_next) {
		int fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) {
			ok = 0;
		} else {
			struct pollfd p = {fd, POLLOUT, 0};
			int err = -1;
			socklen_t len = sizeof err;
			if (poll(&p, 1, 3000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) ok = 0;
		}
		close(fd);
	}
	freeaddrinfo(res);
	return ok;
}

static int openUri(const char *uri)
{
	const char *sep = strstr(uri, "://");
	if (sep == NULL) return access(uri, R_OK);
	if (strncmp(uri, "file://", 7) == 0) return access(uri + 7, R_OK);
	const char *host = sep + 3, *at = strchr(host, '@'), *slash = strchr(host, '/');
	if (at != NULL && (slash == NULL || at < slash)) host = at + 1;
	size_t n = slash ? (size_t) (slash - host) : strlen(host);
	char h[256], port[16] = "554";
	if (n == 0 || n >= sizeof h) return -1;
	memcpy(h, host, n);
	h[n] = 0;
	char *colon = strrchr(h, ':'), *bracket = strchr(h, ']');
	if (colon != NULL && (bracket != NULL ? bracket < colon : strchr(h, ':') == colon)) {
		*colon = 0;
		strncpy(port, colon + 1, sizeof port - 1);
	}
	if (h[0] == '[') {
		memmove(h, h + 1, strlen(h));
		h[strcspn(h, "]")] = 0;
	}
	return tcpOpen(h, port);
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naInit(JNIEnv *env, jobject self, jstring uri, jint idx, jint rtspType)
{
	if (idx < 0 || idx >= STREAMS || uri == NULL) return -1;
	if (streams[idx].open) return -2;
	const char *s = (*env)->GetStringUTFChars(env, uri, NULL);
	int ret = openUri(s);
	(*env)->ReleaseStringUTFChars(env, uri, s);
	if (ret != 0) return -1;
	streams[idx].open = 1;
	streams[idx].playing = 0;
	streams[idx].w = VIDEO_W;
	streams[idx].h = VIDEO_H;
	return 0;
}

JNIEXPORT jintArray JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naGetVideoRes(JNIEnv *env, jobject self, jint idx)
{
	if (idx < 0 || idx >= STREAMS || !streams[idx].open) return NULL;
	jint res[2] = {VIDEO_W, VIDEO_H};
	jintArray arr = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, arr, 0, 2, res);
	return arr;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naSetup(JNIEnv *env, jobject self, jint w, jint h, jint idx)
{
	if (idx < 0 || idx >= STREAMS || !streams[idx].open || w <= 0 || h <= 0) return -1;
	streams[idx].w = w;
	streams[idx].h = h;
	return 0;
}

JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naSetSurface(JNIEnv *env, jobject self, jobject surface, jint w, jint h, jint idx)
{
	/* Nothing is drawn into the surface. */
}

JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naPlay(JNIEnv *env, jobject self, jint idx)
{
	if (idx >= 0 && idx < STREAMS && streams[idx].open) streams[idx].playing = 1;
}

JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naStop(JNIEnv *env, jobject self, jint idx)
{
	/* The app never calls naFinish: a stopped stream's slot is free for the next naInit. */
	if (idx >= 0 && idx < STREAMS) memset(&streams[idx], 0, sizeof streams[idx]);
}

JNIEXPORT void JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_naFinish(JNIEnv *env, jobject self, jint idx)
{
	if (idx >= 0 && idx < STREAMS) memset(&streams[idx], 0, sizeof streams[idx]);
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Model_ObjectBook_VKTextureView_getNextDecodedFrame(JNIEnv *env, jobject self, jint idx)
{
	if (idx < 0 || idx >= STREAMS || !streams[idx].playing) return NULL;
	int w = streams[idx].w, h = streams[idx].h;
	size_t n = (size_t) w * h * 4;
	uint8_t *px = malloc(n);
	unsigned shift = streams[idx].frame++;
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			uint8_t *p = px + ((size_t) y * w + x) * 4;
			p[0] = p[1] = p[2] = (uint8_t) ((x + shift) % w * 255 / w);
			p[3] = 0xFF;
		}
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (jbyte *) px);
	free(px);
	return arr;
}
