/*
 * Stand-in for the recorder maker's Cpuabi library (not available): it reports a CPU that can
 * run the NEON build, so RtspLibManager loads libRtspAndroid with loadLibrary.
 */
#include "com_hd_mdvr_RtspLibManager.h"

JNIEXPORT jint JNICALL Java_com_hd_mdvr_RtspLibManager_getCPUType(JNIEnv *env, jobject self)
{
	return 1;
}
