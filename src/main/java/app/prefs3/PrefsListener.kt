package app.prefs3

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.l4_2
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.preference.p_2
import androidx.preference.q_2
import androidx.viewbinding.ViewBindings
import app.databinding.DlgRefSystemBinding
import app.dialog.ButtonClickListener
import app.dialog.ChoiceClickListener
import app.model.parsePrefValue
import com.google.android.material.textfield.TextInputLayout
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter
import de.eltarix.lib.tracelog.Logger
import de.eltarix.ppmcommander.R
import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Behaviour depends on kind: in b, 0 parses a string value, 1 and 3 pass a flag on to dependent
 * prefs, any other calls setOffsetsEnabled; in d, 2 builds the reference-system dialog, any other
 * the geoid dialog.
 */
class PrefsListener(private val host: TransformPrefsFragment, private val kind: kotlin.Int) :
    p_2,
    q_2,
    ActivityResultCallback<ActivityResult> {
    override fun b(preference: Preference, serializable: Serializable?) {
        when (kind) {
            // Throws if the value is null or not a String.
            0 -> host.applyPrefValue(parsePrefValue(serializable as String))
            1 -> {
                // anything but an explicit false enables the dependent prefs
                val enable = (serializable as? Boolean) != false
                host.refSystemPref?.u(enable)
                host.findPreference<TwoStatePreference>("pref_obj_trans_geoid_use")?.u(enable)
            }
            3 -> {
                val enable = (serializable as? Boolean) != false
                host.geoidFilePref?.u(enable)
            }
            else -> host.setOffsetsEnabled((serializable as? Boolean) != false)
        }
    }

    override fun d(preference: Preference) {
        when (kind) {
            2 -> {
                val dialog = l4_2(9)
                // Without an activity nothing is inflated or shown.
                val act = host.getPrefsActivity() ?: return
                val view = act.layoutInflater.inflate(R.layout.dlg_refsystem, null, false)
                // id of the view reported when the layout lacks one
                var missingId = R.id.lvwList
                // Each found view advances missingId, so the exception names the first view not
                // found.
                val list = ViewBindings.findChildViewById<ListView>(view, R.id.lvwList)
                if (list != null) {
                    missingId = R.id.pgbProgress
                    val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.pgbProgress)
                    if (progress != null) {
                        missingId = R.id.tilCountries
                        val countryLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.tilCountries)
                        if (countryLayout != null) {
                            missingId = R.id.txvCountries
                            val etCountry =
                                ViewBindings.findChildViewById<AppCompatAutoCompleteTextView>(view, R.id.txvCountries)
                            if (etCountry != null) {
                                missingId = R.id.txvErrorInfo
                                val tvError = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.txvErrorInfo)
                                if (tvError != null) {
                                    // The layout root must be a LinearLayout, otherwise this cast
                                    // throws.
                                    dialog.b = DlgRefSystemBinding(
                                        view as LinearLayout,
                                        list,
                                        progress,
                                        countryLayout,
                                        etCountry,
                                        tvError
                                    )
                                    val builder = i3.b_2(act, R.style.AppTheme_AlertDlg)
                                    val titleView = act.layoutInflater.inflate(R.layout.dlg_alert_title, null)
                                    val txvTitle = titleView.findViewById<AppCompatTextView>(R.id.txvDlgTitle)
                                    // Without txvDlgTitle the title view is still used, just
                                    // without text or icon.
                                    if (txvTitle != null) {
                                        txvTitle.text = act.getString(R.string.pref_obj_trans_ref_system)
                                        val resources = act.resources
                                        // An icon that fails to load or tint is only logged; the
                                        // dialog still opens.
                                        try {
                                            val drawable = ResourcesCompat.getDrawable(
                                                resources,
                                                R.drawable.ic_pref_projection,
                                                null
                                            )
                                            if (drawable != null) {
                                                // Wrapping lets setTint apply on older API levels as
                                                // well.
                                                val tinted = DrawableCompat.wrap(drawable)
                                                DrawableCompat.setTint(
                                                    tinted,
                                                    ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null)
                                                )
                                                txvTitle.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null)
                                            }
                                        } catch (e: Exception) {
                                            Logger.ex(e)
                                        }
                                    }
                                    builder.h(titleView)
                                    builder.p((dialog.b as DlgRefSystemBinding).root)
                                    dialog.c = builder.a()
                                    // Held weakly so the open dialog does not keep the fragment
                                    // alive.
                                    dialog.a = WeakReference(host)
                                    val context = (dialog.c as Dialog).context
                                    // Starts with no data; the list is filled once the country
                                    // load finishes.
                                    val adapter = SimpleListInt2AnyViewAdapter(context, null)
                                    dialog.f = adapter
                                    (dialog.b as DlgRefSystemBinding).list.adapter = adapter
                                    (dialog.b as DlgRefSystemBinding).list.onItemClickListener =
                                        RefSystemItemClickListener(dialog, 0)
                                    // Countries load after the dialog is shown, and the job is
                                    // cancelled with the activity's lifecycle.
                                    act.lifecycleScope.launch { InitCountriesCoroutine(dialog)() }
                                    (dialog.c as Dialog).show()
                                    // Returning here skips the missing-view exception below.
                                    return
                                }
                            }
                        }
                    }
                }
                // Reached only when a required view lookup returned null.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                val act: PrefsActivity = host.getPrefsActivity() ?: return

                val sDownload = host.getString(R.string.geoid_btn_download)
                val sSelect = host.getString(R.string.geoid_btn_select)

                val items = ArrayList<CharSequence>()
                val countries = host.resources.getStringArray(R.array.geoid_countries)
                for (country in countries)
                    items.add(country)

                val dialogTitle = host.getString(R.string.geoid_download_or_select)
                val helper = c0.c_2(act, dialogTitle, R.drawable.ic_pref_grid)
                val itemArray = items.toTypedArray()
                val callback = GeoidActionCallback(host, act)
                // index of the checked item, shared by the item and button listeners
                val checked = Ref.IntRef()
                val builder = helper.b(helper.m as Activity, null)
                // The 0 passed here matches checked's initial value.
                builder.n(itemArray, 0, ChoiceClickListener(itemArray, checked, 0))
                // Both buttons share callback and checked and differ only in the last argument, 0
                // or 1.
                builder.m(sDownload, ButtonClickListener(callback, checked, 0))
                builder.l(sSelect, ButtonClickListener(callback, checked, 1))
                builder.g()
            }
        }
    }

    /**
     * Cancelled picks and results without a data URI are ignored silently.
     */
    override fun onActivityResult(result: ActivityResult) {
        if (Activity.RESULT_OK == result.resultCode) {
            val intent = result.data

            // Logged before the null check so an empty result is still traced.
            Logger.d("[FilePicker] data=${intent?.data}")

            val uri = intent?.data ?: return
            val act: PrefsActivity = host.getPrefsActivity() ?: return
            val bleVm = host.getBleViewModel() ?: return
            // Runs in the view model's scope, so it is cancelled only when that view model is
            // cleared, not with the fragment.
            bleVm.viewModelScope.launch { LoadGeoidFileCoroutine(host, act, uri)() }
        }
    }
}
