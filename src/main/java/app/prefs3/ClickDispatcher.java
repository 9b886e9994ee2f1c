/*
 * Handles clicks for three different UI flows through one View.OnClickListener, picking the
 * behaviour from an integer kind fixed at construction. Kind 0 puts the licence terms dialog into
 * a "requested" state and launches a coroutine on the parent fragment's view model scope. Kind 1
 * builds an NTRIP profile from the current settings, stores it under a typed name and saves the
 * profile list. Every other kind inflates, checks and fills a PPM status dialog. The target and
 * payload are held as plain Objects and cast inside each branch, so whoever creates the dispatcher
 * must pair each kind with the matching types. Branch 0 and the default branch return without
 * doing anything when the fragment or activity they need is no longer available.
 */
package app.prefs3;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelKt;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import app.licence.LicTermsBinding;
import app.prefs.BleViewModel;
import app.status.StatusMainViewModel;
import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.core.nmea.PPMString;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.time.SimpleDate;
import de.eltarix.lib.utils.time.SimpleTime;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;
import status.ui.StatusMainFragment;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/**
 * A click handler whose branch is fixed by its fields; onClick reads the fields, so one instance
 * behaves the same on every click.
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 runs the licence terms action, 1 saves an NTRIP profile,
     * and any other value, for example 2 or -1, opens the PPM status dialog. Because the default
     * branch catches every unmatched value, an unexpected kind also reaches the status dialog code
     * and throws ClassCastException when target is not a StatusMainFragment.
     */
    public final int kind;
    /**
     * Branch-specific argument: a Licence.LicInfo, which may be null, for kind 0; the
     * PrefsActivity passed to saveProfiles for kind 1; otherwise the StatusMainViewModel whose
     * ppmInfo supplies the data shown in the status dialog.
     */
    public final Object payload;
    /**
     * The object the branch acts on: the LicenceTermsDialog for kind 0, the NtripProfileStore that
     * owns the name dialog for kind 1, and the StatusMainFragment that provides the host activity
     * otherwise.
     */
    public final Object target;

    /**
     * Parameters come in the order target, kind, payload, which differs from the field declaration
     * order, so callers must follow this signature rather than the field layout.
     */
    public ClickDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * The clicked View is never read; all context comes from the three fields, so one dispatcher
     * attached to several views gives the same result for each.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        // The casts in each case run before any null checks, so a target or payload of the wrong
        // type fails at once with ClassCastException and changes nothing on screen.
        switch (kind) {
            case 0:
                LicenceTermsDialog licenceTermsDialog = (LicenceTermsDialog) target;
                Licence.LicInfo licInfo = (Licence.LicInfo) payload;
                // The parent fragment is obtained through m_Parent.get(); when that returns null
                // the click is ignored and the dialog is left exactly as it was.
                LicenceFragment licenceFragment = (LicenceFragment) licenceTermsDialog.m_Parent.get();
                if (licenceFragment != null) {
                    // The binding is updated before any work is started: the status line shows the
                    // licence_requested text, the progress bar appears, and any earlier error is
                    // hidden and its text cleared, so a repeated click starts from a clean error
                    // state.
                    LicTermsBinding licenceTermsBinding = licenceTermsDialog.m_Binding;
                    ((TextView) licenceTermsBinding.txvRunning).setText(licenceFragment.getString(R.string.licence_requested));
                    ((ProgressBar) licenceTermsBinding.pgbProgress).setVisibility(View.VISIBLE);
                    ((TextView) licenceTermsBinding.txvError).setVisibility(View.GONE);
                    ((TextView) licenceTermsBinding.txvError).setText("");
                    // The parent is looked up a second time rather than reused; if this second
                    // lookup returns null, the progress state set above stays visible but no
                    // request is launched.
                    LicenceFragment licenceFragment2 = (LicenceFragment) licenceTermsDialog.m_Parent.get();
                    if (licenceFragment2 != null) {
                        // A null licInfo selects the path that needs the hosting PrefsActivity and
                        // runs ActivityActionCoroutine; a non-null licInfo goes to
                        // LicenceActionCoroutine instead. Both paths pass a new HttpErrorForwarder
                        // built around this same dialog.
                        if (licInfo == null) {
                            HttpErrorForwarder requestCallback = new HttpErrorForwarder(licenceTermsDialog);
                            PrefsActivity prefsActivity = licenceFragment2.getPrefsActivity();
                            // If the activity, the view model or its scope is unavailable, the
                            // method returns without launching anything, and the progress
                            // indicator shown above remains on screen.
                            if (prefsActivity != null) {
                                BleViewModel viewModel = licenceFragment2.getViewModel();
                                CoroutineScope viewModelJob = viewModel != null ? ViewModelKt.getViewModelScope(viewModel) : null;
                                if (viewModelJob != null) {
                                    ActivityActionCoroutine action = new ActivityActionCoroutine(viewModel, prefsActivity, requestCallback);
                                    // The coroutine runs in the view model's scope, so it belongs
                                    // to the view model's lifetime rather than to this dialog or
                                    // fragment and is cancelled when the view model is cleared.
                                    // EmptyCoroutineContext adds nothing to the scope's own
                                    // context, and CoroutineStart.DEFAULT schedules the body
                                    // immediately. The lambda ignores its scope argument and
                                    // passes only the continuation to action.invoke.
                                    BuildersKt.launch(viewModelJob, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> action.invoke(c));
                                }
                            }
                            return;
                        }
                        // Same launch pattern as the null case, but the action receives the
                        // licence info instead of the activity, so this path does not need a
                        // PrefsActivity.
                        HttpErrorForwarder licenceCallback = new HttpErrorForwarder(licenceTermsDialog);
                        BleViewModel viewModel2 = licenceFragment2.getViewModel();
                        CoroutineScope viewModelJob2 = viewModel2 != null ? ViewModelKt.getViewModelScope(viewModel2) : null;
                        if (viewModelJob2 != null) {
                            LicenceActionCoroutine action = new LicenceActionCoroutine(viewModel2, licInfo, licenceCallback);
                            BuildersKt.launch(viewModelJob2, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> action.invoke(c));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                NtripProfileStore ntripProfileStore = (NtripProfileStore) target;
                // On this path the payload is the activity handed to saveProfiles.
                PrefsActivity prefsActivity = (PrefsActivity) payload;
                // The profile name is read from the dialog's text field; a null Editable yields a
                // null name. Leading and trailing whitespace is trimmed, so "  Base 1 " becomes
                // "Base 1".
                Editable text = ((TextInputEditText) ntripProfileStore.m_Binding.txvProfileName).getText();
                String textValue;
                String name;
                if (text != null && (textValue = text.toString()) != null) {
                    name = StringsKt.trim((CharSequence) textValue).toString();
                } else {
                    name = null;
                }
                // A null, empty or whitespace-only name ends the click with nothing saved and the
                // dialog still open, so the user can correct the entry.
                if (!(name == null || name.length() == 0)) {
                    // The settings fragment lookup can return null, and buildProfile returns null
                    // when the settings have no non-blank host; in either case nothing is added to
                    // m_Profiles.
                    NtripSettingsFragment ntripSettingsFragment = (NtripSettingsFragment) ntripProfileStore.m_Parent.get();
                    if (ntripSettingsFragment != null) {
                        NtripProfile buildProfile = NtripSettingsFragment.buildProfile(ntripSettingsFragment, name);
                        if (buildProfile != null) {
                            ntripProfileStore.m_Profiles.add(buildProfile);
                        }
                    }
                    // saveProfiles and cancel run whenever the name is non-empty, even when no
                    // profile was added, so in that case the unchanged list is passed to
                    // saveProfiles and the dialog still closes.
                    ntripProfileStore.saveProfiles(prefsActivity);
                    ntripProfileStore.m_Dialog.cancel();
                }
                return;
            default:
                // Every kind other than 0 and 1 ends up here and shows the PPM status dialog.
                StatusMainFragment statusMainFragment = (StatusMainFragment) target;
                StatusMainViewModel statusMainViewModel = (StatusMainViewModel) payload;
                // ppmData is read before the activity check and may be null; a null value is
                // handled further down by leaving the value fields at their layout text.
                PPMString ppmString = statusMainViewModel.ppmInfo.ppmData;
                FragmentActivity activity = statusMainFragment.getActivity();
                // Inflation, strings and resources all come from the host activity, so a fragment
                // without an activity shows no dialog.
                if (activity != null) {
                    // Inflated without a parent container; the root view later becomes the
                    // dialog's body through setView.
                    View contentView = activity.getLayoutInflater().inflate(R.layout.dlg_ppm_s4, null, false);
                    // Each lookup is paired with missingId so that, whenever a lookup returns
                    // null, missingId names that view and the exception below reports it. The
                    // guidelines, the spacer and the txt label views are only checked for presence
                    // and not kept, while the txv value views are kept in locals because they
                    // receive text later.
                    int missingId = R.id.gdlVersion;
                    if (((Guideline) ViewBindings.findChildViewById(contentView, R.id.gdlVersion)) != null) {
                        missingId = R.id.gdlVert;
                        if (((Guideline) ViewBindings.findChildViewById(contentView, R.id.gdlVert)) != null) {
                            missingId = R.id.spacer;
                            if (((Space) ViewBindings.findChildViewById(contentView, R.id.spacer)) != null) {
                                missingId = R.id.txtBatteryCapa;
                                if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtBatteryCapa)) != null) {
                                    missingId = R.id.txtCPULoad;
                                    if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtCPULoad)) != null) {
                                        missingId = R.id.txtConsumption;
                                        if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtConsumption)) != null) {
                                            missingId = R.id.txtDate;
                                            if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtDate)) != null) {
                                                missingId = R.id.txtFirmware;
                                                if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtFirmware)) != null) {
                                                    missingId = R.id.txtFwBT;
                                                    if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtFwBT)) != null) {
                                                        missingId = R.id.txtFwIMU;
                                                        if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtFwIMU)) != null) {
                                                            missingId = R.id.txtFwPPM;
                                                            if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtFwPPM)) != null) {
                                                                missingId = R.id.txtFwUBlox;
                                                                if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtFwUBlox)) != null) {
                                                                    missingId = R.id.txtHardware;
                                                                    if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtHardware)) != null) {
                                                                        missingId = R.id.txtHwPPM;
                                                                        if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtHwPPM)) != null) {
                                                                            missingId = R.id.txtHwUBlox;
                                                                            if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtHwUBlox)) != null) {
                                                                                missingId = R.id.txtPowerSupply;
                                                                                if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtPowerSupply)) != null) {
                                                                                    missingId = R.id.txtStatus;
                                                                                    if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtStatus)) != null) {
                                                                                        missingId = R.id.txtTemperature;
                                                                                        if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtTemperature)) != null) {
                                                                                            missingId = R.id.txtTiltStatus;
                                                                                            if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtTiltStatus)) != null) {
                                                                                                missingId = R.id.txtTime;
                                                                                                if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtTime)) != null) {
                                                                                                    missingId = R.id.txtVerHash;
                                                                                                    if (((AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txtVerHash)) != null) {
                                                                                                        missingId = R.id.txvBatteryCapa;
                                                                                                        // From here on the found views are stored because
                                                                                                        // the data block below writes into them.
                                                                                                        AppCompatTextView txvBatteryCapa = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvBatteryCapa);
                                                                                                        if (txvBatteryCapa != null) {
                                                                                                            missingId = R.id.txvCPULoad;
                                                                                                            AppCompatTextView txvCPULoad = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvCPULoad);
                                                                                                            if (txvCPULoad != null) {
                                                                                                                missingId = R.id.txvConsumption;
                                                                                                                AppCompatTextView txvConsumption = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvConsumption);
                                                                                                                if (txvConsumption != null) {
                                                                                                                    missingId = R.id.txvDate;
                                                                                                                    AppCompatTextView txvDate = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvDate);
                                                                                                                    if (txvDate != null) {
                                                                                                                        missingId = R.id.txvFwBT;
                                                                                                                        AppCompatTextView txvFwBT = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvFwBT);
                                                                                                                        if (txvFwBT != null) {
                                                                                                                            missingId = R.id.txvFwIMU;
                                                                                                                            AppCompatTextView txvFwIMU = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvFwIMU);
                                                                                                                            if (txvFwIMU != null) {
                                                                                                                                missingId = R.id.txvFwPPM;
                                                                                                                                AppCompatTextView txvFwPPM = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvFwPPM);
                                                                                                                                if (txvFwPPM != null) {
                                                                                                                                    // From txvFwUBlox onward missingId is set in each
                                                                                                                                    // else branch instead of before the lookup; the
                                                                                                                                    // effect is the same, for example a missing txvTime
                                                                                                                                    // sets missingId to txvTime and then falls through
                                                                                                                                    // to the throw.
                                                                                                                                    AppCompatTextView txvFwUBlox = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvFwUBlox);
                                                                                                                                    if (txvFwUBlox != null) {
                                                                                                                                        AppCompatTextView txvHwPPM = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvHwPPM);
                                                                                                                                        if (txvHwPPM != null) {
                                                                                                                                            AppCompatTextView txvHwUBlox = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvHwUBlox);
                                                                                                                                            if (txvHwUBlox != null) {
                                                                                                                                                AppCompatTextView txvPowerSupply = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvPowerSupply);
                                                                                                                                                if (txvPowerSupply != null) {
                                                                                                                                                    AppCompatTextView txvTemperature = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvTemperature);
                                                                                                                                                    if (txvTemperature != null) {
                                                                                                                                                        AppCompatTextView txvTiltStatus = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvTiltStatus);
                                                                                                                                                        if (txvTiltStatus != null) {
                                                                                                                                                            AppCompatTextView txvTime = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvTime);
                                                                                                                                                            if (txvTime != null) {
                                                                                                                                                                AppCompatTextView txvVerHash = (AppCompatTextView) ViewBindings.findChildViewById(contentView, R.id.txvVerHash);
                                                                                                                                                                if (txvVerHash != null) {
                                                                                                                                                                    // The root of the inflated layout is cast to
                                                                                                                                                                    // ConstraintLayout only after every required child
                                                                                                                                                                    // has been found; any other root type would throw
                                                                                                                                                                    // ClassCastException here.
                                                                                                                                                                    ConstraintLayout constraintLayout = (ConstraintLayout) contentView;
                                                                                                                                                                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.AppTheme_AlertDlg);
                                                                                                                                                                    // A separate title layout is inflated; if it has no
                                                                                                                                                                    // txvDlgTitle view, the title keeps no text or icon
                                                                                                                                                                    // but is still installed as the custom title.
                                                                                                                                                                    View titleView = activity.getLayoutInflater().inflate(R.layout.dlg_alert_title, null);
                                                                                                                                                                    AppCompatTextView txvDlgTitle = (AppCompatTextView) titleView.findViewById(R.id.txvDlgTitle);
                                                                                                                                                                    if (txvDlgTitle != null) {
                                                                                                                                                                        txvDlgTitle.setText(activity.getString(R.string.ppm10xx_title));
                                                                                                                                                                        Resources resources = activity.getResources();
                                                                                                                                                                        try {
                                                                                                                                                                            // The icon is wrapped with DrawableCompat before
                                                                                                                                                                            // tinting so the tint goes through the compat
                                                                                                                                                                            // wrapper, and the colour is resolved with a null
                                                                                                                                                                            // theme. Any exception while loading or tinting is
                                                                                                                                                                            // logged and the dialog is still shown, just without
                                                                                                                                                                            // the icon.
                                                                                                                                                                            Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_mnu_about, null);
                                                                                                                                                                            if (drawable != null) {
                                                                                                                                                                                Drawable wrap = DrawableCompat.wrap(drawable);
                                                                                                                                                                                DrawableCompat.setTint(wrap, ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null));
                                                                                                                                                                                txvDlgTitle.setCompoundDrawablesWithIntrinsicBounds(wrap, null, null, null);
                                                                                                                                                                            }
                                                                                                                                                                        } catch (Exception ex) {
                                                                                                                                                                            Logger.INSTANCE.ex(ex);
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                    dialogBuilder.setCustomTitle(titleView);
                                                                                                                                                                    // The mdash string is the shared placeholder: it
                                                                                                                                                                    // fills a missing date or time and stays as the
                                                                                                                                                                    // power supply text when the supply is Invalid.
                                                                                                                                                                    String displayText = activity.getString(R.string.mdash);
                                                                                                                                                                    // With no PPM data none of the value views are
                                                                                                                                                                    // written, so the dialog shows only what the layout
                                                                                                                                                                    // defines.
                                                                                                                                                                    if (ppmString != null) {
                                                                                                                                                                        // The version line joins two values with " / ", for
                                                                                                                                                                        // example version "2.1" and hash "ab12" give "2.1 /
                                                                                                                                                                        // ab12".
                                                                                                                                                                        StringBuilder sb = new StringBuilder();
                                                                                                                                                                        sb.append(ppmString.getVersion());
                                                                                                                                                                        sb.append(" / ");
                                                                                                                                                                        sb.append(ppmString.getHashValue());
                                                                                                                                                                        SimpleDate utcDate = ppmString.getUtcDate();
                                                                                                                                                                        String asText;
                                                                                                                                                                        // The date is shown in day-month-year form; a
                                                                                                                                                                        // missing date or a null result from asText falls
                                                                                                                                                                        // back to the placeholder.
                                                                                                                                                                        if (utcDate == null || (asText = utcDate.asText(SimpleDate.Format.DMY)) == null) {
                                                                                                                                                                            asText = displayText;
                                                                                                                                                                        }
                                                                                                                                                                        txvDate.setText(asText);
                                                                                                                                                                        SimpleTime utcTime = ppmString.getUtcTime();
                                                                                                                                                                        String timeText;
                                                                                                                                                                        // The time uses its toString form, with the same
                                                                                                                                                                        // placeholder when it is missing or converts to
                                                                                                                                                                        // null.
                                                                                                                                                                        if (utcTime == null || (timeText = utcTime.toString()) == null) {
                                                                                                                                                                            timeText = displayText;
                                                                                                                                                                        }
                                                                                                                                                                        txvTime.setText(timeText);
                                                                                                                                                                        txvVerHash.setText(sb.toString());
                                                                                                                                                                        // Invalid keeps the placeholder, Battery shows the
                                                                                                                                                                        // localized s4_input_akku text, and every other
                                                                                                                                                                        // constant shows its toString, which is the constant
                                                                                                                                                                        // name unless the enum overrides toString.
                                                                                                                                                                        switch (ppmString.getPowerSupply()) {
                                                                                                                                                                            case Invalid:
                                                                                                                                                                                break;
                                                                                                                                                                            case Battery:
                                                                                                                                                                                displayText = activity.getString(R.string.s4_input_akku);
                                                                                                                                                                                break;
                                                                                                                                                                            default:
                                                                                                                                                                                displayText = ppmString.getPowerSupply().toString();
                                                                                                                                                                                break;
                                                                                                                                                                        }
                                                                                                                                                                        txvPowerSupply.setText(displayText);
                                                                                                                                                                        // The numbers are boxed to Short, Byte and Float to
                                                                                                                                                                        // be passed as format arguments to getString; the
                                                                                                                                                                        // format resources decide how each value is
                                                                                                                                                                        // rendered.
                                                                                                                                                                        txvConsumption.setText(activity.getString(R.string.s4_fmt_consumption, Short.valueOf(ppmString.getInput())));
                                                                                                                                                                        txvCPULoad.setText(activity.getString(R.string.s4_fmt_cpu_load, Byte.valueOf(ppmString.getCpuLoad())));
                                                                                                                                                                        txvTemperature.setText(activity.getString(R.string.s4_fmt_temperature, Float.valueOf(ppmString.getTemperature())));
                                                                                                                                                                        // The battery capacity value is formatted with the
                                                                                                                                                                        // s4_fmt_cpu_load resource.
                                                                                                                                                                        txvBatteryCapa.setText(activity.getString(R.string.s4_fmt_cpu_load, Byte.valueOf(ppmString.getBatteryCapa())));
                                                                                                                                                                        // Only PowerOn, Initialize and Active get their own
                                                                                                                                                                        // text; every other tilt value falls to
                                                                                                                                                                        // tilt_is_off0.
                                                                                                                                                                        switch (ppmString.getTiltStatus()) {
                                                                                                                                                                            case PowerOn:
                                                                                                                                                                                displayText = activity.getString(R.string.tilt_power_on0);
                                                                                                                                                                                break;
                                                                                                                                                                            case Initialize:
                                                                                                                                                                                displayText = activity.getString(R.string.tilt_init_nofix_0);
                                                                                                                                                                                break;
                                                                                                                                                                            case Active:
                                                                                                                                                                                displayText = activity.getString(R.string.tilt_is_on0);
                                                                                                                                                                                break;
                                                                                                                                                                            default:
                                                                                                                                                                                displayText = activity.getString(R.string.tilt_is_off0);
                                                                                                                                                                                break;
                                                                                                                                                                        }
                                                                                                                                                                        txvTiltStatus.setText(displayText);
                                                                                                                                                                        // The IMU, Bluetooth, u-blox and PPM firmware
                                                                                                                                                                        // strings and the u-blox hardware string go straight
                                                                                                                                                                        // to setText.
                                                                                                                                                                        txvFwIMU.setText(ppmString.getFirmwareIMU());
                                                                                                                                                                        txvFwBT.setText(ppmString.getFirmwareBT());
                                                                                                                                                                        txvFwUBlox.setText(ppmString.getFirmwareUBlox());
                                                                                                                                                                        txvFwPPM.setText(ppmString.getFirmware10xx());
                                                                                                                                                                        txvHwUBlox.setText(ppmString.getHardwareUBlox());
                                                                                                                                                                        // The PPM hardware value is converted to text with
                                                                                                                                                                        // String.valueOf before display.
                                                                                                                                                                        txvHwPPM.setText(String.valueOf(ppmString.getHardware10xx()));
                                                                                                                                                                    }
                                                                                                                                                                    // The checked root view becomes the dialog body, and
                                                                                                                                                                    // the dialog is created and shown in one step
                                                                                                                                                                    // without keeping a reference here.
                                                                                                                                                                    dialogBuilder.setView(constraintLayout);
                                                                                                                                                                    dialogBuilder.create().show();
                                                                                                                                                                    return;
                                                                                                                                                                } else {
                                                                                                                                                                    missingId = R.id.txvVerHash;
                                                                                                                                                                }
                                                                                                                                                            } else {
                                                                                                                                                                missingId = R.id.txvTime;
                                                                                                                                                            }
                                                                                                                                                        } else {
                                                                                                                                                            missingId = R.id.txvTiltStatus;
                                                                                                                                                        }
                                                                                                                                                    } else {
                                                                                                                                                        missingId = R.id.txvTemperature;
                                                                                                                                                    }
                                                                                                                                                } else {
                                                                                                                                                    missingId = R.id.txvPowerSupply;
                                                                                                                                                }
                                                                                                                                            } else {
                                                                                                                                                missingId = R.id.txvHwUBlox;
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            missingId = R.id.txvHwPPM;
                                                                                                                                        }
                                                                                                                                    } else {
                                                                                                                                        missingId = R.id.txvFwUBlox;
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when a required view is missing; getResourceName turns the ID
                    // into its full "package:id/name" form so the message names the view, for
                    // example one ending in "id/txvTime".
                    throw new NullPointerException("Missing required view with ID: ".concat(contentView.getResources().getResourceName(missingId)));
                }
                // No activity means nothing to show, so the click is dropped.
                return;
        }
    }
}
