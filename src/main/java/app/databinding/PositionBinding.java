/*
 * Keeps the position card's text views in step with a PositionViewModel. Field change callbacks
 * and setVariable() only set bits in mDirtyFlags under this instance's monitor and ask for a
 * rebind. executeBindings() later takes and clears those bits in one step, re-registers each
 * observed field at its fixed index, reads its string value and writes just the views whose mask
 * matched. The constructor finds the views through mapBindings() with sViewsWithIds, tags the
 * root, then calls invalidateAll() so the first pass fills every view. The Boolean field
 * ptlErrorFlag sets the colours of textView11 and textView7.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.status.PositionViewModel;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.ppmcommander.R;

/**
 * Binds one PositionViewModel to the position card. Each observed field owns the dirty bit 1 <<
 * localFieldId, so field 9 (northing) uses 0x200. executeBindings() refreshes a view only when its field bit,
 * the view model bit or the rebind bit is set.
 */
public final class PositionBinding extends BaseCardBinding {

    /**
     * Maps the ids of views that carry no binding expression to slots 14 to 31 of the array built
     * by mapBindings(). Slots 0 to 13 are taken by the bound views, so any new entry needs a free
     * index below the 32 passed there.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    // One bit per observed field, 0x4000 for the view model, 0x8000 for a full rebind
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.vwHR1, 14);
        sViewsWithIds.put(R.id.txvPositionTitle, 15);
        sViewsWithIds.put(R.id.imvPrefsWGS84, 16);
        sViewsWithIds.put(R.id.txlLatitude, 17);
        sViewsWithIds.put(R.id.txlLongitude, 18);
        sViewsWithIds.put(R.id.txlAltEllips, 19);
        sViewsWithIds.put(R.id.txlAltOrtho, 20);
        sViewsWithIds.put(R.id.vwHrCoord, 21);
        sViewsWithIds.put(R.id.txlEasting, 22);
        sViewsWithIds.put(R.id.txlNorthing, 23);
        sViewsWithIds.put(R.id.txlAltLocal, 24);
        sViewsWithIds.put(R.id.vwHrProj, 25);
        sViewsWithIds.put(R.id.txlTransform, 26);
        sViewsWithIds.put(R.id.imvPrefsProj, 27);
        sViewsWithIds.put(R.id.txlOnlineProj, 28);
        sViewsWithIds.put(R.id.txlOnlineTrans, 29);
        sViewsWithIds.put(R.id.txlLocalOffset, 30);
        sViewsWithIds.put(R.id.txlAltAntenna, 31);
    }

    /**
     * Expects a root inflated from the position layout; mapBindings() fills a 32-slot array from
     * it, with the root ScrollView at slot 0.
     */
    public PositionBinding(View rootView) {
        this(rootView, mapBindings(null, rootView, 32, null, sViewsWithIds));
    }
    /**
     * The array slots passed to the base constructor must follow its parameter order; a wrong slot
     * either throws ClassCastException on these casts or binds the wrong view. Slots 27 and 16 are
     * the two preference image views from sViewsWithIds, and the rest are bound views.
     */
    private PositionBinding(View rootView, Object[] bindings) {
        super(null, rootView, ((AppCompatImageView) bindings[27])
            , ((AppCompatImageView) bindings[16])
            , ((AppCompatTextView) bindings[13])
            , ((AppCompatTextView) bindings[4])
            , ((AppCompatTextView) bindings[8])
            , ((AppCompatTextView) bindings[5])
            , ((AppCompatTextView) bindings[6])
            , ((TextView) bindings[1])
            , ((AppCompatTextView) bindings[2])
            , ((AppCompatTextView) bindings[12])
            , ((TextView) bindings[9])
            , ((AppCompatTextView) bindings[3])
            , ((AppCompatTextView) bindings[7])
            , ((AppCompatTextView) bindings[10])
            , ((AppCompatTextView) bindings[11])
        );
        ((ScrollView) bindings[0]).setTag(null);
        // Clears the view tags that mapBindings() matched to locate these views; the views stay
        // reachable through the base class fields.
        this.plainText1.setTag(null);
        this.plainText2.setTag(null);
        this.textView1.setTag(null);
        this.textView10.setTag(null);
        this.textView11.setTag(null);
        this.textView2.setTag(null);
        this.textView3.setTag(null);
        this.textView4.setTag(null);
        this.textView5.setTag(null);
        this.textView6.setTag(null);
        this.textView7.setTag(null);
        this.textView8.setTag(null);
        this.textView9.setTag(null);
        // Tags the root with this binding under R.id.dataBinding, which is where the data binding
        // library looks up the binding of a view.
        rootView.setTag(R.id.dataBinding, this);
        // Runs last, after every field is assigned, so the scheduled first pass can write all
        // views.
        invalidateAll();
    }

    /**
     * Replaces the pending bits with 0x8000 rather than adding to them. Every mask in executeBindings() includes
     * 0x8000, so the next pass rereads and rewrites all fields and both colours.
     */
    @Override
    public final void invalidateAll() {
        // Every write to mDirtyFlags happens under this monitor, the same one executeBindings()
        // holds while it copies and clears the bits.
        synchronized(this) {
                mDirtyFlags = 0x8000L;
        }
        // Only schedules a pass; the views change later, when executeBindings() runs.
        requestRebind();
    }

    /**
     * True while any bit is pending. Because mDirtyFlags starts at -1, this holds from
     * construction until the first executeBindings() clears it.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only variable id 1, and the object must be a PositionViewModel or null or the cast
     * throws. Setting it marks 0x4000, which every field mask in executeBindings() contains, so
     * all fourteen fields are re-registered against the new model and all views are rewritten.
     * With null, each registration is dropped and every text is set to null. Any other id returns
     * false and changes nothing.
     */
    @Override
    public final boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            this.mVm = (PositionViewModel) variable;
            synchronized(this) {
                mDirtyFlags |= 0x4000L;
            }
            notifyPropertyChanged(1);
            requestRebind();
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * localFieldId must match the index passed to updateLiveDataRegistration() in executeBindings() and selects the bit 1 <<
     * localFieldId. Case 0 is posVector, handled inline with bit 0x1. Only fieldId 0 marks
     * anything dirty, and unknown IDs return false.
     */
    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                if (fieldId == 0) {
                    synchronized(this) {
                            mDirtyFlags |= 0x1L;
                    }
                    return true;
                }
                return false;
            case 1 :
                return onChangeViewModelEnabled(fieldId);
            case 2 :
                return onChangeViewModelLatitude(fieldId);
            case 3 :
                return onChangeViewModelLongitude(fieldId);
            case 4 :
                return onChangeViewModelAltLocal(fieldId);
            case 5 :
                return onChangeViewModelAltEllips(fieldId);
            case 6 :
                return onChangeViewModelAltOrtho(fieldId);
            case 7 :
                return onChangeViewModelAltAntenna(fieldId);
            case 8 :
                return onChangeViewModelTransformText(fieldId);
            case 9 :
                return onChangeViewModelNorthing(fieldId);
            case 10 :
                return onChangeViewModelOnlinePoseValid(fieldId);
            case 11 :
                return onChangeViewModelEasting(fieldId);
            case 12 :
                return onChangeViewModelOnlineProjectionValid(fieldId);
            case 13 :
                return onChangeViewModelLocalOffs(fieldId);
        }
        return false;
    }
    /**
     * Only the enabled bit is set here; both text colours in executeBindings() are derived from it.
     */
    public final boolean onChangeViewModelEnabled(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field index 2 sets bit 0x4, which the latitude mask 0xc004 in executeBindings() tests before
     * rereading the value for plainText2.
     */
    public final boolean onChangeViewModelLatitude(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 3, bit 0x8; feeds textView5 through mask 0xc008.
     */
    public final boolean onChangeViewModelLongitude(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 4, bit 0x10; reread from altitudeInfo into textView8.
     */
    public final boolean onChangeViewModelAltLocal(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 5, bit 0x20; reread from ellipsoidHeightInfo into textView2.
     */
    public final boolean onChangeViewModelAltEllips(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 6, bit 0x40; reread from orthometricHeightInfo into textView3.
     */
    public final boolean onChangeViewModelAltOrtho(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 7, bit 0x80; the value comes from sigmaInfo and goes to textView9.
     */
    public final boolean onChangeViewModelAltAntenna(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 8, bit 0x100; reread from projectionInfo into textView1.
     */
    public final boolean onChangeViewModelTransformText(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Drives textView4 from northingInfo through mask 0xc200.
     */
    public final boolean onChangeViewModelNorthing(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 10, bit 0x400; reads offlineInfo into the text of textView7, whose colour comes from
     * index 1 instead.
     */
    public final boolean onChangeViewModelOnlinePoseValid(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 11, bit 0x800; reread from eastingInfo into plainText1.
     */
    public final boolean onChangeViewModelEasting(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 12, bit 0x1000. Its mask in executeBindings() is 0xd000, which is 0x1000 plus the
     * shared 0xc000 view model and rebind bits. Feeds qualityInfo into textView10.
     */
    public final boolean onChangeViewModelOnlineProjectionValid(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Index 13, bit 0x2000. Its mask 0xe000 is 0x2000 plus 0xc000. Feeds sigmaVectorInfo into
     * textView6.
     */
    public final boolean onChangeViewModelLocalOffs(int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs in two phases. First it reads every field whose mask matched into locals, then it
     * writes views under the same masks, so a view whose value was not read is never overwritten
     * with a leftover null. Each mask is the field's own bit plus 0xc000, the view model and
     * rebind bits.
     */
    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing in one locked step means a change that arrives during this pass
        // sets fresh bits for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so the whole pass works against a single model even if setVariable() swaps it
        // meanwhile.
        PositionViewModel viewModel = this.mVm;
        String posVectorText = null;
        String latitudeText = null;
        String longitudeText = null;
        String altLocalText = null;
        String altEllipsText = null;
        String altOrthoText = null;
        String altAntennaText = null;
        String transformText = null;
        String northingText = null;
        String onlinePoseText = null;
        String eastingText = null;
        String onlineProjectionText = null;
        String localOffsText = null;
        // Left at 0 unless bit 0x2 or 0xc000 matched; the colour writes use the same mask, so 0
        // never reaches a view.
        int posVectorColor = 0;
        int onlinePoseColor = 0;

        // 0xffff covers the fourteen field bits plus 0x4000 and 0x8000, so any pending change
        // enters the read phase.
        if (((dirtyFlags & 0xffffL) != 0)) {

            // Example: after setVariable() the snapshot is 0x4000, and 0x4000 & 0xc001 is
            // non-zero, so this block re-registers fixModeInfo at index 0 and rereads it. A lone
            // latitude change, 0x4, gives 0 here and skips it.
            if (((dirtyFlags & 0xc001L) != 0)) {
                LiveTextInfo viewModelPosVector = null;
                if (viewModel != null) {
                    viewModelPosVector = viewModel.fixModeInfo;
                }
                // The index here must equal case 0 in onFieldChange(), or a posVector change would mark the
                // wrong bit.
                updateLiveDataRegistration(0, viewModelPosVector);
                // With no model or no field the text stays null, and null is what textView11 then
                // receives.
                if (viewModelPosVector != null) {
                    posVectorText = (String) viewModelPosVector.getValue();
                }
            }
            if (((dirtyFlags & 0xc002L) != 0)) {
                LiveDataField viewModelEnabled = null;
                if (viewModel != null) {
                    // Index 1 reads ptlErrorFlag, a LiveDataField whose value is cast to Boolean.
                    viewModelEnabled = viewModel.ptlErrorFlag;
                }
                // Passing null drops the observer previously held at index 1.
                updateLiveDataRegistration(1, viewModelEnabled);
                Boolean viewModelEnabledValue = null;
                if (viewModelEnabled != null) {
                    viewModelEnabledValue = (Boolean) viewModelEnabled.getValue();
                }
                // A null value, field or model counts as false, which selects the normal colour.
                boolean viewModelEnabledBool = viewModelEnabledValue != null && viewModelEnabledValue;
                if((dirtyFlags & 0xc002L) != 0) {
                    if(viewModelEnabledBool) {
                            dirtyFlags |= 0x20000L;
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                            dirtyFlags |= 0x40000L;
                    }
                }
                // Error colour while the flag is set, normal text colour otherwise
                onlinePoseColor = viewModelEnabledBool
                        ? getColorFromResource(this.textView7, R.color.colorError)
                        : getColorFromResource(this.textView7, R.color.colorText);
                posVectorColor = viewModelEnabledBool
                        ? getColorFromResource(this.textView11, R.color.colorError)
                        : getColorFromResource(this.textView11, R.color.colorText);
            }
            if (((dirtyFlags & 0xc004L) != 0)) {
                LiveTextInfo viewModelLatitude = null;
                if (viewModel != null) {
                    viewModelLatitude = viewModel.latitudeInfo;
                }
                updateLiveDataRegistration(2, viewModelLatitude);
                if (viewModelLatitude != null) {
                    latitudeText = (String) viewModelLatitude.getValue();
                }
            }
            if (((dirtyFlags & 0xc008L) != 0)) {
                LiveTextInfo viewModelLongitude = null;
                if (viewModel != null) {
                    viewModelLongitude = viewModel.longitudeInfo;
                }
                updateLiveDataRegistration(3, viewModelLongitude);
                if (viewModelLongitude != null) {
                    longitudeText = (String) viewModelLongitude.getValue();
                }
            }
            if (((dirtyFlags & 0xc010L) != 0)) {
                LiveTextInfo viewModelAltLocal = null;
                if (viewModel != null) {
                    viewModelAltLocal = viewModel.altitudeInfo;
                }
                updateLiveDataRegistration(4, viewModelAltLocal);
                if (viewModelAltLocal != null) {
                    altLocalText = (String) viewModelAltLocal.getValue();
                }
            }
            if (((dirtyFlags & 0xc020L) != 0)) {
                LiveTextInfo viewModelAltEllips = null;
                if (viewModel != null) {
                    viewModelAltEllips = viewModel.ellipsoidHeightInfo;
                }
                updateLiveDataRegistration(5, viewModelAltEllips);
                if (viewModelAltEllips != null) {
                    altEllipsText = (String) viewModelAltEllips.getValue();
                }
            }
            if (((dirtyFlags & 0xc040L) != 0)) {
                LiveTextInfo viewModelAltOrtho = null;
                if (viewModel != null) {
                    viewModelAltOrtho = viewModel.orthometricHeightInfo;
                }
                updateLiveDataRegistration(6, viewModelAltOrtho);
                if (viewModelAltOrtho != null) {
                    altOrthoText = (String) viewModelAltOrtho.getValue();
                }
            }
            if (((dirtyFlags & 0xc080L) != 0)) {
                LiveTextInfo viewModelAltAntenna = null;
                if (viewModel != null) {
                    // Index 7 takes its value from sigmaInfo.
                    viewModelAltAntenna = viewModel.sigmaInfo;
                }
                updateLiveDataRegistration(7, viewModelAltAntenna);
                if (viewModelAltAntenna != null) {
                    altAntennaText = (String) viewModelAltAntenna.getValue();
                }
            }
            if (((dirtyFlags & 0xc100L) != 0)) {
                LiveTextInfo viewModelTransformText = null;
                if (viewModel != null) {
                    viewModelTransformText = viewModel.projectionInfo;
                }
                updateLiveDataRegistration(8, viewModelTransformText);
                if (viewModelTransformText != null) {
                    transformText = (String) viewModelTransformText.getValue();
                }
            }
            if (((dirtyFlags & 0xc200L) != 0)) {
                LiveTextInfo viewModelNorthing = null;
                if (viewModel != null) {
                    viewModelNorthing = viewModel.northingInfo;
                }
                updateLiveDataRegistration(9, viewModelNorthing);
                if (viewModelNorthing != null) {
                    northingText = (String) viewModelNorthing.getValue();
                }
            }
            if (((dirtyFlags & 0xc400L) != 0)) {
                LiveTextInfo viewModelOnlinePoseValid = null;
                if (viewModel != null) {
                    // Index 10 takes offlineInfo; its text goes to textView7.
                    viewModelOnlinePoseValid = viewModel.offlineInfo;
                }
                updateLiveDataRegistration(10, viewModelOnlinePoseValid);
                if (viewModelOnlinePoseValid != null) {
                    onlinePoseText = (String) viewModelOnlinePoseValid.getValue();
                }
            }
            if (((dirtyFlags & 0xc800L) != 0)) {
                LiveTextInfo viewModelEasting = null;
                if (viewModel != null) {
                    viewModelEasting = viewModel.eastingInfo;
                }
                updateLiveDataRegistration(11, viewModelEasting);
                if (viewModelEasting != null) {
                    eastingText = (String) viewModelEasting.getValue();
                }
            }
            if (((dirtyFlags & 0xd000L) != 0)) {
                LiveTextInfo viewModelOnlineProjectionValid = null;
                if (viewModel != null) {
                    // Index 12 takes qualityInfo for textView10.
                    viewModelOnlineProjectionValid = viewModel.qualityInfo;
                }
                updateLiveDataRegistration(12, viewModelOnlineProjectionValid);
                if (viewModelOnlineProjectionValid != null) {
                    onlineProjectionText = (String) viewModelOnlineProjectionValid.getValue();
                }
            }
            if (((dirtyFlags & 0xe000L) != 0)) {
                LiveTextInfo viewModelLocalOffs = null;
                if (viewModel != null) {
                    // Index 13 takes sigmaVectorInfo for textView6.
                    viewModelLocalOffs = viewModel.sigmaVectorInfo;
                }
                updateLiveDataRegistration(13, viewModelLocalOffs);
                if (viewModelLocalOffs != null) {
                    localOffsText = (String) viewModelLocalOffs.getValue();
                }
            }
        }

        // Write phase: each test repeats the read mask for its value.
        if (((dirtyFlags & 0xc800L) != 0)) {
            TextViewBindingAdapter.setText(this.plainText1, eastingText);
        }
        if (((dirtyFlags & 0xc004L) != 0)) {
            TextViewBindingAdapter.setText(this.plainText2, latitudeText);
        }
        if (((dirtyFlags & 0xc100L) != 0)) {
            TextViewBindingAdapter.setText(this.textView1, transformText);
        }
        if (((dirtyFlags & 0xd000L) != 0)) {
            TextViewBindingAdapter.setText(this.textView10, onlineProjectionText);
        }
        if (((dirtyFlags & 0xc001L) != 0)) {
            TextViewBindingAdapter.setText(this.textView11, posVectorText);
        }
        // Both colours come from the one flag at bit 0x2, so they are set together and apart from
        // the text writes to the same views.
        if (((dirtyFlags & 0xc002L) != 0)) {
            this.textView11.setTextColor(posVectorColor);
            this.textView7.setTextColor(onlinePoseColor);
        }
        if (((dirtyFlags & 0xc020L) != 0)) {
            TextViewBindingAdapter.setText(this.textView2, altEllipsText);
        }
        if (((dirtyFlags & 0xc040L) != 0)) {
            TextViewBindingAdapter.setText(this.textView3, altOrthoText);
        }
        if (((dirtyFlags & 0xc200L) != 0)) {
            TextViewBindingAdapter.setText(this.textView4, northingText);
        }
        if (((dirtyFlags & 0xc008L) != 0)) {
            TextViewBindingAdapter.setText(this.textView5, longitudeText);
        }
        if (((dirtyFlags & 0xe000L) != 0)) {
            TextViewBindingAdapter.setText(this.textView6, localOffsText);
        }
        // The text of textView7 depends on bit 0x400 while its colour depends on 0x2, so either
        // can change without the other.
        if (((dirtyFlags & 0xc400L) != 0)) {
            TextViewBindingAdapter.setText(this.textView7, onlinePoseText);
        }
        if (((dirtyFlags & 0xc010L) != 0)) {
            TextViewBindingAdapter.setText(this.textView8, altLocalText);
        }
        if (((dirtyFlags & 0xc080L) != 0)) {
            TextViewBindingAdapter.setText(this.textView9, altAntennaText);
        }
    }
}
