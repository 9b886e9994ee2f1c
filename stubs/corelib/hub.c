/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the hub between IpcNMEAServer and IpcNMEAClient over TCP. A started server listens on
 * 127.0.0.1:port; each connection it accepts holds its client's subscriptions (a mask per
 * IpcEnums.Group, sent by the client and acknowledged) and gets the events it subscribed to, in the
 * order they were made, framed in this part's own way. A client (the app's own one too) connects to
 * host:port; its reader thread queues the events received, and one more thread turns them into Java
 * objects and calls the client's on... methods in order. Only these threads call Java; they hold no
 * lock while doing so.
 */
#include "server.h"
#include "ntrip.h"

#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ---- Java classes and methods, resolved on a Java thread (IpcNMEAClient.jniCreate) ---- */

#define PKG "de/eltarix/lib/core/nmea/"
#define LSTR "Ljava/lang/String;"

static struct {
	int ready;
	jclass nmea, gga, rmc, gsa, gsv, gst, hdt, zda, ptl, ppm, qsz, rbx, wgs, dbl;
	jobject sysname[8];
	jmethodID ctor[NM_RBX + 1], wgs_ctor, wgs_set, wgs_alt;
	jmethodID data, valid, cksum, error, source;
	jmethodID gga_time, gga_loc, gga_qual, gga_sats, gga_hdop, gga_geoid, gga_age, gga_ref;
	jmethodID rmc_time, rmc_date, rmc_loc, rmc_speed, rmc_course, rmc_var, rmc_status, rmc_faa, rmc_ind;
	jmethodID gsa_sel, gsa_fix, gsa_sys, gsa_pdop, gsa_hdop, gsa_vdop, gsa_used;
	jmethodID gsv_count, gsv_nr, gsv_view, gsv_used, gsv_add;
	jmethodID gst_time, gst_rms, gst_major, gst_minor, gst_dir, gst_lat, gst_lon, gst_alt;
	jmethodID hdt_heading, zda_time, zda_date, zda_zh, zda_zm;
	jmethodID ptl_coord, ptl_fix, ptl_shift, ptl_gga;
	jmethodID ppm_date, ppm_time, ppm_ver, ppm_hash, ppm_input, ppm_cpu, ppm_temp, ppm_bat, ppm_tilt,
		ppm_fwimu, ppm_fwbt, ppm_hwublox, ppm_fwublox, ppm_hw10xx, ppm_fw10xx, ppm_power;
	jmethodID qsz_g, qsz_bat, rbx_g, rbx_rot, rbx_bat, rbx_pdop;
	/* up-calls on IpcNMEAClient */
	jmethodID on_opened, on_closed, on_baud, on_missing, on_strmissing, on_raw, on_ntrip_opened,
		on_ntrip_closed, on_ntrip_failed, on_refsys, on_msgs, on_rtcm, on_forward, on_gsv_cycle;
	jmethodID on_nmea[NM_RBX + 1];
} jc;

static pthread_mutex_t jc_lock = PTHREAD_MUTEX_INITIALIZER;

/* Clears a pending exception, logging it; nonzero if there was one. */
static int exc(JNIEnv *env, const char *what) {
	if (!(*env)->ExceptionCheck(env)) {
		return 0;
	}
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	core_log(LOG_ERROR, "hub", "exception in %s", what);
	return 1;
}

static jclass cls(JNIEnv *env, const char *name) {
	jclass local = (*env)->FindClass(env, name);
	jclass global;

	if (exc(env, name) || !local) {
		return NULL;
	}
	global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

static int missing_ids;

static jmethodID mid(JNIEnv *env, jclass c, const char *name, const char *sig) {
	jmethodID m = c ? (*env)->GetMethodID(env, c, name, sig) : NULL;

	if (exc(env, name) || !m) {
		core_log(LOG_ERROR, "hub", "method %s%s not found", name, sig);
		missing_ids++;
		return NULL;
	}
	return m;
}

static void jcache_init(JNIEnv *env, jclass client) {
	static const char *sys[8] = { "Unknown", "Gps", "Glonass", "Sbas", "Galileo", "Beidou", "Qzss", "Irnss" };
	int i;

	pthread_mutex_lock(&jc_lock);
	if (jc.ready) {
		pthread_mutex_unlock(&jc_lock);
		return;
	}
	missing_ids = 0;
	jc.nmea = cls(env, PKG "NMEAString");
	jc.gga = cls(env, PKG "GGAString");
	jc.rmc = cls(env, PKG "RMCString");
	jc.gsa = cls(env, PKG "GSAString");
	jc.gsv = cls(env, PKG "GSVString");
	jc.gst = cls(env, PKG "GSTString");
	jc.hdt = cls(env, PKG "HDTString");
	jc.zda = cls(env, PKG "ZDAString");
	jc.ptl = cls(env, PKG "PTLString");
	jc.ppm = cls(env, PKG "PPMString");
	jc.qsz = cls(env, PKG "QSZString");
	jc.rbx = cls(env, PKG "RBXString");
	jc.wgs = cls(env, "de/eltarix/lib/core/coord/CoordWGS84");
	jc.dbl = cls(env, "java/lang/Double");
	for (i = 0; i < 8; i++) {
		jstring s = (*env)->NewStringUTF(env, sys[i]);
		jc.sysname[i] = (*env)->NewGlobalRef(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	jc.ctor[NM_BASE] = mid(env, jc.nmea, "<init>", "()V");
	jc.ctor[NM_GGA] = mid(env, jc.gga, "<init>", "()V");
	jc.ctor[NM_RMC] = mid(env, jc.rmc, "<init>", "()V");
	jc.ctor[NM_GSA] = mid(env, jc.gsa, "<init>", "()V");
	jc.ctor[NM_GSV] = jc.ctor[NM_GSV_CYCLE] = mid(env, jc.gsv, "<init>", "()V");
	jc.ctor[NM_GST] = mid(env, jc.gst, "<init>", "()V");
	jc.ctor[NM_HDT] = mid(env, jc.hdt, "<init>", "()V");
	jc.ctor[NM_ZDA] = mid(env, jc.zda, "<init>", "()V");
	jc.ctor[NM_PTL] = mid(env, jc.ptl, "<init>", "()V");
	jc.ctor[NM_PPM] = mid(env, jc.ppm, "<init>", "()V");
	jc.ctor[NM_QSZ] = mid(env, jc.qsz, "<init>", "()V");
	jc.ctor[NM_RBX] = mid(env, jc.rbx, "<init>", "()V");
	jc.wgs_ctor = mid(env, jc.wgs, "<init>", "()V");
	jc.wgs_set = mid(env, jc.wgs, "set", "(DDDI)V");
	jc.wgs_alt = mid(env, jc.wgs, "setAltitude", "(Ljava/lang/Double;)V");

	jc.data = mid(env, jc.nmea, "setNmeaData", "(" LSTR ")V");
	jc.valid = mid(env, jc.nmea, "setValid", "(Z)V");
	jc.cksum = mid(env, jc.nmea, "setCheckSum", "(S)V");
	jc.error = mid(env, jc.nmea, "setErrorCode", "(I)V");
	jc.source = mid(env, jc.nmea, "jniSetNmeaSource", "(I)V");

	jc.gga_time = mid(env, jc.gga, "jniSetUtcTime", "(IZ)V");
	jc.gga_loc = mid(env, jc.gga, "jniSetLocation", "(Lde/eltarix/lib/core/coord/CoordWGS84;)V");
	jc.gga_qual = mid(env, jc.gga, "jniSetGpsQuality", "(" LSTR ")V");
	jc.gga_sats = mid(env, jc.gga, "jniSetUsedSats", "(SZ)V");
	jc.gga_hdop = mid(env, jc.gga, "jniSetHdop", "(FZ)V");
	jc.gga_geoid = mid(env, jc.gga, "jniSetGeoidAlt", "(FZ)V");
	jc.gga_age = mid(env, jc.gga, "jniSetDGPSAge", "(FZ)V");
	jc.gga_ref = mid(env, jc.gga, "jniSetDGPSRef", "(SZ)V");

	jc.rmc_time = mid(env, jc.rmc, "jniSetUtcTime", "(IZ)V");
	jc.rmc_date = mid(env, jc.rmc, "jniSetUtcDate", "(IZ)V");
	jc.rmc_loc = mid(env, jc.rmc, "jniSetLocation", "(Lde/eltarix/lib/core/coord/CoordWGS84;)V");
	jc.rmc_speed = mid(env, jc.rmc, "jniSetSpeed", "(FZ)V");
	jc.rmc_course = mid(env, jc.rmc, "jniSetCourse", "(FZ)V");
	jc.rmc_var = mid(env, jc.rmc, "jniSetVariation", "(FZ)V");
	jc.rmc_status = mid(env, jc.rmc, "jniSetFixStatus", "(" LSTR ")V");
	jc.rmc_faa = mid(env, jc.rmc, "jniSetFaaMode", "(" LSTR ")V");
	jc.rmc_ind = mid(env, jc.rmc, "jniSetIndicator", "(" LSTR ")V");

	jc.gsa_sel = mid(env, jc.gsa, "jniSetSelection", "(" LSTR ")V");
	jc.gsa_fix = mid(env, jc.gsa, "jniSetFixMode", "(" LSTR ")V");
	jc.gsa_sys = mid(env, jc.gsa, "jniSetSatSystem", "(" LSTR ")V");
	jc.gsa_pdop = mid(env, jc.gsa, "jniSetPDOP", "(FZ)V");
	jc.gsa_hdop = mid(env, jc.gsa, "jniSetHDOP", "(FZ)V");
	jc.gsa_vdop = mid(env, jc.gsa, "jniSetVDOP", "(FZ)V");
	jc.gsa_used = mid(env, jc.gsa, "jniSetUsedSats", "([S)V");

	jc.gsv_count = mid(env, jc.gsv, "jniSetMsgCount", "(BZ)V");
	jc.gsv_nr = mid(env, jc.gsv, "jniSetMsgNr", "(BZ)V");
	jc.gsv_view = mid(env, jc.gsv, "jniSetViewSats", "(SZ)V");
	jc.gsv_used = mid(env, jc.gsv, "jniSetUsedSats", "(SZ)V");
	jc.gsv_add = mid(env, jc.gsv, "jniAddSatInfo", "(" LSTR "BBSBSBZ)V");

	jc.gst_time = mid(env, jc.gst, "jniSetUtcTime", "(IZ)V");
	jc.gst_rms = mid(env, jc.gst, "jniSetDevRms", "(FZ)V");
	jc.gst_major = mid(env, jc.gst, "jniSetDevMajor", "(FZ)V");
	jc.gst_minor = mid(env, jc.gst, "jniSetDevMinor", "(FZ)V");
	jc.gst_dir = mid(env, jc.gst, "jniSetMajorDir", "(FZ)V");
	jc.gst_lat = mid(env, jc.gst, "jniSetDevLat", "(FZ)V");
	jc.gst_lon = mid(env, jc.gst, "jniSetDevLong", "(FZ)V");
	jc.gst_alt = mid(env, jc.gst, "jniSetDevAlt", "(FZ)V");

	jc.hdt_heading = mid(env, jc.hdt, "jniSetHeading", "(FZ)V");
	jc.zda_time = mid(env, jc.zda, "jniSetUtcTime", "(IZ)V");
	jc.zda_date = mid(env, jc.zda, "jniSetUtcDate", "(IZ)V");
	jc.zda_zh = mid(env, jc.zda, "jniSetZoneHours", "(BZ)V");
	jc.zda_zm = mid(env, jc.zda, "jniSetZoneMinutes", "(BZ)V");

	jc.ptl_coord = mid(env, jc.ptl, "jniSetCoordinate", "(DDDZ)V");
	jc.ptl_fix = mid(env, jc.ptl, "jniSetFixMode", "(" LSTR ")V");
	jc.ptl_shift = mid(env, jc.ptl, "jniSetFixShift", "(IIIZ)V");
	jc.ptl_gga = mid(env, jc.ptl, "setGga", "(L" PKG "GGAString;)V");

	jc.ppm_date = mid(env, jc.ppm, "jniSetUtcDate", "(IZ)V");
	jc.ppm_time = mid(env, jc.ppm, "jniSetUtcTime", "(IZ)V");
	jc.ppm_ver = mid(env, jc.ppm, "setVersion", "(C)V");
	jc.ppm_hash = mid(env, jc.ppm, "setHashValue", "(" LSTR ")V");
	jc.ppm_input = mid(env, jc.ppm, "setInput", "(S)V");
	jc.ppm_cpu = mid(env, jc.ppm, "setCpuLoad", "(B)V");
	jc.ppm_temp = mid(env, jc.ppm, "setTemperature", "(F)V");
	jc.ppm_bat = mid(env, jc.ppm, "setBatteryCapa", "(B)V");
	jc.ppm_tilt = mid(env, jc.ppm, "jniSetTiltStatus", "(I)V");
	jc.ppm_fwimu = mid(env, jc.ppm, "setFirmwareIMU", "(" LSTR ")V");
	jc.ppm_fwbt = mid(env, jc.ppm, "setFirmwareBT", "(" LSTR ")V");
	jc.ppm_hwublox = mid(env, jc.ppm, "setHardwareUBlox", "(" LSTR ")V");
	jc.ppm_fwublox = mid(env, jc.ppm, "setFirmwareUBlox", "(" LSTR ")V");
	jc.ppm_hw10xx = mid(env, jc.ppm, "setHardware10xx", "(C)V");
	jc.ppm_fw10xx = mid(env, jc.ppm, "setFirmware10xx", "(" LSTR ")V");
	jc.ppm_power = mid(env, jc.ppm, "jniSetPowerSupply", "(C)V");

	jc.qsz_g = mid(env, jc.qsz, "jniSetGSensor", "(DDDZ)V");
	jc.qsz_bat = mid(env, jc.qsz, "jniSetBattery", "(IZ)V");
	jc.rbx_g = mid(env, jc.rbx, "jniSetGForce", "(DDD)V");
	jc.rbx_rot = mid(env, jc.rbx, "jniSetRotRate", "(DDD)V");
	jc.rbx_bat = mid(env, jc.rbx, "jniSetBattery", "(IZ)V");
	jc.rbx_pdop = mid(env, jc.rbx, "jniSetPDOP", "(FZ)V");

	jc.on_opened = mid(env, client, "onNMEAStatusOpened", "(I)V");
	jc.on_closed = mid(env, client, "onNMEAStatusClosed", "(I)V");
	jc.on_baud = mid(env, client, "onRawDataBaudrates", "(II)V");
	jc.on_missing = mid(env, client, "onRawDataMissing", "(I)V");
	jc.on_strmissing = mid(env, client, "onNMEAStringsMissing", "(II)V");
	jc.on_raw = mid(env, client, "onRawLineReceived", "(I" LSTR "Z)V");
	jc.on_ntrip_opened = mid(env, client, "onRTCMInputOpened", "()V");
	jc.on_ntrip_closed = mid(env, client, "onRTCMInputClosed", "()V");
	jc.on_ntrip_failed = mid(env, client, "onRTCMInputFailed", "(" LSTR ")V");
	jc.on_refsys = mid(env, client, "onRTCMRefSystemChanged", "()V");
	jc.on_msgs = mid(env, client, "onRTCMDataMsgsParsed", "([SB)V");
	jc.on_rtcm = mid(env, client, "onRTCMRawDataReceived", "([B)V");
	jc.on_forward = mid(env, client, "onDevCmdForwardData", "(I[B)V");
	jc.on_gsv_cycle = mid(env, client, "onGSVComplete", "(L" PKG "GSVString;)V");
	jc.on_nmea[NM_BASE] = mid(env, client, "onNMEAReceived", "(L" PKG "NMEAString;)V");
	jc.on_nmea[NM_GGA] = mid(env, client, "onNMEAReceived", "(L" PKG "GGAString;)V");
	jc.on_nmea[NM_RMC] = mid(env, client, "onNMEAReceived", "(L" PKG "RMCString;)V");
	jc.on_nmea[NM_GSA] = mid(env, client, "onNMEAReceived", "(L" PKG "GSAString;)V");
	jc.on_nmea[NM_GSV] = mid(env, client, "onNMEAReceived", "(L" PKG "GSVString;)V");
	jc.on_nmea[NM_GSV_CYCLE] = jc.on_gsv_cycle;
	jc.on_nmea[NM_GST] = mid(env, client, "onNMEAReceived", "(L" PKG "GSTString;)V");
	jc.on_nmea[NM_HDT] = mid(env, client, "onNMEAReceived", "(L" PKG "HDTString;)V");
	jc.on_nmea[NM_ZDA] = mid(env, client, "onNMEAReceived", "(L" PKG "ZDAString;)V");
	jc.on_nmea[NM_PTL] = mid(env, client, "onNMEAReceived", "(L" PKG "PTLString;)V");
	jc.on_nmea[NM_PPM] = mid(env, client, "onNMEAReceived", "(L" PKG "PPMString;)V");
	jc.on_nmea[NM_QSZ] = mid(env, client, "onNMEAReceived", "(L" PKG "QSZString;)V");
	jc.on_nmea[NM_RBX] = mid(env, client, "onNMEAReceived", "(L" PKG "RBXString;)V");
	/* Any id not found stays NULL and its calls are skipped; the rest keeps working. */
	jc.ready = 1;
	pthread_mutex_unlock(&jc_lock);
	if (missing_ids) {
		core_log(LOG_ERROR, "jcache_init", "%d Java methods not found", missing_ids);
	}
}

/* Calls a void Java method; skips a missing id; clears and logs an exception. */
static void jcall(JNIEnv *env, jobject obj, jmethodID m, ...) {
	va_list ap;

	if (!obj || !m) {
		return;
	}
	va_start(ap, m);
	(*env)->CallVoidMethodV(env, obj, m, ap);
	va_end(ap);
	exc(env, "call");
}

static void jcall_str(JNIEnv *env, jobject obj, jmethodID m, const char *text) {
	jstring s = (*env)->NewStringUTF(env, text);

	if (!exc(env, "string")) {
		jcall(env, obj, m, s);
		(*env)->DeleteLocalRef(env, s);
	}
}

static jobject jnew(JNIEnv *env, jclass c, jmethodID ctor) {
	jobject obj;

	if (!c || !ctor) {
		return NULL;
	}
	obj = (*env)->NewObject(env, c, ctor);
	return exc(env, "new") ? NULL : obj;
}

/* ---- Sentence objects ---- */

static jobject build_wgs(JNIEnv *env, double lat, double lon, int has_alt, double alt) {
	jobject w = jnew(env, jc.wgs, jc.wgs_ctor);

	jcall(env, w, jc.wgs_set, lat, lon, has_alt ? alt : 0.0, 0);
	if (!has_alt) {
		jcall(env, w, jc.wgs_alt, (jobject) NULL);
	}
	return w;
}

static void set_location(JNIEnv *env, jobject obj, jmethodID m, int has, double lat, double lon, int has_alt, double alt) {
	jobject w = has ? build_wgs(env, lat, lon, has_alt, alt) : NULL;

	jcall(env, obj, m, w);
	if (w) {
		(*env)->DeleteLocalRef(env, w);
	}
}

static jobject build_gga(JNIEnv *env, const nmea_gga *g, const char *line, int cksum) {
	static const char *quality[10] = { "NoFix", "GpsFix", "DGpsFix", "PpsFix", "RtkFixed", "RtkFloat",
		"Estimated", "Manualmode", "Simulation", "Waas" };
	jobject o = jnew(env, jc.gga, jc.ctor[NM_GGA]);
	unsigned h = g->has;

	if (!o) {
		return NULL;
	}
	jcall_str(env, o, jc.data, line);
	jcall(env, o, jc.valid, JNI_TRUE);
	jcall(env, o, jc.cksum, (jshort) cksum);
	jcall(env, o, jc.error, 0);
	jcall(env, o, jc.source, 1);
	jcall(env, o, jc.gga_time, g->time, (jboolean) !!(h & HAS(GGA_TIME)));
	/* No fix (quality 0) or no position: no location. */
	set_location(env, o, jc.gga_loc, (h & HAS(GGA_POS)) && g->quality > 0, g->lat, g->lon,
			!!(h & HAS(GGA_ALT)), g->alt);
	if ((h & HAS(GGA_QUAL)) && g->quality >= 0 && g->quality <= 9) {
		jcall_str(env, o, jc.gga_qual, quality[g->quality]);
	}
	jcall(env, o, jc.gga_sats, (jshort) g->sats, (jboolean) !!(h & HAS(GGA_SATS)));
	jcall(env, o, jc.gga_hdop, (jdouble) g->hdop, (jboolean) !!(h & HAS(GGA_HDOP)));
	jcall(env, o, jc.gga_geoid, (jdouble) g->geoid, (jboolean) !!(h & HAS(GGA_GEOID)));
	jcall(env, o, jc.gga_age, (jdouble) g->age, (jboolean) !!(h & HAS(GGA_AGE)));
	jcall(env, o, jc.gga_ref, (jshort) g->station, (jboolean) !!(h & HAS(GGA_REF)));
	return o;
}

static const char *rmc_faa(char c) {
	switch (c) {
	case 0: return NULL;
	case 'A': return "Autonomous";
	case 'E': return "Estimated";
	case 'M': return "Manual";
	case 'S': return "Simulated";
	case 'N': return "Invalid";
	default: return "Differential";	/* D and the RTK letters F, R, P */
	}
}

static const char *rmc_indicator(char c) {
	switch (c) {
	case 'S': return "Safe";
	case 'C': return "Caution";
	case 'U': return "Unsafe";
	case 'V': return "Invalid";
	default: return NULL;
	}
}

static void build_rmc(JNIEnv *env, jobject o, const nmea_rmc *r) {
	unsigned h = r->has;
	const char *s;

	jcall(env, o, jc.rmc_time, r->time, (jboolean) !!(h & HAS(RMC_TIME)));
	jcall(env, o, jc.rmc_date, r->date, (jboolean) !!(h & HAS(RMC_DATE)));
	set_location(env, o, jc.rmc_loc, (h & HAS(RMC_POS)) && r->status == 'A', r->lat, r->lon, 0, 0.0);
	jcall(env, o, jc.rmc_speed, (jdouble) r->speed, (jboolean) !!(h & HAS(RMC_SPEED)));
	jcall(env, o, jc.rmc_course, (jdouble) r->course, (jboolean) !!(h & HAS(RMC_COURSE)));
	jcall(env, o, jc.rmc_var, (jdouble) r->variation, (jboolean) !!(h & HAS(RMC_VAR)));
	if (r->status == 'A' || r->status == 'V') {
		jcall_str(env, o, jc.rmc_status, r->status == 'A' ? "Valid" : "Warning");
	}
	if ((s = rmc_faa(r->mode)) != NULL) {
		jcall_str(env, o, jc.rmc_faa, s);
	}
	if ((s = rmc_indicator(r->navstatus)) != NULL) {
		jcall_str(env, o, jc.rmc_ind, s);
	}
}

static void build_gsa(JNIEnv *env, jobject o, const nmea_gsa *g) {
	static const char *fix[4] = { NULL, "NoFix", "Mode2D", "Mode3D" };
	jshortArray used = (*env)->NewShortArray(env, g->nused);

	if (g->selection == 'A' || g->selection == 'M') {
		jcall_str(env, o, jc.gsa_sel, g->selection == 'A' ? "Automatic" : "Manual");
	}
	if (g->fix >= 1 && g->fix <= 3) {
		jcall_str(env, o, jc.gsa_fix, fix[g->fix]);
	}
	jcall(env, o, jc.gsa_sys, jc.sysname[g->sys & 7]);
	jcall(env, o, jc.gsa_pdop, (jdouble) g->pdop, (jboolean) !!(g->has & HAS(GSA_PDOP)));
	jcall(env, o, jc.gsa_hdop, (jdouble) g->hdop, (jboolean) !!(g->has & HAS(GSA_HDOP)));
	jcall(env, o, jc.gsa_vdop, (jdouble) g->vdop, (jboolean) !!(g->has & HAS(GSA_VDOP)));
	if (used) {
		(*env)->SetShortArrayRegion(env, used, 0, g->nused, g->used);
		jcall(env, o, jc.gsa_used, used);
		(*env)->DeleteLocalRef(env, used);
	}
}

static void build_gsv(JNIEnv *env, jobject o, const nmea_gsv *g) {
	int i;

	jcall(env, o, jc.gsv_count, (jbyte) g->msg_count, (jboolean) !!(g->has & HAS(GSV_COUNT)));
	jcall(env, o, jc.gsv_nr, (jbyte) g->msg_nr, (jboolean) !!(g->has & HAS(GSV_NR)));
	jcall(env, o, jc.gsv_view, (jshort) g->in_view, (jboolean) !!(g->has & HAS(GSV_VIEW)));
	jcall(env, o, jc.gsv_used, (jshort) g->used, (jboolean) !!(g->has & HAS(GSV_USED)));
	for (i = 0; i < g->nsats; i++) {
		const nmea_sat *s = &g->sats[i];
		jcall(env, o, jc.gsv_add, jc.sysname[s->sys & 7], (jbyte) s->talker[0], (jbyte) s->talker[1],
				(jshort) s->prn, (jbyte) s->elevation, (jshort) s->azimuth, (jbyte) s->snr,
				(jboolean) s->in_use);
	}
}

static void build_ppm(JNIEnv *env, jobject o, const nmea_ppm *p) {
	jcall(env, o, jc.ppm_date, p->date, (jboolean) !!(p->has & HAS(PPM_DATE)));
	jcall(env, o, jc.ppm_time, p->time, (jboolean) !!(p->has & HAS(PPM_TIME)));
	jcall(env, o, jc.ppm_ver, (jchar) p->version);
	jcall_str(env, o, jc.ppm_hash, p->hash);
	jcall(env, o, jc.ppm_input, (jshort) p->input);
	jcall(env, o, jc.ppm_cpu, (jbyte) p->cpu);
	jcall(env, o, jc.ppm_temp, (jdouble) p->temperature);
	jcall(env, o, jc.ppm_bat, (jbyte) p->battery);
	jcall(env, o, jc.ppm_tilt, p->tilt);
	jcall_str(env, o, jc.ppm_fwimu, p->fw_imu);
	jcall_str(env, o, jc.ppm_fwbt, p->fw_bt);
	jcall_str(env, o, jc.ppm_hwublox, p->hw_ublox);
	jcall_str(env, o, jc.ppm_fwublox, p->fw_ublox);
	jcall(env, o, jc.ppm_hw10xx, (jchar) p->hw10xx);
	jcall_str(env, o, jc.ppm_fw10xx, p->fw_10xx);
	jcall(env, o, jc.ppm_power, (jchar) p->power);
}

static void build_ptl(JNIEnv *env, jobject o, const nmea_ptl *p) {
	static const char *fix[5] = { "Off", "XYZ", "XY", "Z", "System" };

	/* The coordinate takes the error code the string holds when it is set. */
	jcall(env, o, jc.error, p->error);
	jcall(env, o, jc.ptl_coord, p->easting, p->northing, p->height, (jboolean) p->has_coord);
	if (p->fix_mode >= 0 && p->fix_mode <= 4) {
		jcall_str(env, o, jc.ptl_fix, fix[p->fix_mode]);
	}
	jcall(env, o, jc.ptl_shift, p->shift[0], p->shift[1], p->shift[2], (jboolean) p->has_shift);
	if (p->has_gga) {
		jobject gga = build_gga(env, &p->gga, p->gga_line, 0);
		jcall(env, o, jc.ptl_gga, gga);
		if (gga) {
			(*env)->DeleteLocalRef(env, gga);
		}
	}
}

/* A new object of the sentence's class, filled through its setters; NULL if it can't be made. */
static jobject nmea_to_java(JNIEnv *env, const nmea_msg *m) {
	jclass classes[NM_RBX + 1] = { NULL, jc.nmea, jc.gga, jc.rmc, jc.gsa, jc.gsv, jc.gsv, jc.gst, jc.hdt,
		jc.zda, jc.ptl, jc.ppm, jc.qsz, jc.rbx };
	jobject o;

	if (m->type == NM_GGA) {
		return build_gga(env, &m->u.gga, m->line, m->checksum);
	}
	if (m->type < NM_BASE || m->type > NM_RBX || !(o = jnew(env, classes[m->type], jc.ctor[m->type]))) {
		return NULL;
	}
	jcall_str(env, o, jc.data, m->line);
	jcall(env, o, jc.valid, (jboolean) m->valid);
	jcall(env, o, jc.cksum, (jshort) m->checksum);
	jcall(env, o, jc.error, m->error);
	jcall(env, o, jc.source, 1);
	switch (m->type) {
	case NM_RMC:
		build_rmc(env, o, &m->u.rmc);
		break;
	case NM_GSA:
		build_gsa(env, o, &m->u.gsa);
		break;
	case NM_GSV:
	case NM_GSV_CYCLE:
		build_gsv(env, o, &m->u.gsv);
		break;
	case NM_GST: {
		const nmea_gst *g = &m->u.gst;
		jcall(env, o, jc.gst_time, g->time, (jboolean) !!(g->has & HAS(GST_TIME)));
		jcall(env, o, jc.gst_rms, (jdouble) g->rms, (jboolean) !!(g->has & HAS(GST_RMS)));
		jcall(env, o, jc.gst_major, (jdouble) g->major, (jboolean) !!(g->has & HAS(GST_MAJOR)));
		jcall(env, o, jc.gst_minor, (jdouble) g->minor, (jboolean) !!(g->has & HAS(GST_MINOR)));
		jcall(env, o, jc.gst_dir, (jdouble) g->dir, (jboolean) !!(g->has & HAS(GST_DIR)));
		jcall(env, o, jc.gst_lat, (jdouble) g->lat, (jboolean) !!(g->has & HAS(GST_LAT)));
		jcall(env, o, jc.gst_lon, (jdouble) g->lon, (jboolean) !!(g->has & HAS(GST_LON)));
		jcall(env, o, jc.gst_alt, (jdouble) g->alt, (jboolean) !!(g->has & HAS(GST_ALT)));
		break;
	}
	case NM_HDT:
		jcall(env, o, jc.hdt_heading, (jdouble) m->u.hdt.heading, (jboolean) !!(m->u.hdt.has & HAS(HDT_HEADING)));
		break;
	case NM_ZDA: {
		const nmea_zda *z = &m->u.zda;
		jcall(env, o, jc.zda_time, z->time, (jboolean) !!(z->has & HAS(ZDA_TIME)));
		jcall(env, o, jc.zda_date, z->date, (jboolean) !!(z->has & HAS(ZDA_DATE)));
		jcall(env, o, jc.zda_zh, (jbyte) z->zone_h, (jboolean) !!(z->has & HAS(ZDA_ZONEH)));
		jcall(env, o, jc.zda_zm, (jbyte) z->zone_m, (jboolean) !!(z->has & HAS(ZDA_ZONEM)));
		break;
	}
	case NM_PTL:
		build_ptl(env, o, &m->u.ptl);
		break;
	case NM_PPM:
		build_ppm(env, o, &m->u.ppm);
		break;
	case NM_QSZ: {
		const nmea_qsz *q = &m->u.qsz;
		jcall(env, o, jc.qsz_g, q->g[0], q->g[1], q->g[2], (jboolean) q->has_gsensor);
		jcall(env, o, jc.qsz_bat, q->battery, (jboolean) q->has_battery);
		break;
	}
	case NM_RBX: {
		const nmea_rbx *r = &m->u.rbx;
		jcall(env, o, jc.rbx_g, r->g[0], r->g[1], r->g[2]);
		jcall(env, o, jc.rbx_rot, r->rot[0], r->rot[1], r->rot[2]);
		jcall(env, o, jc.rbx_bat, r->battery, (jboolean) r->charging);
		jcall(env, o, jc.rbx_pdop, (jdouble) r->pdop, (jboolean) r->has_pdop);
		break;
	}
	}
	return o;
}

/* ---- Events ---- */

enum { EV_OPENED, EV_CLOSED, EV_STATUS, EV_DATA_MISSING, EV_BAUD, EV_NMEA_MISSING, EV_RAW, EV_NMEA,
	EV_RTCM_DATA, EV_RTCM_MSGS, EV_FORWARD, EV_ACK };

typedef struct event {
	struct event *next;
	int kind;
	unsigned bit;
	int a, b;
	char *text;
	void *data;
	int len;
	nmea_msg *msg;
} event;

/* An event on the socket: this header, then the text (text_len bytes, -1 for none), the data (len
 * bytes) and the sentence (an nmea_msg, when has_msg), as both ends (the same build) hold them. A
 * client sends a group and its mask as two int32_t; the server answers with EV_ACK. */
typedef struct {
	int32_t kind, bit, a, b, text_len, len, has_msg;
} frame;

typedef struct client {
	pthread_mutex_t lock;
	pthread_cond_t cond;		/* events queued, acknowledgements, stop */
	event *head, *tail;
	uint32_t mask[GRP_COUNT];
	int fd;				/* connection to the server, -1 when none */
	pthread_t reader;		/* reads fd while it is open */
	unsigned sent, acked;		/* masks sent and acknowledged */
	int closed;			/* the reader ended */
	int stop, self_stopped;
	int has_thread;
	pthread_t thread;
	jobject jthis;			/* global ref while started */
	int refs;			/* owner + running thread */
} client_t;

/* A client's connection as the server holds it; its thread reads the masks and frees it at the end. */
typedef struct peer {
	struct peer *next;		/* in the list of open connections */
	server_t *srv;
	int fd;
	uint32_t mask[GRP_COUNT];
} peer_t;

static pthread_mutex_t hub_lock = PTHREAD_MUTEX_INITIALIZER;	/* peers, servers, srv->port */
static peer_t *peers;
#define MAX_SERVERS 32
static server_t *servers[MAX_SERVERS];
#define SEND_TIMEOUT_MS 2000
#define CONNECT_TIMEOUT_MS 3000

static void event_free(event *e) {
	free(e->text);
	free(e->data);
	free(e->msg);
	free(e);
}

static void client_unref(client_t *c) {
	int left;

	pthread_mutex_lock(&c->lock);
	left = --c->refs;
	pthread_mutex_unlock(&c->lock);
	if (left == 0) {
		while (c->head) {
			event *e = c->head;
			c->head = e->next;
			event_free(e);
		}
		pthread_mutex_destroy(&c->lock);
		pthread_cond_destroy(&c->cond);
		free(c);
	}
}

/* Whether a client takes an event of this group and bit. Called with hub_lock held. */
static int wants(const peer_t *p, int group, unsigned bit) {
	uint32_t m = p->mask[group];

	if (group == GRP_RAWDATA) {
		return (m & bit) || (m & RAW_FORMATTED);
	}
	if (group == GRP_COMMAND) {
		return m != 0;
	}
	return (m & bit) != 0;
}

/* The event framed for the socket (frame above); NULL when out of memory. */
static char *frame_of(const event *t, size_t *size) {
	frame f = { t->kind, (int32_t) t->bit, t->a, t->b, t->text ? (int32_t) strlen(t->text) : -1,
		t->len > 0 ? t->len : 0, t->msg != NULL };
	char *buf, *p;

	*size = sizeof f + (f.text_len > 0 ? f.text_len : 0) + f.len + (t->msg ? sizeof *t->msg : 0);
	if (!(p = buf = malloc(*size))) {
		return NULL;
	}
	memcpy(p, &f, sizeof f);
	p += sizeof f;
	if (f.text_len > 0) {
		memcpy(p, t->text, f.text_len);
		p += f.text_len;
	}
	if (f.len) {
		memcpy(p, t->data, f.len);
		p += f.len;
	}
	if (t->msg) {
		memcpy(p, t->msg, sizeof *t->msg);
	}
	return buf;
}

/* Closes a connection from this side; its thread ends and frees it. hub_lock held. */
static void peer_drop(peer_t **link) {
	peer_t *p = *link;

	shutdown(p->fd, SHUT_RDWR);
	*link = p->next;
}

/* Sends the event to every client of the server that subscribed to it. A client that takes more
 * than SEND_TIMEOUT_MS is dropped. */
static void emit(server_t *srv, int group, unsigned bit, const event *t) {
	peer_t **link = &peers, *p;
	char *buf = NULL;
	size_t size = 0;

	pthread_mutex_lock(&hub_lock);
	while ((p = *link) != NULL) {
		if (p->srv != srv || !wants(p, group, bit)) {
			link = &p->next;
			continue;
		}
		if (!buf && !(buf = frame_of(t, &size))) {
			break;
		}
		if (net_send_all(p->fd, buf, size)) {
			link = &p->next;
		} else {
			core_log(LOG_ERROR, "hub", "client dropped");
			peer_drop(link);
		}
	}
	pthread_mutex_unlock(&hub_lock);
	free(buf);
}

void server_set_source(server_t *srv, int source) {
	event t = { 0 };
	int old = srv->source;

	if (old == source) {
		return;
	}
	srv->source = source;
	if (old != SRC_OFFLINE) {
		t.kind = EV_CLOSED;
		t.a = old;
		emit(srv, GRP_STATUS, ST_INPUT_CLOSED, &t);
	}
	if (source != SRC_OFFLINE) {
		t.kind = EV_OPENED;
		t.a = source;
		srv->last_rx_ms = now_ms();
		srv->missing_secs = 0;
		emit(srv, GRP_STATUS, ST_INPUT_OPENED, &t);
	}
	ntrip_input_changed(srv, source);
}

void server_emit_status(server_t *srv, unsigned bit, int value, const char *text) {
	event t = { 0 };

	t.kind = bit == ST_DATA_MISSING ? EV_DATA_MISSING : EV_STATUS;
	t.bit = bit;
	t.a = value;
	t.text = (char *) text;
	emit(srv, GRP_STATUS, bit, &t);
}

/* Baud rates and missing sentence types (server.c and nmea.c). */
void server_emit_pair(server_t *srv, unsigned bit, int a, int b) {
	event t = { 0 };

	t.kind = bit == ST_DEV_BAUDRATES ? EV_BAUD : EV_NMEA_MISSING;
	t.a = a;
	t.b = b;
	emit(srv, GRP_STATUS, bit, &t);
}

void server_emit_rtcm_data(server_t *srv, const void *data, int len) {
	event t = { 0 };

	t.kind = EV_RTCM_DATA;
	t.data = (void *) data;
	t.len = len;
	emit(srv, GRP_RTCM, RTCM_RAW_DATA, &t);
}

void server_emit_rtcm_msgs(server_t *srv, const int16_t *ids, int count, int mask1021) {
	event t = { 0 };

	t.kind = EV_RTCM_MSGS;
	t.data = (void *) ids;
	t.len = count * (int) sizeof(int16_t);
	t.a = mask1021;
	emit(srv, GRP_RTCM, RTCM_MSG_LIST, &t);
}

void server_emit_forward(server_t *srv, int source, const void *data, int len) {
	event t = { 0 };

	t.kind = EV_FORWARD;
	t.a = source;
	t.data = (void *) data;
	t.len = len;
	emit(srv, GRP_COMMAND, 0, &t);
}

void server_emit_raw(server_t *srv, int source, const char *line, int tx) {
	/* IpcEnums.SUB_RAW_* bit of each DeviceEnums source */
	static const unsigned bits[9] = { 0, 1, 2, 4, 8, 256, 16, 32, 64 };
	event t = { 0 };

	t.kind = EV_RAW;
	t.a = source;
	t.b = tx;
	t.text = (char *) line;
	emit(srv, GRP_RAWDATA, tx ? 64 : bits[source >= 0 && source <= 8 ? source : 0], &t);
}

void server_emit_nmea(server_t *srv, const nmea_msg *msg) {
	/* IpcEnums.SUB_NMEA_* bit of each nmea_type */
	static const unsigned bits[NM_RBX + 1] = { 0, 1, 2, 256, 8, 16, 32, 64, 512, 128, 1024, 16384, 8192, 32768 };
	event t = { 0 };

	if (msg->type < NM_BASE || msg->type > NM_RBX) {
		return;
	}
	t.kind = EV_NMEA;
	t.msg = (nmea_msg *) msg;
	emit(srv, GRP_NMEA, bits[msg->type], &t);
}

/* Modified UTF-8 is all Java takes: anything beyond ASCII becomes '?'. */
static jstring ascii_string(JNIEnv *env, const char *text) {
	char buf[1024];
	size_t i;

	for (i = 0; text && text[i] && i < sizeof buf - 1; i++) {
		buf[i] = (unsigned char) text[i] < 0x80 ? text[i] : '?';
	}
	buf[i] = 0;
	return (*env)->NewStringUTF(env, buf);
}

/* Makes the up-call of one event. No lock is held. */
static void deliver(JNIEnv *env, jobject me, const event *e) {
	jobject o;

	if ((*env)->PushLocalFrame(env, 32) < 0) {
		exc(env, "frame");
		return;
	}
	switch (e->kind) {
	case EV_OPENED:
		jcall(env, me, jc.on_opened, e->a);
		break;
	case EV_CLOSED:
		jcall(env, me, jc.on_closed, e->a);
		break;
	case EV_STATUS:
		if (e->bit == ST_NTRIP_OPENED) {
			jcall(env, me, jc.on_ntrip_opened);
		} else if (e->bit == ST_NTRIP_CLOSED) {
			jcall(env, me, jc.on_ntrip_closed);
		} else if (e->bit == ST_NTRIP_FAILED) {
			jcall(env, me, jc.on_ntrip_failed, ascii_string(env, e->text ? e->text : ""));
		} else if (e->bit == ST_RTCM_REFSYS) {
			jcall(env, me, jc.on_refsys);
		}
		break;
	case EV_DATA_MISSING:
		jcall(env, me, jc.on_missing, e->a);
		break;
	case EV_BAUD:
		jcall(env, me, jc.on_baud, e->a, e->b);
		break;
	case EV_NMEA_MISSING:
		jcall(env, me, jc.on_strmissing, e->a, e->b);
		break;
	case EV_RAW:
		jcall(env, me, jc.on_raw, e->a, ascii_string(env, e->text), (jboolean) e->b);
		break;
	case EV_NMEA:
		if ((o = nmea_to_java(env, e->msg)) != NULL) {
			jcall(env, me, jc.on_nmea[e->msg->type], o);
		}
		break;
	case EV_RTCM_DATA:
	case EV_FORWARD: {
		jbyteArray a = (*env)->NewByteArray(env, e->len);
		if (!exc(env, "array") && a) {
			(*env)->SetByteArrayRegion(env, a, 0, e->len, e->data);
			if (e->kind == EV_RTCM_DATA) {
				jcall(env, me, jc.on_rtcm, a);
			} else {
				jcall(env, me, jc.on_forward, e->a, a);
			}
		}
		break;
	}
	case EV_RTCM_MSGS: {
		int n = e->len / (int) sizeof(int16_t);
		jshortArray a = (*env)->NewShortArray(env, n);
		if (!exc(env, "array") && a) {
			(*env)->SetShortArrayRegion(env, a, 0, n, e->data);
			jcall(env, me, jc.on_msgs, a, (jbyte) e->a);
		}
		break;
	}
	}
	(*env)->PopLocalFrame(env, NULL);
}

static void *client_run(void *arg) {
	client_t *c = arg;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "IpcNMEAClient", NULL };
	JNIEnv *env = NULL;
	jobject me;
	int self;

	pthread_mutex_lock(&c->lock);
	me = c->jthis;
	pthread_mutex_unlock(&c->lock);
	if ((*core_vm)->AttachCurrentThreadAsDaemon(core_vm, (void **) &env, &args) != JNI_OK) {
		core_log(LOG_ERROR, "client_run", "attach failed");
		env = NULL;
	}
	for (;;) {
		event *e;
		pthread_mutex_lock(&c->lock);
		while (!c->head && !c->stop) {
			pthread_cond_wait(&c->cond, &c->lock);
		}
		if (c->stop) {
			pthread_mutex_unlock(&c->lock);
			break;
		}
		e = c->head;
		c->head = e->next;
		if (!c->head) {
			c->tail = NULL;
		}
		pthread_mutex_unlock(&c->lock);
		if (env) {
			deliver(env, me, e);
		}
		event_free(e);
	}
	pthread_mutex_lock(&c->lock);
	self = c->self_stopped;
	pthread_mutex_unlock(&c->lock);
	if (env) {
		/* Stopped from inside one of its own up-calls: nobody joins, the thread lets go itself. */
		if (self) {
			(*env)->DeleteGlobalRef(env, me);
		}
		(*core_vm)->DetachCurrentThread(core_vm);
	}
	client_unref(c);
	return NULL;
}

/* Closes the client's connection and ends its threads. */
static void client_stop(JNIEnv *env, client_t *c) {
	int had, self, fd;
	pthread_t t;
	jobject me;

	pthread_mutex_lock(&c->lock);
	fd = c->fd;
	c->fd = -1;
	pthread_mutex_unlock(&c->lock);
	if (fd >= 0) {
		shutdown(fd, SHUT_RDWR);
		pthread_join(c->reader, NULL);
		close(fd);
	}

	pthread_mutex_lock(&c->lock);
	had = c->has_thread;
	t = c->thread;
	self = had && pthread_equal(t, pthread_self());
	c->stop = 1;
	c->self_stopped = self;
	c->has_thread = 0;
	me = c->jthis;
	c->jthis = NULL;
	pthread_cond_signal(&c->cond);
	pthread_mutex_unlock(&c->lock);
	if (had) {
		if (self) {
			pthread_detach(t);
		} else {
			pthread_join(t, NULL);
		}
	}
	if (me && !self) {
		(*env)->DeleteGlobalRef(env, me);
	}
	pthread_mutex_lock(&c->lock);
	while (c->head) {
		event *e = c->head;
		c->head = e->next;
		event_free(e);
	}
	c->tail = NULL;
	pthread_mutex_unlock(&c->lock);
}

/* ---- Connections ---- */

/* Reads exactly len bytes; 0 when the connection ended first. */
static int recv_all(int fd, void *buf, size_t len) {
	char *p = buf;

	while (len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if (n < 0 && errno == EINTR) {
			continue;
		}
		if (n <= 0) {
			return 0;
		}
		p += n;
		len -= n;
	}
	return 1;
}

/* The client's reader: queues the events of the server's frames and counts its acknowledgements.
 * Calls no Java. */
static void *client_read(void *arg) {
	client_t *c = arg;
	frame f;
	int fd;

	pthread_mutex_lock(&c->lock);
	fd = c->fd;
	pthread_mutex_unlock(&c->lock);
	while (recv_all(fd, &f, sizeof f)) {
		event *e = calloc(1, sizeof *e);
		if (!e || f.text_len < -1 || f.len < 0
				|| (f.text_len >= 0 && (!(e->text = calloc(1, f.text_len + 1)) || !recv_all(fd, e->text, f.text_len)))
				|| (f.len && (!(e->data = malloc(f.len)) || !recv_all(fd, e->data, f.len)))
				|| (f.has_msg && (!(e->msg = malloc(sizeof *e->msg)) || !recv_all(fd, e->msg, sizeof *e->msg)))) {
			if (e) {
				event_free(e);
			}
			break;
		}
		e->kind = f.kind;
		e->bit = (unsigned) f.bit;
		e->a = f.a;
		e->b = f.b;
		e->len = f.len;
		pthread_mutex_lock(&c->lock);
		if (f.kind == EV_ACK) {
			c->acked++;
			event_free(e);
		} else if (c->tail) {
			c->tail->next = e;
			c->tail = e;
		} else {
			c->head = c->tail = e;
		}
		pthread_cond_broadcast(&c->cond);
		pthread_mutex_unlock(&c->lock);
	}
	pthread_mutex_lock(&c->lock);
	c->closed = 1;
	pthread_cond_broadcast(&c->cond);
	pthread_mutex_unlock(&c->lock);
	return NULL;
}

/* Sends the client's mask of a group and waits (at most SEND_TIMEOUT_MS) until the server
 * acknowledges it, so that it holds for every event made after this returns. */
static void send_mask(client_t *c, int group) {
	int32_t msg[2];
	struct timespec end;
	unsigned seq;

	pthread_mutex_lock(&c->lock);
	msg[0] = group;
	msg[1] = (int32_t) c->mask[group];
	if (c->fd >= 0 && net_send_all(c->fd, (const char *) msg, sizeof msg)) {
		seq = ++c->sent;
		clock_gettime(CLOCK_REALTIME, &end);
		end.tv_sec += SEND_TIMEOUT_MS / 1000;
		while (c->acked < seq && !c->closed && pthread_cond_timedwait(&c->cond, &c->lock, &end) != ETIMEDOUT) {
		}
	}
	pthread_mutex_unlock(&c->lock);
}

/* A connection on the server's side: applies the client's masks, each acknowledged after the
 * events sent before it. Calls no Java. */
static void *peer_run(void *arg) {
	peer_t *p = arg, **link;
	frame ack = { EV_ACK, 0, 0, 0, -1, 0, 0 };
	int32_t msg[2];

	while (recv_all(p->fd, msg, sizeof msg)) {
		pthread_mutex_lock(&hub_lock);
		if (msg[0] >= GRP_STATUS && msg[0] < GRP_COUNT) {
			p->mask[msg[0]] = (uint32_t) msg[1];
		}
		if (!net_send_all(p->fd, (const char *) &ack, sizeof ack)) {
			shutdown(p->fd, SHUT_RDWR);
		}
		pthread_mutex_unlock(&hub_lock);
	}
	pthread_mutex_lock(&hub_lock);
	for (link = &peers; *link && *link != p; link = &(*link)->next) {
	}
	if (*link) {
		*link = p->next;
	}
	pthread_mutex_unlock(&hub_lock);
	close(p->fd);
	free(p);
	return NULL;
}

/* Accepts the clients of a started server until hub_unregister shuts its socket. */
static void *accept_run(void *arg) {
	server_t *srv = arg;
	struct timeval tv = { SEND_TIMEOUT_MS / 1000, SEND_TIMEOUT_MS % 1000 * 1000 };
	int fd, on = 1;

	while ((fd = accept(srv->hub_fd, NULL, NULL)) >= 0 || errno == EINTR || errno == ECONNABORTED) {
		peer_t *p;
		pthread_t t;

		if (fd < 0) {
			continue;
		}
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof on);	/* events go out as made */
		pthread_mutex_lock(&hub_lock);
		if (srv->port && (p = calloc(1, sizeof *p)) != NULL) {
			p->srv = srv;
			p->fd = fd;
			if (pthread_create(&t, NULL, peer_run, p) == 0) {
				pthread_detach(t);
				p->next = peers;
				peers = p;
				fd = -1;
			} else {
				free(p);
			}
		}
		pthread_mutex_unlock(&hub_lock);
		if (fd >= 0) {
			close(fd);
		}
	}
	return NULL;
}

/* ---- Servers ---- */

void hub_register(server_t *srv, uint16_t port) {
	struct sockaddr_in addr = { 0 };
	server_t *stale = NULL;
	int i, fd, slot = -1, on = 1;

	hub_unregister(srv);
	pthread_mutex_lock(&hub_lock);
	for (i = 0; i < MAX_SERVERS; i++) {
		if (servers[i] && servers[i]->port == port) {
			stale = servers[i];
		}
	}
	pthread_mutex_unlock(&hub_lock);
	if (stale) {
		/* a server of an earlier run on this port, never stopped: it is replaced */
		hub_unregister(stale);
	}
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on) != 0
			|| bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 16) != 0) {
		core_log(LOG_ERROR, "hub", "can't listen on 127.0.0.1:%u: %s", port, strerror(errno));
		if (fd >= 0) {
			close(fd);
		}
		return;
	}
	pthread_mutex_lock(&hub_lock);
	for (i = 0; i < MAX_SERVERS && slot < 0; i++) {
		if (!servers[i]) {
			slot = i;
		}
	}
	srv->hub_fd = fd;
	if (slot >= 0 && pthread_create(&srv->hub_thread, NULL, accept_run, srv) == 0) {
		servers[slot] = srv;
		srv->port = port;
		fd = -1;
	}
	pthread_mutex_unlock(&hub_lock);
	if (fd >= 0) {
		close(fd);
	}
}

void hub_unregister(server_t *srv) {
	peer_t **link = &peers;
	int i, started;

	pthread_mutex_lock(&hub_lock);
	for (i = 0; i < MAX_SERVERS; i++) {
		if (servers[i] == srv) {
			servers[i] = NULL;
		}
	}
	started = srv->port != 0;
	srv->port = 0;
	while (*link) {
		if ((*link)->srv == srv) {
			peer_drop(link);
		} else {
			link = &(*link)->next;
		}
	}
	pthread_mutex_unlock(&hub_lock);
	if (started) {
		shutdown(srv->hub_fd, SHUT_RDWR);
		pthread_join(srv->hub_thread, NULL);
		close(srv->hub_fd);
	}
}

/* ---- de.eltarix.lib.core.nmea.IpcNMEAClient ---- */

#define CLIENT(name) JNICALL Java_de_eltarix_lib_core_nmea_IpcNMEAClient_##name

JNIEXPORT jlong CLIENT(jniCreate)(JNIEnv *env, jobject thiz) {
	client_t *c = calloc(1, sizeof *c);
	jclass me = (*env)->GetObjectClass(env, thiz);

	jcache_init(env, me);
	(*env)->DeleteLocalRef(env, me);
	if (!c) {
		return 0;
	}
	pthread_mutex_init(&c->lock, NULL);
	pthread_cond_init(&c->cond, NULL);
	c->fd = -1;
	c->refs = 1;
	return (jlong) (intptr_t) c;
}

JNIEXPORT void CLIENT(jniDestroy)(JNIEnv *env, jobject thiz, jlong addr) {
	client_t *c = (client_t *) (intptr_t) addr;

	(void) thiz;
	if (c) {
		client_stop(env, c);
		client_unref(c);
	}
}

JNIEXPORT jboolean CLIENT(jniStartClient)(JNIEnv *env, jobject thiz, jlong addr, jstring host, jshort port) {
	client_t *c = (client_t *) (intptr_t) addr;
	const char *name;
	int fd, g;

	if (!c || !host) {
		return JNI_FALSE;
	}
	name = (*env)->GetStringUTFChars(env, host, NULL);
	fd = net_connect(name, (uint16_t) port, CONNECT_TIMEOUT_MS);
	(*env)->ReleaseStringUTFChars(env, host, name);
	if (fd < 0) {
		return JNI_FALSE;
	}
	client_stop(env, c);
	pthread_mutex_lock(&c->lock);
	c->fd = fd;
	c->closed = 0;
	c->sent = c->acked = 0;
	if (pthread_create(&c->reader, NULL, client_read, c) != 0) {
		c->fd = -1;
		pthread_mutex_unlock(&c->lock);
		close(fd);
		return JNI_FALSE;
	}
	c->stop = 0;
	c->self_stopped = 0;
	c->jthis = (*env)->NewGlobalRef(env, thiz);
	c->refs++;
	c->has_thread = pthread_create(&c->thread, NULL, client_run, c) == 0;
	if (!c->has_thread) {
		c->refs--;
	}
	pthread_mutex_unlock(&c->lock);
	if (!c->has_thread) {
		(*env)->DeleteGlobalRef(env, c->jthis);
		c->jthis = NULL;
		client_stop(env, c);
		return JNI_FALSE;
	}
	/* masks set before the start */
	for (g = GRP_STATUS; g < GRP_COUNT; g++) {
		if (c->mask[g]) {
			send_mask(c, g);
		}
	}
	return JNI_TRUE;
}

JNIEXPORT void CLIENT(jniStopClient)(JNIEnv *env, jobject thiz, jlong addr) {
	(void) thiz;
	if (addr) {
		client_stop(env, (client_t *) (intptr_t) addr);
	}
}

static jboolean notifications(jlong addr, jint group, jlong bits, int set) {
	client_t *c = (client_t *) (intptr_t) addr;

	if (!c || group < GRP_STATUS || group >= GRP_COUNT) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&c->lock);
	if (set) {
		c->mask[group] = (uint32_t) bits;
	} else {
		c->mask[group] &= ~(uint32_t) bits;
	}
	pthread_mutex_unlock(&c->lock);
	send_mask(c, group);
	return JNI_TRUE;
}

JNIEXPORT jboolean CLIENT(jniSetNotifications)(JNIEnv *env, jobject thiz, jlong addr, jint group, jlong mask) {
	(void) env;
	(void) thiz;
	return notifications(addr, group, mask, 1);
}

JNIEXPORT jboolean CLIENT(jniClearNotifications)(JNIEnv *env, jobject thiz, jlong addr, jint group, jlong flags) {
	(void) env;
	(void) thiz;
	return notifications(addr, group, flags, 0);
}

JNIEXPORT jobject CLIENT(jniCreateNMEAString)(JNIEnv *env, jobject thiz, jlong addr, jstring text) {
	nmea_msg *m;
	const char *line;
	jobject o;

	(void) thiz;
	if (!addr || !text || !(m = calloc(1, sizeof *m))) {
		return NULL;
	}
	line = (*env)->GetStringUTFChars(env, text, NULL);
	nmea_parse(line, m);
	(*env)->ReleaseStringUTFChars(env, text, line);
	o = nmea_to_java(env, m);
	free(m);
	return o;
}
