/*
 * Keeps a status card's text views in step with a status view model by observing up to twelve of
 * its LiveData text fields. Each observed field, the view model itself and a full-rebind request
 * own one bit of a shared dirty mask. Change callbacks and setters only set bits under the object
 * lock. executeBindings later takes and clears the mask, then rewrites only the views whose bits
 * are set. Registration id n, used both in executeBindings and in onFieldChange, maps to bit 1<<n,
 * and the sats-in-view text is the one value reshaped before display.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.status.StatusViewModel;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;

public final class GpsStatusBinding extends BindingBase  {

    /**
     * Maps layout view ids that carry no binding expression to slots 13–31 of the 32-entry array
     * built by mapBindings, so the constructor can pick views such as the heading and PDOP icons
     * by slot.
     */
    public static final SparseIntArray VIEW_INDEXES;
    // Bits 0-11: observed view model fields, bit 12: view model, bit 13: full rebind,
    // bits 14/15: sats-in-view text is set / empty
    public long dirtyFlags;

    public GpsStatusBinding(View root) {
        // 32 is the size of the bindings array, one slot for each index up to 31 in VIEW_INDEXES;
        // the private constructor then reads views from fixed slots of that array.
        this(root, ViewDataBinding.mapBindings(null, root, 32, null, VIEW_INDEXES));
    }

    private GpsStatusBinding(View root, Object[] bindings) {
        super(null, root, (AppCompatImageView)bindings[23], (AppCompatImageView)bindings[28], (AppCompatImageView)bindings[25], (AppCompatImageView)bindings[15], (MaterialCardView)bindings[0], (AppCompatTextView)bindings[9], (TextView)bindings[1], (AppCompatTextView)bindings[6], (AppCompatTextView)bindings[24], (AppCompatTextView)bindings[10], (AppCompatTextView)bindings[29], (AppCompatTextView)bindings[8], (AppCompatTextView)bindings[7], (AppCompatTextView)bindings[4], (AppCompatTextView)bindings[5], (AppCompatTextView)bindings[2], (AppCompatTextView)bindings[3], (AppCompatTextView)bindings[11], (AppCompatTextView)bindings[12]);
        // The -1 value is only transient: invalidateAll at the end of the constructor replaces it
        // with the full-rebind bit alone.
        this.dirtyFlags = -1L;
        // The tags of the thirteen bound views are cleared after mapping, and the root view gets
        // this binding stored under the dataBinding id.
        this.cardStatus.setTag((Object)null);
        this.txvDgpsAge.setTag((Object)null);
        this.txvStatus.setTag((Object)null);
        this.txvHeading.setTag((Object)null);
        this.txvPdop.setTag((Object)null);
        this.txvQuality.setTag((Object)null);
        this.txvFix.setTag((Object)null);
        this.txvDeviationPos.setTag((Object)null);
        this.txvDeviationAlt.setTag((Object)null);
        this.txvSatsUsed.setTag((Object)null);
        this.txvSatsView.setTag((Object)null);
        this.txvTime.setTag((Object)null);
        this.txvTenthSec.setTag((Object)null);
        root.setTag(de.eltarix.ppmcommander.R.id.dataBinding, this);
        // Queues the first full bind; no view text is set until executeBindings runs.
        this.invalidateAll();
    }

    /**
     * Called from onFieldChange for registration 1, with the id of the changed property inside the
     * observed object; only 0, meaning the whole value changed, sets bit 2. Any other id returns
     * false so the caller records no change. The ten handlers below follow the same rule, each
     * with its own bit equal to 1 << its registration id.
     */
    public final boolean onChangeTimeText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 2L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeQualityText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 4L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeSatsUsedText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 8L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangePdopText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 16L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeDeviationAltText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 32L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeStatusText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 64L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeFixText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 128L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeDeviationPosText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 256L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeHeadingText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 512L;
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean onChangeTenthSecText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 1024L;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Registration 11 is the highest id; its bit 2048 sits just below the view-model bit 4096, so
     * the field bits 0–11 never overlap the control bits.
     */
    public final boolean onChangeDgpsAgeText(int localFieldId) {
        if (localFieldId == 0) {
            synchronized(this) {
                this.dirtyFlags |= 2048L;
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public final void setViewModel(StatusViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            this.dirtyFlags |= 4096L;
        }

        this.notifyPropertyChanged(1);
        this.requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // True while any bit is set, including after invalidateAll or a field change not yet
        // bound; executeBindings clears the mask to zero.
        synchronized(this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public final void invalidateAll() {
        // Replaces the mask rather than ORing into it. Earlier bits are dropped without loss,
        // because 8192 is in every mask that executeBindings tests, for example 12290 for the time
        // text, so every view is rewritten anyway.
        synchronized(this) {
            this.dirtyFlags = 8192L;
        }

        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        boolean changed;
        switch (localFieldId) {
            // The sats-in-view field is handled inline with the same rule as the handlers: field
            // id 0 sets bit 1, anything else reports no change.
            case 0:
                changed = false;
                if (fieldId == 0) {
                    synchronized(this) {
                        this.dirtyFlags |= 1L;
                        changed = true;
                    }
                }
                break;
            case 1:
                changed = this.onChangeTimeText(fieldId);
                break;
            case 2:
                changed = this.onChangeQualityText(fieldId);
                break;
            case 3:
                changed = this.onChangeSatsUsedText(fieldId);
                break;
            case 4:
                changed = this.onChangePdopText(fieldId);
                break;
            case 5:
                changed = this.onChangeDeviationAltText(fieldId);
                break;
            case 6:
                changed = this.onChangeStatusText(fieldId);
                break;
            case 7:
                changed = this.onChangeFixText(fieldId);
                break;
            case 8:
                changed = this.onChangeDeviationPosText(fieldId);
                break;
            case 9:
                changed = this.onChangeHeadingText(fieldId);
                break;
            case 10:
                changed = this.onChangeTenthSecText(fieldId);
                break;
            case 11:
                changed = this.onChangeDgpsAgeText(fieldId);
                break;
            default:
                changed = false;
        }

        return changed;
    }

    @Override
    public final void executeBindings() {
        long localDirtyFlags;
        // The mask is snapshotted and zeroed under the lock, so a change that arrives while views
        // are being written sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            localDirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        // Read once for the whole pass; a null view model leaves every fetched text null, and each
        // matching view is then set with null text.
        StatusViewModel viewModel = this.viewModel;
        String tmpDgpsAgeFieldText = null;
        String tmpPdopFieldText = null;
        String tmpHeadingFieldText = null;
        String tmpDeviationPosFieldText = null;
        boolean satsViewEmpty = false;
        String tmpTenthSecFieldText = null;
        String tmpTimeFieldText = null;
        String tmpStatusFieldText = null;
        String tmpSatsViewFieldText = null;
        String tmpQualityFieldText = null;
        String tmpSatsUsedFieldText = null;
        String tmpDeviationAltFieldText = null;
        String tmpFixFieldText = null;
        // 16383 covers bits 0–13, every field bit plus the view-model and full-rebind bits; bits
        // 14 and 15 are only set in the local copy further down.
        if ((16383L & localDirtyFlags) != 0L) {
            // 12289 is field bit 1 plus the view-model bit 4096 and the full-rebind bit 8192. Each
            // block below uses the same form, its own field bit plus 12288, for example 12290 for
            // time and 14336 for DGPS age.
            long satsViewDirty = localDirtyFlags & 12289L;

            if (satsViewDirty != 0L) {
                LiveTextInfo satsViewText;
                if (viewModel != null) {
                    satsViewText = viewModel.satsViewText;
                } else {
                    satsViewText = null;
                }

                // Points registration 0 at the current LiveData, or at null when there is no view
                // model. Later changes of that object then come back through onFieldChange as id
                // 0.
                this.updateLiveDataRegistration(0, satsViewText);
                if (satsViewText != null) {
                    tmpSatsViewFieldText = (String)satsViewText.getValue();
                }

                // A null or zero-length value counts as empty; bit 15 then marks empty and bit 14
                // non-empty, in the local copy only.
                satsViewEmpty = (tmpSatsViewFieldText != null ? tmpSatsViewFieldText.length() : 0) == 0;
                if (satsViewDirty != 0L) {
                    if (satsViewEmpty) {
                        localDirtyFlags |= 32768L;
                    } else {
                        localDirtyFlags |= 16384L;
                    }
                }
            }

            if ((localDirtyFlags & 12290L) != 0L) {
                LiveTextInfo timeText;
                if (viewModel != null) {
                    timeText = viewModel.timeText;
                } else {
                    timeText = null;
                }

                this.updateLiveDataRegistration(1, timeText);
                if (timeText != null) {
                    tmpTimeFieldText = (String)timeText.getValue();
                }
            }

            if ((localDirtyFlags & 12292L) != 0L) {
                LiveTextInfo qualityText;
                if (viewModel != null) {
                    qualityText = viewModel.qualityText;
                } else {
                    qualityText = null;
                }

                this.updateLiveDataRegistration(2, qualityText);
                if (qualityText != null) {
                    tmpQualityFieldText = (String)qualityText.getValue();
                }
            }

            if ((localDirtyFlags & 12296L) != 0L) {
                LiveTextInfo satsUsedText;
                if (viewModel != null) {
                    satsUsedText = viewModel.satsUsedText;
                } else {
                    satsUsedText = null;
                }

                this.updateLiveDataRegistration(3, satsUsedText);
                if (satsUsedText != null) {
                    tmpSatsUsedFieldText = (String)satsUsedText.getValue();
                }
            }

            if ((localDirtyFlags & 12304L) != 0L) {
                LiveTextInfo pdopText;
                if (viewModel != null) {
                    pdopText = viewModel.pdopText;
                } else {
                    pdopText = null;
                }

                this.updateLiveDataRegistration(4, pdopText);
                if (pdopText != null) {
                    tmpPdopFieldText = (String)pdopText.getValue();
                }
            }

            if ((localDirtyFlags & 12320L) != 0L) {
                LiveTextInfo deviationAltText;
                if (viewModel != null) {
                    deviationAltText = viewModel.deviationAltText;
                } else {
                    deviationAltText = null;
                }

                this.updateLiveDataRegistration(5, deviationAltText);
                if (deviationAltText != null) {
                    tmpDeviationAltFieldText = (String)deviationAltText.getValue();
                }
            }

            // statusText, fixText and tenthSecText are LiveDataField rather than LiveTextInfo, but
            // they are registered and read the same way, with their value cast to String.
            if ((localDirtyFlags & 12352L) != 0L) {
                LiveDataField statusText;
                if (viewModel != null) {
                    statusText = viewModel.statusText;
                } else {
                    statusText = null;
                }

                this.updateLiveDataRegistration(6, statusText);
                if (statusText != null) {
                    tmpStatusFieldText = (String)statusText.getValue();
                }
            }

            if ((localDirtyFlags & 12416L) != 0L) {
                LiveDataField fixText;
                if (viewModel != null) {
                    fixText = viewModel.fixText;
                } else {
                    fixText = null;
                }

                this.updateLiveDataRegistration(7, fixText);
                if (fixText != null) {
                    tmpFixFieldText = (String)fixText.getValue();
                }
            }

            if ((localDirtyFlags & 12544L) != 0L) {
                LiveTextInfo deviationPosText;
                if (viewModel != null) {
                    deviationPosText = viewModel.deviationPosText;
                } else {
                    deviationPosText = null;
                }

                this.updateLiveDataRegistration(8, deviationPosText);
                if (deviationPosText != null) {
                    tmpDeviationPosFieldText = (String)deviationPosText.getValue();
                }
            }

            if ((localDirtyFlags & 12800L) != 0L) {
                LiveTextInfo headingText;
                if (viewModel != null) {
                    headingText = viewModel.headingText;
                } else {
                    headingText = null;
                }

                this.updateLiveDataRegistration(9, headingText);
                if (headingText != null) {
                    tmpHeadingFieldText = (String)headingText.getValue();
                }
            }

            // 13312 is field bit 1024 plus 12288; tenthSecText is registration 10.
            if ((localDirtyFlags & 13312L) != 0L) {
                LiveDataField tenthSecText;
                if (viewModel != null) {
                    tenthSecText = viewModel.tenthSecText;
                } else {
                    tenthSecText = null;
                }

                this.updateLiveDataRegistration(10, tenthSecText);
                if (tenthSecText != null) {
                    tmpTenthSecFieldText = (String)tenthSecText.getValue();
                }
            }

            if ((localDirtyFlags & 14336L) != 0L) {
                LiveTextInfo dgpsAgeText;
                if (viewModel != null) {
                    dgpsAgeText = viewModel.dgpsAgeText;
                } else {
                    dgpsAgeText = null;
                }

                this.updateLiveDataRegistration(11, dgpsAgeText);
                if (dgpsAgeText != null) {
                    tmpDgpsAgeFieldText = (String)dgpsAgeText.getValue();
                }
            }
        }

        // Sats in view are shown as " (n)", or not at all when empty
        String satsViewSuffix = null;
        // Example: a value of "9" with bit 14 set gives " (9)".
        if ((localDirtyFlags & 16384L) != 0L) {
            satsViewSuffix = " (" + tmpSatsViewFieldText + ")";
        }

        // When this field was dirty and its value empty, the suffix becomes "", so a missing view
        // model also shows nothing. When it was not dirty the suffix is null, and the view below
        // is not written in that case.
        long satsViewBindDirty = localDirtyFlags & 12289L;
        if (satsViewBindDirty != 0L) {
            if (satsViewEmpty) {
                satsViewSuffix = "";
            }
        } else {
            satsViewSuffix = null;
        }

        // Each view is written only when its own mask matches, the same mask that fetched its
        // text, so a view only receives a value that was read in this pass.
        if ((localDirtyFlags & 14336L) != 0L) {
            TextViewBindingAdapter.setText(this.txvDgpsAge, tmpDgpsAgeFieldText);
        }

        if ((localDirtyFlags & 12352L) != 0L) {
            TextViewBindingAdapter.setText(this.txvStatus, tmpStatusFieldText);
        }

        if ((localDirtyFlags & 12800L) != 0L) {
            TextViewBindingAdapter.setText(this.txvHeading, tmpHeadingFieldText);
        }

        if ((localDirtyFlags & 12304L) != 0L) {
            TextViewBindingAdapter.setText(this.txvPdop, tmpPdopFieldText);
        }

        if ((localDirtyFlags & 12292L) != 0L) {
            TextViewBindingAdapter.setText(this.txvQuality, tmpQualityFieldText);
        }

        if ((localDirtyFlags & 12416L) != 0L) {
            TextViewBindingAdapter.setText(this.txvFix, tmpFixFieldText);
        }

        if ((localDirtyFlags & 12544L) != 0L) {
            TextViewBindingAdapter.setText(this.txvDeviationPos, tmpDeviationPosFieldText);
        }

        if ((localDirtyFlags & 12320L) != 0L) {
            TextViewBindingAdapter.setText(this.txvDeviationAlt, tmpDeviationAltFieldText);
        }

        if ((localDirtyFlags & 12296L) != 0L) {
            TextViewBindingAdapter.setText(this.txvSatsUsed, tmpSatsUsedFieldText);
        }

        // Tests satsViewBindDirty rather than bit 14 or 15, so the sats-in-view view is written
        // whenever its field, the view model or a full rebind is dirty.
        if (satsViewBindDirty != 0L) {
            TextViewBindingAdapter.setText(this.txvSatsView, satsViewSuffix);
        }

        if ((localDirtyFlags & 12290L) != 0L) {
            TextViewBindingAdapter.setText(this.txvTime, tmpTimeFieldText);
        }

        if ((localDirtyFlags & 13312L) != 0L) {
            TextViewBindingAdapter.setText(this.txvTenthSec, tmpTenthSecFieldText);
        }

    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean handled;
        if (1 == variableId) {
            this.setViewModel((StatusViewModel)variable);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    static {
        // Built once when the class loads, before any constructor can pass it to mapBindings.
        VIEW_INDEXES = new SparseIntArray();
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.vwHRStatus, 13);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvSrcTitle, 14);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imvPrefsSource, 15);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.gdlSrcVert50, 16);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgSatUsed, 17);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvSatsTitle, 18);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgRmsH, 19);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvRmsTitleH, 20);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgRmsV, 21);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvRmsTitleV, 22);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgHeading, 23);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvHeadingTitle, 24);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgQuality, 25);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgAge, 26);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvAgeTitle, 27);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgPDOP, 28);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvPdopTitle, 29);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.imgTime, 30);
        VIEW_INDEXES.put(de.eltarix.ppmcommander.R.id.txvTimeTitle, 31);
    }
}
