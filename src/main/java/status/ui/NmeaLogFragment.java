package status.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.databinding.NmeaBindingBase;
import app.gnss.AppModel;
import app.gnss.AppModels;
import app.status.BandwidthViewModel;
import app.store.ListenerLambda;

import de.eltarix.lib.base.adapter.StringQueueAdapter;
import de.eltarix.lib.base.fragment.BaseTabFragment;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

/**
 * Shows the NMEA terminal: the raw lines of the input, the data rate, pause/play of the raw data
 * formatting, the NMEA log buttons and the command field.
 */
public final class NmeaLogFragment extends BaseTabFragment<BandwidthViewModel> implements NMEAModel.INMEAStatus {

    public static final int pageId = 3;

    /** The app model: main service, raw-data queue and logs directory. */
    public final AppModel model = AppModels.getAppModel();

    /** Picks the file that is sent to the receiver (upload button). */
    public final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::sendFile);

    public NmeaLogFragment() {
        super(pageId);
    }

    @Override
    public final Class<BandwidthViewModel> getViewModelClass() {
        return BandwidthViewModel.class;
    }

    @Override
    public final boolean getVmScopeIsFragment() {
        return true;
    }

    @Override
    public final ViewDataBinding createViewAndBinding(BandwidthViewModel vm, int pageId, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        NmeaBindingBase binding = null;
        if (pageId == NmeaLogFragment.pageId) {
            binding = DataBindingUtil.inflate(inflater, R.layout.frag_status_terminal, container, false);
            binding.setVariable(1, vm);

            // Raw lines, as many as the model buffers; popped from the model's queue on each rate
            // update (onNMEADeviceData), whether the rate text changes or not.
            binding.nmeaList.setAdapter(new StringQueueAdapter(requireContext(), R.layout.terminal_item, 300));
            model.settingsStore.registerStatusListener(this);

            binding.saveButton.setOnClickListener(new StatusClickListener(this, 0));
            binding.startButton.setOnClickListener(new StatusClickListener(this, 1));
            binding.stopButton.setOnClickListener(new StatusClickListener(this, 2));

            // The command field sends its text to the receiver.
            binding.inputText.setOnEditorActionListener((view, actionId, event) -> {
                MainSvc svc = model.getMainService();
                String command = view.getText().toString();
                if (svc != null && !command.isEmpty()) {
                    svc.nmeaServer.sendTextCommand(command, true);
                    view.setText("");
                }
                return true;
            });
            updateButtons(binding);
        } else {
            Logger.INSTANCE.e("Invalid pageId: " + pageId);
        }
        return binding;
    }

    @Override
    public void onDestroyView() {
        model.settingsStore.unregisterStatusListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNMEADeviceSource(@NonNull DeviceEnums.Source newSource, @NonNull DeviceEnums.Source oldSource) {
    }

    /**
     * Called on the client's thread about once a second while data comes in: the list takes the
     * lines received since, on the main thread.
     */
    @Override
    public void onNMEADeviceData(int rxBytesPerSec, int txBytesPerSec, int noDataSince) {
        NmeaBindingBase binding = getBinding();
        if (binding != null) {
            binding.nmeaList.post(() -> new ListenerLambda(this, 5).invoke(null));
        }
    }

    /**
     * Returns null before the view is created, or when the held binding is of another type.
     */
    public final NmeaBindingBase getBinding() {
        final ViewDataBinding binding = getDataBinding();
        return (binding instanceof NmeaBindingBase) ? (NmeaBindingBase) binding : null;
    }

    /**
     * The log can be started only while no NMEA log is written.
     */
    public final void updateButtons(NmeaBindingBase binding) {
        MainSvc svc = model.getMainService();
        binding.startButton.setEnabled(svc == null || !svc.nmeaServer.isNmeaDataLogOn());
    }

    /**
     * Sends the picked file to the receiver; only Bluetooth receivers take raw data.
     */
    private void sendFile(ActivityResult result) {
        Uri uri = (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) ? result.getData().getData() : null;
        MainSvc svc = model.getMainService();
        if (uri != null && svc != null) {
            try (InputStream input = requireContext().getContentResolver().openInputStream(uri)) {
                if (input != null)
                    svc.writeRawData(ByteStreamsKt.readBytes(input));
            } catch (Exception ex) {
                Logger.INSTANCE.ex(ex);
            }
        }
    }
}
