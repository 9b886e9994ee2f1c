/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone. This header: one parsed sentence as the
 * parser (nmea.c) fills it and the builders (hub.c) turn it into the objects of
 * de.eltarix.lib.core.nmea through their jniSet... setters.
 */
#ifndef NMEA_H
#define NMEA_H

#include <stdint.h>

#define NMEA_MAX 255		/* longest line kept, without CR/LF */
#define GSV_MAX_SATS 128	/* satellites of one GSV cycle */
#define GSA_MAX_USED 64		/* used satellites remembered from the GSA sentences of an epoch */

/* Which object a sentence becomes. */
enum nmea_type {
	NM_NONE = 0,
	NM_BASE,	/* NMEAString: any other sentence, or one that failed (valid false, error set) */
	NM_GGA, NM_RMC, NM_GSA,
	NM_GSV,		/* one GSV part */
	NM_GSV_CYCLE,	/* all GSV parts of one epoch, merged */
	NM_GST, NM_HDT, NM_ZDA,
	NM_PTL,		/* made by the library after a GGA (ptl_after_gga) */
	NM_PPM, NM_QSZ, NM_RBX
};

/* Bits of the "has" masks below: field n present. */
#define HAS(n) (1u << (n))

/* NMEAString.SatSystem ordinals. */
enum { SYS_UNKNOWN, SYS_GPS, SYS_GLONASS, SYS_SBAS, SYS_GALILEO, SYS_BEIDOU, SYS_QZSS, SYS_IRNSS };

/* GGA. Time packed hh<<24|mm<<16|ss<<8|hundredths, lat/lon radians, altitude MSL metres. */
enum { GGA_TIME, GGA_POS, GGA_ALT, GGA_QUAL, GGA_SATS, GGA_HDOP, GGA_GEOID, GGA_AGE, GGA_REF };
typedef struct {
	unsigned has;
	int32_t time;
	double lat, lon, alt;
	int quality, sats, station;
	float hdop, geoid, age;
} nmea_gga;

/* RMC. Date packed yyyy<<16|mm<<8|dd; speed knots; variation west negative. */
enum { RMC_TIME, RMC_DATE, RMC_POS, RMC_SPEED, RMC_COURSE, RMC_VAR };
typedef struct {
	unsigned has;
	int32_t time, date;
	double lat, lon;
	float speed, course, variation;
	char status, mode, navstatus;	/* letters as received, 0 when absent */
} nmea_rmc;

/* GSA */
enum { GSA_PDOP, GSA_HDOP, GSA_VDOP };
typedef struct {
	unsigned has;
	char selection;	/* 'A' or 'M', 0 when absent */
	int fix;	/* 1, 2, 3; 0 when absent */
	int sys;	/* SYS_* */
	int nused;
	int16_t used[12];
	float pdop, hdop, vdop;
} nmea_gsa;

typedef struct {
	uint8_t sys;
	char talker[3];
	int16_t prn, azimuth;
	int8_t elevation, snr;
	uint8_t in_use;
} nmea_sat;

/* GSV part or cycle: msg_count/msg_nr of the part; for a cycle the number of parts merged. */
enum { GSV_COUNT, GSV_NR, GSV_VIEW, GSV_USED };
typedef struct {
	unsigned has;
	int msg_count, msg_nr, in_view, used;
	int nsats;
	nmea_sat sats[GSV_MAX_SATS];
} nmea_gsv;

enum { GST_TIME, GST_RMS, GST_MAJOR, GST_MINOR, GST_DIR, GST_LAT, GST_LON, GST_ALT };
typedef struct {
	unsigned has;
	int32_t time;
	float rms, major, minor, dir, lat, lon, alt;
} nmea_gst;

enum { HDT_HEADING };
typedef struct {
	unsigned has;
	float heading;
} nmea_hdt;

enum { ZDA_TIME, ZDA_DATE, ZDA_ZONEH, ZDA_ZONEM };
typedef struct {
	unsigned has;
	int32_t time, date;
	int zone_h, zone_m;
} nmea_zda;

/* PTL: local coordinates after a GGA. error goes to setErrorCode before the coordinate. */
typedef struct {
	int error;
	int has_coord;
	double easting, northing, height;
	int fix_mode;		/* RtcmEnums.FixMode native value: Off 0, XYZ 1, XY 2, Z 3, System 4 */
	int has_shift;
	int shift[3];		/* easting, northing, height */
	int has_gga;
	nmea_gga gga;		/* the GGA it was made from (setGga) */
	char gga_line[NMEA_MAX + 1];
} nmea_ptl;

/* The receiver's status sentence; see the format at the top of nmea.c. */
enum { PPM_DATE, PPM_TIME };
typedef struct {
	unsigned has;
	int32_t date, time;
	char version, hw10xx, power;
	int input, cpu, battery, tilt;
	float temperature;
	char hash[33], fw_imu[33], fw_bt[33], hw_ublox[33], fw_ublox[33], fw_10xx[33];
} nmea_ppm;

typedef struct {
	int has_gsensor, has_battery;
	double g[3];
	int battery;
} nmea_qsz;

typedef struct {
	double g[3], rot[3];
	int battery, charging;
	int has_pdop;
	float pdop;
} nmea_rbx;

typedef struct {
	int type;			/* enum nmea_type */
	char line[NMEA_MAX + 1];	/* the sentence without CR/LF */
	int checksum;			/* the XOR between '$' and '*' */
	int valid;
	int error;			/* 0, EC_NMEA_Checksum or EC_NMEA_Invalid */
	char talker[3];
	union {
		nmea_gga gga;
		nmea_rmc rmc;
		nmea_gsa gsa;
		nmea_gsv gsv;
		nmea_gst gst;
		nmea_hdt hdt;
		nmea_zda zda;
		nmea_ptl ptl;
		nmea_ppm ppm;
		nmea_qsz qsz;
		nmea_rbx rbx;
	} u;
} nmea_msg;

/* ErrorInfo codes the parser sets. */
#define EC_NMEA_INVALID (-1056829440)
#define EC_NMEA_CHECKSUM (-1056829437)

/* Parses one sentence (no CR/LF needed) into m; returns m->type. Lines that fail the checksum or
 * the field rules become NM_BASE with valid 0 and the error code. */
int nmea_parse(const char *line, nmea_msg *m);

/* The UTC time of a GGA/RMC/GST/ZDA line, packed; 0 when the line has none. */
int nmea_line_time(const char *line, int32_t *time);

/* The system of a satellite from its talker, PRN and (NMEA 4.1) system id (0 when none). */
int nmea_sat_system(const char *talker, int prn, int sysid);

#endif
