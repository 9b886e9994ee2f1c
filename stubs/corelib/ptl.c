/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the local coordinates of an IpcNMEAServer (the hooks of server.h that its local settings
 * call) and the PTL sentence the library makes after each GGA:
 *   - transformation mode Off: no PTL;
 *   - RtcmFix / RtcmSys: the system would come from RTCM 1021..1027, which are not decoded: the PTL
 *     carries EC_TRS_RtcmWaitSys;
 *   - UserFix / UserSys: the GGA position (ellipsoidal height = altitude + geoid separation) in the
 *     local system; with a geoid grid the height becomes geoid_height: local height - N; then minus
 *     the antenna height, plus the local offset (x easting, y northing, z height).
 *     No system: EC_TRS_InvRefsys; no fix: EC_TRS_BadGpsQual; outside the geoid grid: EC_TRS_InvParam.
 */
#include "server.h"
#include "trs.h"
#include "ntrip.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
	refsys_t *sys;
	geoid_t *geoid;
} local_trs;

static local_trs *trs_of(server_t *srv) {
	if (!srv->local.trs) {
		srv->local.trs = calloc(1, sizeof(local_trs));
	}
	return srv->local.trs;
}

int trs_local_refsys_load(server_t *srv) {
	local_trs *t = trs_of(srv);
	int err = EC_OK;

	refsys_free(t->sys);
	t->sys = NULL;
	if (!srv->local.refsys_name[0]) {
		return 1;
	}
	t->sys = refsys_load_named(srv->local.refsys_path, srv->local.refsys_name, &err);
	if (!t->sys) {
		core_log(LOG_ERROR, "setLocalRefSystemPath", "%s in %s: error 0x%08X", srv->local.refsys_name,
				srv->local.refsys_path, (unsigned) err);
	}
	return t->sys != NULL;
}

int trs_local_refsys_copy(server_t *srv, jlong refsys) {
	local_trs *t = trs_of(srv);

	refsys_free(t->sys);
	t->sys = refsys ? refsys_copy((const refsys_t *) (intptr_t) refsys) : NULL;
	return 1;
}

int trs_local_geoid_load(server_t *srv) {
	local_trs *t = trs_of(srv);
	geoid_t *grid = NULL;
	int err = EC_OK;

	/* a grid that fails to load leaves none: the heights don't use the one before */
	if (srv->local.geoid_path[0]) {
		err = geoid_load(srv->local.geoid_path, &grid);
	}
	geoid_free(t->geoid);
	t->geoid = grid;
	return err;
}

void trs_local_free(server_t *srv) {
	local_trs *t = srv->local.trs;

	if (t) {
		refsys_free(t->sys);
		geoid_free(t->geoid);
		free(t);
		srv->local.trs = NULL;
	}
}

void ptl_after_gga(server_t *srv, const nmea_msg *gga) {
	const nmea_gga *g = &gga->u.gga;
	local_trs *t = trs_of(srv);
	int fix = (g->has & HAS(GGA_POS)) && (g->has & HAS(GGA_QUAL)) && g->quality > 0;
	nmea_msg m;
	nmea_ptl *p = &m.u.ptl;

	ntrip_server_gga(srv, gga->line, g->lat, g->lon, fix, (g->has & HAS(GGA_SATS)) ? g->sats : 0);
	if (srv->local.trans_mode == 0) {
		return;
	}
	memset(&m, 0, sizeof m);
	m.type = NM_PTL;
	memcpy(m.line, gga->line, sizeof m.line);
	memcpy(m.talker, gga->talker, sizeof m.talker);
	m.checksum = gga->checksum;
	m.valid = 1;
	p->fix_mode = srv->local.fix_mode;
	p->has_gga = 1;
	p->gga = *g;
	memcpy(p->gga_line, gga->line, sizeof p->gga_line);
	if (srv->local.trans_mode == 1 || srv->local.trans_mode == 2) {
		p->error = EC_TRS_RTCM_WAIT_SYS;
	} else if (!t->sys) {
		p->error = EC_TRS_INV_REFSYS;
	} else if (!fix) {
		p->error = EC_TRS_BAD_GPS_QUAL;
	} else {
		double h = ((g->has & HAS(GGA_ALT)) ? g->alt : 0) + ((g->has & HAS(GGA_GEOID)) ? g->geoid : 0), n = 0;
		if (!refsys_forward(t->sys, g->lat, g->lon, h, &p->easting, &p->northing, &p->height)
				|| (t->geoid && !geoid_height(t->geoid, g->lat, g->lon, &n))) {
			p->error = EC_TRS_INV_PARAM;
		} else {
			p->has_coord = 1;
			p->height -= n + srv->local.antenna_height;
			if (srv->local.has_offset) {
				p->easting += srv->local.offset[0];
				p->northing += srv->local.offset[1];
				p->height += srv->local.offset[2];
			}
		}
	}
	server_emit_nmea(srv, &m);
}
