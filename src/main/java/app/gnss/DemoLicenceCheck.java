/*
 * Re-checks the demo licence after a PRO licence request has failed. i logs the retry and, when
 * the app model holds a licence, returns hasDemoLicence for PPMCommander with internal version
 * 300, the licence directory and the model itself. Without a licence it returns null. c builds a
 * fresh instance on the same model for a new completion, and f chains c and i.
 */
package app.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coroutine.context.d_2;

import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.tracelog.Logger;

import f6.f_2;

import kotlinx.coroutines.job.v_2;

import l6.p_2;

import p4.m0_2;

import b6.i_2;

import e6.a_2;

public final class DemoLicenceCheck extends f_2 implements p_2 {

    @Override
    public final Object i(@NonNull Object dataOut) {
        Object coroutineSuspended = a_2.COROUTINE_SUSPENDED;
        m0_2.v(dataOut);

        Logger.INSTANCE.i("PRO licence request error - check demo again");
        AppModel state = this.state;
        Licence licence = state.licence;
        Object result = null;
        if (licence != null) {
            result = licence.hasDemoLicence(Licence.LicApp.PPMCommander, 300, state.licDir, state);
        }
        return result;
    }

    public final AppModel state;

    public DemoLicenceCheck(AppModel appModel, d_2 completion) {
        super(2, completion);
        this.state = appModel;
    }

    @NonNull
    @Override
    public final d_2 c(@NonNull Object value, @NonNull d_2 completion) {
        // Every copy shares the same AppModel; only the completion differs.
        return new DemoLicenceCheck(this.state, completion);
    }

    @Nullable
    @Override
    public final Object f(@NonNull Object scope, Object completion) {
        return ((DemoLicenceCheck) this.c(
                (v_2) scope, (d_2) completion)).i(i_2.a);
    }
}
