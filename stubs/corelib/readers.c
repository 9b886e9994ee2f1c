/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the readers of IpcNMEAServer, one at a time per server. The simulation file is replayed
 * one epoch (lines of one UTC time) per second, rewound after the repeat delay when it repeats
 * endlessly. TCP/IP connects within the timeout and reads until the peer closes. USB reads a copy
 * of the descriptor handed in as a byte stream (no USB chip driver on this host). Bluetooth, BLE and
 * the on-board GPS are fed by Java. Each start sends INPUT_OPENED, each end INPUT_CLOSED.
 */
#include "server.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SERVER(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAServer_##name

/* Waits until the deadline or a stop; nonzero when the reader is to stop. srv->lock held. */
static int reader_wait(server_t *srv, int64_t deadline) {
	while (!srv->rd_stop && now_ms() < deadline) {
		server_wait_until(srv, deadline);
	}
	return srv->rd_stop;
}

/* One line of the file (up to the newline, binary bytes included); its length, -1 at the end. */
static int read_line(FILE *f, char *buf, int size) {
	int c, n = 0;

	while (n < size && (c = getc(f)) != EOF) {
		buf[n++] = (char) c;
		if (c == '\n') {
			break;
		}
	}
	return n ? n : -1;
}

static void *file_thread(void *arg) {
	server_t *srv = arg;
	char buf[1024];
	int64_t epoch_start = 0;
	int32_t epoch_time = -1, t;
	int n, paced = 0;

	pthread_mutex_lock(&srv->lock);
	while (!srv->rd_stop) {
		FILE *f = srv->rd_file;
		if (srv->paused) {
			server_wait_until(srv, now_ms() + 200);
			continue;
		}
		pthread_mutex_unlock(&srv->lock);
		n = read_line(f, buf, sizeof buf - 1);
		pthread_mutex_lock(&srv->lock);
		if (n < 0) {
			if (!srv->rd_repeat) {
				srv->rd_kind = SRC_OFFLINE;
				server_set_source(srv, SRC_OFFLINE);
				break;
			}
			/* a file without epochs still waits a little per pass */
			if (reader_wait(srv, now_ms() + (srv->rd_delay > 0 || paced ? srv->rd_delay : 100))) {
				break;
			}
			rewind(f);
			paced = 0;
			continue;
		}
		buf[n] = 0;
		if (nmea_line_time(buf, &t) && t != epoch_time) {
			if (epoch_time >= 0 && reader_wait(srv, epoch_start + 1000)) {
				break;
			}
			epoch_start = now_ms();
			epoch_time = t;
			paced = 1;
		}
		server_input(srv, (unsigned char *) buf, n);
	}
	pthread_mutex_unlock(&srv->lock);
	return NULL;
}

/* TCP/IP and USB: reads the descriptor until the peer closes or the reader stops. */
static void *fd_thread(void *arg) {
	server_t *srv = arg;
	unsigned char buf[4096];

	pthread_mutex_lock(&srv->lock);
	while (!srv->rd_stop && srv->rd_fd >= 0) {
		struct pollfd p = { srv->rd_fd, POLLIN, 0 };
		ssize_t n;
		int r;
		pthread_mutex_unlock(&srv->lock);
		r = poll(&p, 1, 200);
		n = r > 0 ? read(p.fd, buf, sizeof buf) : 0;
		pthread_mutex_lock(&srv->lock);
		if (r == 0 || (r < 0 && errno == EINTR) || (n < 0 && (errno == EAGAIN || errno == EINTR))) {
			continue;
		}
		if (n > 0) {
			server_input(srv, buf, (int) n);
			continue;
		}
		/* closed by the peer or failed */
		if (!srv->rd_stop) {
			core_log(LOG_INFO, "fd_thread", "input closed");
			close(srv->rd_fd);
			srv->rd_fd = -1;
			srv->rd_kind = SRC_OFFLINE;
			server_set_source(srv, SRC_OFFLINE);
		}
		break;
	}
	pthread_mutex_unlock(&srv->lock);
	return NULL;
}

void reader_stop_locked(server_t *srv) {
	pthread_t t;
	int had;

	pthread_mutex_lock(&srv->lock);
	srv->rd_stop = 1;
	pthread_cond_broadcast(&srv->cond);
	if (srv->rd_fd >= 0) {
		shutdown(srv->rd_fd, SHUT_RDWR);
	}
	had = srv->rd_has_thread;
	t = srv->rd_thread;
	srv->rd_has_thread = 0;
	pthread_mutex_unlock(&srv->lock);
	if (had) {
		pthread_join(t, NULL);
	}
	pthread_mutex_lock(&srv->lock);
	if (srv->rd_file) {
		fclose(srv->rd_file);
		srv->rd_file = NULL;
	}
	if (srv->rd_fd >= 0) {
		close(srv->rd_fd);
		srv->rd_fd = -1;
	}
	srv->rd_kind = SRC_OFFLINE;
	srv->paused = 0;
	server_set_source(srv, SRC_OFFLINE);
	pthread_mutex_unlock(&srv->lock);
}

/* Makes a reader of the kind the current one: source set, INPUT_OPENED sent, thread started. */
static jboolean reader_begin(server_t *srv, int kind, FILE *f, int fd, void *(*run)(void *)) {
	int ok = 1;

	pthread_mutex_lock(&srv->lock);
	srv->rd_file = f;
	srv->rd_fd = fd;
	srv->rd_stop = 0;
	srv->paused = 0;
	srv->rd_kind = kind;
	parser_reset(srv);
	server_set_source(srv, kind);
	if (run) {
		ok = srv->rd_has_thread = pthread_create(&srv->rd_thread, NULL, run, srv) == 0;
	}
	pthread_mutex_unlock(&srv->lock);
	if (!ok) {
		reader_stop_locked(srv);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniStartFileReader)(JNIEnv *env, jobject thiz, jlong addr, jstring path,
		jboolean repeat, jint delay) {
	server_t *srv = server_of(addr);
	const char *name;
	FILE *f;
	jboolean ok = JNI_FALSE;

	(void) thiz;
	if (!srv || !path) {
		return JNI_FALSE;
	}
	name = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&srv->rd_lock);
	reader_stop_locked(srv);
	if ((f = fopen(name, "rb")) != NULL) {
		srv->rd_repeat = repeat;
		srv->rd_delay = delay > 0 ? delay : 0;
		ok = reader_begin(srv, SRC_FILE, f, -1, file_thread);
	} else {
		core_log(LOG_ERROR, "jniStartFileReader", "can't open %s", name);
	}
	pthread_mutex_unlock(&srv->rd_lock);
	(*env)->ReleaseStringUTFChars(env, path, name);
	return ok;
}

/* A connected non-blocking socket, or -1 when nothing answers within the timeout. */
static int tcp_connect(const char *host, uint16_t port, int timeout_ms) {
	struct addrinfo hints, *res, *ai;
	char service[8];
	int fd = -1;
	int64_t end = now_ms() + (timeout_ms > 0 ? timeout_ms : 1000);

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%u", port);
	if (getaddrinfo(host, service, &hints, &res) != 0) {
		return -1;
	}
	for (ai = res; ai && fd < 0; ai = ai->ai_next) {
		int err = 0;
		socklen_t len = sizeof err;
		fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, ai->ai_protocol);
		if (fd < 0) {
			continue;
		}
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			struct pollfd p = { fd, POLLOUT, 0 };
			int64_t left = end - now_ms();
			if (errno != EINPROGRESS || left <= 0 || poll(&p, 1, (int) left) <= 0
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
				close(fd);
				fd = -1;
			}
		}
	}
	freeaddrinfo(res);
	return fd;
}

JNIEXPORT jboolean SERVER(jniStartTcpIpReader)(JNIEnv *env, jobject thiz, jlong addr, jstring hostName,
		jstring ipAddress, jshort port, jint timeout, jboolean detectBoard) {
	server_t *srv = server_of(addr);
	const char *host = hostName ? (*env)->GetStringUTFChars(env, hostName, NULL) : NULL;
	const char *ip = ipAddress ? (*env)->GetStringUTFChars(env, ipAddress, NULL) : NULL;
	const char *target = host && *host ? host : ip;
	jboolean ok = JNI_FALSE;
	int fd;

	(void) thiz;
	(void) detectBoard;
	if (srv && target && *target && port) {
		pthread_mutex_lock(&srv->rd_lock);
		reader_stop_locked(srv);
		fd = tcp_connect(target, (uint16_t) port, timeout);
		if (fd >= 0) {
			ok = reader_begin(srv, SRC_TCPIP, NULL, fd, fd_thread);
		} else {
			core_log(LOG_ERROR, "jniStartTcpIpReader", "can't connect to %s:%u", target, (uint16_t) port);
		}
		pthread_mutex_unlock(&srv->rd_lock);
	}
	if (host) {
		(*env)->ReleaseStringUTFChars(env, hostName, host);
	}
	if (ip) {
		(*env)->ReleaseStringUTFChars(env, ipAddress, ip);
	}
	return ok;
}

JNIEXPORT jboolean SERVER(jniStartUsbReader)(JNIEnv *env, jobject thiz, jlong addr, jint vendorId, jint fd,
		jint baudRate, jint endpoint) {
	server_t *srv = server_of(addr);
	jboolean ok = JNI_FALSE;
	int copy;

	(void) env;
	(void) thiz;
	(void) vendorId;
	(void) baudRate;
	(void) endpoint;
	if (!srv || fd < 0) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&srv->rd_lock);
	reader_stop_locked(srv);
	if ((copy = fcntl(fd, F_DUPFD_CLOEXEC, 0)) >= 0) {
		ok = reader_begin(srv, SRC_USB, NULL, copy, fd_thread);
	}
	pthread_mutex_unlock(&srv->rd_lock);
	return ok;
}

/* Bluetooth, BLE and the on-board GPS: Java feeds the data. */
static jboolean start_fed(jlong addr, int kind) {
	server_t *srv = server_of(addr);
	jboolean ok;

	if (!srv) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&srv->rd_lock);
	reader_stop_locked(srv);
	ok = reader_begin(srv, kind, NULL, -1, NULL);
	pthread_mutex_unlock(&srv->rd_lock);
	return ok;
}

JNIEXPORT jboolean SERVER(jniStartBtClassicReader)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return start_fed(addr, SRC_BTCLASSIC);
}

JNIEXPORT jboolean SERVER(jniStartBtLowEnergyReader)(JNIEnv *env, jobject thiz, jlong addr, jstring vendor) {
	(void) env;
	(void) thiz;
	(void) vendor;	/* the vendors' binary protocols are not decoded here */
	return start_fed(addr, SRC_BTLE);
}

JNIEXPORT jboolean SERVER(jniStartOnBoardGpsReader)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) env;
	(void) thiz;
	return start_fed(addr, SRC_ONBOARD);
}

static int fed(const server_t *srv) {
	return srv->rd_kind == SRC_BTCLASSIC || srv->rd_kind == SRC_BTLE || srv->rd_kind == SRC_ONBOARD;
}

JNIEXPORT jboolean SERVER(jniFeedExternalRawBytes)(JNIEnv *env, jobject thiz, jlong addr, jbyteArray data, jint len) {
	server_t *srv = server_of(addr);
	jboolean ok = JNI_FALSE;
	jbyte *bytes;

	(void) thiz;
	if (!srv || !data || len <= 0 || len > (*env)->GetArrayLength(env, data) || !(bytes = malloc(len))) {
		return JNI_FALSE;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, bytes);
	pthread_mutex_lock(&srv->lock);
	if (fed(srv)) {
		server_input(srv, (unsigned char *) bytes, len);
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&srv->lock);
	free(bytes);
	return ok;
}

JNIEXPORT jboolean SERVER(jniFeedExternalNmeaData)(JNIEnv *env, jobject thiz, jlong addr, jstring data) {
	server_t *srv = server_of(addr);
	jboolean ok = JNI_FALSE;
	const char *text;
	size_t len;

	(void) thiz;
	if (!srv || !data) {
		return JNI_FALSE;
	}
	text = (*env)->GetStringUTFChars(env, data, NULL);
	len = strlen(text);
	pthread_mutex_lock(&srv->lock);
	if (fed(srv)) {
		server_input(srv, (const unsigned char *) text, (int) len);
		if (len && text[len - 1] != '\n') {
			server_input(srv, (const unsigned char *) "\r\n", 2);
		}
		ok = JNI_TRUE;
	}
	pthread_mutex_unlock(&srv->lock);
	(*env)->ReleaseStringUTFChars(env, data, text);
	return ok;
}

JNIEXPORT void SERVER(jniPauseReader)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		srv->paused = 1;
		pthread_mutex_unlock(&srv->lock);
	}
}

JNIEXPORT void SERVER(jniResumeReader)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->lock);
		srv->paused = 0;
		srv->last_rx_ms = now_ms();
		pthread_cond_broadcast(&srv->cond);
		pthread_mutex_unlock(&srv->lock);
	}
}

JNIEXPORT void SERVER(jniStopReader)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);

	(void) env;
	(void) thiz;
	if (srv) {
		pthread_mutex_lock(&srv->rd_lock);
		reader_stop_locked(srv);
		pthread_mutex_unlock(&srv->rd_lock);
	}
}

JNIEXPORT jint SERVER(jniGetInputSource)(JNIEnv *env, jobject thiz, jlong addr) {
	server_t *srv = server_of(addr);
	int source;

	(void) env;
	(void) thiz;
	if (!srv) {
		return SRC_OFFLINE;
	}
	pthread_mutex_lock(&srv->lock);
	source = srv->source;
	pthread_mutex_unlock(&srv->lock);
	return source;
}

int server_write_device(server_t *srv, const void *data, int len) {
	int n = -1;

	pthread_mutex_lock(&srv->lock);
	if (srv->rd_fd >= 0 && (srv->rd_kind == SRC_TCPIP || srv->rd_kind == SRC_USB)) {
		n = srv->rd_kind == SRC_TCPIP ? (int) send(srv->rd_fd, data, len, MSG_NOSIGNAL)
				: (int) write(srv->rd_fd, data, len);
		if (n > 0) {
			srv->tx_bytes += n;
		}
	}
	pthread_mutex_unlock(&srv->lock);
	return n;
}

JNIEXPORT jboolean SERVER(jniSendTextCommand)(JNIEnv *env, jobject thiz, jlong addr, jstring command, jboolean flush) {
	server_t *srv = server_of(addr);
	char line[NMEA_MAX + 3];
	const char *text;
	int source, ok = 0;

	(void) thiz;
	(void) flush;	/* every command is written at once */
	if (!srv || !command) {
		return JNI_FALSE;
	}
	text = (*env)->GetStringUTFChars(env, command, NULL);
	snprintf(line, sizeof line - 2, "%s", text);
	(*env)->ReleaseStringUTFChars(env, command, text);
	line[strcspn(line, "\r\n")] = 0;
	pthread_mutex_lock(&srv->lock);
	source = srv->source;
	pthread_mutex_unlock(&srv->lock);
	strcat(line, "\r\n");
	if (source == SRC_TCPIP || source == SRC_USB) {
		ok = server_write_device(srv, line, (int) strlen(line)) > 0;
	} else if (source == SRC_BTCLASSIC || source == SRC_BTLE) {
		/* Java writes to the Bluetooth link */
		server_emit_forward(srv, source, line, (int) strlen(line));
		ok = 1;
	}
	if (ok) {
		line[strcspn(line, "\r\n")] = 0;
		server_emit_raw(srv, source, line, 1);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean SERVER(jniDetectBoardOnConnect)(JNIEnv *env, jobject thiz, jlong addr, jstring boardType) {
	server_t *srv = server_of(addr);
	const char *text;

	(void) thiz;
	if (!srv) {
		return JNI_FALSE;
	}
	text = boardType ? (*env)->GetStringUTFChars(env, boardType, NULL) : NULL;
	pthread_mutex_lock(&srv->lock);
	snprintf(srv->board_type, sizeof srv->board_type, "%s", text ? text : "");
	pthread_mutex_unlock(&srv->lock);
	if (text) {
		(*env)->ReleaseStringUTFChars(env, boardType, text);
	}
	return JNI_TRUE;
}
