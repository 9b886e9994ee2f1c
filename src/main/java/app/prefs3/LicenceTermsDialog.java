/*
 * Builds and shows a themed licence-terms dialog and later switches it into an error state.
 * showDialog inflates the layout, resolves every required view into a LicTermsBinding and turns
 * two lines into tappable links. It wires Agree to a ClickDispatcher carrying the LicInfo, and
 * Cancel to cancelling the dialog. showError hides the progress bar and running text, shows the
 * error line and fills it with a message chosen from the error code, or closes the dialog when
 * there is no error info. The parent fragment is held weakly, so messages are only resolved while
 * it still exists.
 */
package app.prefs3;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.licence.LicTermsBinding;
import de.eltarix.lib.core.http.HttpErrorInfo;
import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Shows the licence-terms dialog and then reports the outcome of the licence request in it. The
 * fields stay unset until showDialog has finished. showError needs m_Binding, m_Parent and m_Dialog
 * to be set.
 */
public final class LicenceTermsDialog
{
  // Instance fields
  public WeakReference<LicenceFragment> m_Parent;
  /**
   * Dialog created by showDialog; the Cancel button and the null-info path of showError both close
   * it through cancel().
   */
  public AlertDialog m_Dialog;
  /**
   * Views of the inflated dlg_lic_terms layout; set only after every lookup in showDialog has
   * succeeded.
   */
  public LicTermsBinding m_Binding;
  /**
   * Fallback message for blank error texts, replaced with the licence_error string during
   * showDialog.
   */
  public String defaultError = "";

  /**
   * Switches the dialog from its running state to its error state. A null errInfo closes the
   * dialog and shows no text. Throws NullPointerException if called before showDialog has set
   * m_Binding or m_Parent.
   */
  public static final void showError(
    final LicenceTermsDialog dlg,
    final HttpErrorInfo errInfo)
  {
    final LicTermsBinding binding = dlg.m_Binding;
    if (binding == null) {
      Intrinsics.throwUninitializedPropertyAccessException("m_Binding");
      throw null;
    }

    ((ProgressBar) binding.pgbProgress).setVisibility(View.GONE);
    ((TextView) binding.txvRunning).setVisibility(View.GONE);
    ((TextView) binding.txvError).setVisibility(View.VISIBLE);

    final WeakReference weakReference = dlg.m_Parent;
    if (weakReference == null) {
      Intrinsics.throwUninitializedPropertyAccessException("m_Parent");
      throw null;
    }

    final LicenceFragment fragment = (LicenceFragment) weakReference.get();
    // With a cleared fragment reference or a null errInfo no text is set here, so the error line
    // keeps whatever text it already had.
    if (fragment != null && errInfo != null) {
      String text = null;
      // Codes 102 and 103 map to resource strings; every other code uses the text carried by
      // errInfo.
      switch (errInfo.getErrorCode()) {
        case 102:
          text = fragment.getString(R.string.lic_error_tan_invalid);
          break;
        case 103:
          text = fragment.getString(R.string.lic_error_tan_used);
          break;
        default:
          text = errInfo.getErrorText();
          break;
      }
      // The blank check covers all three branches. For example, a code other than 102 or 103 whose
      // getErrorText() is blank shows the licence_error string that showDialog stored.
      if (StringsKt.isBlank(text)) {
        text = dlg.defaultError;
      }

      ((TextView) binding.txvError).setText(text);
    }

    // Without error info the dialog is closed
    if (errInfo == null) {
      // Cancelling the dialog also dismisses it, which runs the DismissHandler set in showDialog.
      final Dialog mDialog = dlg.m_Dialog;
      if (mDialog == null) {
        Intrinsics.throwUninitializedPropertyAccessException("m_Dialog");
        throw null;
      }

      mDialog.cancel();
    }
  }

  public final void showDialog(final LicenceFragment fragment,
    final Licence.LicInfo licInfo)
  {
    // Without a PrefsActivity nothing is built and no field is set.
    final PrefsActivity context = fragment.getPrefsActivity();
    if (context != null) {
      // m_Parent is set before inflation, so it is already present if a view lookup below fails
      // and throws.
      m_Parent = new WeakReference<>(fragment);

      // Prepare binding for GUI controls
      final View rootView = context.getLayoutInflater()
        .inflate(R.layout.dlg_lic_terms, null, false);
      // Before each lookup, id is set to the view being searched for, so a failed lookup leaves id
      // naming that view for the exception at the end.
      int id = R.id.btnAgree;
      final AppCompatButton btnAgree = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (btnAgree != null) {
        id = R.id.btnCancel;
        final AppCompatButton btnCancel = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
        if (btnCancel != null) {
          id = R.id.pgbProgress;
          final ProgressBar pgbProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
          if (pgbProgress != null) {
            id = R.id.txvError;
            final TextView txvError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (txvError != null) {
              id = R.id.txvRunnning;
              final TextView txvRunning = (TextView) ViewBindings.findChildViewById(rootView, id);
              if (txvRunning != null) {
                id = R.id.txvTermsLine1;
                final AppCompatTextView txvTermsLine1 =
                  (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                if (txvTermsLine1 != null) {
                  id = R.id.txvTermsLine2;
                  final AppCompatTextView txvTermsLine2 =
                    (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                  if (txvTermsLine2 != null) {
                    id = R.id.txvTermsLine4;
                    final AppCompatTextView txvTermsLine4 =
                      (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                    if (txvTermsLine4 != null) {
                      id = R.id.txvTermsLine6;
                      final AppCompatTextView txvTermsLine6 =
                        (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                      if (txvTermsLine6 != null) {
                        id = R.id.txvTermsOfUse;
                        final AppCompatTextView txvTermsOfUse =
                          (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                        if (txvTermsOfUse != null) {
                          id = R.id.txvTermsPolicy;
                          final AppCompatTextView txvTermsPolicy =
                            (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
                          if (txvTermsPolicy != null) {
                            m_Binding = new LicTermsBinding((ConstraintLayout) rootView, btnAgree,
                              btnCancel, pgbProgress, txvError, txvRunning, txvTermsLine1,
                              txvTermsLine2, txvTermsLine4, txvTermsLine6, txvTermsOfUse,
                              txvTermsPolicy);
                            // The title comes from a separate dlg_alert_title layout holding the
                            // licence category text and a tinted icon.
                            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context,
                              R.style.AppTheme_AlertDlg);
                            final View titleView = context.getLayoutInflater()
                              .inflate(R.layout.dlg_alert_title, null);
                            final AppCompatTextView txvTitle = (AppCompatTextView)
                              titleView.findViewById(R.id.txvDlgTitle);
                            if (txvTitle != null) {
                              txvTitle.setText(context.getString(R.string.pref_cat_licence));
                              final Resources res = context.getResources();

                              // A failure to load or tint the icon is logged and leaves the title
                              // without it.
                              try {
                                final Drawable image = ResourcesCompat
                                  .getDrawable(res, R.drawable.ic_lic_terms_dlg, null);
                                if (image != null) {
                                  final Drawable imageClone = DrawableCompat.wrap(image);
                                  final int imgColor = ResourcesCompat.getColor(res, R.color.colorText1OnPrimary, null);
                                  DrawableCompat.setTint(imageClone, imgColor);
                                  txvTitle.setCompoundDrawablesWithIntrinsicBounds(imageClone,
                                    null, null, null);
                                }
                              }
                              catch (final Exception e) {
                                Logger.INSTANCE.ex(e);
                              }
                            }
                            builder.setCustomTitle(titleView);
                            // Each terms line is an HTML anchor built from a link resource and a
                            // label resource. FROM_HTML_MODE_LEGACY turns the markup into spans,
                            // and LinkMovementMethod makes the link respond to taps.
                            final String terms1 = "<a href='"
                              + context.getString(R.string.app_terms_href)
                              + "'>" + context.getString(R.string.lic_terms_line3) + "</a>";
                            ((AppCompatTextView) m_Binding.txvTermsOfUse)
                              .setMovementMethod(LinkMovementMethod
                                .getInstance());
                            ((AppCompatTextView) m_Binding.txvTermsOfUse)
                              .setText(HtmlCompat.fromHtml(terms1, HtmlCompat.FROM_HTML_MODE_LEGACY));
                            // Same construction for the policy line, using the policy link and its
                            // label.
                            final String terms2 = "<a href='"
                              + context.getString(R.string.app_policy_href)
                              + "'>" + context.getString(R.string.lic_terms_line5) + "</a>";

                            ((AppCompatTextView) m_Binding.txvTermsPolicy)
                              .setMovementMethod(LinkMovementMethod
                                .getInstance());
                            ((AppCompatTextView) m_Binding.txvTermsPolicy)
                              .setText(HtmlCompat.fromHtml(terms2, HtmlCompat.FROM_HTML_MODE_LEGACY));

                            // Resolved here because showError has no context of its own to look up
                            // the fallback message.
                            String defaultError = context.getString(R.string.licence_error);
                            // After the fallback is stored, the dialog is set to its idle state:
                            // running text empty, progress and error hidden. showError later
                            // reverses this state.
                            this.defaultError = defaultError;

                            ((TextView) m_Binding.txvRunning).setText("");
                            ((ProgressBar) m_Binding.pgbProgress).setVisibility(View.GONE);
                            ((TextView) m_Binding.txvError).setVisibility(View.GONE);

                            ((AppCompatButton) m_Binding.btnAgree)
                              .setOnClickListener(new ClickDispatcher(this, 0, licInfo));
                            ((AppCompatButton) m_Binding.btnCancel)
                              .setOnClickListener(
                                (view) -> m_Dialog.cancel());
                            final ConstraintLayout root = (ConstraintLayout) m_Binding.root;
                            builder.setView(root);

                            // The dialog is stored in m_Dialog before the dismiss handler is
                            // attached and before show, so the Cancel lambda and showError find it
                            // set.
                            final AlertDialog alertDialog1 = builder.create();
                            m_Dialog = alertDialog1;
                            alertDialog1.setOnDismissListener(new DismissHandler(this));

                            final Dialog mDialog = m_Dialog;
                            if (mDialog == null) {
                              Intrinsics.throwUninitializedPropertyAccessException("m_Dialog");
                              throw null;
                            }

                            mDialog.show();
                            return;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }

      // Reached only when a view lookup returned null; it throws with the resource name held in id
      // and leaves m_Binding and m_Dialog unset.
      final String missingId = rootView.getResources().getResourceName(id);
      final String msg = "Missing required view with ID: ".concat(missingId);
      throw new NullPointerException(msg);
    }
  }
}
