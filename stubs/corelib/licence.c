/*
 * Stand-in for the native engine CoreLib-6.2.7.3 that de.eltarix.lib.core.LibInit loads, which can't
 * be had. Written from the Java and Kotlin callers alone.
 * This part: Licence and LicStatus. The licence server can't be had and its stand-in always
 * refuses: every mode check answers as for an unlicensed app, every request and check comes back
 * not valid with an error the app shows, no licence file is read or written, no network request is
 * made, and nothing here can grant anything.
 */
#include "corelib.h"

#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define LICENCE(name) JNICALL Java_de_eltarix_lib_core_lic_Licence_##name
#define LICSTATUS(name) JNICALL Java_de_eltarix_lib_core_lic_LicStatus_##name
#define LICINFO "de/eltarix/lib/core/lic/Licence$LicInfo"

/* HttpErrorInfo.SC_ProprietaryError and EC_Internal */
#define SC_PROPRIETARY 900
#define EC_INTERNAL 100

/* The handle of every Licence: there is no state to keep. */
static int licence_object;

/* The short code LicInfo.jniSetLicApp takes, from a LicApp constant name. */
static const char *app_code(const char *name) {
	if (!strcmp(name, "PPMCommander") || !strcmp(name, "PPMCmdr")) return "PPMCmdr";
	if (!strcmp(name, "GPSConnector") || !strcmp(name, "GPSConn")) return "GPSConn";
	if (!strcmp(name, "LocTransformer") || !strcmp(name, "LocTran")) return "LocTran";
	return "Unknown";
}

static int exc(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* A LicInfo saying "not valid" with the refusal as its HTTP error. app: a LicApp name or code. */
static jobject refusal(JNIEnv *env, const char *app) {
	jclass info = (*env)->FindClass(env, LICINFO);
	jclass http = info ? (*env)->FindClass(env, "de/eltarix/lib/core/http/HttpErrorInfo") : NULL;
	jmethodID ctor, status, licapp, expires, seterr, hctor;
	jobject obj, err;
	jstring s;
	const char *text = strcmp(core_language(), "de") == 0 ? "Der Lizenzdienst ist nicht verfügbar"
			: "The licence service is not available";

	if (exc(env) || !info || !http) {
		return NULL;
	}
	ctor = (*env)->GetMethodID(env, info, "<init>", "()V");
	status = (*env)->GetMethodID(env, info, "jniSetStatus", "(Ljava/lang/String;)V");
	licapp = (*env)->GetMethodID(env, info, "jniSetLicApp", "(Ljava/lang/String;)V");
	expires = (*env)->GetMethodID(env, info, "setExpiresIn", "(I)V");
	seterr = (*env)->GetMethodID(env, info, "setHttpError", "(Lde/eltarix/lib/core/http/HttpErrorInfo;)V");
	hctor = (*env)->GetMethodID(env, http, "<init>", "(IILjava/lang/String;)V");
	if (exc(env) || !ctor || !status || !licapp || !expires || !seterr || !hctor) {
		return NULL;
	}
	obj = (*env)->NewObject(env, info, ctor);
	if (exc(env) || !obj) {
		return NULL;
	}
	s = (*env)->NewStringUTF(env, "INV");
	(*env)->CallVoidMethod(env, obj, status, s);
	exc(env);
	s = (*env)->NewStringUTF(env, app_code(app));
	(*env)->CallVoidMethod(env, obj, licapp, s);
	exc(env);
	(*env)->CallVoidMethod(env, obj, expires, 0);
	exc(env);
	err = (*env)->NewObject(env, http, hctor, SC_PROPRIETARY, EC_INTERNAL, (*env)->NewStringUTF(env, text));
	if (!exc(env) && err) {
		(*env)->CallVoidMethod(env, obj, seterr, err);
		exc(env);
	}
	return obj;
}

/* A refusal for a request: the app id comes from the request's getJniLicApp(). */
static jobject refuse_request(JNIEnv *env, jobject request) {
	char app[32] = "Unknown";

	if (request) {
		jclass c = (*env)->GetObjectClass(env, request);
		jmethodID m = (*env)->GetMethodID(env, c, "getJniLicApp", "()Ljava/lang/String;");
		jstring s = m ? (*env)->CallObjectMethod(env, request, m) : NULL;
		if (!exc(env) && s) {
			const char *t = (*env)->GetStringUTFChars(env, s, NULL);
			snprintf(app, sizeof app, "%s", t);
			(*env)->ReleaseStringUTFChars(env, s, t);
		}
	}
	return refusal(env, app);
}

static jobject refuse_name(JNIEnv *env, jstring name) {
	char app[32] = "Unknown";

	if (name) {
		const char *t = (*env)->GetStringUTFChars(env, name, NULL);
		snprintf(app, sizeof app, "%s", t);
		(*env)->ReleaseStringUTFChars(env, name, t);
	}
	return refusal(env, app);
}

/* ---- de.eltarix.lib.core.lic.Licence ---- */

JNIEXPORT jlong LICENCE(jniCreate)(JNIEnv *env, jobject thiz, jstring machineId, jstring opSystem, jstring deviceId) {
	(void) env;
	(void) thiz;
	(void) machineId;
	(void) opSystem;
	(void) deviceId;
	return (jlong) (intptr_t) &licence_object;
}

JNIEXPORT void LICENCE(jniDestroy)(JNIEnv *env, jobject thiz, jlong ref) {
	(void) env;
	(void) thiz;
	(void) ref;
}

JNIEXPORT jobject LICENCE(jniCheckLicence)(JNIEnv *env, jobject thiz, jlong ref, jstring app, jint ver, jstring dir) {
	(void) thiz;
	(void) ref;
	(void) ver;
	(void) dir;	/* the licence file there is not read */
	return refuse_name(env, app);
}

JNIEXPORT jobject LICENCE(jniGetOnlineLicence)(JNIEnv *env, jobject thiz, jlong ref) {
	(void) thiz;
	(void) ref;
	return refusal(env, "Unknown");
}

JNIEXPORT jint LICENCE(jniHasDemoLicence)(JNIEnv *env, jobject thiz, jlong ref, jstring app, jint ver, jstring dir) {
	/* 0: LicDemo.Invalid, and no check runs in the background */
	(void) env;
	(void) thiz;
	(void) ref;
	(void) app;
	(void) ver;
	(void) dir;
	return 0;
}

#define REQUEST(name) \
	JNIEXPORT jobject LICENCE(name)(JNIEnv *env, jobject thiz, jlong ref, jobject request, jstring dir) { \
		(void) thiz; \
		(void) ref; \
		(void) dir; \
		return refuse_request(env, request); \
	}

REQUEST(jniRequestLicenceDemo)
REQUEST(jniRequestProWithTAN)
REQUEST(jniRequestProLicence)
REQUEST(jniRequestUserSignUp)
REQUEST(jniRequestInAppPurchase)
REQUEST(jniVerifyInAppPurchase)
REQUEST(jniInvalidateInAppPurchase)

JNIEXPORT jboolean LICENCE(jniCheckAllInAppPurchases)(JNIEnv *env, jobject thiz, jlong ref, jstring dir, jobjectArray infos) {
	(void) env;
	(void) thiz;
	(void) ref;
	(void) dir;
	(void) infos;
	return JNI_FALSE;
}

JNIEXPORT jboolean LICENCE(jniLoadAllInAppPurchases)(JNIEnv *env, jobject thiz, jlong ref, jstring app, jint ver, jstring dir) {
	(void) env;
	(void) thiz;
	(void) ref;
	(void) app;
	(void) ver;
	(void) dir;
	return JNI_FALSE;
}

JNIEXPORT jboolean LICENCE(jniIsDemoExpired)(JNIEnv *env, jobject thiz, jlong ref) {
	(void) env;
	(void) thiz;
	(void) ref;
	return JNI_FALSE;
}

JNIEXPORT jboolean LICENCE(jniIsSignUpRequested)(JNIEnv *env, jobject thiz, jlong ref) {
	(void) env;
	(void) thiz;
	(void) ref;
	return JNI_FALSE;
}

JNIEXPORT void LICENCE(jniSetHostLocalIP)(JNIEnv *env, jobject thiz, jlong ref, jstring ip) {
	(void) env;
	(void) thiz;
	(void) ref;
	(void) ip;
}

/* Mode checks of both classes: no licence of any kind. Invalid is the one that holds. */
#define ANSWER(cls, name, value) \
	JNIEXPORT jboolean cls(name)(JNIEnv *env, jobject thiz) { \
		(void) env; \
		(void) thiz; \
		return value; \
	}
#define ANSWER_SKU(cls, name) \
	JNIEXPORT jboolean cls(name)(JNIEnv *env, jobject thiz, jstring sku) { \
		(void) env; \
		(void) thiz; \
		(void) sku; \
		return JNI_FALSE; \
	}

ANSWER(LICENCE, jniIsDemoMode, JNI_FALSE)
ANSWER(LICENCE, jniIsFullMode, JNI_FALSE)
ANSWER(LICENCE, jniIsProMode, JNI_FALSE)
ANSWER(LICENCE, jniIsValidLic, JNI_FALSE)
ANSWER(LICENCE, jniIsSignedUp, JNI_FALSE)
ANSWER(LICENCE, jniIsLocked, JNI_FALSE)
ANSWER(LICENCE, jniIsInvalid, JNI_TRUE)
ANSWER_SKU(LICENCE, jniIsFullOrSku)
ANSWER_SKU(LICENCE, jniIsSkuMode)

ANSWER(LICSTATUS, jniIsDemoMode, JNI_FALSE)
ANSWER(LICSTATUS, jniIsFullMode, JNI_FALSE)
ANSWER(LICSTATUS, jniIsProMode, JNI_FALSE)
ANSWER(LICSTATUS, jniIsValidLic, JNI_FALSE)
ANSWER(LICSTATUS, jniIsSignedUp, JNI_FALSE)
ANSWER(LICSTATUS, jniIsLocked, JNI_FALSE)
ANSWER(LICSTATUS, jniIsInvalid, JNI_TRUE)
ANSWER_SKU(LICSTATUS, jniIsSkuMode)

JNIEXPORT jstring LICSTATUS(jniGetInAppBillingId)(JNIEnv *env, jobject thiz, jstring app) {
	(void) thiz;
	(void) app;
	return (*env)->NewStringUTF(env, "");
}
