/*
 * Abstract data-binding base for a position card: it keeps final references to two image views and
 * thirteen text views passed in by a subclass constructor. It also has a PositionViewModel
 * variable slot, and it reserves fourteen observable field slots in ViewDataBinding.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.status.PositionViewModel;

public abstract class BaseCardBinding extends ViewDataBinding {
    public static final int DEFAULT_ID = 0;
    /**
     * Holds the bound PositionViewModel; this class neither sets nor reads it.
     */
    public PositionViewModel mVm;
    public final AppCompatImageView imageView1;
    public final AppCompatImageView imageView2;
    public final AppCompatTextView textView1;
    public final AppCompatTextView textView2;
    public final AppCompatTextView textView3;
    public final AppCompatTextView textView4;
    public final AppCompatTextView textView5;
    public final TextView plainText1;
    public final AppCompatTextView textView6;
    public final AppCompatTextView textView7;
    public final TextView plainText2;
    public final AppCompatTextView textView8;
    public final AppCompatTextView textView9;
    public final AppCompatTextView textView10;
    public final AppCompatTextView textView11;

    public BaseCardBinding(Object obj, View view, AppCompatImageView appCompatImageView, AppCompatImageView appCompatImageView2, AppCompatTextView appCompatTextView, AppCompatTextView appCompatTextView2, AppCompatTextView appCompatTextView3, AppCompatTextView appCompatTextView4, AppCompatTextView appCompatTextView5, TextView textView, AppCompatTextView appCompatTextView6, AppCompatTextView appCompatTextView7, TextView textView2, AppCompatTextView appCompatTextView8, AppCompatTextView appCompatTextView9, AppCompatTextView appCompatTextView10, AppCompatTextView appCompatTextView11) {
        // 14 is the local field count handed to ViewDataBinding, so a subclass may register
        // observables under ids 0 through 13 and no higher.
        super(obj, view, 14);

        // Each view is stored in the field matching its parameter position. Most parameters share
        // the AppCompatTextView type, so the compiler cannot catch two of them passed in swapped
        // order, and the caller's order must match this one.
        this.imageView1 = appCompatImageView;
        this.imageView2 = appCompatImageView2;
        this.textView1 = appCompatTextView;
        this.textView2 = appCompatTextView2;
        this.textView3 = appCompatTextView3;
        this.textView4 = appCompatTextView4;
        this.textView5 = appCompatTextView5;
        this.plainText1 = textView;
        this.textView6 = appCompatTextView6;
        this.textView7 = appCompatTextView7;
        this.plainText2 = textView2;
        this.textView8 = appCompatTextView8;
        this.textView9 = appCompatTextView9;
        this.textView10 = appCompatTextView10;
        this.textView11 = appCompatTextView11;
    }
}
