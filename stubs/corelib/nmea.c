/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the NMEA parser. Bytes from a reader become lines ('$' or '!' to CR/LF; other bytes
 * are binary and skipped, shown as hex raw lines when "format raw data" is on), every line goes to
 * the NMEA data log and to the clients as a raw line, and is parsed into the sentences the client
 * objects take: GGA, RMC, GSA, GSV (each part, and one merged cycle per epoch with the in-use flags
 * of that epoch's GSA sentences), GST, HDT, ZDA and the receiver's own sentences below. A line with
 * a wrong checksum or a malformed field is dropped (sent only as an invalid NMEAString with
 * EC_NMEA_Checksum / EC_NMEA_Invalid) and counted: a sentence type seen in earlier epochs but
 * missing in one is reported with onNMEAStringsMissing(type bits, epochs missing in a row).
 * An epoch is the run of sentences with one UTC time (of GGA, RMC, GST or ZDA).
 * The checksum "*hh" may be left out; when present it must match.
 *
 * The receiver's own sentences (this project's format; fields in the order of their setters,
 * empty fields allowed where noted):
 *
 *   $PPMS4,ddmmyy,hhmmss.ss,V,hash,inputs,cpu,temp,battery,tilt,fwIMU,fwBT,hwGNSS,fwGNSS,H,fwRx,P*hh
 *     status of the receiver (PPMString): UTC date and time (may be empty), sentence version
 *     letter V, hash text, active inputs (bit mask), CPU load %, temperature °C, battery %,
 *     tilt sensor 0 Off, 1 PowerOn, 2 Initialize, 3 Active (anything else: Invalid), firmware of
 *     the IMU and of Bluetooth, hardware and firmware of the GNSS chip, hardware letter H and
 *     firmware of the receiver, power supply P: A battery, U USB, P Ethernet, E external.
 *     (PTLString has no tilt fields; the tilt reaches the app through this sentence.)
 *   $PQSZ,gx,gy,gz,battery*hh
 *     G sensor in g (all three or none) and battery % (may be empty) (QSZString).
 *   $PRBX,gx,gy,gz,rx,ry,rz,battery,charging,pdop*hh
 *     G force in g, rotation rate in °/s, battery %, charging 1/0, PDOP (may be empty) (RBXString).
 */
#include "server.h"

#include <stdlib.h>
#include <string.h>

#define DEG2RAD (3.14159265358979323846 / 180.0)

typedef struct {
	char buf[NMEA_MAX + 1];
	char *f[80];
	int n;
	int bad;
} fields;

static const char *F(const fields *fs, int i) {
	return i < fs->n ? fs->f[i] : "";
}

/* A decimal number: 1 = value, 0 = empty field, -1 = not a number. */
static int decimal(const char *s, double *out) {
	double v = 0, scale = 1;
	int sign = 1, digits = 0, frac = 0;

	if (!*s) {
		return 0;
	}
	if (*s == '-' || *s == '+') {
		sign = *s++ == '-' ? -1 : 1;
	}
	for (; *s; s++) {
		if (*s == '.' && !frac) {
			frac = 1;
		} else if (*s >= '0' && *s <= '9') {
			digits++;
			if (frac) {
				scale /= 10;
				v += (*s - '0') * scale;
			} else {
				v = v * 10 + (*s - '0');
			}
		} else {
			return -1;
		}
	}
	if (!digits) {
		return -1;
	}
	*out = sign * v;
	return 1;
}

/* Field i as a number; marks the sentence bad when it is not one. */
static int opt(fields *fs, int i, double *v) {
	int r = decimal(F(fs, i), v);

	if (r < 0) {
		fs->bad = 1;
	}
	return r > 0;
}

static int opt_int(fields *fs, int i, int *v) {
	double d;

	if (!opt(fs, i, &d)) {
		return 0;
	}
	if (d != (double) (long long) d) {
		fs->bad = 1;
		return 0;
	}
	*v = (int) d;
	return 1;
}

static int opt_float(fields *fs, int i, float *v) {
	double d;

	if (!opt(fs, i, &d)) {
		return 0;
	}
	*v = (float) d;
	return 1;
}

static int all_digits(const char *s, int n) {
	int i;

	for (i = 0; i < n; i++) {
		if (s[i] < '0' || s[i] > '9') {
			return 0;
		}
	}
	return 1;
}

/* hhmmss[.ss] packed as hh<<24 | mm<<16 | ss<<8 | hundredths. */
static int opt_time(fields *fs, int i, int32_t *t) {
	const char *s = F(fs, i);
	int h, m, sec, hs = 0;

	if (!*s) {
		return 0;
	}
	if (strlen(s) < 6 || !all_digits(s, 6) || (s[6] && s[6] != '.') || (s[6] && !all_digits(s + 7, strlen(s + 7)))) {
		fs->bad = 1;
		return 0;
	}
	h = (s[0] - '0') * 10 + s[1] - '0';
	m = (s[2] - '0') * 10 + s[3] - '0';
	sec = (s[4] - '0') * 10 + s[5] - '0';
	if (s[6] && s[7]) {
		hs = (s[7] - '0') * 10 + (s[8] ? s[8] - '0' : 0);
	}
	if (h > 23 || m > 59 || sec > 60) {
		fs->bad = 1;
		return 0;
	}
	*t = h << 24 | m << 16 | sec << 8 | hs;
	return 1;
}

static int32_t pack_date(int y, int m, int d) {
	return y << 16 | m << 8 | d;
}

/* ddmmyy packed as yyyy<<16 | mm<<8 | dd with the full year. */
static int opt_date(fields *fs, int i, int32_t *date) {
	const char *s = F(fs, i);
	int d, m, y;

	if (!*s) {
		return 0;
	}
	if (strlen(s) != 6 || !all_digits(s, 6)) {
		fs->bad = 1;
		return 0;
	}
	d = (s[0] - '0') * 10 + s[1] - '0';
	m = (s[2] - '0') * 10 + s[3] - '0';
	y = (s[4] - '0') * 10 + s[5] - '0';
	if (d < 1 || d > 31 || m < 1 || m > 12) {
		fs->bad = 1;
		return 0;
	}
	*date = pack_date(y < 80 ? 2000 + y : 1900 + y, m, d);
	return 1;
}

/* (d)ddmm.mmmm and hemisphere at i, i+1 as signed radians. */
static int angle(fields *fs, int i, const char *hemis, double max, double *rad) {
	const char *h = F(fs, i + 1);
	double v, deg, min;
	int r = decimal(F(fs, i), &v);

	if (r == 0 && !*h) {
		return 0;
	}
	if (r < 0 || !*h || h[1] || (h[0] != hemis[0] && h[0] != hemis[1]) || v < 0) {
		fs->bad = 1;
		return 0;
	}
	deg = (double) (long long) (v / 100);
	min = v - deg * 100;
	if (min >= 60 || deg + min / 60 > max) {
		fs->bad = 1;
		return 0;
	}
	*rad = (deg + min / 60) * DEG2RAD * (h[0] == hemis[1] ? -1 : 1);
	return 1;
}

static int position(fields *fs, int i, double *lat, double *lon) {
	int a = angle(fs, i, "NS", 90, lat);
	int b = angle(fs, i + 2, "EW", 180, lon);

	if (a != b) {
		fs->bad = 1;
	}
	return a && b;
}

/* A one-letter field out of the allowed ones; 0 when empty. */
static char letter(fields *fs, int i, const char *allowed) {
	const char *s = F(fs, i);

	if (!*s) {
		return 0;
	}
	if (s[1] || !strchr(allowed, s[0])) {
		fs->bad = 1;
		return 0;
	}
	return s[0];
}

static void text(fields *fs, int i, char *out, size_t size) {
	snprintf(out, size, "%s", F(fs, i));
}

int nmea_sat_system(const char *talker, int prn, int sysid) {
	static const int by_id[7] = { SYS_UNKNOWN, SYS_GPS, SYS_GLONASS, SYS_GALILEO, SYS_BEIDOU, SYS_QZSS, SYS_IRNSS };

	if (sysid == 1 && prn >= 33 && prn <= 64) {
		return SYS_SBAS;
	}
	if (sysid >= 1 && sysid <= 6) {
		return by_id[sysid];
	}
	if (!strcmp(talker, "GL")) return SYS_GLONASS;
	if (!strcmp(talker, "GA")) return SYS_GALILEO;
	if (!strcmp(talker, "GB") || !strcmp(talker, "BD")) return SYS_BEIDOU;
	if (!strcmp(talker, "GQ")) return SYS_QZSS;
	if (!strcmp(talker, "GI")) return SYS_IRNSS;
	/* GP, GN and others by the PRN ranges of NMEA 0183 */
	if (prn >= 1 && prn <= 32) return SYS_GPS;
	if (prn >= 33 && prn <= 64) return SYS_SBAS;
	if (prn >= 65 && prn <= 96) return SYS_GLONASS;
	if (prn >= 193 && prn <= 202) return SYS_QZSS;
	return SYS_UNKNOWN;
}

static void parse_gga(fields *fs, nmea_gga *g) {
	if (fs->n < 15) {
		fs->bad = 1;
		return;
	}
	g->has |= opt_time(fs, 1, &g->time) ? HAS(GGA_TIME) : 0;
	g->has |= position(fs, 2, &g->lat, &g->lon) ? HAS(GGA_POS) : 0;
	g->has |= opt_int(fs, 6, &g->quality) ? HAS(GGA_QUAL) : 0;
	g->has |= opt_int(fs, 7, &g->sats) ? HAS(GGA_SATS) : 0;
	g->has |= opt_float(fs, 8, &g->hdop) ? HAS(GGA_HDOP) : 0;
	g->has |= opt(fs, 9, &g->alt) ? HAS(GGA_ALT) : 0;
	g->has |= opt_float(fs, 11, &g->geoid) ? HAS(GGA_GEOID) : 0;
	g->has |= opt_float(fs, 13, &g->age) ? HAS(GGA_AGE) : 0;
	g->has |= opt_int(fs, 14, &g->station) ? HAS(GGA_REF) : 0;
	if ((g->has & HAS(GGA_QUAL)) && (g->quality < 0 || g->quality > 9)) {
		fs->bad = 1;
	}
}

static void parse_rmc(fields *fs, nmea_rmc *r) {
	char ew;

	if (fs->n < 12) {
		fs->bad = 1;
		return;
	}
	r->has |= opt_time(fs, 1, &r->time) ? HAS(RMC_TIME) : 0;
	r->status = letter(fs, 2, "AV");
	r->has |= position(fs, 3, &r->lat, &r->lon) ? HAS(RMC_POS) : 0;
	r->has |= opt_float(fs, 7, &r->speed) ? HAS(RMC_SPEED) : 0;
	r->has |= opt_float(fs, 8, &r->course) ? HAS(RMC_COURSE) : 0;
	r->has |= opt_date(fs, 9, &r->date) ? HAS(RMC_DATE) : 0;
	if (opt_float(fs, 10, &r->variation)) {
		ew = letter(fs, 11, "EW");
		r->has |= ew ? HAS(RMC_VAR) : 0;
		if (ew == 'W') {
			r->variation = -r->variation;
		}
	}
	r->mode = letter(fs, 12, "ADEFMNPRS");
	r->navstatus = letter(fs, 13, "SCUV");
}

static void parse_gsa(fields *fs, const char *talker, nmea_gsa *g) {
	int i, prn, sysid = 0;

	if (fs->n < 18) {
		fs->bad = 1;
		return;
	}
	g->selection = letter(fs, 1, "AM");
	if (opt_int(fs, 2, &g->fix) && (g->fix < 1 || g->fix > 3)) {
		fs->bad = 1;
	}
	for (i = 3; i <= 14; i++) {
		if (opt_int(fs, i, &prn)) {
			g->used[g->nused++] = (int16_t) prn;
		}
	}
	g->has |= opt_float(fs, 15, &g->pdop) ? HAS(GSA_PDOP) : 0;
	g->has |= opt_float(fs, 16, &g->hdop) ? HAS(GSA_HDOP) : 0;
	g->has |= opt_float(fs, 17, &g->vdop) ? HAS(GSA_VDOP) : 0;
	/* NMEA 4.1 adds the system id; its value may be written in hex */
	if (*F(fs, 18)) {
		sysid = (int) strtol(F(fs, 18), NULL, 16);
	}
	g->sys = nmea_sat_system(talker, g->nused ? g->used[0] : 0, sysid);
}

static void parse_gsv(fields *fs, const char *talker, nmea_gsv *g) {
	int i, groups;

	if (fs->n < 4) {
		fs->bad = 1;
		return;
	}
	g->has |= opt_int(fs, 1, &g->msg_count) ? HAS(GSV_COUNT) : 0;
	g->has |= opt_int(fs, 2, &g->msg_nr) ? HAS(GSV_NR) : 0;
	g->has |= opt_int(fs, 3, &g->in_view) ? HAS(GSV_VIEW) : 0;
	/* four fields per satellite; NMEA 4.1 appends a signal id */
	groups = (fs->n - 4) / 4;
	for (i = 0; i < groups && g->nsats < GSV_MAX_SATS; i++) {
		nmea_sat *s = &g->sats[g->nsats];
		int prn, elev = 0, az = 0, snr = 0;
		if (!opt_int(fs, 4 + i * 4, &prn)) {
			continue;
		}
		opt_int(fs, 5 + i * 4, &elev);
		opt_int(fs, 6 + i * 4, &az);
		opt_int(fs, 7 + i * 4, &snr);
		if (elev < -90 || elev > 90 || az < 0 || az > 360 || snr < 0 || snr > 99) {
			fs->bad = 1;
		}
		s->prn = (int16_t) prn;
		s->elevation = (int8_t) elev;
		s->azimuth = (int16_t) az;
		s->snr = (int8_t) snr;
		memcpy(s->talker, talker, 3);
		s->sys = (uint8_t) nmea_sat_system(talker, prn, 0);
		g->nsats++;
	}
}

static void parse_gst(fields *fs, nmea_gst *g) {
	if (fs->n < 9) {
		fs->bad = 1;
		return;
	}
	g->has |= opt_time(fs, 1, &g->time) ? HAS(GST_TIME) : 0;
	g->has |= opt_float(fs, 2, &g->rms) ? HAS(GST_RMS) : 0;
	g->has |= opt_float(fs, 3, &g->major) ? HAS(GST_MAJOR) : 0;
	g->has |= opt_float(fs, 4, &g->minor) ? HAS(GST_MINOR) : 0;
	g->has |= opt_float(fs, 5, &g->dir) ? HAS(GST_DIR) : 0;
	g->has |= opt_float(fs, 6, &g->lat) ? HAS(GST_LAT) : 0;
	g->has |= opt_float(fs, 7, &g->lon) ? HAS(GST_LON) : 0;
	g->has |= opt_float(fs, 8, &g->alt) ? HAS(GST_ALT) : 0;
}

static void parse_zda(fields *fs, nmea_zda *z) {
	int d, m, y;

	if (fs->n < 5) {
		fs->bad = 1;
		return;
	}
	z->has |= opt_time(fs, 1, &z->time) ? HAS(ZDA_TIME) : 0;
	if (opt_int(fs, 2, &d) & opt_int(fs, 3, &m) & opt_int(fs, 4, &y)) {
		if (d < 1 || d > 31 || m < 1 || m > 12 || y < 1980) {
			fs->bad = 1;
		}
		z->date = pack_date(y, m, d);
		z->has |= HAS(ZDA_DATE);
	}
	z->has |= opt_int(fs, 5, &z->zone_h) ? HAS(ZDA_ZONEH) : 0;
	z->has |= opt_int(fs, 6, &z->zone_m) ? HAS(ZDA_ZONEM) : 0;
}

static void parse_ppm(fields *fs, nmea_ppm *p) {
	if (fs->n < 17) {
		fs->bad = 1;
		return;
	}
	p->has |= opt_date(fs, 1, &p->date) ? HAS(PPM_DATE) : 0;
	p->has |= opt_time(fs, 2, &p->time) ? HAS(PPM_TIME) : 0;
	p->version = F(fs, 3)[0] ? F(fs, 3)[0] : ' ';
	text(fs, 4, p->hash, sizeof p->hash);
	opt_int(fs, 5, &p->input);
	opt_int(fs, 6, &p->cpu);
	opt_float(fs, 7, &p->temperature);
	opt_int(fs, 8, &p->battery);
	p->tilt = -1;
	opt_int(fs, 9, &p->tilt);
	text(fs, 10, p->fw_imu, sizeof p->fw_imu);
	text(fs, 11, p->fw_bt, sizeof p->fw_bt);
	text(fs, 12, p->hw_ublox, sizeof p->hw_ublox);
	text(fs, 13, p->fw_ublox, sizeof p->fw_ublox);
	p->hw10xx = F(fs, 14)[0] ? F(fs, 14)[0] : ' ';
	text(fs, 15, p->fw_10xx, sizeof p->fw_10xx);
	p->power = F(fs, 16)[0];
	if (p->battery < 0 || p->battery > 100 || p->cpu < 0 || p->cpu > 100) {
		fs->bad = 1;
	}
}

static void parse_qsz(fields *fs, nmea_qsz *q) {
	int n;

	if (fs->n < 5) {
		fs->bad = 1;
		return;
	}
	n = opt(fs, 1, &q->g[0]) + opt(fs, 2, &q->g[1]) + opt(fs, 3, &q->g[2]);
	if (n != 0 && n != 3) {
		fs->bad = 1;
	}
	q->has_gsensor = n == 3;
	q->has_battery = opt_int(fs, 4, &q->battery);
}

static void parse_rbx(fields *fs, nmea_rbx *r) {
	int i;

	if (fs->n < 10) {
		fs->bad = 1;
		return;
	}
	for (i = 0; i < 3; i++) {
		opt(fs, 1 + i, &r->g[i]);
		opt(fs, 4 + i, &r->rot[i]);
	}
	opt_int(fs, 7, &r->battery);
	opt_int(fs, 8, &r->charging);
	r->has_pdop = opt_float(fs, 9, &r->pdop);
}

static int hexval(char c) {
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	return -1;
}

int nmea_parse(const char *line, nmea_msg *m) {
	fields fs;
	const char *star, *p;
	const char *addr, *type;
	size_t len;
	int cs = 0, given;

	memset(m, 0, sizeof *m);
	len = strcspn(line, "\r\n");
	if (len > NMEA_MAX) {
		len = NMEA_MAX;
	}
	memcpy(m->line, line, len);
	m->line[len] = 0;
	m->type = NM_BASE;
	m->error = EC_NMEA_INVALID;
	if ((m->line[0] != '$' && m->line[0] != '!') || len < 6) {
		return m->type;
	}
	for (p = m->line + 1; *p && *p != '*'; p++) {
		if (*p < 0x20 || *p > 0x7e) {
			return m->type;
		}
		cs ^= (unsigned char) *p;
	}
	m->checksum = cs;
	star = *p == '*' ? p : NULL;
	if (star) {
		if (hexval(star[1]) < 0 || hexval(star[2]) < 0 || star[3]) {
			return m->type;
		}
		given = hexval(star[1]) << 4 | hexval(star[2]);
		if (given != cs) {
			m->error = EC_NMEA_CHECKSUM;
			return m->type;
		}
	}
	/* fields between '$' and '*' */
	memset(&fs, 0, sizeof fs);
	memcpy(fs.buf, m->line + 1, (size_t) (p - m->line - 1));
	fs.f[fs.n++] = fs.buf;
	for (char *c = fs.buf; *c && fs.n < (int) (sizeof fs.f / sizeof fs.f[0]); c++) {
		if (*c == ',') {
			*c = 0;
			fs.f[fs.n++] = c + 1;
		}
	}
	addr = fs.f[0];
	if (addr[0] == 'P') {
		if (!strcmp(addr, "PPMS4")) {
			m->type = NM_PPM;
			parse_ppm(&fs, &m->u.ppm);
		} else if (!strcmp(addr, "PQSZ")) {
			m->type = NM_QSZ;
			parse_qsz(&fs, &m->u.qsz);
		} else if (!strcmp(addr, "PRBX")) {
			m->type = NM_RBX;
			parse_rbx(&fs, &m->u.rbx);
		}
	} else if (strlen(addr) == 5) {
		memcpy(m->talker, addr, 2);
		type = addr + 2;
		if (!strcmp(type, "GGA")) {
			m->type = NM_GGA;
			parse_gga(&fs, &m->u.gga);
		} else if (!strcmp(type, "RMC")) {
			m->type = NM_RMC;
			parse_rmc(&fs, &m->u.rmc);
		} else if (!strcmp(type, "GSA")) {
			m->type = NM_GSA;
			parse_gsa(&fs, m->talker, &m->u.gsa);
		} else if (!strcmp(type, "GSV")) {
			m->type = NM_GSV;
			parse_gsv(&fs, m->talker, &m->u.gsv);
		} else if (!strcmp(type, "GST")) {
			m->type = NM_GST;
			parse_gst(&fs, &m->u.gst);
		} else if (!strcmp(type, "HDT")) {
			m->type = NM_HDT;
			if (fs.n < 2) {
				fs.bad = 1;
			}
			m->u.hdt.has |= opt_float(&fs, 1, &m->u.hdt.heading) ? HAS(HDT_HEADING) : 0;
		} else if (!strcmp(type, "ZDA")) {
			m->type = NM_ZDA;
			parse_zda(&fs, &m->u.zda);
		}
	}
	if (fs.bad) {
		/* what was parsed is of no use: the line becomes an invalid NMEAString */
		int32_t keep = m->checksum;
		char line_copy[NMEA_MAX + 1];
		memcpy(line_copy, m->line, sizeof line_copy);
		memset(m, 0, sizeof *m);
		memcpy(m->line, line_copy, sizeof line_copy);
		m->checksum = keep;
		m->type = NM_BASE;
		m->error = EC_NMEA_INVALID;
		return m->type;
	}
	m->valid = 1;
	m->error = 0;
	return m->type;
}

int nmea_line_time(const char *line, int32_t *time) {
	fields fs;
	size_t len = strcspn(line, "*\r\n");
	const char *type;

	if (len < 7 || len > NMEA_MAX || line[0] != '$') {
		return 0;
	}
	memset(&fs, 0, sizeof fs);
	memcpy(fs.buf, line + 1, len - 1);
	fs.f[0] = fs.buf;
	fs.n = 1;
	if (fs.buf[5] != ',') {
		return 0;
	}
	fs.buf[5] = 0;
	type = fs.buf + 2;
	if (strcmp(type, "GGA") && strcmp(type, "RMC") && strcmp(type, "GST") && strcmp(type, "ZDA")) {
		return 0;
	}
	fs.f[fs.n++] = fs.buf + 6;
	if (strchr(fs.buf + 6, ',')) {
		*strchr(fs.buf + 6, ',') = 0;
	}
	return opt_time(&fs, 1, time) && !fs.bad;
}

/* ---- The stream of one server ---- */

/* NMEAString.Native bit positions of the types checked for missing epochs. */
static int native_pos(int type) {
	switch (type) {
	case NM_GGA: return 2;
	case NM_GSA: return 3;
	case NM_GSV: return 4;
	case NM_GST: return 5;
	case NM_ZDA: return 6;
	case NM_RMC: return 7;
	case NM_HDT: return 8;
	default: return 0;
	}
}

void parser_reset(server_t *srv) {
	srv->asm_len = srv->asm_on = srv->bin_len = 0;
	srv->epoch_time = -1;
	srv->epoch_id = 0;
	srv->seen_now = srv->seen_ever = 0;
	memset(srv->missed, 0, sizeof srv->missed);
	if (srv->gsv) {
		srv->gsv->u.gsv.nsats = srv->gsv->u.gsv.msg_count = 0;
	}
	srv->gsv_done = 0;
	srv->gsv_last_talker[0] = srv->gsv_cur_talker[0] = srv->gsv_talkers[0] = 0;
	srv->used_epoch = -1;
	srv->nused = 0;
	srv->last_gga.type = NM_NONE;
}

static int sat_in_use(const server_t *srv, int sys, int prn) {
	int i;

	for (i = 0; i < srv->nused; i++) {
		if (srv->used[i].sys == sys && srv->used[i].prn == prn) {
			return 1;
		}
	}
	return 0;
}

/* Sends the satellites collected in this epoch as one GSV cycle. */
static void gsv_cycle_emit(server_t *srv) {
	nmea_gsv *g;
	int i, used = 0;

	if (!srv->gsv || srv->gsv_done || !srv->gsv->u.gsv.msg_count) {
		return;
	}
	g = &srv->gsv->u.gsv;
	for (i = 0; i < g->nsats; i++) {
		g->sats[i].in_use = (uint8_t) sat_in_use(srv, g->sats[i].sys, g->sats[i].prn);
		used += g->sats[i].in_use;
	}
	g->in_view = g->nsats;
	g->msg_nr = g->msg_count;
	g->has = HAS(GSV_COUNT) | HAS(GSV_NR) | HAS(GSV_VIEW);
	if (srv->used_epoch >= 0) {
		g->used = used;
		g->has |= HAS(GSV_USED);
	} else if (srv->last_gga.type == NM_GGA && (srv->last_gga.u.gga.has & HAS(GGA_SATS))) {
		/* no GSA seen: the count of the GGA */
		g->used = srv->last_gga.u.gga.sats;
		g->has |= HAS(GSV_USED);
	}
	server_emit_nmea(srv, srv->gsv);
	srv->gsv_done = 1;
}

static void gsv_part(server_t *srv, const nmea_msg *m) {
	const nmea_gsv *part = &m->u.gsv;
	nmea_gsv *g;
	int i;

	if (!srv->gsv && !(srv->gsv = calloc(1, sizeof *srv->gsv))) {
		return;
	}
	if (srv->gsv_done) {
		/* parts after the cycle was sent: the epoch ended without a time, begin anew */
		srv->gsv_done = 0;
		srv->gsv->u.gsv.nsats = srv->gsv->u.gsv.msg_count = 0;
		srv->gsv_talkers[0] = 0;
	}
	if (part->msg_nr == 1 && strstr(srv->gsv_talkers, m->talker)) {
		/* a talker's parts again without a new time: the next epoch has begun */
		gsv_cycle_emit(srv);
		srv->gsv_done = 0;
		srv->gsv->u.gsv.nsats = srv->gsv->u.gsv.msg_count = 0;
		srv->gsv_talkers[0] = 0;
	}
	g = &srv->gsv->u.gsv;
	srv->gsv->type = NM_GSV_CYCLE;
	srv->gsv->valid = 1;
	srv->gsv->checksum = m->checksum;
	memcpy(srv->gsv->line, m->line, sizeof m->line);
	memcpy(srv->gsv->talker, m->talker, sizeof m->talker);
	for (i = 0; i < part->nsats && g->nsats < GSV_MAX_SATS; i++) {
		g->sats[g->nsats++] = part->sats[i];
	}
	g->msg_count++;
	if (part->msg_nr == part->msg_count) {
		memcpy(srv->gsv_cur_talker, m->talker, 3);
		if (strlen(srv->gsv_talkers) + 2 < sizeof srv->gsv_talkers) {
			strcat(srv->gsv_talkers, m->talker);
		}
		/* the last part of the talker that ended the previous epoch's cycle: complete */
		if (!strcmp(m->talker, srv->gsv_last_talker)) {
			gsv_cycle_emit(srv);
		}
	}
}

/* The epoch ends: the cycle if still open, and the types that were missing. */
static void epoch_close(server_t *srv) {
	int pos, count, done[16] = { 0 };

	gsv_cycle_emit(srv);
	if (srv->gsv) {
		srv->gsv->u.gsv.nsats = srv->gsv->u.gsv.msg_count = 0;
	}
	srv->gsv_done = 0;
	srv->gsv_talkers[0] = 0;
	memcpy(srv->gsv_last_talker, srv->gsv_cur_talker, 3);
	for (pos = 0; pos < 16; pos++) {
		unsigned bit = 1u << pos;
		if (srv->seen_now & bit) {
			srv->missed[pos] = 0;
		} else if (srv->seen_ever & bit) {
			srv->missed[pos]++;
		}
	}
	/* one event per count, with the types missing for that many epochs */
	for (pos = 0; pos < 16; pos++) {
		unsigned mask = 0;
		int p;
		count = srv->missed[pos];
		if (!count || done[pos]) {
			continue;
		}
		for (p = pos; p < 16; p++) {
			if (srv->missed[p] == count) {
				mask |= 1u << p;
				done[p] = 1;
			}
		}
		server_emit_pair(srv, ST_NMEA_MISSING, (int) mask, count);
	}
	srv->seen_ever |= srv->seen_now;
	srv->seen_now = 0;
	srv->epoch_id++;
}

static void process_line(server_t *srv, const char *line) {
	nmea_msg m;
	int32_t t;

	log_line(srv, line);
	server_emit_raw(srv, srv->source, line, 0);
	nmea_parse(line, &m);
	/* a dropped line's time still marks the epoch, so that its type counts as missing there */
	if (nmea_line_time(line, &t) && t != srv->epoch_time) {
		if (srv->epoch_time >= 0) {
			epoch_close(srv);
		}
		srv->epoch_time = t;
	}
	if (!m.valid) {
		srv->bad_lines++;
		core_log(LOG_DEBUG, "process_line", "dropped (%s, %ld so far): %s",
				m.error == EC_NMEA_CHECKSUM ? "checksum" : "format", srv->bad_lines, line);
		server_emit_nmea(srv, &m);
		return;
	}
	srv->seen_now |= 1u << native_pos(m.type);
	switch (m.type) {
	case NM_GGA:
		server_emit_nmea(srv, &m);
		srv->last_gga = m;
		log_gga(srv, &m);
		ptl_after_gga(srv, &m);
		break;
	case NM_GSA: {
		int i;
		if (srv->used_epoch != srv->epoch_id) {
			srv->used_epoch = srv->epoch_id;
			srv->nused = 0;
		}
		for (i = 0; i < m.u.gsa.nused && srv->nused < GSA_MAX_USED; i++) {
			int prn = m.u.gsa.used[i];
			srv->used[srv->nused].prn = (int16_t) prn;
			srv->used[srv->nused].sys = (uint8_t) (m.u.gsa.sys == SYS_GPS || m.u.gsa.sys == SYS_SBAS
					? nmea_sat_system("GP", prn, 0) : m.u.gsa.sys == SYS_UNKNOWN
					? nmea_sat_system(m.talker, prn, 0) : m.u.gsa.sys);
			srv->nused++;
		}
		server_emit_nmea(srv, &m);
		break;
	}
	case NM_GSV:
		server_emit_nmea(srv, &m);
		gsv_part(srv, &m);
		break;
	default:
		server_emit_nmea(srv, &m);
		break;
	}
}

/* Bytes outside sentences, shown as one hex line when raw data is formatted. */
static void flush_binary(server_t *srv) {
	char hex[sizeof srv->bin_buf * 3 + 1];
	int i;

	if (srv->bin_len && srv->format_raw) {
		for (i = 0; i < srv->bin_len; i++) {
			snprintf(hex + i * 3, 4, "%02X ", srv->bin_buf[i]);
		}
		hex[srv->bin_len * 3 - 1] = 0;
		server_emit_raw(srv, srv->source, hex, 0);
	}
	srv->bin_len = 0;
}

void server_input(server_t *srv, const unsigned char *data, int len) {
	int i;

	if (srv->paused || len <= 0) {
		return;
	}
	srv->rx_bytes += len;
	srv->last_rx_ms = now_ms();
	for (i = 0; i < len; i++) {
		unsigned char b = data[i];
		if (srv->asm_on) {
			if (b == '\r' || b == '\n') {
				srv->asm_buf[srv->asm_len] = 0;
				srv->asm_on = 0;
				process_line(srv, srv->asm_buf);
				continue;
			}
			if (b >= 0x20 && b < 0x7f && b != '$' && srv->asm_len < NMEA_MAX) {
				srv->asm_buf[srv->asm_len++] = (char) b;
				continue;
			}
			/* broken off by binary bytes or a new start */
			srv->asm_on = 0;
			srv->bad_lines++;
		}
		if (b == '$' || b == '!') {
			flush_binary(srv);
			srv->asm_on = 1;
			srv->asm_len = 0;
			srv->asm_buf[srv->asm_len++] = (char) b;
		} else if (b != '\r' && b != '\n') {
			srv->bin_buf[srv->bin_len++] = b;
			if (srv->bin_len == (int) sizeof srv->bin_buf) {
				flush_binary(srv);
			}
		}
	}
	flush_binary(srv);
}
