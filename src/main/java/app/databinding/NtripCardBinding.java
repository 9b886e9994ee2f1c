/*
 * Connects an NtripViewModel to an NTRIP status card and turns taps on the start/stop image into
 * starting or stopping the NTRIP stream. The constructor maps the layout's views into an array,
 * hands them to the superclass fields and schedules a full rebind. A change in one of the model's
 * LiveData fields reaches onFieldChange, which sets that field's dirty bit. executeBindings then
 * takes and clears the bits under the lock, re-registers observers, reads the values and writes
 * only the affected views. A tap reaches _internalCallbackOnClick through mCallback, which checks
 * the licence and the connected flag before calling the main service.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.callback.NtripToggleListener;
import kotlin.jvm.internal.Intrinsics;
import app.gnss.AppModel;
import app.status.NtripViewModel;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Binds the nine observed NtripViewModel fields to the card's views and handles the NTRIP
 * start/stop toggle. Each observed field has a local id n from 0 to 8, passed to updateLiveDataRegistration() and matched
 * in onFieldChange(). Its dirty bit is 1 << n; for example, ntripLabel is id 7 and bit 128.
 */
public final class NtripCardBinding extends StatusBinding implements NtripToggleListener {
    /**
     * Keys are layout view ids and values are their index in the array built by mapBindings; ids
     * listed here take slots 10 to 20. The private constructor casts those same indices, so a
     * change here needs a matching change there.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Created once with this binding and id 1; executeBindings attaches it to imgAge only on a
     * full rebind.
     */
    public final app.callback.OnClickListener mCallback;

    // Bits 0-8: observed view model fields, 0x200: view model, 0x400: full rebind
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.vwHRNtrip, 10);
        sViewsWithIds.put(R.id.txvNtripTitle, 11);
        sViewsWithIds.put(R.id.imvUnfoldNtrip, 12);
        sViewsWithIds.put(R.id.imvPrefsNtrip, 13);
        sViewsWithIds.put(R.id.txvNtripSvrTitle, 14);
        sViewsWithIds.put(R.id.pgbProgress, 15);
        sViewsWithIds.put(R.id.vwHRMore, 16);
        sViewsWithIds.put(R.id.imgNtripRTCM, 17);
        sViewsWithIds.put(R.id.txvResidTitle, 18);
        sViewsWithIds.put(R.id.txvRtkTransTitle, 19);
        sViewsWithIds.put(R.id.txvRtkDataTitle, 20);
    }

    public NtripCardBinding(View view) {
        // 21 is the array size from mapBindings, enough for indices 0 through 20; it must stay
        // above the highest index used by sViewsWithIds and the casts below.
        this(view, ViewDataBinding.mapBindings(null, view, 21, null, sViewsWithIds));
    }

    private NtripCardBinding(View view, Object[] mapBindings) {
        // Index 0 is cast to the MaterialCardView root card and index 1 to a TextView; the
        // position of each cast here decides which superclass field a view ends up in.
        super(null, view, (AppCompatImageView) mapBindings[5], (AppCompatImageView) mapBindings[17],
                (AppCompatImageView) mapBindings[2], (AppCompatImageView) mapBindings[13],
                (AppCompatImageView) mapBindings[12], (MaterialCardView) mapBindings[0],
                (ProgressBar) mapBindings[15], (TextView) mapBindings[1], (AppCompatTextView) mapBindings[6],
                (AppCompatTextView) mapBindings[4], (AppCompatTextView) mapBindings[3],
                (AppCompatTextView) mapBindings[18], (AppCompatTextView) mapBindings[7],
                (AppCompatTextView) mapBindings[9], (AppCompatTextView) mapBindings[20],
                (AppCompatTextView) mapBindings[8], (AppCompatTextView) mapBindings[19],
                (View) mapBindings[16]);
        // All bits set marks everything dirty until invalidateAll at the end of the constructor
        // replaces the value with 1024.
        this.mDirtyFlags = -1;
        this.imgAge.setTag((Object) null);
        this.imgPdop.setTag((Object) null);
        this.cardStatus.setTag((Object) null);
        this.txvSource.setTag((Object) null);
        this.txvTitleA.setTag((Object) null);
        this.txvTitleB.setTag((Object) null);
        this.txvTitleC.setTag((Object) null);
        this.txvValueN.setTag((Object) null);
        this.txvValueO.setTag((Object) null);
        this.txvValueQ.setTag((Object) null);
        // Stores this binding on the root view under R.id.dataBinding, the key data binding uses
        // to find a view's existing binding.
        view.setTag(R.id.dataBinding, this);
        this.mCallback = new app.callback.OnClickListener(this, 1);
        // Flag 1024 is part of every mask in executeBindings, so the first pass attaches the click
        // listener and reads all nine fields.
        invalidateAll();
    }

    /**
     * i is the changed property id; only 0, which data binding uses for a change of the whole
     * value, marks the field dirty, and returning true tells the base class a rebind is due. The
     * sibling handlers below follow the same pattern, each with its own bit.
     */
    public final boolean onChangeViewModelBaseText(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 32;
        }
        return true;
    }

    public final boolean onChangeViewModelCasterText(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 8;
        }
        return true;
    }

    public final boolean onChangeViewModelIcon(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 16;
        }
        return true;
    }

    public final boolean onChangeViewModelNtripEnabled(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 256;
        }
        return true;
    }

    public final boolean onChangeViewModelNtripLabel(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 128;
        }
        return true;
    }

    public final boolean onChangeViewModelRtcmText(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    public final boolean onChangeViewModelStatus(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        return true;
    }

    public final boolean onChangeViewModelUserText(int i) {
        if (i != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 64;
        }
        return true;
    }

    @Override
    public final void executeBindings() {
        long j;
        synchronized (this) {
            // Taking and clearing the flags under the lock means a change that arrives while views
            // are being written sets a fresh bit and causes another pass instead of being lost.
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        NtripViewModel ntripViewModel = this.viewModel;
        String mountText = null;
        String rtcmText = null;
        String ntripStatus = null;
        String casterText = null;
        int ntripIcon = 0;
        String baseText = null;
        String userText = null;
        String ntripLabel = null;
        int labelVisibility = 0;
        Drawable drawable = null;
        // 2047 is bits 0 to 10: all nine fields, the view model bit 512 and the full rebind bit
        // 1024.
        if ((j & 2047) != 0) {
            // Each block tests 1536 (the view model and full rebind bits) plus its field bit. Here
            // 1537 = 1024 + 512 + 1, so mountText is reread on a full rebind, on a new view model,
            // or on a change of mountText alone.
            if ((j & 1537) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.mountText : null;
                // Registering under slot 0 replaces whatever LiveData was observed there before,
                // so a new view model moves the observer to its field; a null model passes null,
                // which drops the observer.
                updateLiveDataRegistration(0, liveTextInfo);
                if (liveTextInfo != null) {
                    mountText = (String) liveTextInfo.getValue();
                }
            }
            if ((j & 1538) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.rtcmText : null;
                updateLiveDataRegistration(1, liveTextInfo);
                if (liveTextInfo != null) {
                    rtcmText = (String) liveTextInfo.getValue();
                }
            }
            if ((j & 1540) != 0) {
                LiveDataField liveDataField = ntripViewModel != null ? ntripViewModel.ntripStatus : null;
                updateLiveDataRegistration(2, liveDataField);
                if (liveDataField != null) {
                    ntripStatus = (String) liveDataField.getValue();
                }
            }
            if ((j & 1544) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.casterText : null;
                updateLiveDataRegistration(3, liveTextInfo);
                if (liveTextInfo != null) {
                    casterText = (String) liveTextInfo.getValue();
                }
            }
            if ((j & 1552) != 0) {
                LiveDataField liveDataField = ntripViewModel != null ? ntripViewModel.ntripIcon : null;
                updateLiveDataRegistration(4, liveDataField);
                Integer icon = liveDataField != null ? (Integer) liveDataField.getValue() : null;
                // A null icon value leaves ntripIcon at 0, which is then passed to
                // setImageResource.
                if (icon != null) {
                    ntripIcon = icon;
                }
            }
            if ((j & 1568) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.baseText : null;
                updateLiveDataRegistration(5, liveTextInfo);
                if (liveTextInfo != null) {
                    baseText = (String) liveTextInfo.getValue();
                }
            }
            if ((j & 1600) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.userText : null;
                updateLiveDataRegistration(6, liveTextInfo);
                if (liveTextInfo != null) {
                    userText = (String) liveTextInfo.getValue();
                }
            }
            if ((j & 1664) != 0) {
                LiveTextInfo liveTextInfo = ntripViewModel != null ? ntripViewModel.ntripLabel : null;
                updateLiveDataRegistration(7, liveTextInfo);
                if (liveTextInfo != null) {
                    ntripLabel = (String) liveTextInfo.getValue();
                }
                // Only a non-null empty label hides the view: "" gives View.GONE, while null or
                // any text gives View.VISIBLE.
                boolean empty = ntripLabel != null && ntripLabel.isEmpty();
                j |= empty ? 16384 : 8192;
                labelVisibility = empty ? View.GONE : View.VISIBLE;
            }
            if ((j & 1792) != 0) {
                LiveDataField liveDataField = ntripViewModel != null ? ntripViewModel.ntripEnabled : null;
                updateLiveDataRegistration(8, liveDataField);
                Boolean enabled = liveDataField != null ? (Boolean) liveDataField.getValue() : null;
                // A null or false ntripEnabled counts as not running and shows the start icon;
                // true shows the stop icon.
                boolean running = enabled != null && enabled;
                j |= running ? 4096 : 2048;
                drawable = AppCompatResources.getDrawable(this.imgAge.getContext(),
                        running ? R.drawable.ic_ntrip_stop : R.drawable.ic_ntrip_start);
            }
        }
        // The listener object never changes, so it is set only on a full rebind and not when the
        // view model is replaced.
        if ((j & 1024) != 0) {
            this.imgAge.setOnClickListener(this.mCallback);
        }
        // Example: after only ntripEnabled changes, j is 256; 256 & 1792 is non-zero, while 256 &
        // 1552 and the other masks are zero, so only the image on imgAge is updated.
        if ((j & 1792) != 0) {
            this.imgAge.setImageDrawable(drawable);
        }
        if ((j & 1552) != 0) {
            this.imgPdop.setImageResource(ntripIcon);
        }
        if ((j & 1538) != 0) {
            TextViewBindingAdapter.setText(this.txvSource, rtcmText);
        }
        if ((j & 1664) != 0) {
            TextViewBindingAdapter.setText(this.txvTitleA, ntripLabel);
            this.txvTitleA.setVisibility(labelVisibility);
        }
        if ((j & 1568) != 0) {
            TextViewBindingAdapter.setText(this.txvTitleB, baseText);
        }
        if ((j & 1540) != 0) {
            TextViewBindingAdapter.setText(this.txvTitleC, ntripStatus);
        }
        if ((j & 1544) != 0) {
            TextViewBindingAdapter.setText(this.txvValueN, casterText);
        }
        if ((j & 1537) != 0) {
            TextViewBindingAdapter.setText(this.txvValueO, mountText);
        }
        if ((j & 1600) != 0) {
            TextViewBindingAdapter.setText(this.txvValueQ, userText);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Assigning rather than OR-ing is enough because 1024 is included in every mask that
            // executeBindings tests.
            this.mDirtyFlags = 1024;
        }
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int i, Object obj, int i2) {
        switch (i) {
            // Slot 0 is mountText; its handling sits here with bit 1 rather than in its own
            // method.
            case 0:
                if (i2 == 0) {
                    synchronized (this) {
                        this.mDirtyFlags |= 1;
                    }
                    return true;
                }
                return false;
            case 1:
                return onChangeViewModelRtcmText(i2);
            case 2:
                return onChangeViewModelStatus(i2);
            case 3:
                return onChangeViewModelCasterText(i2);
            case 4:
                return onChangeViewModelIcon(i2);
            case 5:
                return onChangeViewModelBaseText(i2);
            case 6:
                return onChangeViewModelUserText(i2);
            case 7:
                return onChangeViewModelNtripLabel(i2);
            case 8:
                return onChangeViewModelNtripEnabled(i2);
            default:
                return false;
        }
    }

    @Override
    public final boolean setVariable(int i, Object obj) {
        // Only variable id 1, the same id setViewModel passes to notifyPropertyChanged, is
        // accepted; any other id returns false and leaves the binding unchanged.
        if (1 != i) {
            return false;
        }
        setViewModel((NtripViewModel) obj);
        return true;
    }

    @Override
    public final void setViewModel(NtripViewModel ntripViewModel) {
        this.viewModel = ntripViewModel;
        synchronized (this) {
            // Bit 512 makes every field block in executeBindings rerun, so the observers move to
            // the new model's fields; it does not set 1024, so the click listener is not
            // reattached.
            this.mDirtyFlags |= 512;
        }
        notifyPropertyChanged(1);
        requestRebind();
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        NtripViewModel ntripViewModel = this.viewModel;
        if (ntripViewModel != null) {
            AppModel appModel = ntripViewModel.model;
            Licence licence = appModel.licence;
            // A pro licence counts, and failing that a demo licence; a null licence counts as
            // neither.
            boolean isLicensed = licence != null && licence.isProMode();
            if (!isLicensed) {
                Licence licence2 = appModel.licence;
                isLicensed = licence2 != null && licence2.isDemoMode();
            }
            LiveTextInfo liveTextInfo = ntripViewModel.ntripLabel;
            // Without a pro or demo licence the label shows its extra text instead
            if (!isLicensed) {
                liveTextInfo.postValue(liveTextInfo.getExtraText());
                return;
            }
            LiveDataField liveDataField = ntripViewModel.connected;
            // connected is set to TRUE below just before applyNtripSettings, so a tap while it is
            // still TRUE is only logged and starts nothing.
            if (Intrinsics.areEqual(liveDataField.getValue(), Boolean.TRUE)) {
                Logger.INSTANCE.d("Already calling NTRIP");
                return;
            }
            // An empty label makes the next executeBindings pass set txvTitleA to View.GONE. The
            // unlicensed case returns before this, so its extra text stays shown.
            liveTextInfo.postValue("");
            MainSvc mainService = appModel.getMainService();
            // Without a main service the label is cleared but nothing starts or stops.
            if (mainService == null) {
                return;
            }
            IpcNMEAServer nmeaServer = mainService.nmeaServer;
            // The same tap starts the stream when the NMEA server reports NTRIP closed, marking
            // connected first, and otherwise stops it.
            if (nmeaServer.isNtripClosed()) {
                liveDataField.postValue(Boolean.TRUE);
                mainService.applyNtripSettings();
                return;
            }
            nmeaServer.stopNtripData();
        }
    }
}
