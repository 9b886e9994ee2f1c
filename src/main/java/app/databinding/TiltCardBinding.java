/*
 * Binds a PpmViewModel's battery text and battery icon to the tilt card's title text and first
 * icon view. The constructor maps seventeen views from the layout, passes them to TiltBaseBinding
 * and schedules a full rebind. LiveData changes reach onFieldChange, which sets a dirty bit.
 * executeBindings reads and clears the bits, re-registers the two observers and updates only the
 * affected views. The bits are 1 for battery text, 2 for battery icon, 4 for the view model and 8
 * for a full rebind.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.ppmcommander.R;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.status.PpmViewModel;

public final class TiltCardBinding extends TiltBaseBinding {

    /**
     * Maps layout view ids to mapBindings slots 3 to 16. It is filled in the static block at the
     * end of the class, which runs on class load before any constructor reads it.
     */
    public static final SparseIntArray sViewsWithIds;

    public long mDirtyFlags;

    public TiltCardBinding(final View root) {
        // 17 slots cover indices 0 to 16. Slots 0, 1 and 2 are not listed in sViewsWithIds; they
        // hold the card, iconView1 and titleText, the three views whose tags the constructor
        // clears.
        this(root, ViewDataBinding.mapBindings(null, root, 17, null, sViewsWithIds));
    }

    private TiltCardBinding(final View root, final Object[] bindings) {
        super((Object) null, root, (AppCompatImageView) bindings[1],
                (AppCompatImageView) bindings[11],
                (AppCompatImageView) bindings[7],
                (AppCompatImageView) bindings[10],
                (AppCompatImageView) bindings[8],
                (MaterialCardView) bindings[0],
                (SwitchCompat) bindings[14],
                (AppCompatTextView) bindings[2],
                (AppCompatTextView) bindings[15],
                (AppCompatTextView) bindings[16],
                (AppCompatTextView) bindings[13],
                (AppCompatTextView) bindings[12]);
        // All bits stay set until invalidateAll below narrows the value to 8.
        this.mDirtyFlags = -1L;
        this.iconView1.setTag((Object) null);
        this.cardView.setTag((Object) null);
        this.titleText.setTag((Object) null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 8 is part of both masks, 0xD and 0xE, so a full rebind rereads both fields.
            this.mDirtyFlags = 8;
        }
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        if (1 == variableId) {
            this.setViewModel((PpmViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void setViewModel(@Nullable final PpmViewModel mViewModel) {
        this.mViewModel = mViewModel;
        synchronized (this) {
            // Bit 4 is also in 0xD and 0xE, so a new model reruns both blocks and moves the
            // observers to its fields.
            this.mDirtyFlags |= 4;
        }
        this.notifyPropertyChanged(1);
        this.requestRebind();
    }

    public final boolean onChangeViewModelIcon(final int n) {
        // Only property id 0, a change of the whole value, counts; bit 2 then marks the icon for
        // the next pass.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0: {
                // Slot 0 is batteryText as registered in executeBindings; bit 1 makes the next
                // pass reread it.
                if (fieldId == 0) {
                    synchronized (this) {
                        this.mDirtyFlags |= 1;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                return this.onChangeViewModelIcon(fieldId);
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags2;
        synchronized (this) {
            dirtyFlags2 = this.mDirtyFlags;
            // Clearing under the lock means a change arriving during the pass sets a new bit for
            // another pass.
            this.mDirtyFlags = 0L;
        }
        String batteryText = null;
        Integer batteryIcon = null;
        final PpmViewModel mViewModel = this.mViewModel;
        if (((0xFL & dirtyFlags2) != 0x0L)) {
            // 0xD is 8 + 4 + 1: a full rebind, a new view model or a batteryText change. Example:
            // if only batteryIcon changed, the flags are 2, and 2 & 0xD is 0, so the text block is
            // skipped.
            if (((dirtyFlags2 & 0xDL) != 0x0L)) {
                LiveTextInfo batteryTextI=null;
                if (mViewModel != null) {
                    batteryTextI=mViewModel.batteryText;
                }
                // A null model registers null, which drops any earlier observer on slot 0.
                this.updateLiveDataRegistration(0, batteryTextI);
                if (batteryTextI != null) {
                    batteryText = (String) batteryTextI.getValue();
                }
            }
            if (((dirtyFlags2 & 0xEL) != 0x0L)) {
                LiveDataField batteryIconI = null;
                if (mViewModel != null) {
                    batteryIconI = mViewModel.batteryIcon;
                }
                this.updateLiveDataRegistration(1, batteryIconI);
                if (batteryIconI != null) {
                    batteryIcon = (Integer) batteryIconI.getValue();
                }
            }
        }
        if (((dirtyFlags2 & 0xEL) != 0x0L)) {
            // setImageResource takes an int, so a null Integer would throw NullPointerException on
            // unboxing; 0 is passed instead.
            if (batteryIcon == null) {
                batteryIcon = 0;
            }
            this.iconView1.setImageResource(batteryIcon);
        }
        if (((dirtyFlags2 & 0xDL) != 0x0L)) {
            TextViewBindingAdapter.setText(this.titleText, batteryText);
        }
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.gdl10xxVert, 3);
        // Values are mapBindings slots and must agree with the indices cast in the private
        // constructor, for example 14 for the tilt switch and 12 for statusText.
        TiltCardBinding.sViewsWithIds.put(R.id.vwHR10xx, 4);
        TiltCardBinding.sViewsWithIds.put(R.id.txv10xxTitle, 5);
        TiltCardBinding.sViewsWithIds.put(R.id.txv10xxSubTitle, 6);
        TiltCardBinding.sViewsWithIds.put(R.id.imvInfo10xx, 7);
        TiltCardBinding.sViewsWithIds.put(R.id.imvUnfold10xx, 8);
        TiltCardBinding.sViewsWithIds.put(R.id.txvBatteryTitle, 9);
        TiltCardBinding.sViewsWithIds.put(R.id.imvSettings, 10);
        TiltCardBinding.sViewsWithIds.put(R.id.imgTilt, 11);
        TiltCardBinding.sViewsWithIds.put(R.id.txvTiltTitle, 12);
        TiltCardBinding.sViewsWithIds.put(R.id.txvTiltStatus, 13);
        TiltCardBinding.sViewsWithIds.put(R.id.swcTiltOnOff, 14);
        TiltCardBinding.sViewsWithIds.put(R.id.txvTiltInfo1, 15);
        TiltCardBinding.sViewsWithIds.put(R.id.txvTiltInfo2, 16);
    }
}
