/*
 * Abstract base of the GNSS status card binding. It keeps one final field per card view and a
 * mutable view model slot, and leaves setViewModel to its subclasses. Every field is assigned once
 * in the constructor, in the same order as the parameters. A caller that swaps two arguments of
 * the same type still compiles but wires the wrong view.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.status.StatusViewModel;

/**
 * Holds the views of the GNSS status card (frag_status_main_gnss, both variants) and its
 * StatusViewModel; GpsStatusBinding and StatusBindingImpl do the binding. The views are passed in
 * this order by both.
 */
public abstract class BindingBase extends ViewDataBinding {
    public final AppCompatImageView imgHeading;
    public final AppCompatImageView imgPDOP;
    public final AppCompatImageView imgQuality;
    /** The icon that opens the input settings. */
    public final AppCompatImageView actionView;
    public final MaterialCardView cardStatus;
    public final AppCompatTextView txvDgpsAge;
    public final TextView txvHeading;
    public final AppCompatTextView txvTenthSec;
    public final AppCompatTextView txvHeadingTitle;
    public final AppCompatTextView txvPdop;
    public final AppCompatTextView txvPdopTitle;
    public final AppCompatTextView txvQuality;
    public final AppCompatTextView txvFix;
    public final AppCompatTextView txvDeviationPos;
    public final AppCompatTextView txvDeviationAlt;
    public final AppCompatTextView txvSatsView;
    public final AppCompatTextView txvSatsUsed;
    public final AppCompatTextView txvStatus;
    public final AppCompatTextView txvTime;
    /**
     * The constructor does not set this, so it stays null until a setViewModel implementation
     * assigns it.
     */
    public StatusViewModel viewModel;

    public BindingBase(Object bindingComponent, View root, AppCompatImageView imgHeading, AppCompatImageView imgPDOP,
            AppCompatImageView imgQuality, AppCompatImageView actionView, MaterialCardView cardStatus,
            AppCompatTextView txvDgpsAge, TextView txvHeading, AppCompatTextView txvTenthSec,
            AppCompatTextView txvHeadingTitle, AppCompatTextView txvPdop, AppCompatTextView txvPdopTitle,
            AppCompatTextView txvQuality, AppCompatTextView txvFix, AppCompatTextView txvDeviationPos,
            AppCompatTextView txvDeviationAlt, AppCompatTextView txvSatsView, AppCompatTextView txvSatsUsed,
            AppCompatTextView txvStatus, AppCompatTextView txvTime) {
        // 12 observed view model fields, local ids 0 to 11.
        super(bindingComponent, root, 12);
        this.imgHeading = imgHeading;
        this.imgPDOP = imgPDOP;
        this.imgQuality = imgQuality;
        this.actionView = actionView;
        this.cardStatus = cardStatus;
        this.txvDgpsAge = txvDgpsAge;
        // Unlike the other text fields, txvHeading is typed as a plain TextView, so any TextView
        // may be passed for it.
        this.txvHeading = txvHeading;
        this.txvTenthSec = txvTenthSec;
        this.txvHeadingTitle = txvHeadingTitle;
        this.txvPdop = txvPdop;
        this.txvPdopTitle = txvPdopTitle;
        this.txvQuality = txvQuality;
        this.txvFix = txvFix;
        this.txvDeviationPos = txvDeviationPos;
        this.txvDeviationAlt = txvDeviationAlt;
        this.txvSatsView = txvSatsView;
        this.txvSatsUsed = txvSatsUsed;
        this.txvStatus = txvStatus;
        this.txvTime = txvTime;
    }

    /**
     * FragStatusMainBinding calls this with the page model's gpsInfo. It passes null when the page
     * model itself is null, so implementations must accept null.
     */
    public abstract void setViewModel(StatusViewModel viewModel);
}
