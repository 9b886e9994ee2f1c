/*
 * Stand-in for the native engine CoreLib-6.2.7.3 (see corelib.h). This header holds what the NTRIP
 * part (ntrip.c) offers the other parts: plain TCP/HTTP helpers, the RTCM 3 framer and the NTRIP
 * client session that a server owns.
 */
#ifndef NTRIP_H
#define NTRIP_H

#include <stddef.h>

/* Connects to host:port within timeout_ms; returns the socket or -1. */
int net_connect(const char *host, unsigned short port, int timeout_ms);
/* Sends all of data (no SIGPIPE); 0 when the socket failed or timed out first. */
int net_send_all(int fd, const char *data, size_t len);
/* Fetches an http://host[:port]/path address into a file; 1 on success (status 200). */
int net_download(const char *url, const char *path);

/* RTCM 3 frames found in a byte stream (CRC-24Q checked). */
typedef struct {
	unsigned char buf[1029];
	size_t len;
} rtcm_framer_t;

unsigned rtcm_crc24q(const unsigned char *data, size_t len);
/* Feeds bytes; calls frame(ctx, message number) for every complete frame with a valid CRC. */
void rtcm_feed(rtcm_framer_t *framer, const unsigned char *data, size_t len, void (*frame)(void *ctx, int msg), void *ctx);

/* What a session reports to its owner (called on the session's thread, never with a lock held). */
typedef struct {
	void *ctx;
	void (*opened)(void *ctx);
	void (*closed)(void *ctx);
	void (*failed)(void *ctx, const char *reason);
	/* a block of RTCM bytes as received */
	void (*data)(void *ctx, const unsigned char *data, size_t len);
	/* the sorted message numbers since connect and the mask of 1021..1028 (bit i = 1021 + i) */
	void (*messages)(void *ctx, const short *ids, int count, unsigned char mask);
	/* 1 while an input source is open (auto-connect waits for it) */
	int (*input_open)(void *ctx);
} ntrip_hooks_t;

typedef struct ntrip ntrip_t;

ntrip_t *ntrip_create(const ntrip_hooks_t *hooks);
/* Stops the session thread and frees; may run on any thread but the session's own. */
void ntrip_destroy(ntrip_t *session);
/* Starts a session at once (a running one is closed first); 0 for empty host or mount or port 0.
 * tls: over TLS, trusting the system's store and cafile (a PEM file; NULL: none). */
int ntrip_open(ntrip_t *session, const char *host, unsigned short port, const char *mount, const char *user,
		const char *password, int tls, const char *cafile);
/* Arms auto-connect: a session with these values whenever an input is open and none runs. */
void ntrip_auto(ntrip_t *session, const char *host, unsigned short port, const char *mount, const char *user,
		const char *password);
void ntrip_auto_stop(ntrip_t *session);
/* Closes the session; auto-connect rests until it is armed again. */
void ntrip_stop(ntrip_t *session);
int ntrip_is_closed(ntrip_t *session);
/* "host:port:mount:tls" of the running session; 0 when closed. */
int ntrip_connect_data(ntrip_t *session, char *buf, size_t size);
/* Delay before auto-connect tries again (s), and the timeouts (0 = off): reconnect after secs,
 * reconnect when moved metres from the position at connect, stop after secs without movement. */
enum { NTRIP_RECONNECT_DELAY, NTRIP_RECONNECT_TIME, NTRIP_RECONNECT_DIST, NTRIP_STATIC_STOP };
void ntrip_timeout(ntrip_t *session, int which, int value);
/* The latest GGA: its line (sent to the caster), position (radians) and whether it has a fix. */
void ntrip_gga(ntrip_t *session, const char *line, double lat, double lon, int fix);
/* An input source opened: auto-connect tries at once. */
void ntrip_wake(ntrip_t *session);

/* The session of a server (server_t of server.h): ptl_after_gga hands it each GGA, with srv->lock held. */
void ntrip_server_gga(void *srv, const char *line, double lat, double lon, int fix, int sats);

#endif
