/*
 * Stand-in for the recorder maker's FTPAndroid library (not available): ThxFTP's natives only
 * keep books; the transfers themselves run in Java (commons-net).
 */
#include "com_hd_mdvr_ftpfileview_ThxFTP.h"

static int ftp_inited;

JNIEXPORT jint JNICALL Java_com_hd_mdvr_ftpfileview_ThxFTP_jniInitFTP(JNIEnv *env, jobject self)
{
	ftp_inited = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_ftpfileview_ThxFTP_jniUninitFTP(JNIEnv *env, jobject self)
{
	ftp_inited = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_hd_mdvr_ftpfileview_ThxFTP_jniStopThread(JNIEnv *env, jobject self)
{
	return 0;
}
