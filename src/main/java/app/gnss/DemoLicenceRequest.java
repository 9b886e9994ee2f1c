/*
 * Requests a demo licence and records that the request was made. i asks the model's licence for a
 * demo licence for PPMCommander, internal version 300, in the licence directory, and returns the
 * resulting info, or null without a licence. If the licence then reports demo mode, or the info's
 * status is Demo, licDemoRequested is set both in the model's input settings and in shared
 * preferences. c copies the task onto the same model and context for a new completion, and f runs
 * c then i.
 */
package app.gnss;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.h0_2;

import app.prefs.AppSettings;

import coroutine.context.d_2;

import de.eltarix.lib.core.lic.Licence;

import b6.i_2;

import e6.a_2;

import f6.f_2;

import kotlinx.coroutines.job.v_2;

import l6.p_2;

import p4.m0_2;

public final class DemoLicenceRequest extends f_2 implements p_2 {

    @Override
    public final Object i(@NonNull Object dataOut) {
        Object coroutineSuspended = a_2.COROUTINE_SUSPENDED;
        m0_2.v(dataOut);

        AppModel state = this.state;
        Licence licence = state.licence;
        Licence.LicInfo info = null;
        if (licence != null) {
            info = licence.requestDemoLicence(Licence.LicApp.PPMCommander, 300, state.licDir);
        }
        Licence licence2 = state.licence;
        // The licence is read again here. With no licence, info is also null, neither condition
        // holds and nothing is stored.
        boolean isDemoOnly = (licence2 != null && true == licence2.isDemoMode());
        if (isDemoOnly || (info != null ? info.getStatus() : null) == Licence.Status.Demo) {
            AppSettings inputSrc = state.inputSources;
            Context appCtx = this.context;
            m0_2.g("appCtx", appCtx);
            boolean demoReq = true;
            inputSrc.licDemoRequested = demoReq;
            // Mode 0 is MODE_PRIVATE. apply writes the preference asynchronously, while the
            // in-memory flag above is already set, so both read true once the write completes.
            appCtx.getSharedPreferences(h0_2.a(appCtx), 0)
                    .edit().putBoolean("pref_lic_demo_requested", demoReq).apply();
        }
        return info;
    }

    public final AppModel state;
    public final Context context;

    public DemoLicenceRequest(AppModel appModel, Context context, d_2 completion) {
        super(2, completion);
        this.state = appModel;
        this.context = context;
    }

    @NonNull
    @Override
    public final d_2 c(@NonNull Object value, @NonNull d_2 completion) {
        return new DemoLicenceRequest(this.state, context, completion);
    }

    @Nullable
    @Override
    public final Object f(@NonNull Object scope, Object completion) {
        return ((DemoLicenceRequest) this.c(
                (v_2) scope, (d_2) completion)).i(i_2.a);
    }
}
