/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This header: the IpcNMEAServer object as its parts share it (server.c, readers.c, nmea.c, logs.c,
 * hub.c), and what the NTRIP client and the local transformation plug into. Those two parts live in
 * pending.c (stand-ins answering as a detached wrapper) until their own files replace it piece by
 * piece: they define the hooks declared at the end and use the server_emit_* functions.
 *
 * Locking: srv->lock guards everything in server_t below the reader fields. The hooks are called
 * with srv->lock held and must not take it again; code running on its own thread (an NTRIP
 * session) takes srv->lock to read srv->local or srv->last_gga. The server_emit_* functions only
 * take the hub's lock, so they may be called with or without srv->lock. Nothing here calls Java.
 */
#ifndef SERVER_H
#define SERVER_H

#include "corelib.h"
#include "nmea.h"

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>

/* DeviceEnums.Source native values. */
enum { SRC_OFFLINE, SRC_COMPORT, SRC_FILE, SRC_USB, SRC_BTCLASSIC, SRC_BTLE, SRC_TCPIP, SRC_ONBOARD, SRC_SENDECHO };

/* IpcEnums.Group native values and the bits of each group (IpcEnums.SUB_*). */
enum { GRP_STATUS = 1, GRP_RAWDATA, GRP_NMEA, GRP_RTCM, GRP_COMMAND, GRP_COUNT };
#define ST_INPUT_OPENED 1u
#define ST_INPUT_CLOSED 2u
#define ST_NTRIP_OPENED 8u
#define ST_NTRIP_CLOSED 16u
#define ST_NTRIP_FAILED 32u
#define ST_DATA_MISSING 64u
#define ST_RTCM_REFSYS 128u
#define ST_DEV_BAUDRATES 256u
#define ST_NMEA_MISSING 512u
#define RAW_FORMATTED 128u
#define RTCM_RAW_DATA 1u
#define RTCM_MSG_LIST 2u


/* What GnssActivity.applyLocalSettings sets for the local coordinates (PTL). */
typedef struct {
	char refsys_path[1024];	/* file given to jniSetLocalRefSystemPath */
	char refsys_name[256];	/* system name; "" = no local system */
	int trans_mode;		/* RtcmEnums.TransMode: Off 0, RtcmFix 1, RtcmSys 2, UserFix 3, UserSys 4 */
	int fix_mode;		/* RtcmEnums.FixMode: Off 0, XYZ 1, XY 2, Z 3, System 4 */
	int has_offset;		/* jniSetLocalOffset was given a point */
	double offset[3];	/* x added to easting, y to northing, z to height (metres) */
	double antenna_height;	/* metres */
	char geoid_path[1024];	/* geoid grid file; "" = none */
	void *trs;		/* owned by the transformation part (loaded system, grid) */
} server_local;

typedef struct server {
	pthread_mutex_t rd_lock;	/* serialises reader start/stop (Java threads only) */
	pthread_mutex_t lock;
	pthread_cond_t cond;		/* wakes the reader and timer threads */

	/* reader (readers.c) */
	int rd_kind;			/* source of the running reader, SRC_OFFLINE when none */
	int rd_has_thread;
	pthread_t rd_thread;
	int rd_stop;
	int rd_fd;			/* TCP socket or USB descriptor copy, -1 when none */
	FILE *rd_file;
	int rd_repeat, rd_delay;
	int paused;

	uint16_t port;			/* 0 while not started */
	int hub_fd;			/* hub.c: the listening socket while started */
	pthread_t hub_thread;		/* hub.c: accepts the clients' connections */
	int source;			/* current DeviceEnums value */

	/* timer (server.c) */
	pthread_t tm_thread;
	int tm_stop;
	long rx_bytes, tx_bytes;	/* since the last tick */
	int64_t last_rx_ms;
	int missing_secs;

	/* parser state (nmea.c) */
	char asm_buf[NMEA_MAX + 1];
	int asm_len, asm_on;
	unsigned char bin_buf[48];
	int bin_len;
	int32_t epoch_time;		/* UTC time of the current epoch, -1 before the first */
	int epoch_id;
	unsigned seen_now, seen_ever;	/* NMEAString.Native type bits seen in this epoch / before */
	int missed[16];			/* consecutive epochs each type was missing */
	nmea_msg *gsv;			/* GSV cycle being collected */
	int gsv_done;			/* the cycle of this epoch was sent */
	char gsv_last_talker[3];	/* talker whose last part ended the previous epoch's cycle */
	char gsv_cur_talker[3];		/* the same in this epoch so far */
	char gsv_talkers[17];		/* talkers whose parts are complete in this cycle */
	int used_epoch, nused;		/* in-use satellites from the GSA sentences */
	struct { uint8_t sys; int16_t prn; } used[GSA_MAX_USED];
	nmea_msg last_gga;		/* latest GGA (type NM_NONE before the first) */
	long bad_lines;			/* lines dropped for a bad checksum or format */

	/* switches */
	char parse_binary[16];		/* IpcNMEAServer.BinaryParser name */
	int format_raw, estimate_acc;
	char board_type[64];

	/* logs (logs.c) */
	FILE *nmea_log, *nav_log;
	char nmea_log_path[1024], nav_log_path[1024];

	server_local local;
	void *ntrip;			/* owned by the NTRIP part */
} server_t;

/* The server behind a handle of IpcNMEAServer; NULL for 0. */
static inline server_t *server_of(jlong handle) {
	return (server_t *) (intptr_t) handle;
}

/* ---- Events to the clients of the server's port (hub.c) ---- */

/* Status group: ST_NTRIP_OPENED, ST_NTRIP_CLOSED, ST_NTRIP_FAILED (text = the reason shown),
 * ST_RTCM_REFSYS, ... value is the int of the up-call where it has one. */
void server_emit_status(server_t *srv, unsigned bit, int value, const char *text);
/* RTCM group: one block received from the caster (onRTCMRawDataReceived). */
void server_emit_rtcm_data(server_t *srv, const void *data, int len);
/* RTCM group: the message numbers seen since connect, sorted, and bit i = message 1021+i seen. */
void server_emit_rtcm_msgs(server_t *srv, const int16_t *ids, int count, int mask1021);
/* Command group: bytes for a device the library can't reach itself (Bluetooth, BLE). */
void server_emit_forward(server_t *srv, int source, const void *data, int len);
/* RawData group: one line (tx = sent to the device). */
void server_emit_raw(server_t *srv, int source, const char *line, int tx);
/* NMEA group: a sentence; e.g. msg->type NM_PTL with msg->u.ptl filled. */
void server_emit_nmea(server_t *srv, const nmea_msg *msg);

/* ---- Services of the server ---- */

/* Writes to the device of the TCP/IP or USB reader; bytes written, -1 when there is none. */
int server_write_device(server_t *srv, const void *data, int len);
/* Milliseconds of a monotonic clock. */
int64_t now_ms(void);

/* ---- Hooks of the parts in pending.c ---- */

/* jniSetLocalRefSystemPath stored srv->local.refsys_path/name: load that system. Nonzero on success;
 * an empty name clears the system and succeeds. */
int trs_local_refsys_load(server_t *srv);
/* jniSetLocalReferenceSystem: copy the system behind a RefSystem handle (0 clears). Nonzero on
 * success. The handle's wrapper may be freed later: keep nothing of it. */
int trs_local_refsys_copy(server_t *srv, jlong refsys);
/* jniSetGeoidHeightsFile stored srv->local.geoid_path ("" unloads): load the grid; 0 or an EC_ code. */
int trs_local_geoid_load(server_t *srv);
/* The server is freed: release srv->local.trs. */
void trs_local_free(server_t *srv);
/* After each parsed GGA (valid), with the GGA message: may emit a PTL with server_emit_nmea. */
void ptl_after_gga(server_t *srv, const nmea_msg *gga);

/* The input source changed (opened: the new source; closed: SRC_OFFLINE), for auto-connect. */
void ntrip_input_changed(server_t *srv, int source);
/* The server stops (jniStopServer) or is freed (jniDestroy): end the session, release srv->ntrip.
 * Called without srv->lock, so it may join its own threads. */
void ntrip_server_stop(server_t *srv);

/* ---- Shared between the server parts ---- */

/* Bytes from a reader or a feed: line assembly, logs, raw lines, parsing, events. srv->lock held. */
void server_input(server_t *srv, const unsigned char *data, int len);
/* A new source: parser state back to the start. srv->lock held. */
void parser_reset(server_t *srv);
/* Sets the source and sends INPUT_OPENED / INPUT_CLOSED. srv->lock held. */
void server_set_source(server_t *srv, int source);
/* Status events with two ints: ST_DEV_BAUDRATES (rx, tx bytes/s), ST_NMEA_MISSING (mask, count). */
void server_emit_pair(server_t *srv, unsigned bit, int a, int b);
/* Waits on srv->cond (srv->lock held) until the monotonic deadline or a signal. */
void server_wait_until(server_t *srv, int64_t deadline_ms);
/* Writes a line to the NMEA data log; a parsed GGA to the navigation log. srv->lock held. */
void log_line(server_t *srv, const char *line);
void log_gga(server_t *srv, const nmea_msg *gga);
/* Stops the reader (readers.c); rd_lock held by the caller. */
void reader_stop_locked(server_t *srv);
/* Closes both logs (logs.c). srv->lock held. */
void logs_close(server_t *srv);
/* Listens for clients on 127.0.0.1:port (hub.c), srv->port staying 0 when that fails; stops
 * listening and closes the clients' connections. */
void hub_register(server_t *srv, uint16_t port);
void hub_unregister(server_t *srv);

#endif
