/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone. This header holds what the parts share.
 */
#ifndef CORELIB_H
#define CORELIB_H

#include <jni.h>
#include <stdio.h>

/* ErrorInfo codes (de.eltarix.lib.core.errors.ErrorInfo) that several parts use. */
#define EC_OK 0
#define EC_ERROR (-1073741823)
#define EC_PARAMETER (-1073741822)
#define EC_PATH_NOT_FOUND (-1056960511)
#define EC_FILE_NOT_FOUND (-1056960512)
#define EC_FILE_CORRUPT (-1056960507)
#define EC_OPEN_FAILED (-1056960509)

/* Opens a file for reading; returns EC_OK, or EC_PATH_NOT_FOUND, EC_FILE_NOT_FOUND, EC_OPEN_FAILED. */
int core_open_read(const char *path, FILE **file);

/* Log levels as the ordinals of TraceLog.LogLevel: Off, Verbose, Info, Debug, Error. */
enum { LOG_OFF = 0, LOG_VERBOSE, LOG_INFO, LOG_DEBUG, LOG_ERROR };

/* Writes a line into the trace file when one is open and the level lets it through. */
void core_log(int level, const char *func, const char *fmt, ...);

/* The language set by LibInit ("en", "de", ...). */
const char *core_language(void);

/* The Java VM, kept by JNI_OnLoad. */
extern JavaVM *core_vm;

#endif
