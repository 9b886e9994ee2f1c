/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the IpcNMEAServer object: create, destroy, start and stop on a port of the hub, the
 * once-a-second timer (bytes per second received and sent, seconds without data), the parser
 * switches, and the local settings of GnssActivity.applyLocalSettings (reference system,
 * transformation mode, offset, antenna height, geoid file), which the transformation part reads
 * (server.h).
 */
#include "server.h"

#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name

int64_t now_ms(void) {
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

void server_wait_until(server_t *srv, int64_t deadline_ms) {
	struct timespec ts;

	ts.tv_sec = deadline_ms / 1000;
	ts.tv_nsec = (long) (deadline_ms % 1000) * 1000000;
	pthread_cond_timedwait(&srv->cond, &srv->lock, &ts);
}

/* Once a second while a source is open: DEV_BAUDRATES while data flows, DATA_MISSING when not. */
static void *timer_thread(void *arg) {
	server_t *srv = arg;
	int64_t last = now_ms();

	pthread_mutex_lock(&srv->lock);
	while (!srv->tm_stop) {
		int64_t now = now_ms(), elapsed;
		if (now < last + 1000) {
			server_wait_until(srv, last + 1000);
			continue;
		}
		elapsed = now - last;
		last = now;
		if (srv->source != SRC_OFFLINE && !srv->paused) {
			if (now - srv->last_rx_ms >= 1500) {
				srv->missing_secs = (int) ((now - srv->last_rx_ms) / 1000);
				server_emit_status(srv, ST_DATA_MISSING, srv->missing_secs, NULL);
			} else {
				if (srv->missing_secs) {
					srv->missing_secs = 0;
					server_emit_status(srv, ST_DATA_MISSING, 0, NULL);
				}
				if (srv->rx_bytes > 0) {
					server_emit_pair(srv, ST_DEV_BAUDRATES, (int) (srv->rx_bytes * 1000 / elapsed),
							(int) (srv->tx_bytes * 1000 / elapsed));
				}
			}
		}
		srv->rx_bytes = srv->tx_bytes = 0;
		if (srv->nmea_log) {
			fflush(srv->nmea_log);
		}
	}
	pthread_mutex_unlock(&srv->lock);
	return NULL;
}

JNIEXPORT jlong SERVER(jniCreate)(JNIEnv *env, jobject thiz) {
	server_t *srv = calloc(1, sizeof *srv);
	pthread_condattr_t attr;

	(void) env;
	(void) thiz;
	if (!srv) {
		return 0;
	}
	pthread_mutex_init(&srv->rd_lock, NULL);
	pthread_mutex_init(&srv->lock, NULL);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&srv->cond, &attr);
	pthread_condattr_destroy(&attr);
	srv->rd_fd = -1;
	srv->format_raw = 1;
	strcpy(srv->parse_binary, "Off");
	parser_reset(srv);
	if (pthread_create(&srv->tm_thread, NULL, timer_thread, srv) != 0) {
		pthread_mutex_destroy(&srv->rd_lock);
		pthread_mutex_destroy(&srv->lock);
		pthread_cond_destroy(&srv->cond);
		free(srv);
		return 0;
	}
	return (jlong) (intptr_t) srv;
}

/* Reader, NTRIP and logs off, then off the hub: the clients get INPUT_CLOSED / NTRIP_CLOSED first. */
static void server_stop(server_t *srv) {
	pthread_mutex_lock(&srv->rd_lock);
	reader_stop_locked(srv);
	pthread_mutex_unlock(&srv->rd_lock);
	ntrip_server_stop(srv);
	pthread_mutex_lock(&srv->lock);
	logs_close(srv);
	pthread_mutex_unlock(&srv->lock);
	hub_unregister(srv);
}

JNIEXPORT void SERVER(jniDestroy)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (!srv) {
		return;
	}
	server_stop(srv);
	pthread_mutex_lock(&srv->lock);
	srv->tm_stop = 1;
	pthread_cond_broadcast(&srv->cond);
	pthread_mutex_unlock(&srv->lock);
	pthread_join(srv->tm_thread, NULL);
	trs_local_free(srv);
	free(srv->gsv);
	pthread_mutex_destroy(&srv->rd_lock);
	pthread_mutex_destroy(&srv->lock);
	pthread_cond_destroy(&srv->cond);
	free(srv);
}

JNIEXPORT jboolean SERVER(jniStartServer)(JNIEnv *env, jobject thiz, jlong addr, jshort port) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (!srv || !(uint16_t) port) {
		return JNI_FALSE;
	}
	hub_register(srv, (uint16_t) port);
	return srv->port == (uint16_t) port ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void SERVER(jniStopServer)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (addr) {
		server_stop(server_of(addr));
	}
}

JNIEXPORT void SERVER(jniSetLibUsbDebug)(JNIEnv *env, jobject thiz, jboolean on) {
	/* no USB library here */
	(void) env;
	(void) thiz;
	(void) on;
}

/* ---- switches ---- */

JNIEXPORT void SERVER(jniSetParseBinary)(JNIEnv *env, jobject thiz, jlong addr, jstring parser, jboolean activate) {
	server_t *srv = server_of(addr);
	const char *name;

	(void) thiz;
	if (!srv || !parser) {
		return;
	}
	name = (*env)->GetStringUTFChars(env, parser, NULL);
	pthread_mutex_lock(&srv->lock);
	/* the binary protocols are not decoded; their frames are skipped like any binary bytes */
	snprintf(srv->parse_binary, sizeof srv->parse_binary, "%s", activate ? name : "Off");
	pthread_mutex_unlock(&srv->lock);
	(*env)->ReleaseStringUTFChars(env, parser, name);
}

JNIEXPORT jstring SERVER(jniGetParseBinary)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	char name[sizeof srv->parse_binary] = "Off";

	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		memcpy(name, srv->parse_binary, sizeof name);
		pthread_mutex_unlock(&srv->lock);
	}
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jboolean SERVER(jniGetParseAscii)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return addr ? JNI_TRUE : JNI_FALSE;
}

#define FLAG_SETTER(name, field) \
	JNIEXPORT void SERVER(name)(JNIEnv *env, jobject thiz, jlong addr, jboolean on) { \
		server_t *srv = server_of(addr); \
		(void) env; \
		(void) thiz; \
		if (srv) { \
			pthread_mutex_lock(&srv->lock); \
			srv->field = on; \
			pthread_mutex_unlock(&srv->lock); \
		} \
	}

FLAG_SETTER(jniSetFormatRawData, format_raw)
FLAG_SETTER(jniSetEstimateAccuracy, estimate_acc)

JNIEXPORT jboolean SERVER(jniGetEstimateAccuracy)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	jboolean on = JNI_FALSE;

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		on = (jboolean) srv->estimate_acc;
		pthread_mutex_unlock(&srv->lock);
	}
	return on;
}

JNIEXPORT void SERVER(jniSetAntennaHeight)(JNIEnv *env, jobject thiz, jlong addr, jdouble height) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		srv->local.antenna_height = height;
		pthread_mutex_unlock(&srv->lock);
	}
}

JNIEXPORT jdouble SERVER(jniGetAntennaHeight)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	double h = 0;

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		h = srv->local.antenna_height;
		pthread_mutex_unlock(&srv->lock);
	}
	return h;
}

/* ---- local coordinates ---- */

static double point_get(JNIEnv *env, jobject point, const char *getter) {
	jclass c = (*env)->GetObjectClass(env, point);
	jmethodID m = (*env)->GetMethodID(env, c, getter, "()D");
	double v = 0;

	if (m) {
		v = (*env)->CallDoubleMethod(env, point, m);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		v = 0;
	}
	(*env)->DeleteLocalRef(env, c);
	return v;
}

JNIEXPORT void SERVER(jniSetLocalOffset)(JNIEnv *env, jobject thiz, jlong addr, jobject point) {
	server_t *srv = server_of(addr);
	double x = 0, y = 0, z = 0;

	(void) thiz;
	if (!srv) {
		return;
	}
	if (point) {
		x = point_get(env, point, "getX");
		y = point_get(env, point, "getY");
		z = point_get(env, point, "getZ");
	}
	pthread_mutex_lock(&srv->lock);
	srv->local.has_offset = 1;
	srv->local.offset[0] = x;
	srv->local.offset[1] = y;
	srv->local.offset[2] = z;
	pthread_mutex_unlock(&srv->lock);
}

JNIEXPORT jobject SERVER(jniGetLocalOffset)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	double o[3];
	int has;
	jclass c;
	jmethodID ctor;
	jobject point = NULL;

	(void) thiz;
	if (!srv) {
		return NULL;
	}
	pthread_mutex_lock(&srv->lock);
	has = srv->local.has_offset;
	memcpy(o, srv->local.offset, sizeof o);
	pthread_mutex_unlock(&srv->lock);
	if (!has || !(c = (*env)->FindClass(env, "de/eltarix/lib/core/coord/Point3D"))) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	if ((ctor = (*env)->GetMethodID(env, c, "<init>", "(DDD)V")) != NULL) {
		point = (*env)->NewObject(env, c, ctor, o[0], o[1], o[2]);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		point = NULL;
	}
	return point;
}

JNIEXPORT jboolean SERVER(jniSetLocalRefSystemPath)(JNIEnv *env, jobject thiz, jlong addr, jstring file, jstring name) {
	server_t *srv = server_of(addr);
	const char *f, *n;
	int ok;

	(void) thiz;
	if (!srv || !file || !name) {
		return JNI_FALSE;
	}
	f = (*env)->GetStringUTFChars(env, file, NULL);
	n = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&srv->lock);
	snprintf(srv->local.refsys_path, sizeof srv->local.refsys_path, "%s", f);
	snprintf(srv->local.refsys_name, sizeof srv->local.refsys_name, "%s", n);
	ok = trs_local_refsys_load(srv);
	pthread_mutex_unlock(&srv->lock);
	(*env)->ReleaseStringUTFChars(env, file, f);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniSetLocalReferenceSystem)(JNIEnv *env, jobject thiz, jlong addr, jlong refsys) {
	server_t *srv = server_of(addr);
	int ok;

	(void) env;
	(void) thiz;
	if (!srv) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&srv->lock);
	ok = trs_local_refsys_copy(srv, refsys);
	pthread_mutex_unlock(&srv->lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void SERVER(jniSetLocalTransformationMode)(JNIEnv *env, jobject thiz, jlong addr, jint trans, jint fix) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		srv->local.trans_mode = trans;
		srv->local.fix_mode = fix;
		pthread_mutex_unlock(&srv->lock);
	}
}

JNIEXPORT jint SERVER(jniSetGeoidHeightsFile)(JNIEnv *env, jobject thiz, jlong addr, jstring path) {
	server_t *srv = server_of(addr);
	const char *p;
	int r;

	(void) thiz;
	if (!srv) {
		return EC_PARAMETER;
	}
	p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	pthread_mutex_lock(&srv->lock);
	snprintf(srv->local.geoid_path, sizeof srv->local.geoid_path, "%s", p ? p : "");
	r = trs_local_geoid_load(srv);
	pthread_mutex_unlock(&srv->lock);
	if (p) {
		(*env)->ReleaseStringUTFChars(env, path, p);
	}
	return r;
}
