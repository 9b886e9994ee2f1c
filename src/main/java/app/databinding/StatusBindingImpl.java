/*
 * Keeps the status card's text views in step with a StatusViewModel's observable text sources.
 * Change callbacks reached through onFieldChange only set bits in dirtyFlags under the object lock
 * and return true to ask for a rebind. executeBindings later takes and clears those bits, re-reads
 * each stale source, renews its observation slot and writes only the matching views. Replacing the
 * model sets 0x1000 and invalidateAll sets 0x2000, and both bits sit in every per-view mask, so
 * either one refreshes all twelve text views.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.card.MaterialCardView;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.ppmcommander.R;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.status.StatusViewModel;

/**
 * Binds StatusViewModel text fields to the status card views. Each bit of dirtyFlags marks one
 * source as stale: 0x1 satsViewText, 0x2 headingText, 0x4 dgpsAgeText, 0x8 satsUsedText, 0x10
 * pdopText, 0x20 fixText, 0x40 statusText, 0x80 qualityText, 0x100 deviationAltText, 0x200
 * deviationPosText, 0x400 tenthSecText, 0x800 timeText, 0x1000 model replaced, 0x2000 full rebind.
 */
public final class StatusBindingImpl extends BindingBase {
    /**
     * Maps each listed view id to its slot in the array that mapBindings fills, slots 13 through
     * 33; the 34-slot array also holds slots 0 to 12, which this table does not name.
     */
    public static final SparseIntArray viewIndexes;

    /**
     * invalidateAll() replaces this with 0x2000 at the end of the constructor, so the first executeBindings() pass does not
     * see this value.
     */
    public long dirtyFlags = -1;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        viewIndexes = sparseIntArray;
        sparseIntArray.put(R.id.gdlSrcVert25, 13);
        sparseIntArray.put(R.id.gdlSrcVert50, 14);
        sparseIntArray.put(R.id.gdlSrcVert75, 15);
        sparseIntArray.put(R.id.vwStatusHR, 16);
        sparseIntArray.put(R.id.txvSrcTitle, 17);
        sparseIntArray.put(R.id.imvPrefsSource, 18);
        sparseIntArray.put(R.id.imgSatUsed, 19);
        sparseIntArray.put(R.id.txvSatsTitle, 20);
        sparseIntArray.put(R.id.imgPDOP, 21);
        sparseIntArray.put(R.id.txvPdopTitle, 22);
        sparseIntArray.put(R.id.imgQuality, 23);
        sparseIntArray.put(R.id.imgAge, 24);
        sparseIntArray.put(R.id.txvAgeTitle, 25);
        sparseIntArray.put(R.id.imgTime, 26);
        sparseIntArray.put(R.id.txvTimeTitle, 27);
        sparseIntArray.put(R.id.imgHeading, 28);
        sparseIntArray.put(R.id.txvHeadingTitle, 29);
        sparseIntArray.put(R.id.imgRmsH, 30);
        sparseIntArray.put(R.id.txvRmsTitleH, 31);
        sparseIntArray.put(R.id.imgRmsV, 32);
        sparseIntArray.put(R.id.txvRmsTitleV, 33);
    }

    /**
     * mapBindings fills a 34-slot array, one slot past the highest index in viewIndexes, and the
     * private constructor unpacks it.
     */
    public StatusBindingImpl(View view) {
        this(view, mapBindings(null, view, 34, null, viewIndexes));
    }

    private StatusBindingImpl(View view, Object[] os) {
        // Arguments go to BindingBase strictly by position, so each os index must hold the view
        // type it is cast to; a slot holding another type fails here with ClassCastException.
        super(null, view, (AppCompatImageView) os[28], (AppCompatImageView) os[21], (AppCompatImageView) os[23],
                (AppCompatImageView) os[18], (MaterialCardView) os[0], (AppCompatTextView) os[7], (TextView) os[1],
                (AppCompatTextView) os[10], (AppCompatTextView) os[29], (AppCompatTextView) os[4],
                (AppCompatTextView) os[22], (AppCompatTextView) os[6], (AppCompatTextView) os[5],
                (AppCompatTextView) os[11], (AppCompatTextView) os[12], (AppCompatTextView) os[2],
                (AppCompatTextView) os[3], (AppCompatTextView) os[8], (AppCompatTextView) os[9]);
        // Views that have an id but no binding; they are only type-checked here.
        Guideline guideline = (Guideline) os[13];
        Guideline guideline2 = (Guideline) os[14];
        Guideline guideline3 = (Guideline) os[15];
        AppCompatImageView appCompatImageView = (AppCompatImageView) os[24];
        AppCompatImageView appCompatImageView5 = (AppCompatImageView) os[30];
        AppCompatImageView appCompatImageView6 = (AppCompatImageView) os[32];
        AppCompatImageView appCompatImageView7 = (AppCompatImageView) os[19];
        AppCompatImageView appCompatImageView8 = (AppCompatImageView) os[26];
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) os[25];
        AppCompatTextView appCompatTextView11 = (AppCompatTextView) os[31];
        AppCompatTextView appCompatTextView12 = (AppCompatTextView) os[33];
        AppCompatTextView appCompatTextView9 = (AppCompatTextView) os[20];
        TextView textView2 = (TextView) os[17];
        AppCompatTextView appCompatTextView18 = (AppCompatTextView) os[27];
        View view2 = (View) os[16];
        // Clears the tags of the card and of the twelve views that executeBindings writes; this
        // runs after mapBindings has already filled os.
        cardStatus.setTag(null);
        txvTime.setTag(null);
        txvStatus.setTag(null);
        txvDeviationPos.setTag(null);
        txvPdop.setTag(null);
        txvDgpsAge.setTag(null);
        txvQuality.setTag(null);
        txvDeviationAlt.setTag(null);
        txvFix.setTag(null);
        txvSatsUsed.setTag(null);
        txvSatsView.setTag(null);
        txvHeading.setTag(null);
        txvTenthSec.setTag(null);
        // Tags the root with this binding under R.id.dataBinding, so code holding only the root
        // view can look the binding up.
        view.setTag(R.id.dataBinding, this);
        // Marks a full rebind, so the first executeBindings() pass writes every bound view.
        invalidateAll();
    }


    /**
     * Reached through onFieldChange slot 3. Only field id 0 sets bit 0x8; any other id returns
     * false and leaves the flags alone. For example, a new satsUsedText value makes the next pass
     * re-read only that source and rewrite only txvSatsUsed, because 0x8 appears in no mask but
     * 12296.
     */
    public final boolean onSatsUsedChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 8;
        }
        return true;
    }

    @Override
    public final void executeBindings() {
        long dirty;
        boolean satsInViewEmpty = false;
        String sourceName = null;
        String satsUsed = null;
        String satsInView = null;
        String pdop = null;
        String fixQuality = null;
        String correctionAge = null;
        String utcTime = null;
        String heading = null;
        String headingDetail = null;
        String rmsHorizontal = null;
        String rmsVertical = null;
        String rmsDetail = null;
        // Taking and clearing the flags in one locked step means a change reported while this pass
        // runs sets fresh bits for the next pass instead of being wiped at the end.
        synchronized (this) {
            dirty = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once per pass; with a null model every stale source resolves to null, its slot is
        // registered with null and its view is written null text.
        StatusViewModel statusViewModel = this.viewModel;
        // 16383 is 0x3FFF, all fourteen documented bits, so the reads are skipped when nothing is
        // stale. Each mask below is one source bit plus 0x1000 and 0x2000; for example, 12289 is
        // 0x3001: satsViewText, model replaced and full rebind.
        if ((16383 & dirty) != 0) {
            if ((dirty & 12289) != 0) {
                LiveTextInfo satsInViewInfo = (statusViewModel != null) ? statusViewModel.satsViewText : null;
                // Slot numbers 0 to 11 passed here match the cases in onFieldChange, which is how
                // a later change of this source is traced back to bit 0x1.
                updateLiveDataRegistration(0, satsInViewInfo);
                satsInView = satsInViewInfo != null ? (String) satsInViewInfo.getValue() : null;
                int length = satsInView != null ? satsInView.length() : 0;
                // A null value counts as empty, because length falls back to 0.
                satsInViewEmpty = length == 0;
                if ((dirty & 12289) != 0) {
                    // 0x4000 marks a non-empty count and 0x8000 an empty one; they are set only in
                    // the local copy after the snapshot, so they never reach dirtyFlags and lie
                    // outside the 0x3FFF test.
                    dirty = satsInViewEmpty ? dirty | 32768 : dirty | 16384;
                }
            }
            if ((dirty & 12290) != 0) {
                LiveTextInfo headingInfo = (statusViewModel != null) ? statusViewModel.headingText : null;
                updateLiveDataRegistration(1, headingInfo);
                if (headingInfo != null) {
                    heading = (String) headingInfo.getValue();
                }
            }
            if ((dirty & 12292) != 0) {
                LiveTextInfo ageInfo = (statusViewModel != null) ? statusViewModel.dgpsAgeText : null;
                updateLiveDataRegistration(2, ageInfo);
                if (ageInfo != null) {
                    correctionAge = (String) ageInfo.getValue();
                }
            }
            if ((dirty & 12296) != 0) {
                LiveTextInfo satsUsedInfo = (statusViewModel != null) ? statusViewModel.satsUsedText : null;
                updateLiveDataRegistration(3, satsUsedInfo);
                if (satsUsedInfo != null) {
                    satsUsed = (String) satsUsedInfo.getValue();
                }
            }
            if ((dirty & 12304) != 0) {
                LiveTextInfo pdopInfo = (statusViewModel != null) ? statusViewModel.pdopText : null;
                updateLiveDataRegistration(4, pdopInfo);
                if (pdopInfo != null) {
                    pdop = (String) pdopInfo.getValue();
                }
            }
            if ((dirty & 12320) != 0) {
                // fixText, statusText, qualityText and tenthSecText are read as LiveDataField
                // rather than LiveTextInfo, but each value is still cast to String.
                LiveDataField rmsDetailInfo = (statusViewModel != null) ? statusViewModel.fixText : null;
                updateLiveDataRegistration(5, rmsDetailInfo);
                if (rmsDetailInfo != null) {
                    rmsDetail = (String) rmsDetailInfo.getValue();
                }
            }
            if ((dirty & 12352) != 0) {
                LiveDataField sourceField = (statusViewModel != null) ? statusViewModel.statusText : null;
                updateLiveDataRegistration(6, sourceField);
                if (sourceField != null) {
                    sourceName = (String) sourceField.getValue();
                }
            }
            if ((dirty & 12416) != 0) {
                LiveDataField qualityField = (statusViewModel != null) ? statusViewModel.qualityText : null;
                updateLiveDataRegistration(7, qualityField);
                if (qualityField != null) {
                    fixQuality = (String) qualityField.getValue();
                }
            }
            if ((dirty & 12544) != 0) {
                LiveTextInfo rmsVerticalInfo = (statusViewModel != null) ? statusViewModel.deviationAltText : null;
                updateLiveDataRegistration(8, rmsVerticalInfo);
                if (rmsVerticalInfo != null) {
                    rmsVertical = (String) rmsVerticalInfo.getValue();
                }
            }
            if ((dirty & 12800) != 0) {
                LiveTextInfo rmsHorizontalInfo = (statusViewModel != null) ? statusViewModel.deviationPosText : null;
                updateLiveDataRegistration(9, rmsHorizontalInfo);
                if (rmsHorizontalInfo != null) {
                    rmsHorizontal = (String) rmsHorizontalInfo.getValue();
                }
            }
            if ((dirty & 13312) != 0) {
                LiveDataField headingDetailField = (statusViewModel != null) ? statusViewModel.tenthSecText : null;
                updateLiveDataRegistration(10, headingDetailField);
                if (headingDetailField != null) {
                    headingDetail = (String) headingDetailField.getValue();
                }
            }
            if ((dirty & 14336) != 0) {
                LiveTextInfo timeInfo = (statusViewModel != null) ? statusViewModel.timeText : null;
                updateLiveDataRegistration(11, timeInfo);
                if (timeInfo != null) {
                    utcTime = (String) timeInfo.getValue();
                }
            }
        }
        // The count is shown in parentheses, or not at all when it is empty.
        String satsInViewText = (dirty & 16384) != 0
                ? " (" + satsInView + ")" : null;
        // A value of "7" gives " (7)". For an empty or null value the 0x4000 branch is skipped and
        // the text is set to "", so txvSatsView is cleared rather than showing " (null)".
        if ((12289 & dirty) != 0) {
            if (satsInViewEmpty) {
                satsInViewText = "";
            }
        } else {
            // Not dirty, so txvSatsView is not written below either.
            satsInViewText = null;
        }
        // Each write uses the same mask as its read above, so a view is written only in a pass
        // that also refreshed its value; otherwise the local would still be null and blank the
        // view.
        if ((dirty & 14336) != 0) {
            TextViewBindingAdapter.setText(txvTime, utcTime);
        }
        if ((dirty & 12352) != 0) {
            TextViewBindingAdapter.setText(txvStatus, sourceName);
        }
        if ((dirty & 12800) != 0) {
            TextViewBindingAdapter.setText(txvDeviationPos, rmsHorizontal);
        }
        if ((dirty & 12304) != 0) {
            TextViewBindingAdapter.setText(txvPdop, pdop);
        }
        if ((dirty & 12292) != 0) {
            TextViewBindingAdapter.setText(txvDgpsAge, correctionAge);
        }
        if ((12416 & dirty) != 0) {
            TextViewBindingAdapter.setText(txvQuality, fixQuality);
        }
        if ((12544 & dirty) != 0) {
            TextViewBindingAdapter.setText(txvDeviationAlt, rmsVertical);
        }
        if ((12320 & dirty) != 0) {
            TextViewBindingAdapter.setText(txvFix, rmsDetail);
        }
        if ((12296 & dirty) != 0) {
            TextViewBindingAdapter.setText(txvSatsUsed, satsUsed);
        }
        if ((12289 & dirty) != 0) {
            TextViewBindingAdapter.setText(txvSatsView, satsInViewText);
        }
        if ((dirty & 12290) != 0) {
            TextViewBindingAdapter.setText(txvHeading, heading);
        }
        if ((dirty & 13312) != 0) {
            TextViewBindingAdapter.setText(txvTenthSec, headingDetail);
        }
    }

    /**
     * True while any bit is set, including the 0x2000 that the constructor's invalidateAll leaves
     * until the first pass clears it.
     */
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    /**
     * Assigns 0x2000 instead of OR-ing it in; dropping pending source bits loses nothing, because
     * 0x2000 is in every mask and forces every source to be re-read.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 8192;
        }
        requestRebind();
    }

    /**
     * n is the observation slot given to updateLiveDataRegistration and n2 the field id of the
     * change. Each case sets that slot's bit through its handler, and case 0 does so inline with
     * bit 0x1. An unknown slot returns false, which requests no rebind.
     */
    @Override
    public final boolean onFieldChange(int n, Object obj, int n2) {
        boolean changed = false;
        switch (n) {
            case 0: {
                LiveTextInfo info = (LiveTextInfo) obj;
                if (n2 == 0) {
                    synchronized (this) {
                        this.dirtyFlags |= 1;
                        changed = true;
                    }
                }
                return changed;
            }
            case 1: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onHeadingChanged(n2);
            }
            case 2: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onCorrectionAgeChanged(n2);
            }
            case 3: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onSatsUsedChanged(n2);
            }
            case 4: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onPdopChanged(n2);
            }
            case 5: {
                LiveDataField field = (LiveDataField) obj;
                return onRmsDetailChanged(n2);
            }
            case 6: {
                LiveDataField field = (LiveDataField) obj;
                return onSourceNameChanged(n2);
            }
            case 7: {
                LiveDataField field = (LiveDataField) obj;
                return onFixQualityChanged(n2);
            }
            case 8: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onRmsVerticalChanged(n2);
            }
            case 9: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onRmsHorizontalChanged(n2);
            }
            case 10: {
                LiveDataField field = (LiveDataField) obj;
                return onHeadingDetailChanged(n2);
            }
            case 11: {
                LiveTextInfo info = (LiveTextInfo) obj;
                return onUtcTimeChanged(n2);
            }
            default:
                return false;
        }
    }

    /**
     * Only variable id 1 is accepted and passed to setViewModel through a cast, so a value of
     * another type throws ClassCastException; any other id returns false and changes nothing.
     */
    @Override
    public final boolean setVariable(int n, Object obj) {
        boolean z = true;
        if (1 == n) {
            setViewModel((StatusViewModel) obj);
        } else {
            z = false;
        }
        return z;
    }

    /**
     * The model is stored before bit 0x1000 is set, so the pass that sees the bit reads the new
     * model, registers all twelve slots against its sources and rewrites every view.
     */
    @Override
    public final void setViewModel(StatusViewModel statusViewModel) {
        this.viewModel = statusViewModel;
        synchronized (this) {
            this.dirtyFlags |= 0x1000;
        }
        // 1 is the same variable id that setVariable() accepts.
        notifyPropertyChanged(1);
        requestRebind();
    }

    /**
     * Reached through slot 5; bit 0x20 makes the next pass re-read fixText and rewrite txvFix. As
     * in every handler below, a field id other than 0 returns false.
     */
    public final boolean onRmsDetailChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x20;
        }
        return true;
    }

    /**
     * Reached through slot 8; bit 0x100 refreshes deviationAltText into txvDeviationAlt.
     */
    public final boolean onRmsVerticalChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x100;
        }
        return true;
    }

    /**
     * Reached through slot 11; bit 0x800 refreshes timeText into txvTime.
     */
    public final boolean onUtcTimeChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x800;
        }
        return true;
    }

    /**
     * Reached through slot 2; bit 0x4 refreshes dgpsAgeText into txvDgpsAge.
     */
    public final boolean onCorrectionAgeChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4;
        }
        return true;
    }

    /**
     * Reached through slot 7; bit 0x80 refreshes qualityText into txvQuality.
     */
    public final boolean onFixQualityChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x80;
        }
        return true;
    }

    /**
     * Reached through slot 9; bit 0x200 refreshes deviationPosText into txvDeviationPos.
     */
    public final boolean onRmsHorizontalChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x200;
        }
        return true;
    }

    /**
     * Reached through slot 6; bit 0x40 refreshes statusText into txvStatus.
     */
    public final boolean onSourceNameChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x40;
        }
        return true;
    }

    /**
     * Reached through slot 1; bit 0x2 refreshes headingText into txvHeading.
     */
    public final boolean onHeadingChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2;
        }
        return true;
    }

    /**
     * Reached through slot 10; bit 0x400 refreshes tenthSecText into txvTenthSec.
     */
    public final boolean onHeadingDetailChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x400;
        }
        return true;
    }

    /**
     * Reached through slot 4; bit 0x10 refreshes pdopText into txvPdop.
     */
    public final boolean onPdopChanged(int n) {
        if (n != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 0x10;
        }
        return true;
    }
}
