/*
 * Stand-in for libi3sp_compare: the launcher's Updates asks it whether Windows' User Account
 * Control is on. This machine has no User Account Control, so it reports it off (0).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_Updates_getUAC(JNIEnv *env, jobject self)
{
	return 0;
}
