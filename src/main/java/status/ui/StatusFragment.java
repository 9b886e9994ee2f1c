/*
 * Tab fragment that inflates the position layout for page 1 and hands it the PositionViewModel. It
 * also wires the layout's two image views to open preference pages through
 * StatusActionClickListener.
 */
package status.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.databinding.PositionBinding;
import app.status.PositionViewModel;

import de.eltarix.lib.base.fragment.BaseTabFragment;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

/**
 * Tab fragment showing the position page of the status screen.
 */
public class StatusFragment extends BaseTabFragment {

  public static final int STABILITY = 0;

  public StatusFragment() {
    super(1);
  }

  @Override
  public ViewDataBinding createViewAndBinding(TabFragmentViewModel model, int pageId,
      LayoutInflater inflater, ViewGroup container) {
    PositionBinding binding;
    PositionViewModel vm = (PositionViewModel) model;

    // Only page 1 is supported; any other pageId is logged and yields a null binding.
    if (pageId == 1) {
      binding = DataBindingUtil.inflate(inflater, R.layout.frag_status_position, container, false);
      PositionBinding b = binding;

      // bind the view model and request a rebind of the layout
      b.mVm = vm;
      // Sets a dirty bit on the binding under its own lock, then notifies and requests a rebind,
      // so the layout re-reads its values from the newly assigned view model.
      synchronized (b) {
        b.mDirtyFlags |= 0x4000L;
      }
      b.notifyPropertyChanged(1);
      b.requestRebind();

      // Action 0 on the first image opens the transform preferences; action 1 on the second opens
      // the display preferences.
      binding.imageView1.setOnClickListener(new StatusActionClickListener(this, 0));
      binding.imageView2.setOnClickListener(new StatusActionClickListener(this, 1));

    } else {
      Logger.INSTANCE.e("Invalid pageId: " + pageId);
      binding = null;
    }
    return binding;
  }

  @Override
  public Class getViewModelClass() {
    return PositionViewModel.class;
  }

  @Override
  public boolean getVmScopeIsFragment() {
    return true;
  }
}
