/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the start (LibInit) and the trace file that de.eltarix.lib.shared.jni.JniLogger writes.
 */
#include "corelib.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>

JavaVM *core_vm;

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static char log_path[4096];
static long log_max_size;
static int log_level = LOG_OFF;
static char language[8] = "en";

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void) reserved;
	core_vm = vm;
	return JNI_VERSION_1_6;
}

const char *core_language(void) {
	return language;
}

static const char *level_name(int level) {
	switch (level) {
	case LOG_VERBOSE: return "VERBOSE";
	case LOG_INFO: return "INFO";
	case LOG_DEBUG: return "DEBUG";
	case LOG_ERROR: return "ERROR";
	default: return "?";
	}
}

/* Called with log_lock held: starts the file anew once it has reached its maximal size. */
static void log_rotate(void) {
	if (log_file && log_max_size > 0 && ftell(log_file) >= log_max_size) {
		char old[sizeof log_path + 8];
		fclose(log_file);
		snprintf(old, sizeof old, "%s.old", log_path);
		rename(log_path, old);
		log_file = fopen(log_path, "w");
	}
}

static void log_write(int level, const char *file, const char *func, int line, const char *msg) {
	struct timeval tv;
	struct tm tm;
	char stamp[32];

	/* Verbose lets everything through, Error only errors, Off nothing. */
	if (log_level == LOG_OFF || level < log_level) {
		return;
	}
	gettimeofday(&tv, NULL);
	localtime_r(&tv.tv_sec, &tm);
	strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);
	pthread_mutex_lock(&log_lock);
	if (log_file) {
		fprintf(log_file, "%s.%03ld %-7s %s:%d %s: %s\n", stamp, (long) (tv.tv_usec / 1000),
				level_name(level), file ? file : "", line, func ? func : "", msg ? msg : "");
		fflush(log_file);
		log_rotate();
	}
	pthread_mutex_unlock(&log_lock);
}

void core_log(int level, const char *func, const char *fmt, ...) {
	char msg[2048];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	log_write(level, "corelib", func, 0, msg);
}

int core_open_read(const char *path, FILE **file) {
	char dir[4096], *slash;
	struct stat st;
	int missing;

	*file = fopen(path, "r");
	if (*file) {
		return EC_OK;
	}
	missing = errno == ENOENT;
	snprintf(dir, sizeof dir, "%s", path);
	slash = strrchr(dir, '/');
	if (slash && slash != dir) {
		*slash = 0;
		if (stat(dir, &st) != 0) {
			return EC_PATH_NOT_FOUND;
		}
	}
	return missing ? EC_FILE_NOT_FOUND : EC_OPEN_FAILED;
}

/* ---- de.eltarix.lib.core.LibInit ---- */

JNIEXPORT jboolean JNICALL Java_de_eltarix_lib_core_LibInit_jniSetPackage(JNIEnv *env, jobject thiz, jstring ident) {
	static const char *known[] = { "GPSConnector", "PPMCommander", "PPMConnector", "InternalTest" };
	const char *name;
	jboolean found = JNI_FALSE;
	size_t i;

	(void) thiz;
	if (!ident) {
		return JNI_FALSE;
	}
	name = (*env)->GetStringUTFChars(env, ident, NULL);
	for (i = 0; i < sizeof known / sizeof known[0]; i++) {
		if (strcmp(name, known[i]) == 0) {
			found = JNI_TRUE;
		}
	}
	core_log(LOG_DEBUG, "jniSetPackage", "package %s %s", name, found ? "set" : "unknown");
	(*env)->ReleaseStringUTFChars(env, ident, name);
	return found;
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_LibInit_jniSetLanguage(JNIEnv *env, jobject thiz, jstring lang) {
	const char *text;

	(void) thiz;
	if (!lang) {
		return;
	}
	text = (*env)->GetStringUTFChars(env, lang, NULL);
	snprintf(language, sizeof language, "%s", text);
	(*env)->ReleaseStringUTFChars(env, lang, text);
}

/* ---- de.eltarix.lib.shared.jni.JniLogger ---- */

JNIEXPORT void JNICALL Java_de_eltarix_lib_shared_jni_JniLogger_jniSetTracePath(JNIEnv *env, jobject thiz,
		jstring path, jint maxSize) {
	const char *text;

	(void) thiz;
	if (!path) {
		return;
	}
	text = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&log_lock);
	if (log_file) {
		fclose(log_file);
	}
	snprintf(log_path, sizeof log_path, "%s", text);
	log_max_size = maxSize;
	log_file = fopen(log_path, "a");
	log_rotate();
	pthread_mutex_unlock(&log_lock);
	(*env)->ReleaseStringUTFChars(env, path, text);
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_shared_jni_JniLogger_jniCloseTraceFile(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&log_lock);
	if (log_file) {
		fclose(log_file);
		log_file = NULL;
	}
	pthread_mutex_unlock(&log_lock);
}

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_shared_jni_JniLogger_jniGetTraceFile(JNIEnv *env, jobject thiz) {
	char path[sizeof log_path];

	(void) thiz;
	pthread_mutex_lock(&log_lock);
	snprintf(path, sizeof path, "%s", log_path);
	pthread_mutex_unlock(&log_lock);
	return (*env)->NewStringUTF(env, path);
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_shared_jni_JniLogger_jniLogMessage(JNIEnv *env, jobject thiz,
		jstring file, jstring func, jint line, jstring msg, jint level) {
	const char *f = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
	const char *fn = func ? (*env)->GetStringUTFChars(env, func, NULL) : NULL;
	const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;

	(void) thiz;
	log_write(level, f, fn, line, m);
	if (f) (*env)->ReleaseStringUTFChars(env, file, f);
	if (fn) (*env)->ReleaseStringUTFChars(env, func, fn);
	if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_shared_jni_JniLogger_jniSetLogLevel(JNIEnv *env, jobject thiz, jint level) {
	(void) env;
	(void) thiz;
	log_level = level;
}
