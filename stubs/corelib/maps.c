/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: de.eltarix.lib.core.maps.MapsAPI. The web geocoding and elevation service it would ask
 * can't be had: every address, location and height lookup answers "not found".
 */
#include "corelib.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
	char key[64];
} maps_t;

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniCreate(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	return (jlong) (intptr_t) calloc(1, sizeof(maps_t));
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniDestroy(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	free((void *) (intptr_t) addr);
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniUseGoogleAPI(JNIEnv *env, jobject thiz, jlong addr,
		jstring key) {
	maps_t *maps = (maps_t *) (intptr_t) addr;
	const char *text;

	(void) thiz;
	if (!maps || !key) {
		return;
	}
	text = (*env)->GetStringUTFChars(env, key, NULL);
	snprintf(maps->key, sizeof maps->key, "%s", text);
	(*env)->ReleaseStringUTFChars(env, key, text);
}

JNIEXPORT jobject JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniGetLocation(JNIEnv *env, jobject thiz, jlong addr,
		jstring address) {
	(void) env;
	(void) thiz;
	(void) addr;
	(void) address;
	core_log(LOG_DEBUG, "MapsAPI", "geocoding service not available: location not found");
	return NULL;
}

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniGetAddress(JNIEnv *env, jobject thiz, jlong addr,
		jdouble lat, jdouble lon) {
	(void) env;
	(void) thiz;
	(void) addr;
	(void) lat;
	(void) lon;
	core_log(LOG_DEBUG, "MapsAPI", "geocoding service not available: address not found");
	return NULL;
}

JNIEXPORT jdouble JNICALL Java_de_eltarix_lib_core_maps_MapsAPI_jniGetHeight(JNIEnv *env, jobject thiz, jlong addr,
		jdouble lat, jdouble lon, jdouble defVal) {
	(void) env;
	(void) thiz;
	(void) addr;
	(void) lat;
	(void) lon;
	return defVal;
}
