/*
 * Requests the PRO licence with a TAN. i stamps the given LicInfo with the PPMCommander app id,
 * internal version 300 and a version string. When the model holds a licence, i passes the info and
 * the absolute path of ppm-commander.lic in the licence directory to requestProWithTAN and returns
 * the result; without a licence it returns null. c and f build a copy for a new completion and run
 * i.
 */
package app.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coroutine.context.d_2;

import de.eltarix.lib.core.lic.Licence;

import f6.f_2;

import java.io.File;

import kotlinx.coroutines.job.v_2;

import l6.p_2;

import p4.m0_2;

import b6.i_2;

import e6.a_2;

/**
 * Requests the PRO licence with the given {@link Licence.LicInfo}, which gets the
 * app id and version set before the request.
 */
public final class ProLicenceRequest extends f_2 implements p_2 {

    @Override
    public final Object i(@NonNull Object dataOut) {
        Object coroutineSuspended = a_2.COROUTINE_SUSPENDED;
        m0_2.v(dataOut);

        final Licence.LicApp appId = Licence.LicApp.PPMCommander;   // for PPMCommander
        // The caller's LicInfo is changed in place, and this happens even when no licence exists
        // and no request is sent.
        info.setAppId(appId);
        info.setInternVer(300);
        info.setVersion("3.0.6.0");

        AppModel state = this.state;
        Licence licence = state.licence;
        Licence.LicInfo result = null;
        if (licence != null) {
            String licPath = new File(state.licDir, "ppm-commander.lic").getAbsolutePath();
            m0_2.f("getAbsolutePath(...)", licPath);
            result = licence.requestProWithTAN(info, licPath);
        }
        return result;
    }

    @NonNull public final Licence.LicInfo info;
    public final AppModel state;

    public ProLicenceRequest(@NonNull Licence.LicInfo licInfo, AppModel appModel, d_2 completion) {
        super(2, completion);
        this.info = licInfo;
        this.state = appModel;
    }

    @NonNull
    @Override
    public final d_2 c(@NonNull Object value, @NonNull d_2 completion) {
        return new ProLicenceRequest(info, this.state, completion);
    }

    @Nullable
    @Override
    public final Object f(@NonNull Object scope, Object completion) {
        return ((ProLicenceRequest) this.c(
                (v_2) scope, (d_2) completion)).i(i_2.a);
    }
}
