/*
 * Stand-in for the recorder maker's RtspAndroid library (not available): the live viewer's
 * natives (ChannelSelect) and StreamAudio's natives. The recorder's stream and decoder are not
 * rebuilt: connect logs in on the device's live port ("LOGIN user password channel" -> OK/FAIL),
 * each frame asks the device for its next frame number ("FRAME" -> number) and draws a plain
 * picture from it (a colour per channel, a bar that moves with the frame number), and GetAudio
 * hands out mu-law bytes of a 500 Hz tone while a live connection is open.
 */
#include "com_hd_mdvr_liveviewer_ChannelSelect.h"
#include "com_hd_mdvr_util_StreamAudio.h"

#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_S 3	/* as Define.CONNECT_TIMEOUT */
#define SAMPLING_RATE 8000	/* as StreamAudio.SAMPLING_RATE */

static volatile int live_fd = -1;
static int live_channel;

static volatile int audio_queue;
static long long audio_last_ns;
static int audio_phase;

/* one period of a 500 Hz sine at 8 kHz */
static const short tone[16] = {0, 3827, 7071, 9239, 10000, 9239, 7071, 3827,
		0, -3827, -7071, -9239, -10000, -9239, -7071, -3827};

static const jint channel_colour[4] = {(jint) 0xFF1565C0, (jint) 0xFF2E7D32, (jint) 0xFFC62828, (jint) 0xFFF9A825};

static int send_line(int fd, const char *line)
{
	size_t len = strlen(line);
	return send(fd, line, len, MSG_NOSIGNAL) == (ssize_t) len ? 0 : -1;
}

static int read_line(int fd, char *buf, int size)
{
	int n = 0;
	char c;
	while (n < size - 1) {
		if (recv(fd, &c, 1, 0) != 1)
			return -1;
		if (c == '\n')
			break;
		if (c != '\r')
			buf[n++] = c;
	}
	buf[n] = 0;
	return n;
}

/* 0 connected, -1 no connection at the address, -2 the device refused the login */
JNIEXPORT jint JNICALL Java_com_hd_mdvr_liveviewer_ChannelSelect_jniLiveConnect(JNIEnv *env, jobject self,
		jstring ip, jint port, jstring id, jstring pass, jint channel)
{
	struct sockaddr_in addr;
	struct timeval tv = {CONNECT_TIMEOUT_S, 0};
	char line[256];
	int fd, ok;
	const char *s_ip, *s_id, *s_pass;

	if (ip == NULL || id == NULL || pass == NULL)	/* no device picked */
		return -1;
	s_ip = (*env)->GetStringUTFChars(env, ip, NULL);
	s_id = (*env)->GetStringUTFChars(env, id, NULL);
	s_pass = (*env)->GetStringUTFChars(env, pass, NULL);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	ok = inet_pton(AF_INET, s_ip, &addr.sin_addr) == 1;
	snprintf(line, sizeof(line), "LOGIN %s %s %d\n", s_id, s_pass, channel);
	(*env)->ReleaseStringUTFChars(env, ip, s_ip);
	(*env)->ReleaseStringUTFChars(env, id, s_id);
	(*env)->ReleaseStringUTFChars(env, pass, s_pass);
	if (!ok || (fd = socket(AF_INET, SOCK_STREAM, 0)) < 0)
		return -1;
	/* on Linux the send timeout also bounds connect() */
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || send_line(fd, line) != 0
			|| read_line(fd, line, sizeof(line)) < 0) {
		close(fd);
		return -1;
	}
	if (strcmp(line, "OK") != 0) {
		close(fd);
		return -2;
	}
	live_channel = channel;
	live_fd = fd;
	return 0;
}

/* Fills pixels (ARGB, width x height) with the next frame; its frame number, or -1 when the
 * connection is gone. */
JNIEXPORT jint JNICALL Java_com_hd_mdvr_liveviewer_ChannelSelect_jniLiveGetFrame(JNIEnv *env, jobject self,
		jintArray pixels, jint width, jint height)
{
	char line[32];
	long long frame;
	int x, y, bar;
	jint colour = channel_colour[(live_channel - 1) & 3];
	jint *p;

	if (live_fd < 0 || send_line(live_fd, "FRAME\n") != 0 || read_line(live_fd, line, sizeof(line)) <= 0)
		return -1;
	frame = strtoll(line, NULL, 10);
	bar = (int) ((frame * 4) % width);
	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			/* the top eighth is the plain channel colour; below it a white bar moves */
			int in_bar = y >= height / 8 && x >= bar && x < bar + width / 16;
			p[y * width + x] = in_bar ? (jint) 0xFFFFFFFF : colour;
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
	return (jint) (frame & 0x7FFFFFFF);
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_liveviewer_ChannelSelect_jniLiveDisconnect(JNIEnv *env, jobject self)
{
	int fd = live_fd;
	live_fd = -1;
	if (fd >= 0)
		close(fd);
	return 0;
}

/* G.711 mu-law code of a 16-bit sample */
static unsigned char linear2ulaw(int pcm)
{
	int mask = 0xFF, seg = 0;
	pcm >>= 2;
	if (pcm < 0) {
		pcm = -pcm;
		mask = 0x7F;
	}
	if (pcm > 8159)
		pcm = 8159;
	pcm += 33;
	while (seg < 8 && pcm > (0x40 << seg) - 1)
		seg++;
	if (seg >= 8)
		return (unsigned char) (0x7F ^ mask);
	return (unsigned char) (((seg << 4) | ((pcm >> (seg + 1)) & 0xF)) ^ mask);
}

static long long now_ns(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* The samples due since the last call (real time, at most buffer's length); 0 when the queue is
 * not set up or no live connection is open. */
JNIEXPORT jint JNICALL Java_com_hd_mdvr_util_StreamAudio_GetAudio(JNIEnv *env, jobject self, jbyteArray buffer)
{
	long long now = now_ns();
	jint len = (*env)->GetArrayLength(env, buffer);
	long long due;
	jbyte *p;
	int i;

	if (!audio_queue || live_fd < 0) {
		audio_last_ns = 0;
		return 0;
	}
	due = audio_last_ns ? (now - audio_last_ns) * SAMPLING_RATE / 1000000000LL : SAMPLING_RATE / 100;
	if (due <= 0)
		return 0;
	if (due > len)
		due = len;
	audio_last_ns = now;
	p = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (i = 0; i < due; i++)
		p[i] = (jbyte) linear2ulaw(tone[audio_phase++ & 15]);
	(*env)->ReleaseByteArrayElements(env, buffer, p, 0);
	return (jint) due;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_util_StreamAudio_initAudioQueue(JNIEnv *env, jobject self)
{
	audio_last_ns = 0;
	audio_phase = 0;
	audio_queue = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_util_StreamAudio_uninitAudioQueue(JNIEnv *env, jobject self)
{
	audio_queue = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_util_StreamAudio_msleep(JNIEnv *env, jobject self, jint milliSec)
{
	usleep(milliSec * 1000);
	return 0;
}
