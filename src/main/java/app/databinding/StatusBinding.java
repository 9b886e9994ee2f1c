/*
 * Declares the abstract base of a status card binding on top of the data binding library's
 * ViewDataBinding. It keeps one public final reference per card view, each assigned once in the
 * constructor, and leaves setViewModel to subclasses.
 */
package app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;

import app.status.NtripViewModel;

public abstract class StatusBinding extends androidx.databinding.ViewDataBinding {

    public final AppCompatImageView imgAge;
    public final AppCompatImageView imgHeading;
    public final AppCompatImageView imgPdop;
    public final AppCompatImageView imgQuality;
    public final AppCompatImageView imgRmsH;
    public final MaterialCardView cardStatus;
    public final ProgressBar progressBar;
    public final TextView txvSource;
    public final AppCompatTextView txvTitleA;
    public final AppCompatTextView txvTitleB;
    public final AppCompatTextView txvTitleC;
    public final AppCompatTextView txvValueM;
    public final AppCompatTextView txvValueN;
    public final AppCompatTextView txvValueO;
    public final AppCompatTextView txvValueP;
    public final AppCompatTextView txvValueQ;
    public final AppCompatTextView txvInfoA;
    public final View vwStatusDivider;
    /**
     * Unlike the view fields, this one is mutable and starts null; nothing in this class assigns
     * it.
     */
    public NtripViewModel viewModel;

    /**
     * Arguments are stored strictly by position, from appCompatImageView2 into imgAge through
     * view2 into vwStatusDivider, so a caller must pass the views in exactly this order or a field
     * will hold the wrong view.
     */
    public StatusBinding(Object obj, View view, AppCompatImageView appCompatImageView2, AppCompatImageView appCompatImageView3, AppCompatImageView appCompatImageView4, AppCompatImageView appCompatImageView5, AppCompatImageView appCompatImageView6, MaterialCardView materialCardView, ProgressBar progressBar2, TextView textView, AppCompatTextView appCompatTextView, AppCompatTextView appCompatTextView2, AppCompatTextView appCompatTextView3, AppCompatTextView appCompatTextView4, AppCompatTextView appCompatTextView5, AppCompatTextView appCompatTextView6, AppCompatTextView appCompatTextView7, AppCompatTextView appCompatTextView8, AppCompatTextView appCompatTextView9, View view2) {
        // 9 is the local field count handed to ViewDataBinding, which sizes the slots it keeps for
        // observed sources.
        super(obj, view, 9);

        this.imgAge = appCompatImageView2;
        this.imgHeading = appCompatImageView3;
        this.imgPdop = appCompatImageView4;
        this.imgQuality = appCompatImageView5;
        this.imgRmsH = appCompatImageView6;
        this.cardStatus = materialCardView;
        this.progressBar = progressBar2;
        this.txvSource = textView;
        this.txvTitleA = appCompatTextView;
        this.txvTitleB = appCompatTextView2;
        this.txvTitleC = appCompatTextView3;
        this.txvValueM = appCompatTextView4;
        this.txvValueN = appCompatTextView5;
        this.txvValueO = appCompatTextView6;
        this.txvValueP = appCompatTextView7;
        this.txvValueQ = appCompatTextView8;
        this.txvInfoA = appCompatTextView9;
        this.vwStatusDivider = view2;
    }

    /**
     * Implementations receive the model to bind; this class sets no rule for null.
     */
    public abstract void setViewModel(NtripViewModel ntripViewModel);

}
