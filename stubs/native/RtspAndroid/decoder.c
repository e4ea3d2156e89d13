/*
 * Stand-in for the recorder maker's RtspAndroid library (not available): the decoder start-up
 * that RtspLibManager calls once the library is loaded. The recorder's decoder is not rebuilt.
 */
#include "com_hd_mdvr_RtspLibManager.h"

JNIEXPORT jint JNICALL Java_com_hd_mdvr_RtspLibManager_InitDecoder(JNIEnv *env, jobject self)
{
	return 0;
}
