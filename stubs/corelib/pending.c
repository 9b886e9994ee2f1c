/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the reference system that RTCM messages 1021..1027 would define. They are not decoded
 * (ntrip.c only lists their numbers), so there is no such system: these methods answer as their Java
 * wrappers do when no native object is attached.
 */
#include "server.h"

#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name
#define UNUSED3 (void) env; (void) thiz; (void) addr

/* ---- IpcNMEAServer / IpcNMEAClient: the reference system from RTCM 1021..1027 (not decoded) ---- */

JNIEXPORT void SERVER(jniRemoveRefSystemUTMZone)(JNIEnv *env, jobject thiz, jlong addr, jint value) {
	UNUSED3; (void) value;
}

JNIEXPORT void SERVER(jniSetRTCMReferenceSystemPath)(JNIEnv *env, jobject thiz, jlong addr, jstring path) {
	UNUSED3; (void) path;
}

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAClient_jniGetRTCMRefSystemAddr(JNIEnv *env,
		jobject thiz, jlong addr) {
	UNUSED3;
	return 0;
}
