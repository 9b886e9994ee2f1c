/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the reference systems (de.eltarix.lib.core.trs.RefSystemMgr, RefSystem, Waypoints) and
 * their maths: geodetic <-> cartesian, 7-parameter Helmert, Transverse Mercator (Gauss-Krueger, UTM)
 * and the Swiss oblique Mercator projection.
 *
 * The reference-system file (RefSys.csl) is this project's own plain text format:
 *   - one entry per line, fields separated by ';', blanks around fields ignored;
 *   - empty lines and lines starting with '#' are comments;
 *   - numbers use a decimal point; angles are decimal degrees unless said otherwise.
 * Entries (names are unique within their kind and may be referenced only after their definition):
 *   ELLIPSOID;<name>;<semi-major axis a [m]>;<inverse flattening 1/f>
 *   SHIFT;<name>;<ellipsoid>;<tx>;<ty>;<tz>;<rx>;<ry>;<rz>;<ds>
 *       datum of that ellipsoid to WGS84 by a 7-parameter Helmert transformation in the position
 *       vector convention (EPSG method 9606, the "towgs84" form): translations in metres, rotations
 *       in arc seconds, scale in ppm.  X_wgs84 = T + (1 + ds) * R * X_local with
 *       R = [[1, -rz, ry], [rz, 1, -rx], [-ry, rx, 1]].  WGS84 -> local uses the exact inverse.
 *   PROJ;<name>;TM;<lat0>;<lon0>;<k0>;<false easting>;<false northing>
 *       Transverse Mercator (Gauss-Krueger), Krueger series to the sixth order in n.
 *   PROJ;<name>;UTM;<zone 1..60>;<N|S>
 *       Transverse Mercator with lon0 = 6 * zone - 183, k0 = 0.9996, FE 500000 m, FN 0 / 10000000 m.
 *   PROJ;<name>;SOMERC;<lat0>;<lon0>;<k0>;<false easting>;<false northing>
 *       Swiss oblique Mercator (conformal projection of the ellipsoid on a sphere, rotated so that
 *       (lat0, lon0) lies on its equator, then Mercator; EPSG method 9815 with azimuth 90 degrees).
 *   REFSYS;<country>;<name>;<shift>;<proj>
 *       a reference system as listed by RefSystemMgr; its name is the key stored in the settings.
 * Load errors come back as ErrorInfo codes with the file's line number in the text:
 *   unknown entry or wrong field count EC_TRS_CoordScope, empty name EC_TRS_EllipsEmpty /
 *   EC_TRS_RefsysEmpty / EC_TRS_ParamEmpty, a name given twice EC_TRS_EllipsDupl / _ShiftDupl /
 *   _ParamDupl / _RefsysDupl, an unknown ellipsoid / shift / projection referenced EC_TRS_InvEllips /
 *   _InvShift / _InvRefsys, an unknown projection type EC_TRS_UnknownProj, wrong parameter count
 *   EC_TRS_InvProj, a bad number EC_TRS_InvParam, no system in the file EC_TRS_RefsysParam.
 *
 * Waypoint files (Waypoints.openFileWGS84) are text too: one point per line,
 *   <name>;<latitude>;<longitude>[;<ellipsoidal height>]   (WGS84, decimal degrees, metres),
 * '#' comments. transformFile writes either "<name>;<easting>;<northing>;<height>" lines (Text) or a
 * GPX 1.1 file whose waypoints keep their WGS84 position and carry the local coordinates in <desc>.
 */
#define _GNU_SOURCE
#include "corelib.h"
#include "trs.h"

#include <errno.h>
#include <locale.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define NAME_LEN 96
#define DEG (M_PI / 180.0)
#define ARCSEC (M_PI / 648000.0)
#define WGS84_A 6378137.0
#define WGS84_F (1.0 / 298.257223563)

enum { PROJ_TM = 1, PROJ_UTM, PROJ_SOMERC };

typedef struct {
	char name[NAME_LEN];
	double a, rf;
} ellipsoid_t;

typedef struct {
	char name[NAME_LEN], ellipsoid[NAME_LEN];
	double p[7];
} shift_t;

typedef struct {
	char name[NAME_LEN];
	int type;
	double p[5];	/* TM/SOMERC: lat0, lon0, k0, FE, FN; UTM: zone, south (0/1) */
} proj_t;

struct refsys {
	char name[NAME_LEN], country[NAME_LEN], shift[NAME_LEN], proj[NAME_LEN];
	double a, f;	/* local ellipsoid */
	double t[3], r[3], s;	/* Helmert local -> WGS84 (m, radians, factor - 1) */
	double minv[3][3];	/* inverse of (1 + s) * R */
	int type;
	double lat0, lon0, k0, fe, fn;
};

typedef struct {
	ellipsoid_t *ell;
	shift_t *shift;
	proj_t *proj;
	refsys_t *sys;
	int nell, nshift, nproj, nsys;
} catalog_t;

/* ---- Geodesy ---- */

static void geo_to_cart(double a, double f, double lat, double lon, double h, double xyz[3]) {
	double e2 = f * (2 - f), s = sin(lat), n = a / sqrt(1 - e2 * s * s);

	xyz[0] = (n + h) * cos(lat) * cos(lon);
	xyz[1] = (n + h) * cos(lat) * sin(lon);
	xyz[2] = (n * (1 - e2) + h) * s;
}

static void cart_to_geo(double a, double f, const double xyz[3], double *lat, double *lon, double *h) {
	double e2 = f * (2 - f), p = hypot(xyz[0], xyz[1]), phi, s, n;
	int i;

	phi = atan2(xyz[2], p * (1 - e2));
	for (i = 0; i < 20; i++) {
		double old = phi;
		s = sin(phi);
		n = a / sqrt(1 - e2 * s * s);
		phi = atan2(xyz[2] + e2 * n * s, p);
		if (fabs(phi - old) < 1e-15) {
			break;
		}
	}
	s = sin(phi);
	*lat = phi;
	*lon = atan2(xyz[1], xyz[0]);
	*h = p * cos(phi) + xyz[2] * s - a * sqrt(1 - e2 * s * s);
}

static void helmert_prepare(refsys_t *sys, const double p[7]) {
	double m[3][3], det;
	int i, j;

	for (i = 0; i < 3; i++) {
		sys->t[i] = p[i];
		sys->r[i] = p[3 + i] * ARCSEC;
	}
	sys->s = p[6] * 1e-6;
	m[0][0] = 1; m[0][1] = -sys->r[2]; m[0][2] = sys->r[1];
	m[1][0] = sys->r[2]; m[1][1] = 1; m[1][2] = -sys->r[0];
	m[2][0] = -sys->r[1]; m[2][1] = sys->r[0]; m[2][2] = 1;
	for (i = 0; i < 3; i++) {
		for (j = 0; j < 3; j++) {
			m[i][j] *= 1 + sys->s;
		}
	}
	det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
			+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	for (i = 0; i < 3; i++) {
		for (j = 0; j < 3; j++) {
			/* cofactor of m[j][i] */
			int r0 = (j + 1) % 3, r1 = (j + 2) % 3, c0 = (i + 1) % 3, c1 = (i + 2) % 3;
			sys->minv[i][j] = (m[r0][c0] * m[r1][c1] - m[r0][c1] * m[r1][c0]) / det;
		}
	}
}

/* Local datum -> WGS84. */
static void helmert_forward(const refsys_t *sys, const double in[3], double out[3]) {
	const double *r = sys->r;
	double k = 1 + sys->s;

	out[0] = sys->t[0] + k * (in[0] - r[2] * in[1] + r[1] * in[2]);
	out[1] = sys->t[1] + k * (r[2] * in[0] + in[1] - r[0] * in[2]);
	out[2] = sys->t[2] + k * (-r[1] * in[0] + r[0] * in[1] + in[2]);
}

/* WGS84 -> local datum. */
static void helmert_inverse(const refsys_t *sys, const double in[3], double out[3]) {
	double d[3];
	int i;

	for (i = 0; i < 3; i++) {
		d[i] = in[i] - sys->t[i];
	}
	for (i = 0; i < 3; i++) {
		out[i] = sys->minv[i][0] * d[0] + sys->minv[i][1] * d[1] + sys->minv[i][2] * d[2];
	}
}

/* Latitude from conformal latitude chi. */
static double conformal_inverse(double chi, double e) {
	double phi = chi;
	int i;

	for (i = 0; i < 30; i++) {
		double es = e * sin(phi);
		double next = 2 * atan(tan(M_PI / 4 + chi / 2) * pow((1 + es) / (1 - es), e / 2)) - M_PI / 2;
		if (fabs(next - phi) < 1e-15) {
			return next;
		}
		phi = next;
	}
	return phi;
}

/* Transverse Mercator (Krueger series, Karney 2011). */
typedef struct {
	double ak, e, alpha[7], beta[7], xi0;
} tm_t;

static void tm_setup(const refsys_t *sys, tm_t *tm) {
	double n = sys->f / (2 - sys->f), n2 = n * n, n3 = n2 * n, n4 = n3 * n, n5 = n4 * n, n6 = n5 * n;
	double *al = tm->alpha, *be = tm->beta, t0;
	int j;

	tm->e = sqrt(sys->f * (2 - sys->f));
	tm->ak = sys->k0 * sys->a / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256);
	al[1] = n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800;
	al[2] = 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360;
	al[3] = 61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440;
	al[4] = 49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600;
	al[5] = 34729 * n5 / 80640 - 3418889 * n6 / 1995840;
	al[6] = 212378941 * n6 / 319334400;
	be[1] = n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360 - 81 * n5 / 512 + 96199 * n6 / 604800;
	be[2] = n2 / 48 + n3 / 15 - 437 * n4 / 1440 + 46 * n5 / 105 - 1118711 * n6 / 3870720;
	be[3] = 17 * n3 / 480 - 37 * n4 / 840 - 209 * n5 / 4480 + 5569 * n6 / 90720;
	be[4] = 4397 * n4 / 161280 - 11 * n5 / 504 - 830251 * n6 / 7257600;
	be[5] = 4583 * n5 / 161280 - 108847 * n6 / 3991680;
	be[6] = 20648693 * n6 / 638668800;
	/* xi of the origin latitude on the central meridian */
	t0 = sinh(atanh(sin(sys->lat0)) - tm->e * atanh(tm->e * sin(sys->lat0)));
	tm->xi0 = atan(t0);
	for (j = 1; j <= 6; j++) {
		tm->xi0 += al[j] * sin(2 * j * atan(t0));
	}
}

static void tm_forward(const refsys_t *sys, double lat, double lon, double *e, double *n) {
	tm_t tm;
	double dl = lon - sys->lon0, t, xi1, eta1, xi, eta;
	int j;

	tm_setup(sys, &tm);
	t = sinh(atanh(sin(lat)) - tm.e * atanh(tm.e * sin(lat)));
	xi1 = atan2(t, cos(dl));
	eta1 = atanh(sin(dl) / sqrt(1 + t * t));
	xi = xi1;
	eta = eta1;
	for (j = 1; j <= 6; j++) {
		xi += tm.alpha[j] * sin(2 * j * xi1) * cosh(2 * j * eta1);
		eta += tm.alpha[j] * cos(2 * j * xi1) * sinh(2 * j * eta1);
	}
	*e = sys->fe + tm.ak * eta;
	*n = sys->fn + tm.ak * (xi - tm.xi0);
}

static void tm_inverse(const refsys_t *sys, double e, double n, double *lat, double *lon) {
	tm_t tm;
	double xi, eta, xi1, eta1, chi;
	int j;

	tm_setup(sys, &tm);
	xi = (n - sys->fn) / tm.ak + tm.xi0;
	eta = (e - sys->fe) / tm.ak;
	xi1 = xi;
	eta1 = eta;
	for (j = 1; j <= 6; j++) {
		xi1 -= tm.beta[j] * sin(2 * j * xi) * cosh(2 * j * eta);
		eta1 -= tm.beta[j] * cos(2 * j * xi) * sinh(2 * j * eta);
	}
	chi = asin(sin(xi1) / cosh(eta1));
	*lat = conformal_inverse(chi, tm.e);
	*lon = sys->lon0 + atan2(sinh(eta1), cos(xi1));
}

/* Swiss oblique Mercator (swisstopo's rigorous formulas). */
typedef struct {
	double e, r, alpha, b0, k;
} somerc_t;

static void somerc_setup(const refsys_t *sys, somerc_t *sm) {
	double e2 = sys->f * (2 - sys->f), s0 = sin(sys->lat0);

	sm->e = sqrt(e2);
	sm->r = sys->k0 * sys->a * sqrt(1 - e2) / (1 - e2 * s0 * s0);
	sm->alpha = sqrt(1 + e2 / (1 - e2) * pow(cos(sys->lat0), 4));
	sm->b0 = asin(s0 / sm->alpha);
	sm->k = log(tan(M_PI / 4 + sm->b0 / 2)) - sm->alpha * log(tan(M_PI / 4 + sys->lat0 / 2))
			+ sm->alpha * sm->e / 2 * log((1 + sm->e * s0) / (1 - sm->e * s0));
}

static void somerc_forward(const refsys_t *sys, double lat, double lon, double *e, double *n) {
	somerc_t sm;
	double s, b, l, lb, bb;

	somerc_setup(sys, &sm);
	s = sm.alpha * log(tan(M_PI / 4 + lat / 2))
			- sm.alpha * sm.e / 2 * log((1 + sm.e * sin(lat)) / (1 - sm.e * sin(lat))) + sm.k;
	b = 2 * (atan(exp(s)) - M_PI / 4);
	l = sm.alpha * (lon - sys->lon0);
	lb = atan2(sin(l), sin(sm.b0) * tan(b) + cos(sm.b0) * cos(l));
	bb = asin(cos(sm.b0) * sin(b) - sin(sm.b0) * cos(b) * cos(l));
	*e = sys->fe + sm.r * lb;
	*n = sys->fn + sm.r / 2 * log((1 + sin(bb)) / (1 - sin(bb)));
}

static void somerc_inverse(const refsys_t *sys, double e, double n, double *lat, double *lon) {
	somerc_t sm;
	double lb, bb, b, l, phi;
	int i;

	somerc_setup(sys, &sm);
	lb = (e - sys->fe) / sm.r;
	bb = 2 * (atan(exp((n - sys->fn) / sm.r)) - M_PI / 4);
	b = asin(cos(sm.b0) * sin(bb) + sin(sm.b0) * cos(bb) * cos(lb));
	l = atan2(sin(lb), cos(sm.b0) * cos(lb) - sin(sm.b0) * tan(bb));
	*lon = sys->lon0 + l / sm.alpha;
	phi = b;
	for (i = 0; i < 30; i++) {
		double s = (log(tan(M_PI / 4 + b / 2)) - sm.k) / sm.alpha
				+ sm.e * log(tan(M_PI / 4 + asin(sm.e * sin(phi)) / 2));
		double next = 2 * atan(exp(s)) - M_PI / 2;
		if (fabs(next - phi) < 1e-15) {
			phi = next;
			break;
		}
		phi = next;
	}
	*lat = phi;
}

int refsys_forward(const refsys_t *sys, double lat, double lon, double h, double *e, double *n, double *hl) {
	double wgs[3], loc[3], la, lo;

	if (!sys || !isfinite(lat) || !isfinite(lon) || !isfinite(h) || fabs(lat) > M_PI / 2) {
		return 0;
	}
	geo_to_cart(WGS84_A, WGS84_F, lat, lon, h, wgs);
	helmert_inverse(sys, wgs, loc);
	cart_to_geo(sys->a, sys->f, loc, &la, &lo, hl);
	if (sys->type == PROJ_SOMERC) {
		somerc_forward(sys, la, lo, e, n);
	} else {
		tm_forward(sys, la, lo, e, n);
	}
	return isfinite(*e) && isfinite(*n);
}

int refsys_inverse(const refsys_t *sys, double e, double n, double hl, double *lat, double *lon, double *h) {
	double wgs[3], loc[3], la, lo;

	if (!sys || !isfinite(e) || !isfinite(n) || !isfinite(hl)) {
		return 0;
	}
	if (sys->type == PROJ_SOMERC) {
		somerc_inverse(sys, e, n, &la, &lo);
	} else {
		tm_inverse(sys, e, n, &la, &lo);
	}
	geo_to_cart(sys->a, sys->f, la, lo, hl, loc);
	helmert_forward(sys, loc, wgs);
	cart_to_geo(WGS84_A, WGS84_F, wgs, lat, lon, h);
	return isfinite(*lat) && isfinite(*lon);
}

/* ---- The file ---- */

static locale_t c_locale(void) {
	static locale_t loc;

	if (!loc) {
		loc = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
	}
	return loc;
}

static char *trim(char *s) {
	char *end;

	while (*s == ' ' || *s == '\t') {
		s++;
	}
	end = s + strlen(s);
	while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r' || end[-1] == '\n')) {
		*--end = 0;
	}
	return s;
}

static int split(char *line, char **fields, int max) {
	int count = 0;
	char *p = line;

	while (count < max) {
		char *sep = strchr(p, ';');
		if (sep) {
			*sep = 0;
		}
		fields[count++] = trim(p);
		if (!sep) {
			break;
		}
		p = sep + 1;
	}
	return count;
}

static int number(const char *text, double *value) {
	char *end;

	if (!*text) {
		return 0;
	}
	*value = strtod_l(text, &end, c_locale());
	return *end == 0 && isfinite(*value);
}

static void catalog_clear(catalog_t *cat) {
	free(cat->ell);
	free(cat->shift);
	free(cat->proj);
	free(cat->sys);
	memset(cat, 0, sizeof *cat);
}

/* Index of the entry of that name in an array of ellipsoid_t, shift_t, proj_t or refsys_t (each starts
 * with its name), or -1. */
static int find(const void *array, size_t size, int count, const char *key) {
	int i;

	for (i = 0; i < count; i++) {
		if (strcmp((const char *) array + i * size, key) == 0) {
			return i;
		}
	}
	return -1;
}

#define FIND(array, count, key) find((array), sizeof *(array), (count), (key))

#define APPEND(array, count) ((array) = realloc((array), ((count) + 1) * sizeof *(array)), &(array)[(count)++])

static void name_copy(char *dst, const char *src) {
	snprintf(dst, NAME_LEN, "%s", src);
}

static int parse_line(catalog_t *cat, char *line) {
	char *f[16];
	int n = split(line, f, 16), i;
	double v[7];

	if (strcmp(f[0], "ELLIPSOID") == 0) {
		ellipsoid_t *e;
		if (n != 4) return EC_TRS_COORD_SCOPE;
		if (!*f[1]) return EC_TRS_ELLIPS_EMPTY;
		if (FIND(cat->ell, cat->nell, f[1]) >= 0) return EC_TRS_ELLIPS_DUPL;
		if (!number(f[2], &v[0]) || !number(f[3], &v[1]) || v[0] <= 0 || v[1] <= 1) return EC_TRS_INV_PARAM;
		e = APPEND(cat->ell, cat->nell);
		name_copy(e->name, f[1]);
		e->a = v[0];
		e->rf = v[1];
	} else if (strcmp(f[0], "SHIFT") == 0) {
		shift_t *s;
		if (n != 10) return EC_TRS_COORD_SCOPE;
		if (!*f[1]) return EC_TRS_PARAM_EMPTY;
		if (FIND(cat->shift, cat->nshift, f[1]) >= 0) return EC_TRS_SHIFT_DUPL;
		if (FIND(cat->ell, cat->nell, f[2]) < 0) return EC_TRS_INV_ELLIPS;
		for (i = 0; i < 7; i++) {
			if (!number(f[3 + i], &v[i])) return EC_TRS_INV_PARAM;
		}
		s = APPEND(cat->shift, cat->nshift);
		name_copy(s->name, f[1]);
		name_copy(s->ellipsoid, f[2]);
		memcpy(s->p, v, sizeof s->p);
	} else if (strcmp(f[0], "PROJ") == 0) {
		proj_t *p;
		int type, count;
		if (n < 3) return EC_TRS_COORD_SCOPE;
		if (!*f[1]) return EC_TRS_PARAM_EMPTY;
		if (FIND(cat->proj, cat->nproj, f[1]) >= 0) return EC_TRS_PARAM_DUPL;
		if (strcmp(f[2], "TM") == 0) type = PROJ_TM, count = 5;
		else if (strcmp(f[2], "SOMERC") == 0) type = PROJ_SOMERC, count = 5;
		else if (strcmp(f[2], "UTM") == 0) type = PROJ_UTM, count = 2;
		else return EC_TRS_UNKNOWN_PROJ;
		if (n != 3 + count) return EC_TRS_INV_PROJ;
		if (type == PROJ_UTM) {
			if (!number(f[3], &v[0]) || v[0] != floor(v[0]) || v[0] < 1 || v[0] > 60
					|| (strcmp(f[4], "N") != 0 && strcmp(f[4], "S") != 0)) {
				return EC_TRS_INV_PARAM;
			}
			v[1] = strcmp(f[4], "S") == 0;
		} else {
			for (i = 0; i < count; i++) {
				if (!number(f[3 + i], &v[i])) return EC_TRS_INV_PARAM;
			}
			if (fabs(v[0]) >= 90 || fabs(v[1]) > 180 || v[2] <= 0) return EC_TRS_INV_PARAM;
		}
		p = APPEND(cat->proj, cat->nproj);
		name_copy(p->name, f[1]);
		p->type = type;
		memcpy(p->p, v, sizeof p->p);
	} else if (strcmp(f[0], "REFSYS") == 0) {
		refsys_t *r;
		int si, pi, ei;
		if (n != 5) return EC_TRS_COORD_SCOPE;
		if (!*f[2]) return EC_TRS_REFSYS_EMPTY;
		if (FIND(cat->sys, cat->nsys, f[2]) >= 0) return EC_TRS_REFSYS_DUPL;
		if ((si = FIND(cat->shift, cat->nshift, f[3])) < 0) return EC_TRS_INV_SHIFT;
		if ((pi = FIND(cat->proj, cat->nproj, f[4])) < 0) return EC_TRS_INV_REFSYS;
		ei = FIND(cat->ell, cat->nell, cat->shift[si].ellipsoid);
		r = APPEND(cat->sys, cat->nsys);
		memset(r, 0, sizeof *r);
		name_copy(r->country, f[1]);
		name_copy(r->name, f[2]);
		name_copy(r->shift, f[3]);
		name_copy(r->proj, f[4]);
		r->a = cat->ell[ei].a;
		r->f = 1 / cat->ell[ei].rf;
		helmert_prepare(r, cat->shift[si].p);
		r->type = cat->proj[pi].type;
		if (r->type == PROJ_UTM) {
			r->lon0 = (6 * cat->proj[pi].p[0] - 183) * DEG;
			r->k0 = 0.9996;
			r->fe = 500000;
			r->fn = cat->proj[pi].p[1] ? 10000000 : 0;
		} else {
			r->lat0 = cat->proj[pi].p[0] * DEG;
			r->lon0 = cat->proj[pi].p[1] * DEG;
			r->k0 = cat->proj[pi].p[2];
			r->fe = cat->proj[pi].p[3];
			r->fn = cat->proj[pi].p[4];
		}
	} else {
		return EC_TRS_COORD_SCOPE;
	}
	return EC_OK;
}

/* Reads a file into cat (appending); returns EC_OK or an EC_* code with the line number in *line. */
static int catalog_read(catalog_t *cat, const char *path, int *line) {
	char buf[1024];
	FILE *file;
	int err;

	*line = 0;
	err = core_open_read(path, &file);
	if (err != EC_OK) {
		return err;
	}
	while (err == EC_OK && fgets(buf, sizeof buf, file)) {
		char *text = trim(buf);
		(*line)++;
		if (*text && *text != '#') {
			err = parse_line(cat, text);
		}
	}
	fclose(file);
	if (err == EC_OK && cat->nsys == 0) {
		*line = 0;
		err = EC_TRS_REFSYS_PARAM;
	}
	return err;
}

static const char *load_error_text(int code, int german) {
	static const struct { int code; const char *en, *de; } texts[] = {
		{ EC_FILE_NOT_FOUND, "The file was not found", "Die Datei wurde nicht gefunden" },
		{ EC_PATH_NOT_FOUND, "The folder was not found", "Der Ordner wurde nicht gefunden" },
		{ EC_OPEN_FAILED, "The file could not be opened", "Die Datei konnte nicht geöffnet werden" },
		{ EC_TRS_COORD_SCOPE, "Unknown entry or wrong number of fields", "Unbekannter Eintrag oder falsche Anzahl Felder" },
		{ EC_TRS_ELLIPS_EMPTY, "Ellipsoid without a name", "Ellipsoid ohne Namen" },
		{ EC_TRS_PARAM_EMPTY, "Parameter entry without a name", "Parametereintrag ohne Namen" },
		{ EC_TRS_REFSYS_EMPTY, "Reference system without a name", "Bezugssystem ohne Namen" },
		{ EC_TRS_ELLIPS_DUPL, "Ellipsoid defined twice", "Ellipsoid doppelt definiert" },
		{ EC_TRS_SHIFT_DUPL, "Datum shift defined twice", "Datumsverschiebung doppelt definiert" },
		{ EC_TRS_PARAM_DUPL, "Projection defined twice", "Projektion doppelt definiert" },
		{ EC_TRS_REFSYS_DUPL, "Reference system defined twice", "Bezugssystem doppelt definiert" },
		{ EC_TRS_INV_ELLIPS, "Unknown ellipsoid referenced", "Unbekanntes Ellipsoid angegeben" },
		{ EC_TRS_INV_SHIFT, "Unknown datum shift referenced", "Unbekannte Datumsverschiebung angegeben" },
		{ EC_TRS_INV_REFSYS, "Unknown projection referenced", "Unbekannte Projektion angegeben" },
		{ EC_TRS_UNKNOWN_PROJ, "Projection type not implemented", "Projektionstyp nicht implementiert" },
		{ EC_TRS_INV_PROJ, "Wrong number of projection parameters", "Falsche Anzahl Projektionsparameter" },
		{ EC_TRS_INV_PARAM, "Invalid parameter value", "Ungültiger Parameterwert" },
		{ EC_TRS_REFSYS_PARAM, "No reference system in the file", "Kein Bezugssystem in der Datei" },
	};
	size_t i;

	for (i = 0; i < sizeof texts / sizeof texts[0]; i++) {
		if (texts[i].code == code) {
			return german ? texts[i].de : texts[i].en;
		}
	}
	return german ? "Fehler" : "Error";
}

refsys_t *refsys_load_named(const char *path, const char *name, int *err) {
	catalog_t cat = { 0 };
	refsys_t *sys = NULL;
	int line, i;

	*err = catalog_read(&cat, path, &line);
	if (*err == EC_OK) {
		i = FIND(cat.sys, cat.nsys, name);
		if (i >= 0) {
			sys = refsys_copy(&cat.sys[i]);
		} else {
			*err = EC_TRS_INV_REFSYS;
		}
	}
	catalog_clear(&cat);
	return sys;
}

refsys_t *refsys_copy(const refsys_t *sys) {
	refsys_t *copy = malloc(sizeof *copy);

	if (copy && sys) {
		*copy = *sys;
	}
	return copy;
}

void refsys_free(refsys_t *sys) {
	free(sys);
}

const char *refsys_name(const refsys_t *sys) {
	return sys->name;
}

static int catalog_save(const catalog_t *cat, const char *path) {
	FILE *file = fopen(path, "w");
	locale_t old;
	int i;

	if (!file) {
		return 0;
	}
	old = uselocale(c_locale());
	fprintf(file, "# Reference systems (format: see the native library's refsys.c)\n");
	for (i = 0; i < cat->nell; i++) {
		fprintf(file, "ELLIPSOID;%s;%.17g;%.17g\n", cat->ell[i].name, cat->ell[i].a, cat->ell[i].rf);
	}
	for (i = 0; i < cat->nshift; i++) {
		const double *p = cat->shift[i].p;
		fprintf(file, "SHIFT;%s;%s;%.17g;%.17g;%.17g;%.17g;%.17g;%.17g;%.17g\n", cat->shift[i].name,
				cat->shift[i].ellipsoid, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
	}
	for (i = 0; i < cat->nproj; i++) {
		const proj_t *p = &cat->proj[i];
		if (p->type == PROJ_UTM) {
			fprintf(file, "PROJ;%s;UTM;%d;%s\n", p->name, (int) p->p[0], p->p[1] ? "S" : "N");
		} else {
			fprintf(file, "PROJ;%s;%s;%.17g;%.17g;%.17g;%.17g;%.17g\n", p->name, p->type == PROJ_TM ? "TM" : "SOMERC",
					p->p[0], p->p[1], p->p[2], p->p[3], p->p[4]);
		}
	}
	for (i = 0; i < cat->nsys; i++) {
		fprintf(file, "REFSYS;%s;%s;%s;%s\n", cat->sys[i].country, cat->sys[i].name, cat->sys[i].shift, cat->sys[i].proj);
	}
	uselocale(old);
	return fclose(file) == 0;
}

/* ---- JNI helpers ---- */

static jobjectArray string_array(JNIEnv *env, const char **items, int count) {
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jobjectArray array = (*env)->NewObjectArray(env, count, cls, NULL);
	int i;

	for (i = 0; array && i < count; i++) {
		jstring s = (*env)->NewStringUTF(env, items[i]);
		(*env)->SetObjectArrayElement(env, array, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return array;
}

static jobject error_info(JNIEnv *env, int code, const char *path, int line) {
	jclass cls = (*env)->FindClass(env, "de/eltarix/lib/core/errors/ErrorInfo");
	jmethodID ctor;
	char text[1024];
	int german = strcmp(core_language(), "de") == 0;

	if (!cls || !(ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V"))) {
		return NULL;
	}
	if (line > 0) {
		snprintf(text, sizeof text, german ? "%s, Zeile %d: %s" : "%s, line %d: %s", path, line,
				load_error_text(code, german));
	} else {
		snprintf(text, sizeof text, "%s: %s", path, load_error_text(code, german));
	}
	return (*env)->NewObject(env, cls, ctor, (jint) code, (*env)->NewStringUTF(env, text));
}

static jobject load(JNIEnv *env, catalog_t *cat, jstring jpath, int append) {
	catalog_t next = { 0 };
	const char *path;
	jobject result = NULL;
	int line, err;

	if (!cat || !jpath) {
		return error_info(env, EC_PARAMETER, "", 0);
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (append) {
		/* the add-on may reference what is loaded: start from a copy */
		next.nell = cat->nell;
		next.nshift = cat->nshift;
		next.nproj = cat->nproj;
		next.nsys = cat->nsys;
		next.ell = malloc((cat->nell + 1) * sizeof *next.ell);
		next.shift = malloc((cat->nshift + 1) * sizeof *next.shift);
		next.proj = malloc((cat->nproj + 1) * sizeof *next.proj);
		next.sys = malloc((cat->nsys + 1) * sizeof *next.sys);
		memcpy(next.ell, cat->ell, cat->nell * sizeof *next.ell);
		memcpy(next.shift, cat->shift, cat->nshift * sizeof *next.shift);
		memcpy(next.proj, cat->proj, cat->nproj * sizeof *next.proj);
		memcpy(next.sys, cat->sys, cat->nsys * sizeof *next.sys);
	}
	err = catalog_read(&next, path, &line);
	if (err == EC_OK) {
		catalog_clear(cat);
		*cat = next;
		core_log(LOG_DEBUG, "RefSystemMgr", "%s: %d systems", path, cat->nsys);
	} else {
		catalog_clear(&next);
		core_log(LOG_ERROR, "RefSystemMgr", "%s line %d: error 0x%08X", path, line, (unsigned) err);
		result = error_info(env, err, path, line);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}

#define MGR(addr) ((catalog_t *) (intptr_t) (addr))
#define SYS(addr) ((refsys_t *) (intptr_t) (addr))

/* ---- de.eltarix.lib.core.trs.RefSystemMgr ---- */

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniCreate(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	return (jlong) (intptr_t) calloc(1, sizeof(catalog_t));
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniDestroy(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (addr) {
		catalog_clear(MGR(addr));
		free(MGR(addr));
	}
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniUnloadSystems(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (addr) {
		catalog_clear(MGR(addr));
	}
}

JNIEXPORT jobject JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniLoadSystems(JNIEnv *env, jobject thiz,
		jlong addr, jstring path) {
	(void) thiz;
	return load(env, MGR(addr), path, 0);
}

JNIEXPORT jobject JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniLoadAddOnSystems(JNIEnv *env, jobject thiz,
		jlong addr, jstring path) {
	(void) thiz;
	return load(env, MGR(addr), path, 1);
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniFetchByEPSG(JNIEnv *env, jobject thiz,
		jlong addr, jint epsg) {
	/* The EPSG database is an online service that can't be had. */
	(void) env;
	(void) thiz;
	(void) addr;
	(void) epsg;
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniSaveSystems(JNIEnv *env, jobject thiz,
		jlong addr, jstring jpath) {
	const char *path;
	int ok;

	(void) thiz;
	if (!addr || !jpath) {
		return JNI_FALSE;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ok = catalog_save(MGR(addr), path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniFindSystem(JNIEnv *env, jobject thiz,
		jlong addr, jstring jname) {
	const char *name;
	int i;

	(void) thiz;
	if (!addr || !jname) {
		return 0;
	}
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	i = FIND(MGR(addr)->sys, MGR(addr)->nsys, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return i < 0 ? 0 : (jlong) (intptr_t) refsys_copy(&MGR(addr)->sys[i]);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniGetSystemNames(JNIEnv *env, jobject thiz,
		jlong addr) {
	catalog_t *cat = MGR(addr);
	const char **names;
	jobjectArray array;
	int i;

	(void) thiz;
	if (!cat) {
		return NULL;
	}
	names = malloc((cat->nsys + 1) * sizeof *names);
	for (i = 0; i < cat->nsys; i++) {
		names[i] = cat->sys[i].name;
	}
	array = string_array(env, names, cat->nsys);
	free(names);
	return array;
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniGetSystemsOfCountry(JNIEnv *env,
		jobject thiz, jlong addr, jstring jcountry) {
	catalog_t *cat = MGR(addr);
	const char **names, *country;
	jobjectArray array = NULL;
	int i, count = 0;

	(void) thiz;
	if (!cat || !jcountry) {
		return NULL;
	}
	country = (*env)->GetStringUTFChars(env, jcountry, NULL);
	names = malloc((cat->nsys + 1) * sizeof *names);
	for (i = 0; i < cat->nsys; i++) {
		if (strcmp(cat->sys[i].country, country) == 0) {
			names[count++] = cat->sys[i].name;
		}
	}
	if (count > 0) {
		array = string_array(env, names, count);
	}
	free(names);
	(*env)->ReleaseStringUTFChars(env, jcountry, country);
	return array;
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniGetAllCountries(JNIEnv *env, jobject thiz,
		jlong addr) {
	catalog_t *cat = MGR(addr);
	const char **names;
	jobjectArray array;
	int i, j, count = 0;

	(void) thiz;
	if (!cat) {
		return NULL;
	}
	names = malloc((cat->nsys + 1) * sizeof *names);
	for (i = 0; i < cat->nsys; i++) {
		for (j = 0; j < count && strcmp(names[j], cat->sys[i].country) != 0; j++) {
		}
		if (j == count) {
			names[count++] = cat->sys[i].country;
		}
	}
	array = string_array(env, names, count);
	free(names);
	return array;
}

JNIEXPORT jint JNICALL Java_de_eltarix_lib_core_trs_RefSystemMgr_jniGetSystemCount(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return addr ? MGR(addr)->nsys : 0;
}

/* ---- de.eltarix.lib.core.trs.RefSystem ---- */

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_core_trs_RefSystem_jniGetCountry(JNIEnv *env, jobject thiz, jlong addr) {
	(void) thiz;
	return addr ? (*env)->NewStringUTF(env, SYS(addr)->country) : NULL;
}

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_core_trs_RefSystem_jniGetName(JNIEnv *env, jobject thiz, jlong addr) {
	(void) thiz;
	return addr ? (*env)->NewStringUTF(env, SYS(addr)->name) : NULL;
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_trs_RefSystem_jniDestroy(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	refsys_free(SYS(addr));
}

/* Fills a CoordLocal or CoordWGS84 through its set(DDDI)V. */
static jboolean fill(JNIEnv *env, jobject result, double a, double b, double c) {
	jclass cls;
	jmethodID set;

	if (!result) {
		return JNI_FALSE;
	}
	cls = (*env)->GetObjectClass(env, result);
	set = (*env)->GetMethodID(env, cls, "set", "(DDDI)V");
	if (!set) {
		return JNI_FALSE;
	}
	(*env)->CallVoidMethod(env, result, set, a, b, c, (jint) 0);
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_lib_core_trs_RefSystem_jniTransformNormal(JNIEnv *env, jobject thiz,
		jlong addr, jdouble lat, jdouble lon, jdouble h, jobject result) {
	double e, n, hl;

	(void) thiz;
	if (!refsys_forward(SYS(addr), lat, lon, h, &e, &n, &hl)) {
		return JNI_FALSE;
	}
	return fill(env, result, e, n, hl);
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_lib_core_trs_RefSystem_jniTransformInverse(JNIEnv *env, jobject thiz,
		jlong addr, jdouble e, jdouble n, jdouble hl, jobject result) {
	double lat, lon, h;

	(void) thiz;
	if (!refsys_inverse(SYS(addr), e, n, hl, &lat, &lon, &h)) {
		return JNI_FALSE;
	}
	return fill(env, result, lat, lon, h);
}

/* ---- de.eltarix.lib.core.trs.Waypoints ---- */

typedef struct {
	char name[NAME_LEN];
	double lat, lon, h;
} waypoint_t;

typedef struct {
	waypoint_t *points;
	int count;
} waypoints_t;

#define WPT(addr) ((waypoints_t *) (intptr_t) (addr))

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_trs_Waypoints_jniCreate(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	return (jlong) (intptr_t) calloc(1, sizeof(waypoints_t));
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_trs_Waypoints_jniDestroy(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (addr) {
		free(WPT(addr)->points);
		free(WPT(addr));
	}
}

JNIEXPORT jint JNICALL Java_de_eltarix_lib_core_trs_Waypoints_jniOpenFileWGS84(JNIEnv *env, jobject thiz, jlong addr,
		jstring jpath, jboolean deletePrevious) {
	waypoints_t *list = WPT(addr);
	const char *path;
	char buf[1024], *f[5];
	FILE *file;
	int err = EC_OK, start, n;
	double lat, lon, h;

	(void) thiz;
	if (!list || !jpath) {
		return EC_PARAMETER;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	file = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!file) {
		return errno == ENOENT ? EC_FILE_NOT_FOUND : EC_OPEN_FAILED;
	}
	if (deletePrevious) {
		list->count = 0;
	}
	start = list->count;
	while (err == EC_OK && fgets(buf, sizeof buf, file)) {
		char *text = trim(buf);
		if (!*text || *text == '#') {
			continue;
		}
		n = split(text, f, 5);
		h = 0;
		if ((n != 3 && n != 4) || !number(f[1], &lat) || !number(f[2], &lon) || (n == 4 && !number(f[3], &h))
				|| fabs(lat) > 90 || fabs(lon) > 180) {
			err = EC_FILE_CORRUPT;
			break;
		}
		waypoint_t *w = APPEND(list->points, list->count);
		name_copy(w->name, f[0]);
		w->lat = lat * DEG;
		w->lon = lon * DEG;
		w->h = h;
	}
	fclose(file);
	if (err != EC_OK) {
		list->count = start;
	}
	return err;
}

static void xml_text(FILE *file, const char *text) {
	for (; *text; text++) {
		if (*text == '<') fputs("&lt;", file);
		else if (*text == '>') fputs("&gt;", file);
		else if (*text == '&') fputs("&amp;", file);
		else fputc(*text, file);
	}
}

JNIEXPORT jint JNICALL Java_de_eltarix_lib_core_trs_Waypoints_jniTransformFile(JNIEnv *env, jobject thiz, jlong addr,
		jlong sysAddr, jstring joutPath, jint outType) {
	waypoints_t *list = WPT(addr);
	const char *path;
	FILE *file;
	locale_t old;
	int i, err = EC_OK;

	(void) thiz;
	if (!list || !sysAddr || !joutPath || outType < 0 || outType > 1) {
		return EC_PARAMETER;
	}
	path = (*env)->GetStringUTFChars(env, joutPath, NULL);
	file = fopen(path, "w");
	(*env)->ReleaseStringUTFChars(env, joutPath, path);
	if (!file) {
		return EC_OPEN_FAILED;
	}
	old = uselocale(c_locale());
	if (outType == 1) {
		fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				"<gpx version=\"1.1\" creator=\"CoreLib\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
	}
	for (i = 0; i < list->count && err == EC_OK; i++) {
		const waypoint_t *w = &list->points[i];
		double e, n, hl;
		if (!refsys_forward(SYS(sysAddr), w->lat, w->lon, w->h, &e, &n, &hl)) {
			err = EC_ERROR;
		} else if (outType == 0) {
			fprintf(file, "%s;%.3f;%.3f;%.3f\n", w->name, e, n, hl);
		} else {
			fprintf(file, "  <wpt lat=\"%.9f\" lon=\"%.9f\"><ele>%.3f</ele><name>", w->lat / DEG, w->lon / DEG, w->h);
			xml_text(file, w->name);
			fputs("</name><desc>", file);
			xml_text(file, SYS(sysAddr)->name);
			fprintf(file, " E=%.3f N=%.3f H=%.3f</desc></wpt>\n", e, n, hl);
		}
	}
	if (outType == 1) {
		fprintf(file, "</gpx>\n");
	}
	uselocale(old);
	if (fclose(file) != 0 && err == EC_OK) {
		err = EC_OPEN_FAILED;
	}
	return err;
}
