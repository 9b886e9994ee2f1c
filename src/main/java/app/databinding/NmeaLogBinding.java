/*
 * Binds the NMEA log screen to a BandwidthViewModel: a play/pause button (resetButton), a command
 * input and a status line. setVariable stores the view model; its rawDataEnabled, bandwidthText
 * and statusFlag fields are observed under local ids 0, 1 and 2, and each change sets one
 * dirtyFlags bit. executeBindings then reruns only the view updates whose masks cover the set
 * bits. The button's click handler and the input's text watcher are attached only on the pass that
 * carries bit 16.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.callback.NtripToggleListener;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.views.NmeaListView;
import listeners.TextChangeListener;
import app.status.BandwidthViewModel;
import androidx.appcompat.content.res.AppCompatResources;

import kotlin.jvm.internal.Intrinsics;

public final class NmeaLogBinding extends NmeaBindingBase implements NtripToggleListener {

    /**
     * Holds only ids for slots 4 to 8; slots 1 to 3 are absent, so mapBindings finds those views
     * by their binding tags rather than by id.
     */
    public static final SparseIntArray viewIndexes = new SparseIntArray();
    public final TextChangeListener textListener;
    // bit 0: rawDataEnabled, bit 1: bandwidthText, bit 2: statusFlag, bit 3: view model, bit 4: initial bind
    public long dirtyFlags;
    public final app.callback.OnClickListener clickListener;

    public NmeaLogBinding(View view) {
        // Nine slots: the root at 0 plus eight child views.
        this(view, ViewDataBinding.mapBindings(null, view, 9, null, viewIndexes));
    }

    private NmeaLogBinding(View view, Object[] views) {
        super(null, view, (AppCompatButton) views[6], (AppCompatButton) views[7], (AppCompatButton) views[3], (AppCompatButton) views[8], (NmeaListView) views[4], (TextInputEditText) views[2], (TextInputLayout) views[5], (AppCompatTextView) views[1]);
        this.textListener = new TextChangeListener(this);
        this.dirtyFlags = -1L;
        this.resetButton.setTag(null);
        ((ConstraintLayout) views[0]).setTag(null);
        this.inputText.setTag(null);
        this.statusText.setTag(null);
        view.setTag(R.id.dataBinding, this);
        this.clickListener = new app.callback.OnClickListener(this, 1);
        // Sets bit 16 and schedules the first pass, which also attaches the listeners.
        invalidateAll();
    }

    static {
        viewIndexes.put(R.id.lvwRawData, 4);
        viewIndexes.put(R.id.tilCommand, 5);
        viewIndexes.put(R.id.btnLogSave, 6);
        viewIndexes.put(R.id.btnLogShare, 7);
        viewIndexes.put(R.id.btnUpload, 8);
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, but bit 16 lies inside every mask that executeBindings
            // checks, so the next pass rewrites every view and reattaches the listeners.
            this.dirtyFlags = 16L;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean setVariable(int variableId, Object value) {
        // Only variable id 1 is accepted; any other id returns false and changes nothing. A value
        // of another type fails the cast with ClassCastException.
        if (1 != variableId) {
            return false;
        }
        this.viewModel = (BandwidthViewModel) value;
        synchronized (this) {
            // Bit 8 is in masks 25, 26 and 28, so a new view model refreshes all three bound views
            // and re-registers all three observed fields.
            this.dirtyFlags |= 8;
        }
        notifyPropertyChanged(1);
        requestRebind();
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // These local ids match the updateLiveDataRegistration calls: 0 is rawDataEnabled, 1 is
        // bandwidthText and 2 is statusFlag. Only fieldId 0, a change of the whole value, marks a
        // bit, and returning true makes ViewDataBinding schedule a rebind.
        if (localFieldId == 0) {
            if (fieldId != 0) {
                return false;
            }
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        }
        if (localFieldId == 1) {
            return onChangeInfo(fieldId);
        }
        if (localFieldId != 2) {
            return false;
        }
        return onChangeStatus(fieldId);
    }

    /**
     * Bit 4 makes the next pass rewrite inputText from statusFlag.
     */
    public final boolean onChangeStatus(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    /**
     * Bit 2 makes the next pass rewrite statusText from bandwidthText.
     */
    public final boolean onChangeInfo(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        long flags;
        Drawable drawable;
        String buttonText;
        String bandwidthText;
        String statusFlagText;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a change that arrives during the
            // pass sets a fresh bit for the next pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        BandwidthViewModel bandwidthViewModel = this.viewModel;
        // 31 covers all five bits. Example: if only bandwidthText changed, flags is 2; 2 & 25 is
        // 0, 2 & 26 is 2 and 2 & 28 is 0, so only statusText is rewritten.
        if ((31 & flags) != 0) {
            long rawDataChanged = flags & 25;
            if (rawDataChanged != 0) {
                LiveDataField rawDataField = bandwidthViewModel != null ? bandwidthViewModel.rawDataEnabled : null;
                // Registers the observer on the current view model's field under local id 0, or
                // drops it when the field is null.
                updateLiveDataRegistration(0, rawDataField);
                Boolean rawDataValue = rawDataField != null ? (Boolean) rawDataField.getValue() : null;
                // A missing view model or a null value counts as off, which gives the play label
                // and icon.
                boolean rawDataOn = rawDataValue == null ? false : rawDataValue;
                if (rawDataChanged != 0) {
                    long iconFlags;
                    long textFlags;
                    if (rawDataOn) {
                        iconFlags = flags | 64;
                        textFlags = 256;
                    } else {
                        iconFlags = flags | 32;
                        textFlags = 128;
                    }
                    flags = iconFlags | textFlags;
                }
                buttonText = this.resetButton.getResources().getString(rawDataOn ? R.string.nmea_pause : R.string.nmea_play);
                drawable = rawDataOn ? AppCompatResources.getDrawable(this.resetButton.getContext(), R.drawable.ic_pause) : AppCompatResources.getDrawable(this.resetButton.getContext(), R.drawable.ic_play);
            } else {
                drawable = null;
                buttonText = null;
            }
            if ((flags & 26) != 0) {
                LiveTextInfo bandwidthInfo = bandwidthViewModel != null ? bandwidthViewModel.bandwidthText : null;
                updateLiveDataRegistration(1, bandwidthInfo);
                bandwidthText = bandwidthInfo != null ? (String) bandwidthInfo.getValue() : null;
            } else {
                bandwidthText = null;
            }
            if ((flags & 28) != 0) {
                LiveDataField statusFlagField = bandwidthViewModel != null ? bandwidthViewModel.statusFlag : null;
                updateLiveDataRegistration(2, statusFlagField);
                // statusFlag's text is written into inputText below, not into statusText.
                statusFlagText = statusFlagField != null ? (String) statusFlagField.getValue() : null;
            } else {
                statusFlagText = null;
            }
        } else {
            statusFlagText = null;
            drawable = null;
            buttonText = null;
            bandwidthText = null;
        }
        if ((25 & flags) != 0) {
            TextView textView = this.resetButton;
            if (drawable != null) {
                // setCompoundDrawables draws nothing for a drawable without bounds, so the
                // intrinsic size is set first; a null drawable empties the top slot.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            // only the top drawable is replaced, the others are kept
            Drawable[] compoundDrawables = textView.getCompoundDrawables();
            textView.setCompoundDrawables(compoundDrawables[0], drawable, compoundDrawables[2], compoundDrawables[3]);
            TextViewBindingAdapter.setText(this.resetButton, buttonText);
        }
        if ((16 & flags) != 0) {
            // Reached only on construction or invalidateAll, never on a plain field change.
            this.resetButton.setOnClickListener(this.clickListener);
            TextInputEditText textInputEditText = this.inputText;
            TextChangeListener textChangeListener = this.textListener;
            // The watcher replaces the one set before, so each edit never reaches two watchers.
            TextViewBindingAdapter.setTextWatcher(textInputEditText, null, null, null, textChangeListener);
        }
        if ((flags & 28) != 0) {
            TextViewBindingAdapter.setText(this.inputText, statusFlagText);
        }
        if ((flags & 26) != 0) {
            TextViewBindingAdapter.setText(this.statusText, bandwidthText);
        }
    }

    @Override // app.callback.NtripToggleListener
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        BandwidthViewModel bandwidthViewModel = this.viewModel;
        // With no view model the click does nothing.
        if ((bandwidthViewModel != null) != false) {
            LiveDataField rawDataEnabled = bandwidthViewModel.rawDataEnabled;
            // Anything but true, including null, toggles to on. Example: null gives areEqual
            // false, so z is true; true gives z false.
            boolean z = !Intrinsics.areEqual(rawDataEnabled.getValue(), (Object) true);
            rawDataEnabled.postValue(z);
            // Receives z directly rather than reading the field back.
            bandwidthViewModel.updateRawDataFormat(z);
        }
    }
}
