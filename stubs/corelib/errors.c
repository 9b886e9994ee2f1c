/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: the texts of the error codes (de.eltarix.lib.core.errors.ErrorInfo), German and
 * English, own wording. "%s" takes the parameter (a file path); without one the ": %s" is left out.
 * Never null: an unknown code gets a text with its hex value.
 */
#include "corelib.h"

#include <stdio.h>
#include <string.h>

static const struct {
	int code;
	const char *en, *de;
} texts[] = {
	/* no PTL sentence yet: shown where the local coordinates would be */
	{ 0, "No local coordinates", "Keine lokalen Koordinaten" },
	{ -1073741823, "An error occurred", "Ein Fehler ist aufgetreten" },
	{ -1073741819, "The licence is not valid", "Die Lizenz ist nicht gültig" },
	{ -1073741822, "Invalid parameters", "Ungültige Parameter" },
	{ -1073741814, "Application specific error", "Anwendungsspezifischer Fehler" },
	{ -1056960511, "Path not found: %s", "Pfad nicht gefunden: %s" },
	{ -1056960512, "File not found: %s", "Datei nicht gefunden: %s" },
	{ -1056960507, "The file is corrupt or of an unknown format: %s", "Die Datei ist beschädigt oder hat ein unbekanntes Format: %s" },
	{ -1056960509, "The file could not be opened: %s", "Die Datei konnte nicht geöffnet werden: %s" },
	{ -1056829440, "Invalid NMEA sentence", "Ungültiger NMEA-Satz" },
	{ -1056829437, "NMEA checksum error", "NMEA-Prüfsummenfehler" },
	{ -1056763902, "Entry does not match the coordinate scope: %s", "Eintrag passt nicht zum Koordinatenbereich: %s" },
	{ -1056763899, "Empty reference system entry: %s", "Leerer Eintrag eines Bezugssystems: %s" },
	{ -1056763900, "Empty ellipsoid entry: %s", "Leerer Ellipsoid-Eintrag: %s" },
	{ -1056763898, "Empty parameter entry: %s", "Leerer Parameter-Eintrag: %s" },
	{ -1056763897, "Duplicate reference system: %s", "Doppeltes Bezugssystem: %s" },
	{ -1056763896, "Duplicate ellipsoid: %s", "Doppeltes Ellipsoid: %s" },
	{ -1056763895, "Duplicate datum shift: %s", "Doppelte Datumsverschiebung: %s" },
	{ -1056763894, "Duplicate parameter: %s", "Doppelter Parameter: %s" },
	{ -1056763893, "Unknown reference system: %s", "Unbekanntes Bezugssystem: %s" },
	{ -1056763892, "Unknown ellipsoid: %s", "Unbekanntes Ellipsoid: %s" },
	{ -1056763904, "This projection type is only valid as a target: %s", "Dieser Projektionstyp ist nur als Ziel gültig: %s" },
	{ -1056763890, "The number of parameters does not fit the projection: %s", "Die Anzahl der Parameter passt nicht zur Projektion: %s" },
	{ -1056763891, "This projection needs a datum shift: %s", "Diese Projektion braucht eine Datumsverschiebung: %s" },
	{ -1056763889, "Invalid parameter: %s", "Ungültiger Parameter: %s" },
	{ -1056763888, "No position of sufficient GNSS quality", "Keine Position mit ausreichender GNSS-Qualität" },
	{ -1056763901, "Projection not implemented: %s", "Projektion nicht umgesetzt: %s" },
	{ -1056763903, "Invalid reference system parameters: %s", "Ungültige Parameter des Bezugssystems: %s" },
	{ -1056763885, "RTCM fix out of range", "RTCM-Fixpunkt außerhalb des Bereichs" },
	{ -1056763886, "Waiting for the RTCM reference system", "Warte auf das RTCM-Bezugssystem" },
	{ -1056763887, "RTCM station coordinate is invalid", "RTCM-Stationskoordinate ist ungültig" },
	{ -1056763884, "No RTCM message 1023 received", "Keine RTCM-Nachricht 1023 empfangen" },
};

/* The text of a code in "de" or anything else (English). */
static void error_text(const char *lang, int code, const char *param, char *out, size_t size) {
	const char *fmt = NULL;
	const char *mark;
	size_t i;

	for (i = 0; i < sizeof texts / sizeof texts[0]; i++) {
		if (texts[i].code == code) {
			fmt = strcmp(lang, "de") == 0 ? texts[i].de : texts[i].en;
		}
	}
	if (!fmt) {
		snprintf(out, size, strcmp(lang, "de") == 0 ? "Unbekannter Fehler 0x%08X" : "Unknown error 0x%08X",
				(unsigned) code);
		return;
	}
	mark = strstr(fmt, ": %s");
	if (!mark) {
		snprintf(out, size, "%s", fmt);
	} else if (param && *param) {
		snprintf(out, size, "%.*s: %s", (int) (mark - fmt), fmt, param);
	} else {
		snprintf(out, size, "%.*s", (int) (mark - fmt), fmt);
	}
}

JNIEXPORT jstring JNICALL Java_de_eltarix_lib_core_errors_ErrorInfo_jniGetCoreErrorText(JNIEnv *env, jobject thiz,
		jstring language, jint code, jstring param) {
	const char *lang = language ? (*env)->GetStringUTFChars(env, language, NULL) : NULL;
	const char *p = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
	char text[2048];

	(void) thiz;
	error_text(lang ? lang : core_language(), code, p, text, sizeof text);
	if (lang) {
		(*env)->ReleaseStringUTFChars(env, language, lang);
	}
	if (p) {
		(*env)->ReleaseStringUTFChars(env, param, p);
	}
	return (*env)->NewStringUTF(env, text);
}
