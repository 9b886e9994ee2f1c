/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the logs of IpcNMEAServer. The NMEA data log holds every line received, as received,
 * each ended by CR/LF. The navigation log holds one line per valid GGA:
 *   hh:mm:ss.ss,latitude°,longitude°,altitude m (MSL),quality,satellites used,HDOP
 * (empty where the GGA had no value). Stopping a log returns its path.
 */
#include "server.h"

#include <errno.h>
#include <string.h>
#include <sys/stat.h>

#define RAD2DEG (180.0 / 3.14159265358979323846)
#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name

void log_line(server_t *srv, const char *line) {
	if (srv->nmea_log) {
		fprintf(srv->nmea_log, "%s\r\n", line);
	}
}

void log_gga(server_t *srv, const nmea_msg *m) {
	const nmea_gga *g = &m->u.gga;

	if (!srv->nav_log) {
		return;
	}
	if (g->has & HAS(GGA_TIME)) {
		fprintf(srv->nav_log, "%02d:%02d:%02d.%02d", g->time >> 24, (g->time >> 16) & 255, (g->time >> 8) & 255,
				g->time & 255);
	}
	if (g->has & HAS(GGA_POS)) {
		fprintf(srv->nav_log, ",%.9f,%.9f", g->lat * RAD2DEG, g->lon * RAD2DEG);
	} else {
		fputs(",,", srv->nav_log);
	}
	fputc(',', srv->nav_log);
	if (g->has & HAS(GGA_ALT)) {
		fprintf(srv->nav_log, "%.3f", g->alt);
	}
	fputc(',', srv->nav_log);
	if (g->has & HAS(GGA_QUAL)) {
		fprintf(srv->nav_log, "%d", g->quality);
	}
	fputc(',', srv->nav_log);
	if (g->has & HAS(GGA_SATS)) {
		fprintf(srv->nav_log, "%d", g->sats);
	}
	fputc(',', srv->nav_log);
	if (g->has & HAS(GGA_HDOP)) {
		fprintf(srv->nav_log, "%.2f", g->hdop);
	}
	fputs("\r\n", srv->nav_log);
}

/* Creates the folders above path that are missing. */
static void make_parents(const char *path) {
	char dir[1024];
	char *p;

	snprintf(dir, sizeof dir, "%s", path);
	for (p = dir + 1; (p = strchr(p, '/')) != NULL; p++) {
		*p = 0;
		if (mkdir(dir, 0775) != 0 && errno != EEXIST) {
			return;
		}
		*p = '/';
	}
}

static jboolean log_start(JNIEnv *env, jlong addr, jstring path, jboolean append, int nav) {
	server_t *srv = server_of(addr);
	const char *name;
	FILE *f;

	if (!srv || !path) {
		return JNI_FALSE;
	}
	name = (*env)->GetStringUTFChars(env, path, NULL);
	make_parents(name);
	f = fopen(name, append ? "ab" : "wb");
	pthread_mutex_lock(&srv->lock);
	if (f) {
		FILE **log = nav ? &srv->nav_log : &srv->nmea_log;
		char *keep = nav ? srv->nav_log_path : srv->nmea_log_path;
		if (*log) {
			fclose(*log);
		}
		*log = f;
		snprintf(keep, sizeof srv->nmea_log_path, "%s", name);
	}
	pthread_mutex_unlock(&srv->lock);
	if (!f) {
		core_log(LOG_ERROR, "log_start", "can't open %s", name);
	}
	(*env)->ReleaseStringUTFChars(env, path, name);
	return f ? JNI_TRUE : JNI_FALSE;
}

static jstring log_stop(JNIEnv *env, jlong addr, int nav) {
	server_t *srv = server_of(addr);
	char path[sizeof srv->nmea_log_path];
	FILE *f;

	if (!srv) {
		return NULL;
	}
	pthread_mutex_lock(&srv->lock);
	f = nav ? srv->nav_log : srv->nmea_log;
	memcpy(path, nav ? srv->nav_log_path : srv->nmea_log_path, sizeof path);
	if (nav) {
		srv->nav_log = NULL;
	} else {
		srv->nmea_log = NULL;
	}
	pthread_mutex_unlock(&srv->lock);
	if (!f) {
		return NULL;
	}
	fclose(f);
	return (*env)->NewStringUTF(env, path);
}

static jboolean log_on(jlong addr, int nav) {
	server_t *srv = server_of(addr);
	int on;

	if (!srv) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&srv->lock);
	on = (nav ? srv->nav_log : srv->nmea_log) != NULL;
	pthread_mutex_unlock(&srv->lock);
	return on ? JNI_TRUE : JNI_FALSE;
}

void logs_close(server_t *srv) {
	if (srv->nmea_log) {
		fclose(srv->nmea_log);
		srv->nmea_log = NULL;
	}
	if (srv->nav_log) {
		fclose(srv->nav_log);
		srv->nav_log = NULL;
	}
}

JNIEXPORT jboolean SERVER(jniStartNmeaDataLog)(JNIEnv *env, jobject thiz, jlong addr, jstring path, jboolean append) {
	(void) thiz;
	return log_start(env, addr, path, append, 0);
}

JNIEXPORT jstring SERVER(jniStopNmeaDataLog)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) thiz;
	return log_stop(env, addr, 0);
}

JNIEXPORT jboolean SERVER(jniIsNmeaDataLogOn)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return log_on(addr, 0);
}

JNIEXPORT jboolean SERVER(jniStartNavigationLog)(JNIEnv *env, jobject thiz, jlong addr, jstring path, jboolean append) {
	(void) thiz;
	return log_start(env, addr, path, append, 1);
}

JNIEXPORT jstring SERVER(jniStopNavigationLog)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) thiz;
	return log_stop(env, addr, 1);
}

JNIEXPORT jboolean SERVER(jniIsNavigationLogOn)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return log_on(addr, 1);
}
