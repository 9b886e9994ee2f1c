/*
 * Abstract data-binding base for a tilt card: it holds final references to five image views, a
 * MaterialCardView, an on/off switch and five text views handed in by the subclass constructor. It
 * also holds the PpmViewModel variable that setViewModel implementations store, and it reserves
 * two observable field slots.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

import app.status.PpmViewModel;

public abstract class TiltBaseBinding extends ViewDataBinding {
    /**
     * Set by TiltCardBinding.setViewModel and read by its executeBindings; it may be null, in
     * which case no model fields are observed.
     */
    public PpmViewModel mViewModel;
    public final androidx.appcompat.widget.AppCompatImageView iconView1;
    public final androidx.appcompat.widget.AppCompatImageView iconView2;
    public final androidx.appcompat.widget.AppCompatImageView iconView3;
    public final androidx.appcompat.widget.AppCompatImageView iconView4;
    public final androidx.appcompat.widget.AppCompatImageView iconView5;
    public final MaterialCardView cardView;
    public final SwitchCompat tiltSwitch;
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView infoText1;
    public final AppCompatTextView infoText2;
    public final AppCompatTextView statusText;

  public TiltBaseBinding(final Object _bindingComponent, final View rootView,
                         final androidx.appcompat.widget.AppCompatImageView iconView1,
                         final androidx.appcompat.widget.AppCompatImageView iconView2,
                         final androidx.appcompat.widget.AppCompatImageView iconView3,
                         final androidx.appcompat.widget.AppCompatImageView iconView4,
                         final androidx.appcompat.widget.AppCompatImageView iconView5,
                         final MaterialCardView cardView,
                         final SwitchCompat tiltSwitch,
                         final AppCompatTextView titleText,
                         final AppCompatTextView subtitleText,
                         final AppCompatTextView infoText1,
                         final AppCompatTextView infoText2,
                         final AppCompatTextView statusText) {
    // 2 matches the two local field ids, 0 and 1, that TiltCardBinding passes to updateLiveDataRegistration() and handles
    // in onFieldChange().
    super(_bindingComponent, rootView, 2);
    // Fields are assigned in parameter order. Which view lands in which field is decided by the
    // array indices TiltCardBinding casts, so the parameter order and those casts must agree.
    this.iconView1=iconView1;
    this.iconView2=iconView2;
    this.iconView3=iconView3;
    this.iconView4=iconView4;
    this.iconView5=iconView5;
    this.cardView=cardView;
    this.tiltSwitch=tiltSwitch;
    this.titleText=titleText;
    this.subtitleText=subtitleText;
    this.infoText1=infoText1;
    this.infoText2=infoText2;
    this.statusText=statusText;
  }

  /**
   * The implementation in TiltCardBinding also marks the view model dirty and requests a rebind,
   * so callers need no separate refresh.
   */
  public abstract void setViewModel(@Nullable PpmViewModel mViewModel);
}
