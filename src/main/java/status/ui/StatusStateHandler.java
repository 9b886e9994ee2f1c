/*
 * One Kotlin single-argument function class serves as several observers of the status fragment,
 * and the action code fixed at construction decides how the argument is cast and which views
 * change. Boolean-valued actions (0, 2, 3, 5 and any unlisted code) go through applyBoolean, and
 * Integer resource ids (actions 1 and 6) go through invoke(Integer). A PpmTiltState (action 4) is
 * handled inline in invoke(Object). Each path re-reads the fragment's context and status binding
 * at call time, skips its work when they are null, and returns Unit.
 */
package status.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.color.ColorDialogHelper;
import app.databinding.BindingBase;
import app.databinding.StatusBinding;
import app.databinding.StatusFragmentBinding;
import app.databinding.TiltBaseBinding;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import app.status.NtripViewModel;
import app.status.PpmTiltState;
import app.status.StatusMainViewModel;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.ppmcommander.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Observers of the status fragment; {@link #action} selects which value is handled.
 */
public final class StatusStateHandler extends Lambda implements Function1 {
    /**
     * Selects the handled value; it must match the type the observed field delivers, since
     * invoke(Object) casts without checking.
     */
    public final int action;
    /**
     * Host fragment whose binding, context, animator and isEmbedded flag are read and written on
     * each call.
     */
    public final StatusMainFragment fragment;

    public StatusStateHandler(StatusMainFragment fragment, int action) {
        super(1);
        this.action = action;
        this.fragment = fragment;
    }

    /**
     * Called from invoke(Object) for the Boolean actions; unboxes the flag and changes tint or
     * visibility.
     */
    public void applyBoolean(Boolean state) {
        // Cases 3, 5 and the default start hidden and turn
        // visible only when the flag is false.
        int visibility = View.GONE;
        switch (action) {
            // Running tints the age icon with the stop color; idle tints it with the start color.
            case 0:
                {
                    //--- update the NTRIP start / stop button tint ---
                    boolean isRunning = state;
                    // getContext is null while the fragment is detached, and the tint update is
                    // then dropped.
                    Context ctx = fragment.getContext();
                    if (ctx != null) {
                        int color = ContextCompat.getColor(ctx,
                                isRunning ? R.color.colorNtripStop : R.color.colorNtripStart);
                        StatusFragmentBinding stb = fragment.getStatusBinding();
                        if (stb != null) {
                            ImageViewCompat.setImageTintList(stb.status.imgAge, ColorStateList.valueOf(color));
                        }
                    }
                    return;
                }
            case 2:
                {
                    //--- update NTRIP call progress bar ---
                    boolean isBusy = state;
                    StatusFragmentBinding sb = fragment.getStatusBinding();
                    if (sb != null) {
                        StatusBinding bind = sb.status;
                        if (bind != null) {
                            // 0 is View.VISIBLE; when idle the progress bar falls back to GONE.
                            // The calling tint is applied only while busy, so the age icon keeps
                            // that tint until action 0 sets it again.
                            int vis = isBusy ? 0 : visibility;
                            bind.progressBar.setVisibility(vis);
                            if (isBusy) {
                                Context ctx = fragment.getContext();
                                if (ctx != null) {
                                    int color = ContextCompat.getColor(ctx, R.color.colorNtripCalling);
                                    ImageViewCompat.setImageTintList(bind.imgAge, ColorStateList.valueOf(color));
                                }
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    //--- hide the status values while the flag is set ---
                    boolean isOn = state;
                    StatusFragmentBinding sb = fragment.getStatusBinding();
                    // Runs only for layouts without the mock view, where status is expected to be
                    // present. Example: true keeps GONE and hides the divider, heading icon, five
                    // values and info text; false makes them VISIBLE.
                    if (sb != null && sb.mock == null) {
                        if (!isOn) {
                            visibility = View.VISIBLE;
                        }
                        StatusBinding sbs = sb.status;
                        sbs.vwStatusDivider.setVisibility(visibility);
                        sbs.imgHeading.setVisibility(visibility);
                        sbs.txvValueM.setVisibility(visibility);
                        sbs.txvValueN.setVisibility(visibility);
                        sbs.txvValueO.setVisibility(visibility);
                        sbs.txvValueP.setVisibility(visibility);
                        sbs.txvValueQ.setVisibility(visibility);
                        sbs.txvInfoA.setVisibility(visibility);
                    }
                    return;
                }
            case 5:
                {
                    //--- hide the tilt views while the flag is set ---
                    boolean isInScreen = state;
                    StatusFragmentBinding sb = fragment.getStatusBinding();
                    // Same pattern for the tilt card's inner views: true hides them and false
                    // shows them, again only when no mock view exists.
                    if (sb != null && sb.mock == null) {
                        if (!isInScreen) {
                            visibility = View.VISIBLE;
                        }
                        TiltBaseBinding pos = sb.tilt;
                        pos.iconView2.setVisibility(visibility);
                        pos.statusText.setVisibility(visibility);
                        pos.infoText2.setVisibility(visibility);
                        pos.tiltSwitch.setVisibility(visibility);
                        pos.subtitleText.setVisibility(visibility);
                        pos.infoText1.setVisibility(visibility);
                    }
                    return;
                }
            default:
                {
                    //--- show / hide optional value views ---
                    boolean isInScreen = state;
                    StatusFragmentBinding sb = fragment.getStatusBinding();
                    if (sb != null) {
                        // vis follows the flag directly (0 visible, 8 gone) and is used for the
                        // tilt card or the details container. visibility is the inverse and is
                        // used for the heading and PDOP views.
                        int vis;
                        if (isInScreen) {
                            vis = 0;
                        } else {
                            vis = 8;
                        }
                        View container = sb.detailsContainer;
                        // Without a details container, the heading, PDOP and tilt views share the
                        // layout and swap places. Example: isInScreen true hides the six heading
                        // and PDOP views, shows the tilt card and expands the NTRIP card; false
                        // does the reverse but leaves the NTRIP card as it was.
                        if (container == null) {
                            if (!isInScreen) {
                                visibility = View.VISIBLE;
                            }
                            BindingBase details = sb.details;
                            details.imgHeading.setVisibility(visibility);
                            details.txvHeadingTitle.setVisibility(visibility);
                            details.txvHeading.setVisibility(visibility);
                            details.imgPDOP.setVisibility(visibility);
                            details.txvPdopTitle.setVisibility(visibility);
                            details.txvPdop.setVisibility(visibility);
                            sb.tilt.cardView.setVisibility(vis);
                            if (isInScreen) {
                                StatusMainViewModel vmPtr = sb.viewModel;
                                if (vmPtr != null) {
                                    NtripViewModel ntripInfo = vmPtr.ntripInfo;
                                    if (ntripInfo != null) {
                                        LiveDataField isExpanded = ntripInfo.isExpanded;
                                        if (isExpanded != null) {
                                            // The expansion is posted only when every link of the
                                            // view model chain is present; this method never
                                            // collapses the card.
                                            isExpanded.postValue(Boolean.TRUE);
                                        }
                                    }
                                }
                            }
                        } else {
                            // With a separate details container, the whole container simply
                            // follows the flag.
                            container.setVisibility(vis);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Handles the Integer-valued actions: action 1 treats the value as an NTRIP state drawable id,
     * and any other action treats it as a color resource id.
     */
    public void invoke(Integer rid) {
        switch (action) {
            case 1:
                {
                    //--- tint the NTRIP state icon according to its drawable ---
                    int iconRes = rid;
                    Context ctx = fragment.getContext();
                    if (ctx != null) {
                        // Maps the drawable to a tint: the online icon gives the online color, the
                        // RTK icon the RTK color, and any other id the plain text color.
                        ColorStateList vCols = ColorStateList.valueOf(ContextCompat.getColor(ctx,
                                iconRes == R.drawable.ic_ntrip_online ? R.color.colorNtripOnline
                                : iconRes == R.drawable.ic_ntrip_rtk ? R.color.colorNtripRTK : R.color.colorText));
                        StatusFragmentBinding stb = fragment.getStatusBinding();
                        if (stb != null) {
                            ImageViewCompat.setImageTintList(stb.status.imgPdop, vCols);
                        }
                    }
                    return;
                }
            default:
                {
                    //--- tint the quality icon with the given color resource ---
                    int colorRes = rid;
                    Context ctx = fragment.getContext();
                    if (ctx != null) {
                        // Here the Integer is already the color resource, so it is resolved
                        // directly and applied to the quality icon of the details section.
                        int color = ContextCompat.getColor(ctx, colorRes);
                        StatusFragmentBinding stb = fragment.getStatusBinding();
                        if (stb != null) {
                            ImageViewCompat.setImageTintList(stb.details.imgQuality, ColorStateList.valueOf(color));
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Entry point called with each observed value; it casts p1 by action and returns Unit, so a
     * value of the wrong type raises ClassCastException.
     */
    @Override
    public Object invoke(Object p1) {
        Unit unit = Unit.INSTANCE;
        switch (action) {
            case 0:
                // Actions 0, 2 and 3 all share applyBoolean, which switches on the action again.
                applyBoolean((Boolean) p1);
                return unit;
            case 1:
                invoke((Integer) p1);
                return unit;
            case 2:
                applyBoolean((Boolean) p1);
                return unit;
            case 3:
                applyBoolean((Boolean) p1);
                return unit;
            case 4:
                {
                    //--- update the tilt card with texts, colors and animation ---
                    PpmTiltState sta = (PpmTiltState) p1;
                    Context ctx = fragment.getContext();
                    if (ctx != null) {
                        String statusL0;
                        String statusL1;
                        String infoText;
                        int txtVal;
                        int imgVal;
                        boolean on;
                        // Dispatches on the ordinal of the tilt state to pick the status line,
                        // subtitle, HTML info text, text color, icon and switch state; only
                        // ordinal 0 unchecks the switch. An ordinal beyond 4 falls to the default
                        // with empty texts and resource id 0.
                        switch (sta.ordinal()) {
                            case 0:
                                statusL0 = ctx.getString(R.string.tilt_is_off0);
                                statusL1 = ctx.getString(R.string.tilt_is_off1);
                                infoText = ctx.getString(R.string.tilt_is_off2);
                                txtVal = R.color.colorText;
                                imgVal = R.drawable.ic_tilt_off;
                                on = false;
                                break;
                            case 1:
                                statusL0 = ctx.getString(R.string.tilt_power_on0);
                                statusL1 = ctx.getString(R.string.tilt_power_on1);
                                infoText = ctx.getString(R.string.tilt_power_on2);
                                txtVal = R.color.colorQualityGPS;
                                imgVal = R.drawable.ic_tilt_init;
                                on = true;
                                break;
                            case 2:
                                statusL0 = ctx.getString(R.string.tilt_init_nofix_0);
                                statusL1 = ctx.getString(R.string.tilt_init_nofix_1);
                                infoText = ctx.getString(R.string.tilt_init_nofix_2);
                                txtVal = R.color.colorQualityFloat;
                                imgVal = R.drawable.ic_tilt_init;
                                on = true;
                                break;
                            case 3:
                                statusL0 = ctx.getString(R.string.tilt_init_fix_0);
                                statusL1 = ctx.getString(R.string.tilt_init_fix_1);
                                infoText = ctx.getString(R.string.tilt_init_fix_2);
                                txtVal = R.color.colorQualityFloat;
                                imgVal = R.drawable.ic_tilt_init;
                                on = true;
                                break;
                            case 4:
                                statusL0 = ctx.getString(R.string.tilt_is_on0);
                                statusL1 = ctx.getString(R.string.tilt_is_on1);
                                infoText = ctx.getString(R.string.tilt_is_on2);
                                txtVal = R.color.colorQualityFixed;
                                imgVal = R.drawable.ic_tilt_active;
                                on = true;
                                break;
                            default:
                                statusL0 = "";
                                statusL1 = "";
                                infoText = "";
                                txtVal = 0;
                                imgVal = 0;
                                on = true;
                                break;
                        }

                        // Treat the switch update as embedded change to prevent settings changes
                        fragment.isEmbedded = true;
                        StatusFragmentBinding statusB = fragment.getStatusBinding();
                        TiltBaseBinding pos;
                        SwitchCompat switchCompat;
                        // A missing binding or a missing tilt section leaves switchCompat null and
                        // skips the toggle.
                        if (statusB != null && (pos = statusB.tilt) != null) {
                            switchCompat = pos.tiltSwitch;
                        } else {
                            switchCompat = null;
                        }
                        if (switchCompat != null) {
                            switchCompat.setChecked(on);
                        }
                        // Cleared right after setChecked, whose change listener runs
                        // synchronously, so only that programmatic toggle is marked as embedded.
                        fragment.isEmbedded = false;

                        StatusFragmentBinding statusB1 = fragment.getStatusBinding();
                        if (statusB1 != null) {
                            TiltBaseBinding posC = statusB1.tilt;
                            posC.iconView2.setImageResource(imgVal);
                            posC.subtitleText.setText(statusL1);
                            // The info string is parsed as legacy HTML, so markup in the resource
                            // shows as styled text.
                            Spanned spanned = HtmlCompat.fromHtml(infoText, HtmlCompat.FROM_HTML_MODE_LEGACY);
                            TextView textView = posC.infoText1;
                            textView.setText(spanned);
                            // Compares by identity with the enum constant, independently of the
                            // ordinal switch above.
                            if (PpmTiltState.Initialze == sta) {
                                // Any running animator is cancelled before a new one is stored in
                                // the fragment, so repeated Initialze updates never leave two
                                // blinking animations on the same text.
                                Animator prev = fragment.animator;
                                if (prev != null) {
                                    prev.cancel();
                                }
                                // Animates the textColor property between opaque red and fully
                                // transparent red. ArgbEvaluator blends the colors channel by
                                // channel rather than as plain integers, and reverse mode with an
                                // infinite count makes the text fade out and back in, one second
                                // each way.
                                ObjectAnimator animator = ObjectAnimator.ofInt(textView, "textColor",
                                        new int[]{Color.argb(255, 255, 0, 0), Color.argb(0, 255, 0, 0)});
                                fragment.animator = animator;
                                if (animator != null) {
                                    animator.setEvaluator(new ArgbEvaluator());
                                    animator.setDuration(1000L);
                                    animator.setRepeatMode(ValueAnimator.REVERSE);
                                    animator.setRepeatCount(ValueAnimator.INFINITE);
                                    animator.start();
                                }
                            } else {
                                // Leaving the initialization state stops the blinking and restores
                                // the normal text color, since a cancelled animator leaves
                                // whatever color it last set.
                                Animator anim = fragment.animator;
                                if (anim != null) {
                                    anim.cancel();
                                }
                                FragmentActivity act = fragment.getActivity();
                                if (act != null) {
                                    textView.setTextColor(ContextCompat.getColor(act, R.color.colorText));
                                }
                            }
                            // The status line gets the state-specific color chosen above: the
                            // text, GPS, float or fixed quality color.
                            int cvb = ContextCompat.getColor(ctx, txtVal);
                            TextView txtVw = posC.infoText2;
                            txtVw.setTextColor(cvb);
                            txtVw.setText(statusL0);
                        }
                    }

                    // Show the mock info dialog once when tilt compensation gets active
                    if (sta != PpmTiltState.Off) {
                        // Runs for any state other than Off, even when the context was null above,
                        // as long as an activity is attached.
                        FragmentActivity act = fragment.getActivity();
                        if (act != null) {
                            AppSettings itAppSet = AppModels.getAppModel().inputSources;
                            // The in-memory flag is set and the preference written before the
                            // dialog opens, so later state updates see it and the dialog shows
                            // only once. apply writes the preference to disk asynchronously.
                            if (!itAppSet.mockTiltDlgShown) {
                                itAppSet.mockTiltDlgShown = true;
                                PreferenceManager.getDefaultSharedPreferences(act).edit()
                                        .putBoolean("mock_tilt_dlg_shown", true).apply();
                                ColorDialogHelper info = new ColorDialogHelper(act,
                                        fragment.getString(R.string.pref_cat_mock), R.drawable.ic_tilt_active);
                                String msg = fragment.getString(R.string.mock_zero_info);
                                info.showAlert(msg);
                            }
                        }
                    }
                    return unit;
                }
            // Action 5 and any unlisted code route to applyBoolean; action 6 reuses the Integer
            // path, whose default case tints the quality icon.
            case 5:
                applyBoolean((Boolean) p1);
                return unit;
            case 6:
                invoke((Integer) p1);
                return unit;
            default:
                applyBoolean((Boolean) p1);
                return unit;
        }
    }
}
