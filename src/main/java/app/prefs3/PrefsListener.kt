/*
 * Handles preference changes, preference clicks and activity results for a TransformPrefsFragment,
 * with kind choosing how each instance behaves. On change, kind 0 parses the fix mode and updates
 * the host's UI, kinds 1 and 3 toggle dependent preferences, and any other kind toggles the
 * offsets. On click, kind 2 builds the reference-system dialog from its layout and starts loading
 * countries in the activity's lifecycle scope. Any other kind shows a single-choice dialog of the
 * geoid_countries entries with download and select buttons. A RESULT_OK activity result that
 * carries a data URI launches a GeoidUriLoader in the view model's scope.
 */
package app.prefs3

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.viewbinding.ViewBindings
import app.databinding.DlgRefSystemBinding
import app.color.ColorDialogHelper
import app.dialog.ActionClickListener
import app.dialog.SingleChoiceClickListener
import app.prefs.PrefValueParser
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter
import de.eltarix.lib.tracelog.Logger
import de.eltarix.ppmcommander.R
import de.eltarix.ppmcommander.prefs.model.PrefsActivity
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PrefsListener(private val host: TransformPrefsFragment, private val kind: kotlin.Int) :
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener,
    ActivityResultCallback<ActivityResult> {
    /**
     * Always returns true, so every change is accepted and this method only adjusts other UI; kind
     * 2 is not matched here and falls into the else branch.
     */
    override fun onPreferenceChange(preference: Preference, serializable: Any?): Boolean {
        when (kind) {
            // The new value is cast to String, so a non-String value throws ClassCastException.
            0 -> host.updateFixModeUi(PrefValueParser.parseFixMode(serializable as String))
            1 -> {
                // anything but an explicit false enables the dependent prefs
                val enable = (serializable as? Boolean) != false
                // The ?. calls skip either preference when it is null or not found.
                host.refSystemPreference?.isEnabled = enable
                host.findPreference<TwoStatePreference>("pref_obj_trans_geoid_use")?.isEnabled = enable
            }
            // Uses the same enable rule as kind 1, but only the geoid file preference depends on
            // it.
            3 -> {
                val enable = (serializable as? Boolean) != false
                host.geoidFilePreference?.isEnabled = enable
            }
            else -> host.setOffsetsEnabled((serializable as? Boolean) != false)
        }
        return true
    }

    /**
     * Returns true on every path, so the click counts as handled even when no activity is
     * available.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (kind) {
            2 -> {
                val dialog = RefSystemDialog()
                val act = host.getPrefsActivity() ?: return true
                val view = act.layoutInflater.inflate(R.layout.dlg_refsystem, null, false)
                // id of the view reported when the layout lacks one
                var missingId = R.id.lvwList
                // The required views are looked up one by one, and missingId is moved forward
                // before each lookup so the final exception names the first absent view; e.g. if
                // lvwList and pgbProgress exist but tilCountries does not, missingId is
                // tilCountries.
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
                                    // The binding is assigned only after all five child views were
                                    // found; the root is cast to LinearLayout, so a different root
                                    // type throws ClassCastException.
                                    dialog.m_Binding = DlgRefSystemBinding(
                                        view as LinearLayout,
                                        list,
                                        progress,
                                        countryLayout,
                                        etCountry,
                                        tvError
                                    )
                                    val builder = MaterialAlertDialogBuilder(act, R.style.AppTheme_AlertDlg)
                                    val titleView = act.layoutInflater.inflate(R.layout.dlg_alert_title, null)
                                    val txvTitle = titleView.findViewById<AppCompatTextView>(R.id.txvDlgTitle)
                                    // Text and icon are applied only if txvDlgTitle exists;
                                    // otherwise the inflated title view is still used as it is.
                                    if (txvTitle != null) {
                                        txvTitle.text = act.getString(R.string.pref_obj_trans_ref_system)
                                        val resources = act.resources
                                        // A failure while loading or tinting the icon is logged,
                                        // and the title keeps its text without an icon.
                                        try {
                                            val drawable = ResourcesCompat.getDrawable(
                                                resources,
                                                R.drawable.ic_pref_projection,
                                                null
                                            )
                                            if (drawable != null) {
                                                // The drawable is wrapped before tinting so that
                                                // DrawableCompat.setTint works on it.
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
                                    builder.setCustomTitle(titleView)
                                    builder.setView(dialog.m_Binding.root)
                                    // The dialog is created before the adapter, because the
                                    // adapter takes the dialog's context.
                                    dialog.m_Dialog = builder.create()
                                    // The host is held through a WeakReference, so the dialog does
                                    // not keep the fragment from being collected.
                                    dialog.m_Parent = WeakReference(host)
                                    val context = dialog.m_Dialog.context
                                    // The adapter starts with null data.
                                    val adapter = SimpleListInt2AnyViewAdapter(context, null)
                                    dialog.m_RefSysAdapter = adapter
                                    dialog.m_Binding.list.adapter = adapter
                                    // Listener kind 0 handles taps on the systems list; kind 1 is
                                    // attached to the country field by the country refresh.
                                    dialog.m_Binding.list.onItemClickListener =
                                        RefSystemClickListener(dialog, 0)
                                    // Because it is launched in the activity's lifecycleScope,
                                    // loading is cancelled along with the activity.
                                    act.lifecycleScope.launch { InitCountriesCoroutine(dialog)() }
                                    dialog.m_Dialog.show()
                                    return true
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the lookups above returned null, and reports the
                // resource name held in missingId.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                // Without an activity, the click is consumed and no dialog is shown.
                val act: PrefsActivity = host.getPrefsActivity() ?: return true

                val sDownload = host.getString(R.string.geoid_btn_download)
                val sSelect = host.getString(R.string.geoid_btn_select)

                // Copies the geoid_countries array into a CharSequence list for the single-choice
                // items.
                val items = ArrayList<CharSequence>()
                val countries = host.resources.getStringArray(R.array.geoid_countries)
                for (country in countries)
                    items.add(country)

                val dialogTitle = host.getString(R.string.geoid_download_or_select)
                val helper = ColorDialogHelper(act, dialogTitle, R.drawable.ic_pref_grid)
                val itemArray = items.toTypedArray()
                val callback = GeoidDialogCallback(host, act)
                // index of the checked item, shared by the item and button listeners
                val checked = Ref.IntRef()
                val builder = helper.buildAlertDialog(act, null)
                // Item 0 starts checked, and its listener receives the item array and the shared
                // checked index.
                builder.setSingleChoiceItems(itemArray, 0, SingleChoiceClickListener(itemArray, checked, 0))
                // Both buttons use the same GeoidDialogCallback and checked index, with action 0
                // for download and action 1 for select.
                builder.setPositiveButton(sDownload, ActionClickListener(callback, checked, 0))
                builder.setNegativeButton(sSelect, ActionClickListener(callback, checked, 1))
                builder.show()
            }
        }
        return true
    }

    /**
     * Only RESULT_OK is handled; every other result code is ignored.
     */
    override fun onActivityResult(result: ActivityResult) {
        if (Activity.RESULT_OK == result.resultCode) {
            val intent = result.data

            // Logged before the null check, so a result without a URI still shows up in the log as
            // null.
            Logger.d("[FilePicker] data=${intent?.data}")

            // Stops without work if there is no data URI, no activity or no view model.
            val uri = intent?.data ?: return
            val act: PrefsActivity = host.getPrefsActivity() ?: return
            val bleVm = host.getViewModel() ?: return
            // Runs in viewModelScope, so the loading lasts until the view model is cleared.
            bleVm.viewModelScope.launch { GeoidUriLoader(host, act, uri).load() }
        }
    }
}
