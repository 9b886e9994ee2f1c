/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: geoid grids (loaded for the server by IpcNMEAServer.setGeoidHeightsFile, used for the
 * local heights of PTL) and de.eltarix.lib.core.nmea.GeoidFile's download.
 *
 * Geoid grid file (this project's own plain text format; the app names such files *.pbgeoid):
 *   - lines starting with '#' are comments;
 *   - the first other line is the header
 *       GEOIDGRID <south latitude> <west longitude> <latitude step> <longitude step> <rows> <columns>
 *     (decimal degrees, rows and columns >= 2);
 *   - then rows * columns geoid undulations N in metres (height of the geoid above the ellipsoid),
 *     separated by blanks or line ends, row by row from south to north, each row from west to east.
 * Heights between the nodes are interpolated bilinearly; outside the grid there is no value.
 * Errors: missing file EC_FileNotFound, missing folder EC_PathNotFound, unreadable EC_OpenFailed,
 * anything else wrong EC_FileCorrupt.
 *
 * The download (GeoidFile.downloadGeoid) would fetch from the maker's server, which can't be had.
 * Here it fetches "<base>/<country>.zip" where <base> is the system property corelib.geoid.url or
 * the environment variable CORELIB_GEOID_URL: an http://host:port/path address or a local folder
 * (plain path or file:// URL). Unset, nothing is fetched and the download fails.
 */
#define _GNU_SOURCE
#include "corelib.h"
#include "trs.h"
#include "ntrip.h"

#include <ctype.h>
#include <errno.h>
#include <locale.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

struct geoid {
	double south, west, dlat, dlon;
	int rows, cols;
	float *n;
};

static int read_value(FILE *file, locale_t loc, double *value) {
	char word[64];
	char *end;

	if (fscanf(file, "%63s", word) != 1) {
		return 0;
	}
	*value = strtod_l(word, &end, loc);
	return *end == 0 && isfinite(*value);
}

int geoid_load(const char *path, geoid_t **out) {
	static locale_t loc;
	char line[512];
	geoid_t *grid;
	FILE *file;
	double head[6];
	int i, count, err;

	*out = NULL;
	if (!loc) {
		loc = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
	}
	err = core_open_read(path, &file);
	if (err != EC_OK) {
		return err;
	}
	do {
		if (!fgets(line, sizeof line, file)) {
			fclose(file);
			return EC_FILE_CORRUPT;
		}
	} while (line[0] == '#' || line[strspn(line, " \t\r\n")] == 0);
	if (strncmp(line, "GEOIDGRID", 9) != 0 || !isspace((unsigned char) line[9])) {
		fclose(file);
		return EC_FILE_CORRUPT;
	}
	{
		char *p = line + 9, *end;
		for (i = 0; i < 6; i++) {
			head[i] = strtod_l(p, &end, loc);
			if (end == p) {
				fclose(file);
				return EC_FILE_CORRUPT;
			}
			p = end;
		}
	}
	if (head[2] <= 0 || head[3] <= 0 || head[4] < 2 || head[5] < 2 || head[4] * head[5] > 1e8
			|| head[4] != floor(head[4]) || head[5] != floor(head[5])) {
		fclose(file);
		return EC_FILE_CORRUPT;
	}
	grid = calloc(1, sizeof *grid);
	grid->south = head[0];
	grid->west = head[1];
	grid->dlat = head[2];
	grid->dlon = head[3];
	grid->rows = (int) head[4];
	grid->cols = (int) head[5];
	count = grid->rows * grid->cols;
	grid->n = malloc(count * sizeof *grid->n);
	for (i = 0; i < count; i++) {
		double v;
		if (!read_value(file, loc, &v)) {
			break;
		}
		grid->n[i] = (float) v;
	}
	fclose(file);
	if (!grid->n || i < count) {
		geoid_free(grid);
		return EC_FILE_CORRUPT;
	}
	*out = grid;
	return EC_OK;
}

void geoid_free(geoid_t *grid) {
	if (grid) {
		free(grid->n);
		free(grid);
	}
}

int geoid_height(const geoid_t *grid, double lat, double lon, double *n) {
	double y = (lat * 180 / M_PI - grid->south) / grid->dlat, x = (lon * 180 / M_PI - grid->west) / grid->dlon, fy, fx;
	int r, c;
	const float *p;

	if (!(y >= 0 && x >= 0 && y <= grid->rows - 1 && x <= grid->cols - 1)) {
		return 0;
	}
	r = (int) y;
	c = (int) x;
	if (r == grid->rows - 1) {
		r--;
	}
	if (c == grid->cols - 1) {
		c--;
	}
	fy = y - r;
	fx = x - c;
	p = grid->n + r * grid->cols + c;
	*n = (1 - fy) * ((1 - fx) * p[0] + fx * p[1]) + fy * ((1 - fx) * p[grid->cols] + fx * p[grid->cols + 1]);
	return 1;
}

char *trs_setting(JNIEnv *env, const char *property, const char *variable) {
	jclass cls = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = cls ? (*env)->GetStaticMethodID(env, cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	jstring key, value = NULL;
	char *result = NULL;

	if (get) {
		key = (*env)->NewStringUTF(env, property);
		value = (jstring) (*env)->CallStaticObjectMethod(env, cls, get, key);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			value = NULL;
		}
	}
	if (value) {
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		if (*text) {
			result = strdup(text);
		}
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	if (!result && getenv(variable) && *getenv(variable)) {
		result = strdup(getenv(variable));
	}
	return result;
}

/* ---- de.eltarix.lib.core.nmea.GeoidFile ---- */

static int copy_file(const char *from, const char *to) {
	FILE *in = fopen(from, "rb"), *out;
	char buf[8192];
	size_t n;
	int ok = 1;

	if (!in) {
		return 0;
	}
	out = fopen(to, "wb");
	if (!out) {
		fclose(in);
		return 0;
	}
	while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
		ok &= fwrite(buf, 1, n, out) == n;
	}
	fclose(in);
	return (fclose(out) == 0) & ok;
}

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_core_nmea_GeoidFile_jniDownloadGeoid(JNIEnv *env, jobject thiz,
		jstring jsave, jstring jcountry) {
	char *base, name[64], target[4096], source[4096];
	const char *save, *country;
	jstring result = NULL;
	int ok = 0, i;

	(void) thiz;
	if (!jsave || !jcountry) {
		return NULL;
	}
	base = trs_setting(env, "corelib.geoid.url", "CORELIB_GEOID_URL");
	if (!base) {
		core_log(LOG_ERROR, "jniDownloadGeoid", "no geoid download address set");
		return NULL;
	}
	save = (*env)->GetStringUTFChars(env, jsave, NULL);
	country = (*env)->GetStringUTFChars(env, jcountry, NULL);
	for (i = 0; country[i] && i < 8; i++) {
		name[i] = isalnum((unsigned char) country[i]) ? tolower((unsigned char) country[i]) : '_';
	}
	snprintf(name + i, sizeof name - i, ".zip");
	snprintf(target, sizeof target, "%s/%s", save, name);
	if (base[strlen(base) - 1] == '/') {
		base[strlen(base) - 1] = 0;
	}
	if (strncmp(base, "http://", 7) == 0) {
		char url[4096];
		snprintf(url, sizeof url, "%s/%s", base, name);
		ok = net_download(url, target);
	} else {
		snprintf(source, sizeof source, "%s/%s", strncmp(base, "file://", 7) == 0 ? base + 7 : base, name);
		ok = copy_file(source, target);
	}
	core_log(ok ? LOG_DEBUG : LOG_ERROR, "jniDownloadGeoid", "%s/%s -> %s: %s", base, name, target, ok ? "ok" : "failed");
	if (ok) {
		result = (*env)->NewStringUTF(env, name);
	} else {
		remove(target);
	}
	(*env)->ReleaseStringUTFChars(env, jsave, save);
	(*env)->ReleaseStringUTFChars(env, jcountry, country);
	free(base);
	return result;
}
