/*
 * Stand-in for the recorder maker's FTPAndroid library (not available): OptionActivity's
 * remote-setup natives. Each job runs with libcurl on its own thread against the device at
 * Define.DOWN_IP / Define.DOWN_PORT (read through JNI) with the device's empty login, and leaves
 * its result for jniGetState: 0 pending, 1 done, -1 no connection, -2 download failed, -3 upload
 * failed, -4 time set failed, -5 local file unreadable.
 */
#include <curl/curl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_hd_mdvr_sdsetup_OptionActivity.h"

#define SETUP_INI "/setup/setup.ini"

enum { JOB_UPLOAD = 0, JOB_DOWNLOAD = 1, JOB_TIME = 2 };

static pthread_once_t curl_once = PTHREAD_ONCE_INIT;
static volatile int ftp_state;
static char local_file[4096];
static char device_url[512];
static long long time_seconds;
static pthread_t worker;
static int worker_started;

struct buffer {
	char *data;
	size_t size;
};

static void init_curl(void)
{
	curl_global_init(CURL_GLOBAL_DEFAULT);
}

/* ftp://<Define.DOWN_IP>:<Define.DOWN_PORT>, or empty when Define can't be read */
static void read_device(JNIEnv *env)
{
	device_url[0] = 0;
	jclass define = (*env)->FindClass(env, "com/hd/mdvr/util/Define");
	if (define == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jfieldID ip_id = (*env)->GetStaticFieldID(env, define, "DOWN_IP", "Ljava/lang/String;");
	jfieldID port_id = (*env)->GetStaticFieldID(env, define, "DOWN_PORT", "I");
	if (ip_id == NULL || port_id == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jstring ip = (jstring) (*env)->GetStaticObjectField(env, define, ip_id);
	jint port = (*env)->GetStaticIntField(env, define, port_id);
	const char *ip_chars = (*env)->GetStringUTFChars(env, ip, NULL);
	snprintf(device_url, sizeof device_url, "ftp://%s:%d", ip_chars, (int) port);
	(*env)->ReleaseStringUTFChars(env, ip, ip_chars);
}

static void wait_worker(void)
{
	if (worker_started) {
		pthread_join(worker, NULL);
		worker_started = 0;
	}
}

static CURL *open_device(const char *path)
{
	char url[1024];
	CURL *curl = curl_easy_init();
	snprintf(url, sizeof url, "%s%s", device_url, path);
	curl_easy_setopt(curl, CURLOPT_URL, url);
	curl_easy_setopt(curl, CURLOPT_USERPWD, ":");
	curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 5L);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT, 30L);
	curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
	return curl;
}

/* the device could not be reached or would not log us in */
static int no_connection(CURLcode rc)
{
	return rc == CURLE_COULDNT_CONNECT || rc == CURLE_COULDNT_RESOLVE_HOST || rc == CURLE_URL_MALFORMAT
			|| rc == CURLE_UNSUPPORTED_PROTOCOL || rc == CURLE_LOGIN_DENIED || rc == CURLE_WEIRD_SERVER_REPLY
			|| rc == CURLE_OPERATION_TIMEDOUT;
}

static size_t keep_data(char *data, size_t size, size_t count, void *user)
{
	struct buffer *buf = user;
	char *grown = realloc(buf->data, buf->size + size * count);
	if (grown == NULL)
		return 0;
	memcpy(grown + buf->size, data, size * count);
	buf->data = grown;
	buf->size += size * count;
	return size * count;
}

static int download(void)
{
	struct buffer buf = { NULL, 0 };
	CURL *curl = open_device(SETUP_INI);
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, keep_data);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &buf);
	CURLcode rc = curl_easy_perform(curl);
	curl_easy_cleanup(curl);
	int result = rc == CURLE_OK ? 1 : no_connection(rc) ? -1 : -2;
	if (result == 1) {
		/* the local copy is replaced only by a whole download */
		FILE *out = fopen(local_file, "wb");
		if (out == NULL || fwrite(buf.data, 1, buf.size, out) != buf.size)
			result = -2;
		if (out != NULL && fclose(out) != 0)
			result = -2;
	}
	free(buf.data);
	return result;
}

static int upload(void)
{
	FILE *in = fopen(local_file, "rb");
	if (in == NULL)
		return -5;
	fseek(in, 0, SEEK_END);
	long size = ftell(in);
	fseek(in, 0, SEEK_SET);
	CURL *curl = open_device(SETUP_INI);
	curl_easy_setopt(curl, CURLOPT_UPLOAD, 1L);
	curl_easy_setopt(curl, CURLOPT_READDATA, in);
	curl_easy_setopt(curl, CURLOPT_INFILESIZE_LARGE, (curl_off_t) size);
	CURLcode rc = curl_easy_perform(curl);
	curl_easy_cleanup(curl);
	fclose(in);
	return rc == CURLE_OK ? 1 : no_connection(rc) ? -1 : -3;
}

static int set_time(void)
{
	char command[64];
	snprintf(command, sizeof command, "SITE TIME %lld", time_seconds);
	struct curl_slist *quote = curl_slist_append(NULL, command);
	CURL *curl = open_device("/");
	curl_easy_setopt(curl, CURLOPT_NOBODY, 1L);
	curl_easy_setopt(curl, CURLOPT_QUOTE, quote);
	CURLcode rc = curl_easy_perform(curl);
	curl_easy_cleanup(curl);
	curl_slist_free_all(quote);
	return rc == CURLE_OK ? 1 : no_connection(rc) ? -1 : -4;
}

static void *run_job(void *arg)
{
	int job = (int) (intptr_t) arg;
	ftp_state = job == JOB_DOWNLOAD ? download() : job == JOB_UPLOAD ? upload() : set_time();
	return NULL;
}

static jint start_job(int job)
{
	wait_worker();
	ftp_state = 0;
	if (pthread_create(&worker, NULL, run_job, (void *) (intptr_t) job) != 0) {
		ftp_state = -1;
		return -1;
	}
	worker_started = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniInitFTP(JNIEnv *env, jobject self, jstring path, jstring name)
{
	pthread_once(&curl_once, init_curl);
	wait_worker();
	const char *path_chars = (*env)->GetStringUTFChars(env, path, NULL);
	const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(local_file, sizeof local_file, "%s/%s", path_chars, name_chars);
	(*env)->ReleaseStringUTFChars(env, path, path_chars);
	(*env)->ReleaseStringUTFChars(env, name, name_chars);
	read_device(env);
	ftp_state = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniDownSetupINI(JNIEnv *env, jobject self, jint which)
{
	return start_job(which == 1 ? JOB_DOWNLOAD : JOB_UPLOAD);
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniSetTime(JNIEnv *env, jobject self, jlong seconds)
{
	wait_worker();
	time_seconds = (long long) seconds;
	return start_job(JOB_TIME);
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniUninitFTP(JNIEnv *env, jobject self)
{
	wait_worker();
	local_file[0] = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniGetState(JNIEnv *env, jobject self)
{
	return ftp_state;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_sdsetup_OptionActivity_jniStateOK(JNIEnv *env, jobject self)
{
	ftp_state = 0;
	return 0;
}
