/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: NTRIP. Source tables (de.eltarix.lib.core.ntrip.NtripTable), the caster list, the
 * NTRIP client session of a server (request with Basic authorisation, NTRIP 1 "ICY 200 OK" and
 * NTRIP 2 "HTTP/1.1 200" answers with chunked transfer, the latest GGA sent to the caster every 10 s,
 * auto-connect with its reconnect delay and timeouts) and the RTCM 3 framing that finds the message
 * numbers (CRC-24Q checked).
 *
 * The caster list would come from the maker's server, which can't be had: here it is the source
 * table of the caster named by the system property corelib.casters.url or the environment variable
 * CORELIB_CASTERS_URL ("host:port" or "http://host:port/"); its CAS; records
 *   CAS;host;port;identifier;operator;nmea;country;lat;lon;fallback host;fallback port;misc
 * become NtripCaster(identifier, host, port, country, operator, nmea == 1, misc contains "TLS").
 * Nothing set: an empty list.
 * TLS: the session runs over OpenSSL (libssl), the same request and stream as without. The caster's
 * certificate (and its host name or address) is checked against the system's trust store and the CA
 * file (PEM) named by the system property corelib.ntrip.cafile or the environment variable
 * CORELIB_NTRIP_CAFILE; a failed handshake or check fails the session with its reason.
 * The server's part (end of the file): the hooks of server.h for NTRIP, the session's events to the
 * clients, RTCM routed to the receiver (USB and TCP/IP written here, Bluetooth by Java from the RTCM
 * data events), held back while forward-RTK-only-if-min-in-use is on and the GGA has < 4 satellites.
 */
#define _GNU_SOURCE
#include "server.h"
#include "trs.h"
#include "ntrip.h"

#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <openssl/err.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define USER_AGENT "NTRIP CoreLib/6.2.7.3"
#define TABLE_TIMEOUT_MS 10000
#define GGA_INTERVAL_S 10

/* ---- TCP and HTTP ---- */

static double now_s(void) {
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

int net_connect(const char *host, unsigned short port, int timeout_ms) {
	struct addrinfo hints = { 0 }, *list, *ai;
	char service[8];
	int fd = -1;

	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%u", port);
	if (!host || !*host || getaddrinfo(host, service, &hints, &list) != 0) {
		return -1;
	}
	for (ai = list; ai && fd < 0; ai = ai->ai_next) {
		struct pollfd pfd;
		int flags, err = 0;
		socklen_t len = sizeof err;

		fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		flags = fcntl(fd, F_GETFL);
		fcntl(fd, F_SETFL, flags | O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			pfd.fd = fd;
			pfd.events = POLLOUT;
			if (errno != EINPROGRESS || poll(&pfd, 1, timeout_ms) != 1
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, flags);
	}
	freeaddrinfo(list);
	return fd;
}

int net_send_all(int fd, const char *data, size_t len) {
	while (len > 0) {
		ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
		if (n <= 0) {
			return 0;
		}
		data += n;
		len -= n;
	}
	return 1;
}

/* Reads until the peer closes, the buffer ends with stop (if given) or nothing came for timeout_ms. */
static size_t read_all(int fd, char **buf, int timeout_ms, const char *stop) {
	size_t len = 0, size = 8192;
	struct pollfd pfd = { fd, POLLIN, 0 };

	*buf = malloc(size + 1);
	while (poll(&pfd, 1, timeout_ms) == 1) {
		ssize_t n;
		if (len == size) {
			size *= 2;
			*buf = realloc(*buf, size + 1);
		}
		n = recv(fd, *buf + len, size - len, 0);
		if (n <= 0) {
			break;
		}
		len += n;
		(*buf)[len] = 0;
		if (stop && strstr(*buf, stop)) {
			break;
		}
	}
	(*buf)[len] = 0;
	return len;
}

/* Splits http://host[:port]/path; 0 if it isn't one. */
static int parse_url(const char *url, unsigned short port0, char *host, size_t hsize, unsigned short *port,
		const char **path) {
	const char *p = url, *end;
	size_t n;

	if (strncmp(p, "http://", 7) == 0) {
		p += 7;
	}
	end = p + strcspn(p, ":/");
	n = end - p;
	if (n == 0 || n >= hsize) {
		return 0;
	}
	memcpy(host, p, n);
	host[n] = 0;
	*port = port0;
	if (*end == ':') {
		long v = strtol(end + 1, (char **) &end, 10);
		if (v <= 0 || v > 65535) {
			return 0;
		}
		*port = (unsigned short) v;
	}
	*path = *end == '/' ? end : "/";
	return 1;
}

/* Decodes a chunked body in place; returns its new length. */
static size_t dechunk(char *body, size_t len) {
	char *in = body, *out = body, *end = body + len;

	while (in < end) {
		char *stop;
		unsigned long n = strtoul(in, &stop, 16);
		char *data = strstr(stop, "\r\n");
		if (!data || n == 0) {
			break;
		}
		data += 2;
		if (data + n > end) {
			n = end - data;
		}
		memmove(out, data, n);
		out += n;
		in = data + n + 2;
	}
	return out - body;
}

/* GET of path; the body (decoded when chunked) in *body; returns the status line's code or -1.
 * NTRIP 1 casters answer "SOURCETABLE 200 OK", "ICY 200 OK": both count as 200. */
static int http_get(const char *host, unsigned short port, const char *path, char **body, size_t *blen) {
	char request[1024], *buf, *head_end, *p;
	size_t len;
	int fd, status = -1;

	*body = NULL;
	fd = net_connect(host, port, TABLE_TIMEOUT_MS);
	if (fd < 0) {
		return -1;
	}
	snprintf(request, sizeof request, "GET %s HTTP/1.1\r\nHost: %s:%u\r\nNtrip-Version: Ntrip/2.0\r\n"
			"User-Agent: %s\r\nConnection: close\r\n\r\n", path, host, port, USER_AGENT);
	if (net_send_all(fd, request, strlen(request))) {
		len = read_all(fd, &buf, TABLE_TIMEOUT_MS, "ENDSOURCETABLE\r\n");
		head_end = strstr(buf, "\r\n\r\n");
		p = strchr(buf, ' ');
		if (p && head_end) {
			status = atoi(p + 1);
			*blen = len - (head_end + 4 - buf);
			*body = malloc(*blen + 1);
			memcpy(*body, head_end + 4, *blen);
			(*body)[*blen] = 0;
			*head_end = 0;
			if (strcasestr(buf, "\r\nTransfer-Encoding: chunked")) {
				*blen = dechunk(*body, *blen);
				(*body)[*blen] = 0;
			}
		}
		free(buf);
	}
	close(fd);
	return status;
}

int net_download(const char *url, const char *path) {
	char host[256], *body;
	const char *where;
	unsigned short port;
	size_t len;
	FILE *file;
	int ok;

	if (!parse_url(url, 80, host, sizeof host, &port, &where) || http_get(host, port, where, &body, &len) != 200) {
		return 0;
	}
	file = fopen(path, "wb");
	ok = file && fwrite(body, 1, len, file) == len;
	if (file && fclose(file) != 0) {
		ok = 0;
	}
	free(body);
	return ok;
}

/* ---- Source tables ---- */

/* The ';' fields of a record; missing ones are "". */
static int fields(char *line, char **f, int max) {
	int n = 0, i;

	while (n < max) {
		f[n++] = line;
		line = strchr(line, ';');
		if (!line) {
			break;
		}
		*line++ = 0;
	}
	for (i = n; i < max; i++) {
		f[i] = "";
	}
	return n;
}

/* Calls record(ctx, fields) for every line of the table that starts with kind ("STR;", "CAS;"). */
static int table_records(const char *host, unsigned short port, const char *kind, void (*record)(void *ctx, char **f),
		void *ctx) {
	char *body, *line, *next;
	size_t len;
	int status = http_get(host, port, "/", &body, &len);

	if (status != 200 || !body) {
		free(body);
		core_log(LOG_ERROR, "NtripTable", "%s:%u: source table failed (%d)", host, port, status);
		return 0;
	}
	for (line = body; line && *line; line = next) {
		char *f[19];
		next = strchr(line, '\n');
		if (next) {
			*next++ = 0;
		}
		line[strcspn(line, "\r")] = 0;
		if (strcmp(line, "ENDSOURCETABLE") == 0) {
			break;
		}
		if (strncmp(line, kind, 4) == 0) {
			fields(line + 4, f, 19);
			record(ctx, f);
		}
	}
	free(body);
	return 1;
}

typedef struct {
	JNIEnv *env;
	jclass cls;
	jmethodID ctor;
	jobject list;
	jmethodID add;
} collect_t;

static jstring str(JNIEnv *env, const char *text) {
	return (*env)->NewStringUTF(env, text);
}

static void add_source(void *ctx, char **f) {
	collect_t *c = ctx;
	JNIEnv *env = c->env;
	jobject item;

	/* STR; mountpoint;identifier;format;format-details;carrier;nav-system;network;country;lat;lon;
	 * nmea;solution;generator;compression;authentication;... */
	(*env)->PushLocalFrame(env, 16);
	item = (*env)->NewObject(env, c->cls, c->ctor, str(env, f[0]), str(env, f[1]), str(env, f[2]), str(env, f[3]),
			str(env, f[5]), str(env, f[6]), str(env, f[7]), str(env, f[12]), str(env, f[13]), str(env, f[14]),
			strcmp(f[10], "1") == 0 ? JNI_TRUE : JNI_FALSE);
	if (item) {
		(*env)->CallBooleanMethod(env, c->list, c->add, item);
	}
	(*env)->PopLocalFrame(env, NULL);
}

static void add_caster(void *ctx, char **f) {
	collect_t *c = ctx;
	JNIEnv *env = c->env;
	jobject item;

	(*env)->PushLocalFrame(env, 16);
	item = (*env)->NewObject(env, c->cls, c->ctor, str(env, f[2]), str(env, f[0]), (jshort) atoi(f[1]), str(env, f[5]),
			str(env, f[3]), strcmp(f[4], "1") == 0 ? JNI_TRUE : JNI_FALSE,
			strcasestr(f[10], "TLS") ? JNI_TRUE : JNI_FALSE);
	if (item) {
		(*env)->CallBooleanMethod(env, c->list, c->add, item);
	}
	(*env)->PopLocalFrame(env, NULL);
}

/* Reads a table's records of one kind into a Java array of cls built by ctor. */
static jobjectArray load_table(JNIEnv *env, const char *host, unsigned short port, const char *kind,
		const char *cls, const char *sig, void (*record)(void *ctx, char **f)) {
	jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
	jmethodID to_array = (*env)->GetMethodID(env, list_cls, "toArray", "([Ljava/lang/Object;)[Ljava/lang/Object;");
	collect_t c = { .env = env };
	jobjectArray result = NULL;

	c.cls = (*env)->FindClass(env, cls);
	if (!c.cls || !(c.ctor = (*env)->GetMethodID(env, c.cls, "<init>", sig))) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	c.list = (*env)->NewObject(env, list_cls, (*env)->GetMethodID(env, list_cls, "<init>", "()V"));
	c.add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
	if (host && table_records(host, port, kind, record, &c)) {
		result = (*env)->CallObjectMethod(env, c.list, to_array, (*env)->NewObjectArray(env, 0, c.cls, NULL));
	} else if (!host) {
		result = (*env)->NewObjectArray(env, 0, c.cls, NULL);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		result = NULL;
	}
	return result;
}

/* ---- de.eltarix.lib.core.ntrip.NtripTable ---- */

JNIEXPORT jlong JNICALL Java_de_eltarix_lib_core_ntrip_NtripTable_jniCreate(JNIEnv *env, jobject thiz) {
	(void) env;
	(void) thiz;
	/* The table keeps no state between the calls: the handle only has to be non-zero. */
	return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT void JNICALL Java_de_eltarix_lib_core_ntrip_NtripTable_jniDestroy(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	free((void *) (intptr_t) addr);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_lib_core_ntrip_NtripTable_jniLoadStreams(JNIEnv *env, jobject thiz,
		jlong addr, jstring jhost, jshort port) {
	const char *host;
	jobjectArray result;

	(void) thiz;
	if (!addr || !jhost || port == 0) {
		return NULL;
	}
	host = (*env)->GetStringUTFChars(env, jhost, NULL);
	result = *host ? load_table(env, host, (uint16_t) port, "STR;", "de/eltarix/lib/core/ntrip/NtripSource",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
			"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
			add_source) : NULL;
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_lib_core_ntrip_NtripTable_jniLoadCasters(JNIEnv *env, jobject thiz,
		jlong addr) {
	char *url = trs_setting(env, "corelib.casters.url", "CORELIB_CASTERS_URL"), host[256];
	const char *path;
	unsigned short port = 0;
	jobjectArray result = NULL;

	(void) thiz;
	if (!addr) {
		free(url);
		return NULL;
	}
	if (url && !parse_url(url, 2101, host, sizeof host, &port, &path)) {
		core_log(LOG_ERROR, "jniLoadCasters", "caster list address %s is not host:port", url);
	} else {
		result = load_table(env, url ? host : NULL, port, "CAS;", "de/eltarix/lib/core/ntrip/NtripCaster",
				"(Ljava/lang/String;Ljava/lang/String;SLjava/lang/String;Ljava/lang/String;ZZ)V", add_caster);
	}
	free(url);
	return result;
}

/* ---- RTCM 3 ---- */

unsigned rtcm_crc24q(const unsigned char *data, size_t len) {
	unsigned crc = 0;
	size_t i;
	int b;

	for (i = 0; i < len; i++) {
		crc ^= (unsigned) data[i] << 16;
		for (b = 0; b < 8; b++) {
			crc <<= 1;
			if (crc & 0x1000000) {
				crc ^= 0x1864CFB;
			}
		}
	}
	return crc & 0xFFFFFF;
}

void rtcm_feed(rtcm_framer_t *fr, const unsigned char *data, size_t len, void (*frame)(void *ctx, int msg), void *ctx) {
	size_t i;

	for (i = 0; i < len; i++) {
		size_t need;
		if (fr->len == 0 && data[i] != 0xD3) {
			continue;
		}
		fr->buf[fr->len++] = data[i];
		if (fr->len < 3) {
			continue;
		}
		need = (((size_t) fr->buf[1] & 3) << 8 | fr->buf[2]) + 6;
		if (fr->buf[1] & 0xFC) {
			need = 0;	/* reserved bits set: not a frame start */
		} else if (fr->len < need) {
			continue;
		} else if (need > 6 && rtcm_crc24q(fr->buf, need - 3)
				== ((unsigned) fr->buf[need - 3] << 16 | (unsigned) fr->buf[need - 2] << 8 | fr->buf[need - 1])) {
			frame(ctx, fr->buf[3] << 4 | fr->buf[4] >> 4);
			fr->len = 0;
			continue;
		}
		/* no frame here: search again from the byte after this 0xD3 */
		{
			unsigned char rest[sizeof fr->buf];
			size_t n = fr->len - 1, j;
			memcpy(rest, fr->buf + 1, n);
			fr->len = 0;
			for (j = 0; j < n; j++) {
				if (fr->len > 0 || rest[j] == 0xD3) {
					fr->buf[fr->len++] = rest[j];
				}
			}
		}
	}
}

/* ---- The NTRIP client session ---- */

typedef struct {
	char host[256], mount[256], user[128], password[128], cafile[1024];
	unsigned short port;
	int tls;
} target_t;

enum { SESSION_CLOSED, SESSION_CONNECTING, SESSION_CONNECTED };
enum { END_STOPPED, END_FAILED, END_CLOSED, END_RECONNECT, END_STATIC };

struct ntrip {
	ntrip_hooks_t hooks;
	pthread_mutex_t lock;
	pthread_cond_t cond;
	pthread_t thread;
	int quit;
	target_t want, autoconn;
	int want_on, auto_on, state;
	unsigned gen;
	double retry_at;
	int timeouts[4];
	char gga[128];
	double lat, lon;
	int fix;
	/* message numbers of the running session */
	short ids[64];
	int nids;
	unsigned char mask;
	int framed; /* the block being read held RTCM frames */
};

static void target_set(target_t *t, const char *host, unsigned short port, const char *mount, const char *user,
		const char *password, int tls, const char *cafile) {
	snprintf(t->host, sizeof t->host, "%s", host);
	snprintf(t->cafile, sizeof t->cafile, "%s", cafile ? cafile : "");
	snprintf(t->mount, sizeof t->mount, "%s", mount[0] == '/' ? mount + 1 : mount);
	snprintf(t->user, sizeof t->user, "%s", user ? user : "");
	snprintf(t->password, sizeof t->password, "%s", password ? password : "");
	t->port = port;
	t->tls = tls;
}

static const char *reason(const char *en, const char *de) {
	return strcmp(core_language(), "de") == 0 ? de : en;
}

static void base64(const char *in, char *out) {
	static const char abc[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t len = strlen(in), i;

	for (i = 0; i < len; i += 3) {
		unsigned v = (unsigned char) in[i] << 16;
		if (i + 1 < len) v |= (unsigned char) in[i + 1] << 8;
		if (i + 2 < len) v |= (unsigned char) in[i + 2];
		*out++ = abc[v >> 18 & 63];
		*out++ = abc[v >> 12 & 63];
		*out++ = i + 1 < len ? abc[v >> 6 & 63] : '=';
		*out++ = i + 2 < len ? abc[v & 63] : '=';
	}
	*out = 0;
}

static int superseded(ntrip_t *s, unsigned gen) {
	int result;

	pthread_mutex_lock(&s->lock);
	result = s->quit || s->gen != gen;
	pthread_mutex_unlock(&s->lock);
	return result;
}

static void on_frame(void *ctx, int msg) {
	ntrip_t *s = ctx;
	int i, j;

	s->framed = 1;
	if (msg >= 1021 && msg <= 1028) {
		s->mask |= 1 << (msg - 1021);
	}
	for (i = 0; i < s->nids && s->ids[i] < msg; i++) {
	}
	if ((i == s->nids || s->ids[i] != msg) && s->nids < (int) (sizeof s->ids / sizeof s->ids[0])) {
		for (j = s->nids; j > i; j--) {
			s->ids[j] = s->ids[j - 1];
		}
		s->ids[i] = (short) msg;
		s->nids++;
	}
}

/* Distance in metres between two positions (radians), good enough for the timeouts. */
static double distance(double lat1, double lon1, double lat2, double lon2) {
	double x = (lon2 - lon1) * cos((lat1 + lat2) / 2), y = lat2 - lat1;

	return sqrt(x * x + y * y) * 6371000.0;
}

/* The session's connection: a plain socket, or TLS over it when ssl is set. */
typedef struct {
	int fd;
	SSL_CTX *ctx;
	SSL *ssl;
} conn_t;

static int conn_send(conn_t *c, const char *data, size_t len) {
	return c->ssl ? len == 0 || SSL_write(c->ssl, data, (int) len) == (int) len : net_send_all(c->fd, data, len);
}

/* Waits up to timeout_ms; 1 when there is something to read. */
static int conn_wait(conn_t *c, int timeout_ms) {
	struct pollfd pfd = { c->fd, POLLIN, 0 };

	return (c->ssl && SSL_pending(c->ssl) > 0) || poll(&pfd, 1, timeout_ms) == 1;
}

/* Bytes read; 0 when a TLS record brought no data; -1 when the stream ended. */
static ssize_t conn_recv(conn_t *c, void *buf, size_t len) {
	ssize_t n;

	if (c->ssl) {
		n = SSL_read(c->ssl, buf, (int) len);
		return n > 0 ? n : SSL_get_error(c->ssl, (int) n) == SSL_ERROR_WANT_READ ? 0 : -1;
	}
	n = recv(c->fd, buf, len, 0);
	return n > 0 ? n : -1;
}

static void conn_close(conn_t *c) {
	if (c->ssl) {
		SSL_shutdown(c->ssl);
		SSL_free(c->ssl);
	}
	SSL_CTX_free(c->ctx);
	ERR_clear_error();
	close(c->fd);
}

/* TLS handshake on c->fd, checking the caster's certificate; 1 when done, else the reason in why. */
static int tls_start(conn_t *c, const target_t *t, char *why, size_t size) {
	struct timeval tv = { 10, 0 };
	unsigned char addr[16];
	int ip = inet_pton(AF_INET, t->host, addr) == 1 || inet_pton(AF_INET6, t->host, addr) == 1;
	long verify;

	setsockopt(c->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(c->fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	c->ctx = SSL_CTX_new(TLS_client_method());
	if (c->ctx) {
		SSL_CTX_set_default_verify_paths(c->ctx);
		if (t->cafile[0] && !SSL_CTX_load_verify_locations(c->ctx, t->cafile, NULL)) {
			core_log(LOG_ERROR, "ntrip", "CA file %s not loaded", t->cafile);
		}
		SSL_CTX_set_verify(c->ctx, SSL_VERIFY_PEER, NULL);
		/* a record without data (a TLS 1.3 ticket) returns instead of blocking for the next */
		SSL_CTX_clear_mode(c->ctx, SSL_MODE_AUTO_RETRY);
		c->ssl = SSL_new(c->ctx);
	}
	if (c->ssl && SSL_set_fd(c->ssl, c->fd)
			&& (ip ? X509_VERIFY_PARAM_set1_ip_asc(SSL_get0_param(c->ssl), t->host)
				: SSL_set_tlsext_host_name(c->ssl, t->host) && SSL_set1_host(c->ssl, t->host))
			&& SSL_connect(c->ssl) == 1) {
		return 1;
	}
	verify = c->ssl ? SSL_get_verify_result(c->ssl) : X509_V_OK;
	if (verify != X509_V_OK) {
		snprintf(why, size, reason("NTRIP: certificate of %s not trusted (%s)",
				"NTRIP: Zertifikat von %s nicht vertrauenswürdig (%s)"), t->host, X509_verify_cert_error_string(verify));
	} else {
		snprintf(why, size, reason("NTRIP: TLS handshake with %s:%u failed (%s)",
				"NTRIP: TLS-Verbindungsaufbau mit %s:%u fehlgeschlagen (%s)"), t->host, t->port,
				ERR_reason_error_string(ERR_peek_last_error()) ? ERR_reason_error_string(ERR_peek_last_error()) : "-");
	}
	ERR_clear_error();
	if (c->ssl) {
		SSL_free(c->ssl);
		c->ssl = NULL;
	}
	return 0;
}

/* Reads the answer's head; returns the body bytes that came with it in *rest. */
static int read_head(ntrip_t *s, unsigned gen, conn_t *c, char *head, size_t size, size_t *len) {
	double until = now_s() + 10;

	*len = 0;
	while (now_s() < until && !superseded(s, gen)) {
		ssize_t n;
		char *end;
		if (!conn_wait(c, 200) || (n = conn_recv(c, head + *len, size - 1 - *len)) == 0) {
			continue;
		}
		if (n < 0) {
			return *len > 0;
		}
		*len += n;
		head[*len] = 0;
		/* NTRIP 1 sends data right after "ICY 200 OK\r\n"; everything else ends its head with a blank line */
		end = strstr(head, "\r\n");
		if ((end && strncmp(head, "ICY 200", 7) == 0) || strstr(head, "\r\n\r\n") || *len == size - 1) {
			return 1;
		}
	}
	return 0;
}

static int run_session(ntrip_t *s, const target_t *t, unsigned gen) {
	char request[1024], auth[400], cred[300], head[4096], gga[128], *body;
	unsigned char buf[4096];
	size_t len, blen;
	rtcm_framer_t framer = { .len = 0 };
	double opened_at, last_gga = -1e9, anchor_lat = 0, anchor_lon = 0, moved_lat = 0, moved_lon = 0, moved_at;
	int chunked, chunk_left = 0, last = 0, have_anchor = 0, end = END_CLOSED;
	conn_t c = { .fd = net_connect(t->host, t->port, 10000) };

	if (c.fd < 0) {
		snprintf(head, sizeof head, reason("NTRIP: cannot connect to %s:%u", "NTRIP: keine Verbindung zu %s:%u"),
				t->host, t->port);
		s->hooks.failed(s->hooks.ctx, head);
		return END_FAILED;
	}
	if (t->tls && !tls_start(&c, t, head, sizeof head)) {
		conn_close(&c);
		s->hooks.failed(s->hooks.ctx, head);
		return END_FAILED;
	}
	auth[0] = 0;
	if (t->user[0]) {
		snprintf(cred, sizeof cred, "%s:%s", t->user, t->password);
		strcpy(auth, "Authorization: Basic ");
		base64(cred, auth + strlen(auth));
		strcat(auth, "\r\n");
	}
	snprintf(request, sizeof request, "GET /%s HTTP/1.1\r\nHost: %s:%u\r\nNtrip-Version: Ntrip/2.0\r\n"
			"User-Agent: %s\r\n%sConnection: close\r\n\r\n", t->mount, t->host, t->port, USER_AGENT, auth);
	if (!conn_send(&c, request, strlen(request)) || !read_head(s, gen, &c, head, sizeof head, &len)) {
		conn_close(&c);
		if (superseded(s, gen)) {
			s->hooks.closed(s->hooks.ctx);
			return END_STOPPED;
		}
		s->hooks.failed(s->hooks.ctx, reason("NTRIP: no answer from the caster", "NTRIP: keine Antwort vom Caster"));
		return END_FAILED;
	}
	if (strncmp(head, "ICY 200", 7) == 0) {
		body = strstr(head, "\r\n") + 2;
		if (strncmp(body, "\r\n", 2) == 0) {
			body += 2;
		}
		chunked = 0;
	} else if (strncmp(head, "HTTP/1.", 7) == 0 && atoi(head + 9) == 200 && strstr(head, "\r\n\r\n")
			&& !strcasestr(head, "gnss/sourcetable")) {
		body = strstr(head, "\r\n\r\n") + 4;
		chunked = strcasestr(head, "\r\nTransfer-Encoding: chunked") != NULL;
	} else {
		const char *text;
		int code = strncmp(head, "SOURCETABLE", 11) == 0 ? 404 : atoi(head + strcspn(head, " "));
		conn_close(&c);
		if (code == 401 || code == 403) {
			text = reason("NTRIP: access denied, check user name and password",
					"NTRIP: Zugriff verweigert, Benutzername und Passwort prüfen");
		} else if (code == 404 || strcasestr(head, "gnss/sourcetable")) {
			text = reason("NTRIP: mountpoint not found", "NTRIP: Mountpoint nicht gefunden");
		} else {
			head[strcspn(head, "\r\n")] = 0;
			snprintf(request, sizeof request, reason("NTRIP: caster answered \"%s\"", "NTRIP: Caster antwortete \"%s\""),
					head);
			text = request;
		}
		s->hooks.failed(s->hooks.ctx, text);
		return END_FAILED;
	}
	pthread_mutex_lock(&s->lock);
	if (s->quit || s->gen != gen) {
		pthread_mutex_unlock(&s->lock);
		conn_close(&c);
		s->hooks.closed(s->hooks.ctx);
		return END_STOPPED;
	}
	s->state = SESSION_CONNECTED;
	s->nids = 0;
	s->mask = 0;
	pthread_mutex_unlock(&s->lock);
	core_log(LOG_DEBUG, "ntrip", "%s:%u/%s opened", t->host, t->port, t->mount);
	s->hooks.opened(s->hooks.ctx);
	opened_at = moved_at = now_s();
	blen = len - (body - head);
	memcpy(buf, body, blen);
	for (;;) {
		double now = now_s(), lat, lon;
		int fix, timeouts[4];
		ssize_t n = 0;

		pthread_mutex_lock(&s->lock);
		snprintf(gga, sizeof gga, "%s", s->gga);
		lat = s->lat;
		lon = s->lon;
		fix = s->fix;
		memcpy(timeouts, s->timeouts, sizeof timeouts);
		if (s->quit || s->gen != gen) {
			end = END_STOPPED;
		}
		pthread_mutex_unlock(&s->lock);
		if (end == END_STOPPED) {
			break;
		}
		if (gga[0] && now - last_gga >= GGA_INTERVAL_S) {
			last_gga = now;
			conn_send(&c, gga, strlen(gga));
			conn_send(&c, "\r\n", 2);
		}
		if (fix) {
			if (!have_anchor) {
				anchor_lat = moved_lat = lat;
				anchor_lon = moved_lon = lon;
				moved_at = now;
				have_anchor = 1;
			}
			if (distance(moved_lat, moved_lon, lat, lon) > 2.0) {
				moved_lat = lat;
				moved_lon = lon;
				moved_at = now;
			}
			if (timeouts[NTRIP_RECONNECT_DIST] > 0
					&& distance(anchor_lat, anchor_lon, lat, lon) > timeouts[NTRIP_RECONNECT_DIST]) {
				end = END_RECONNECT;
				break;
			}
		}
		if (timeouts[NTRIP_RECONNECT_TIME] > 0 && now - opened_at >= timeouts[NTRIP_RECONNECT_TIME]) {
			end = END_RECONNECT;
			break;
		}
		if (timeouts[NTRIP_STATIC_STOP] > 0 && now - moved_at >= timeouts[NTRIP_STATIC_STOP]) {
			end = END_STATIC;
			break;
		}
		if (blen == 0) {
			if (!conn_wait(&c, 200)) {
				continue;
			}
			n = conn_recv(&c, buf, sizeof buf);
			if (n < 0) {
				break;
			}
			blen = n;
		}
		if (chunked) {
			/* keep only the data of the chunks */
			size_t in = 0, out = 0;
			while (in < blen) {
				if (chunk_left > 0) {
					size_t k = blen - in < (size_t) chunk_left ? blen - in : (size_t) chunk_left;
					memmove(buf + out, buf + in, k);
					out += k;
					in += k;
					chunk_left -= k;
					if (chunk_left == 0) {
						chunk_left = -2;	/* the CRLF after the data */
					}
				} else if (chunk_left < 0) {
					in++;
					chunk_left++;
				} else if (last) {
					break;
				} else {
					/* size line: hex digits up to LF (a line split over two reads is not expected) */
					unsigned long v = 0;
					while (in < blen && buf[in] != '\n') {
						int c = buf[in++];
						if (c >= '0' && c <= '9') v = v * 16 + c - '0';
						else if ((c | 32) >= 'a' && (c | 32) <= 'f') v = v * 16 + (c | 32) - 'a' + 10;
					}
					in++;
					chunk_left = (int) v;
					last = v == 0;
				}
			}
			blen = out;
		}
		if (blen > 0) {
			s->hooks.data(s->hooks.ctx, buf, blen);
			s->framed = 0;
			rtcm_feed(&framer, buf, blen, on_frame, s);
			/* each block with frames reports the numbers parsed so far in this session */
			if (s->framed) {
				s->hooks.messages(s->hooks.ctx, s->ids, s->nids, s->mask);
			}
			blen = 0;
		}
		if (last) {
			break;
		}
	}
	conn_close(&c);
	core_log(LOG_DEBUG, "ntrip", "%s:%u/%s closed (%d)", t->host, t->port, t->mount, end);
	s->hooks.closed(s->hooks.ctx);
	return end;
}

static void *session_thread(void *arg) {
	ntrip_t *s = arg;

	pthread_mutex_lock(&s->lock);
	while (!s->quit) {
		target_t t;
		unsigned gen;
		int end;

		if (!s->want_on && s->auto_on && now_s() >= s->retry_at) {
			int open;
			pthread_mutex_unlock(&s->lock);
			open = s->hooks.input_open(s->hooks.ctx);
			pthread_mutex_lock(&s->lock);
			if (open && !s->want_on && s->auto_on && !s->quit) {
				s->want = s->autoconn;
				s->want_on = 1;
				s->gen++;
				s->state = SESSION_CONNECTING;
			}
		}
		if (!s->want_on) {
			struct timespec ts;
			clock_gettime(CLOCK_REALTIME, &ts);
			ts.tv_nsec += 200000000;
			if (ts.tv_nsec >= 1000000000) {
				ts.tv_sec++;
				ts.tv_nsec -= 1000000000;
			}
			pthread_cond_timedwait(&s->cond, &s->lock, &ts);
			continue;
		}
		t = s->want;
		gen = s->gen;
		pthread_mutex_unlock(&s->lock);
		end = run_session(s, &t, gen);
		pthread_mutex_lock(&s->lock);
		if (s->gen == gen && end != END_RECONNECT) {
			s->want_on = 0;
			s->state = SESSION_CLOSED;
			s->retry_at = now_s() + (end == END_FAILED || end == END_CLOSED ? s->timeouts[NTRIP_RECONNECT_DELAY] : 0);
			if (end == END_STATIC) {
				s->auto_on = 0;
			}
		} else if (s->gen == gen) {
			s->state = SESSION_CONNECTING;
		}
	}
	pthread_mutex_unlock(&s->lock);
	return NULL;
}

ntrip_t *ntrip_create(const ntrip_hooks_t *hooks) {
	ntrip_t *s = calloc(1, sizeof *s);

	s->hooks = *hooks;
	s->timeouts[NTRIP_RECONNECT_DELAY] = 10;
	pthread_mutex_init(&s->lock, NULL);
	pthread_cond_init(&s->cond, NULL);
	if (pthread_create(&s->thread, NULL, session_thread, s) != 0) {
		free(s);
		return NULL;
	}
	return s;
}

void ntrip_destroy(ntrip_t *s) {
	if (!s) {
		return;
	}
	pthread_mutex_lock(&s->lock);
	s->quit = 1;
	pthread_cond_signal(&s->cond);
	pthread_mutex_unlock(&s->lock);
	pthread_join(s->thread, NULL);
	pthread_mutex_destroy(&s->lock);
	pthread_cond_destroy(&s->cond);
	free(s);
}

int ntrip_open(ntrip_t *s, const char *host, unsigned short port, const char *mount, const char *user,
		const char *password, int tls, const char *cafile) {
	if (!s || !host || !*host || !mount || !*mount || port == 0) {
		return 0;
	}
	pthread_mutex_lock(&s->lock);
	target_set(&s->want, host, port, mount, user, password, tls, cafile);
	s->want_on = 1;
	s->gen++;
	s->state = SESSION_CONNECTING;
	pthread_cond_signal(&s->cond);
	pthread_mutex_unlock(&s->lock);
	return 1;
}

void ntrip_auto(ntrip_t *s, const char *host, unsigned short port, const char *mount, const char *user,
		const char *password) {
	if (!s || !host || !*host || !mount || !*mount || port == 0) {
		return;
	}
	pthread_mutex_lock(&s->lock);
	target_set(&s->autoconn, host, port, mount, user, password, 0, NULL);
	s->auto_on = 1;
	s->retry_at = 0;
	pthread_cond_signal(&s->cond);
	pthread_mutex_unlock(&s->lock);
}

void ntrip_auto_stop(ntrip_t *s) {
	if (s) {
		pthread_mutex_lock(&s->lock);
		s->auto_on = 0;
		pthread_mutex_unlock(&s->lock);
	}
}

void ntrip_stop(ntrip_t *s) {
	if (s) {
		pthread_mutex_lock(&s->lock);
		if (s->want_on) {
			s->gen++;
		}
		s->want_on = 0;
		s->auto_on = 0;
		s->state = SESSION_CLOSED;
		pthread_cond_signal(&s->cond);
		pthread_mutex_unlock(&s->lock);
	}
}

int ntrip_is_closed(ntrip_t *s) {
	int closed = 1;

	if (s) {
		pthread_mutex_lock(&s->lock);
		closed = s->state == SESSION_CLOSED;
		pthread_mutex_unlock(&s->lock);
	}
	return closed;
}

int ntrip_connect_data(ntrip_t *s, char *buf, size_t size) {
	int open = 0;

	if (s) {
		pthread_mutex_lock(&s->lock);
		if (s->state != SESSION_CLOSED) {
			snprintf(buf, size, "%s:%u:%s:%d", s->want.host, s->want.port, s->want.mount, s->want.tls);
			open = 1;
		}
		pthread_mutex_unlock(&s->lock);
	}
	return open;
}

void ntrip_timeout(ntrip_t *s, int which, int value) {
	if (s && which >= 0 && which < 4) {
		pthread_mutex_lock(&s->lock);
		s->timeouts[which] = value < 0 ? 0 : value;
		pthread_mutex_unlock(&s->lock);
	}
}

void ntrip_wake(ntrip_t *s) {
	if (s) {
		pthread_mutex_lock(&s->lock);
		s->retry_at = 0;
		pthread_cond_signal(&s->cond);
		pthread_mutex_unlock(&s->lock);
	}
}

void ntrip_gga(ntrip_t *s, const char *line, double lat, double lon, int fix) {
	if (s) {
		pthread_mutex_lock(&s->lock);
		snprintf(s->gga, sizeof s->gga, "%s", line);
		s->lat = lat;
		s->lon = lon;
		s->fix = fix;
		pthread_mutex_unlock(&s->lock);
	}
}

/* ---- The NTRIP session of an IpcNMEAServer ---- */

typedef struct {
	ntrip_t *session;
	int route;		/* SRC_USB / SRC_TCPIP: written here; SRC_BTCLASSIC / SRC_BTLE: Java writes */
	int min_in_use, sats;	/* hold RTCM back until the GGA has 4 satellites in use */
	FILE *raw;		/* saveNtripRawData */
} server_ntrip;

static void on_opened(void *ctx) {
	server_emit_status(ctx, ST_NTRIP_OPENED, 0, NULL);
}

static void on_closed(void *ctx) {
	server_emit_status(ctx, ST_NTRIP_CLOSED, 0, NULL);
}

static void on_failed(void *ctx, const char *reason) {
	server_emit_status(ctx, ST_NTRIP_FAILED, 0, reason);
}

static void on_data(void *ctx, const unsigned char *data, size_t len) {
	server_t *srv = ctx;
	server_ntrip *sn;
	int route = 0, hold = 0;

	pthread_mutex_lock(&srv->lock);
	sn = srv->ntrip;
	if (sn) {
		route = sn->route;
		hold = sn->min_in_use && sn->sats < 4;
		if (sn->raw) {
			fwrite(data, 1, len, sn->raw);
		}
	}
	pthread_mutex_unlock(&srv->lock);
	if (hold) {
		return;
	}
	server_emit_rtcm_data(srv, data, (int) len);
	if (route == SRC_USB || route == SRC_TCPIP) {
		server_write_device(srv, data, (int) len);
	}
}

static void on_messages(void *ctx, const short *ids, int count, unsigned char mask) {
	server_emit_rtcm_msgs(ctx, ids, count, mask);
}

static int on_input_open(void *ctx) {
	server_t *srv = ctx;
	int open;

	pthread_mutex_lock(&srv->lock);
	open = srv->source != SRC_OFFLINE;
	pthread_mutex_unlock(&srv->lock);
	return open;
}

/* The server's NTRIP part, made on first use; srv->lock held. */
static server_ntrip *ntrip_of_locked(server_t *srv) {
	if (!srv->ntrip) {
		ntrip_hooks_t hooks = { srv, on_opened, on_closed, on_failed, on_data, on_messages, on_input_open };
		server_ntrip *sn = calloc(1, sizeof *sn);
		sn->session = ntrip_create(&hooks);
		srv->ntrip = sn;
	}
	return srv->ntrip;
}

static ntrip_t *session_of(server_t *srv) {
	ntrip_t *s;

	pthread_mutex_lock(&srv->lock);
	s = ntrip_of_locked(srv)->session;
	pthread_mutex_unlock(&srv->lock);
	return s;
}

void ntrip_server_gga(void *srv, const char *line, double lat, double lon, int fix, int sats) {
	server_ntrip *sn = ((server_t *) srv)->ntrip;

	if (sn) {
		sn->sats = sats;
		ntrip_gga(sn->session, line, lat, lon, fix);
	}
}

void ntrip_input_changed(server_t *srv, int source) {
	server_ntrip *sn = srv->ntrip;

	if (sn && source != SRC_OFFLINE) {
		ntrip_wake(sn->session);
	}
}

void ntrip_server_stop(server_t *srv) {
	server_ntrip *sn;

	pthread_mutex_lock(&srv->lock);
	sn = srv->ntrip;
	srv->ntrip = NULL;
	pthread_mutex_unlock(&srv->lock);
	if (sn) {
		ntrip_destroy(sn->session);
		if (sn->raw) {
			fclose(sn->raw);
		}
		free(sn);
	}
}

#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name

static jboolean load(JNIEnv *env, jlong addr, jstring jhost, jshort port, jstring jmount, jstring juser,
		jstring jpassword, int tls, int autoconnect) {
	server_t *srv = server_of(addr);
	const char *host, *mount, *user, *password;
	char *cafile;
	int ok = 0;

	if (!srv || !jhost || !jmount) {
		return JNI_FALSE;
	}
	host = (*env)->GetStringUTFChars(env, jhost, NULL);
	mount = (*env)->GetStringUTFChars(env, jmount, NULL);
	user = juser ? (*env)->GetStringUTFChars(env, juser, NULL) : NULL;
	password = jpassword ? (*env)->GetStringUTFChars(env, jpassword, NULL) : NULL;
	if (autoconnect) {
		ntrip_auto(session_of(srv), host, (uint16_t) port, mount, user, password);
	} else {
		cafile = tls ? trs_setting(env, "corelib.ntrip.cafile", "CORELIB_NTRIP_CAFILE") : NULL;
		ok = ntrip_open(session_of(srv), host, (uint16_t) port, mount, user, password, tls, cafile);
		free(cafile);
	}
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	(*env)->ReleaseStringUTFChars(env, jmount, mount);
	if (user) {
		(*env)->ReleaseStringUTFChars(env, juser, user);
	}
	if (password) {
		(*env)->ReleaseStringUTFChars(env, jpassword, password);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniLoadNtripHTTP)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jstring mount, jstring user, jstring password) {
	(void) thiz;
	return load(env, addr, host, port, mount, user, password, 0, 0);
}

JNIEXPORT jboolean SERVER(jniLoadNtripTLS)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jstring mount, jstring user, jstring password) {
	(void) thiz;
	return load(env, addr, host, port, mount, user, password, 1, 0);
}

JNIEXPORT void SERVER(jniSetNtripAutoConnect)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port,
		jboolean forward, jstring mount, jstring user, jstring password) {
	(void) thiz;
	(void) forward;	/* RTCM events follow the clients' subscriptions */
	load(env, addr, host, port, mount, user, password, 0, 1);
}

JNIEXPORT void SERVER(jniStopNtripAutoConnect)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (server_of(addr)) {
		ntrip_auto_stop(session_of(server_of(addr)));
	}
}

JNIEXPORT jstring SERVER(jniGetNtripConnectData)(JNIEnv *env, jobject thiz, jlong addr) {
	char data[700];

	(void) thiz;
	return server_of(addr) && ntrip_connect_data(session_of(server_of(addr)), data, sizeof data)
			? (*env)->NewStringUTF(env, data) : NULL;
}

JNIEXPORT jboolean SERVER(jniIsNtripClosed)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return !server_of(addr) || ntrip_is_closed(session_of(server_of(addr))) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void SERVER(jniStopNtripData)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	if (server_of(addr)) {
		ntrip_stop(session_of(server_of(addr)));
	}
}

JNIEXPORT void SERVER(jniSaveNtripRawData)(JNIEnv *env, jobject thiz, jlong addr, jstring jfolder) {
	server_t *srv = server_of(addr);
	char path[4096];
	const char *folder;
	FILE *file;

	(void) thiz;
	if (!srv || !jfolder) {
		return;
	}
	folder = (*env)->GetStringUTFChars(env, jfolder, NULL);
	snprintf(path, sizeof path, "%s/ntrip-%lld.rtcm", folder, (long long) time(NULL));
	(*env)->ReleaseStringUTFChars(env, jfolder, folder);
	file = fopen(path, "ab");
	pthread_mutex_lock(&srv->lock);
	if (ntrip_of_locked(srv)->raw) {
		fclose(ntrip_of_locked(srv)->raw);
	}
	ntrip_of_locked(srv)->raw = file;
	pthread_mutex_unlock(&srv->lock);
	core_log(file ? LOG_DEBUG : LOG_ERROR, "jniSaveNtripRawData", "%s", path);
}

JNIEXPORT void SERVER(jniSetNtripForwardRTKOnlyIfMinInUse)(JNIEnv *env, jobject thiz, jlong addr, jboolean on) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		ntrip_of_locked(srv)->min_in_use = on;
		pthread_mutex_unlock(&srv->lock);
	}
}

JNIEXPORT jboolean SERVER(jniGetNtripForwardRTKOnlyIfMinInUse)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	int on = 0;

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		on = ntrip_of_locked(srv)->min_in_use;
		pthread_mutex_unlock(&srv->lock);
	}
	return on ? JNI_TRUE : JNI_FALSE;
}

#define TIMEOUT_SETTER(name, which) \
	JNIEXPORT void SERVER(name)(JNIEnv *env, jobject thiz, jlong addr, jint value) { \
		(void) env; \
		(void) thiz; \
		if (server_of(addr)) { \
			ntrip_timeout(session_of(server_of(addr)), which, value); \
		} \
	}

TIMEOUT_SETTER(jniSetNtripSetReconnectDelay, NTRIP_RECONNECT_DELAY)
TIMEOUT_SETTER(jniSetNtripTimeoutReconnectOnTime, NTRIP_RECONNECT_TIME)
TIMEOUT_SETTER(jniSetNtripTimeoutReconnectOnDist, NTRIP_RECONNECT_DIST)
TIMEOUT_SETTER(jniSetNtripTimeoutStopOnStaticPos, NTRIP_STATIC_STOP)

/* Routes RTCM to the receiver of the running reader: USB and TCP/IP written here, Bluetooth by Java
 * from the RTCM data events. */
static jboolean route(jlong addr, int kind) {
	server_t *srv = server_of(addr);
	int ok;

	if (!srv) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&srv->lock);
	ok = kind == SRC_BTCLASSIC || srv->rd_kind == kind;
	if (ok) {
		ntrip_of_locked(srv)->route = kind;
	}
	pthread_mutex_unlock(&srv->lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniRouteRTCMtoBluetooth)(JNIEnv *env, jobject thiz, jlong addr, jboolean connect) {
	(void) env;
	(void) thiz;
	(void) connect;	/* SPP or BLE: Java writes either link */
	return route(addr, SRC_BTCLASSIC);
}

JNIEXPORT jboolean SERVER(jniRouteRTCMtoUSB)(JNIEnv *env, jobject thiz, jlong addr, jboolean connect, jint resendMs) {
	(void) env;
	(void) thiz;
	(void) connect;
	(void) resendMs;	/* writes to the descriptor go out whole */
	return route(addr, SRC_USB);
}

JNIEXPORT jboolean SERVER(jniRouteRTCMtoTcpIp)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return route(addr, SRC_TCPIP);
}

JNIEXPORT void SERVER(jniStopRTCMRouting)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		ntrip_of_locked(srv)->route = 0;
		pthread_mutex_unlock(&srv->lock);
	}
}
