/*
 * Stand-in for the native engine CoreLib-6.2.7.3 (see corelib.h). This header holds what the
 * reference systems (refsys.c), the geoid grid (geoid.c) and NTRIP (ntrip.c) offer the other parts.
 */
#ifndef TRS_H
#define TRS_H

#include "corelib.h"
#include <stddef.h>

/* ErrorInfo codes (de.eltarix.lib.core.errors.ErrorInfo) of these parts; the common ones are in corelib.h. */
#define EC_TRS_COORD_SCOPE (-1056763902)
#define EC_TRS_REFSYS_EMPTY (-1056763899)
#define EC_TRS_ELLIPS_EMPTY (-1056763900)
#define EC_TRS_PARAM_EMPTY (-1056763898)
#define EC_TRS_REFSYS_DUPL (-1056763897)
#define EC_TRS_ELLIPS_DUPL (-1056763896)
#define EC_TRS_SHIFT_DUPL (-1056763895)
#define EC_TRS_PARAM_DUPL (-1056763894)
#define EC_TRS_INV_REFSYS (-1056763893)
#define EC_TRS_INV_ELLIPS (-1056763892)
#define EC_TRS_INV_PROJ (-1056763890)
#define EC_TRS_INV_SHIFT (-1056763891)
#define EC_TRS_INV_PARAM (-1056763889)
#define EC_TRS_BAD_GPS_QUAL (-1056763888)
#define EC_TRS_UNKNOWN_PROJ (-1056763901)
#define EC_TRS_REFSYS_PARAM (-1056763903)
#define EC_TRS_RTCM_WAIT_SYS (-1056763886)

/* One reference system: local ellipsoid, datum shift to WGS84 and projection (refsys.c). */
typedef struct refsys refsys_t;

/* Loads the system of that name from a RefSys.csl file; NULL with *err set when it fails. */
refsys_t *refsys_load_named(const char *path, const char *name, int *err);
refsys_t *refsys_copy(const refsys_t *sys);
void refsys_free(refsys_t *sys);
const char *refsys_name(const refsys_t *sys);
/* WGS84 latitude/longitude (radians) and ellipsoidal height to easting, northing, local height. */
int refsys_forward(const refsys_t *sys, double lat, double lon, double h, double *e, double *n, double *hl);
/* The inverse: easting, northing, local height to WGS84 latitude/longitude (radians) and height. */
int refsys_inverse(const refsys_t *sys, double e, double n, double hl, double *lat, double *lon, double *h);

/* A geoid grid (geoid.c). */
typedef struct geoid geoid_t;

/* Loads a grid file; returns EC_OK and the grid in *out, or an EC_* code. */
int geoid_load(const char *path, geoid_t **out);
void geoid_free(geoid_t *grid);
/* Geoid undulation at latitude/longitude (radians); 0 when outside the grid. */
int geoid_height(const geoid_t *grid, double lat, double lon, double *n);

/* Reads a Java system property, or when it is unset the environment variable; NULL if neither. */
char *trs_setting(JNIEnv *env, const char *property, const char *variable);

#endif
