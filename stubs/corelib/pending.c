/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: what the NTRIP client and source tables (issue 13) and the reference systems, geoid,
 * PTL, Waypoints and MapsAPI (issue 14) will do, until their own files replace it piece by piece.
 * Each native method answers as its Java wrapper does when no native object is attached (the
 * jniCreate of those classes gives 0, so their wrappers stay detached), and the hooks of server.h
 * do nothing beyond that.
 */
#include "server.h"

#include <unistd.h>

/* ---- hooks of server.h ---- */

int trs_local_refsys_load(server_t *srv) {
	/* no system can be loaded yet: only "none" succeeds */
	return srv->local.refsys_name[0] == 0;
}

int trs_local_refsys_copy(server_t *srv, jlong refsys) {
	(void) srv;
	return refsys == 0;
}

int trs_local_geoid_load(server_t *srv) {
	if (!srv->local.geoid_path[0]) {
		return EC_OK;
	}
	return access(srv->local.geoid_path, R_OK) == 0 ? EC_FILE_CORRUPT : EC_FILE_NOT_FOUND;
}

void trs_local_free(server_t *srv) {
	(void) srv;
}

void ptl_after_gga(server_t *srv, const nmea_msg *gga) {
	(void) srv;
	(void) gga;
}

void ntrip_input_changed(server_t *srv, int source) {
	(void) srv;
	(void) source;
}

void ntrip_server_stop(server_t *srv) {
	(void) srv;
}

/* ---- IpcNMEAServer: NTRIP, RTCM routing, RTCM reference system ---- */

#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name
#define UNUSED3 (void) env; (void) thiz; (void) addr

JNIEXPORT jboolean SERVER(jniLoadNtripHTTP)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jstring mount, jstring user, jstring password) {
	UNUSED3; (void) host; (void) port; (void) mount; (void) user; (void) password;
	return JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniLoadNtripTLS)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jstring mount, jstring user, jstring password) {
	UNUSED3; (void) host; (void) port; (void) mount; (void) user; (void) password;
	return JNI_FALSE;
}

JNIEXPORT jstring SERVER(jniGetNtripConnectData)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
	return NULL;
}

JNIEXPORT void SERVER(jniSaveNtripRawData)(JNIEnv *env, jobject thiz, jlong addr, jstring folder) {
	UNUSED3; (void) folder;
}

JNIEXPORT void SERVER(jniStopNtripData)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
}

JNIEXPORT void SERVER(jniSetNtripForwardRTKOnlyIfMinInUse)(JNIEnv *env, jobject thiz, jlong addr, jboolean on) {
	UNUSED3; (void) on;
}

JNIEXPORT jboolean SERVER(jniGetNtripForwardRTKOnlyIfMinInUse)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
	return JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniIsNtripClosed)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
	return JNI_TRUE;
}

JNIEXPORT void SERVER(jniSetNtripAutoConnect)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jboolean forward, jstring mount, jstring user, jstring password) {
	UNUSED3; (void) host; (void) port; (void) forward; (void) mount; (void) user; (void) password;
}

JNIEXPORT void SERVER(jniStopNtripAutoConnect)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
}

#define INT_SETTER(name) \
	JNIEXPORT void SERVER(name)(JNIEnv *env, jobject thiz, jlong addr, jint value) { \
		UNUSED3; (void) value; \
	}

INT_SETTER(jniSetNtripSetReconnectDelay)
INT_SETTER(jniSetNtripTimeoutReconnectOnTime)
INT_SETTER(jniSetNtripTimeoutReconnectOnDist)
INT_SETTER(jniSetNtripTimeoutStopOnStaticPos)
INT_SETTER(jniRemoveRefSystemUTMZone)

JNIEXPORT jboolean SERVER(jniRouteRTCMtoBluetooth)(JNIEnv *env, jobject thiz, jlong addr, jboolean connect) {
	UNUSED3; (void) connect;
	return JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniRouteRTCMtoUSB)(JNIEnv *env, jobject thiz, jlong addr, jboolean connect, jint resendMs) {
	UNUSED3; (void) connect; (void) resendMs;
	return JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniRouteRTCMtoTcpIp)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
	return JNI_FALSE;
}

JNIEXPORT void SERVER(jniStopRTCMRouting)(JNIEnv *env, jobject thiz, jlong addr) {
	UNUSED3;
}

JNIEXPORT void SERVER(jniSetRTCMReferenceSystemPath)(JNIEnv *env, jobject thiz, jlong addr, jstring path) {
	UNUSED3; (void) path;
}

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAClient_jniGetRTCMRefSystemAddr(JNIEnv *env,
		jobject thiz, jlong addr) {
	UNUSED3;
	return 0;
}
