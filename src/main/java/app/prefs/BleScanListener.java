/*
 * Forwards BLE scan events into the view model's scanResults live data. Found and lost events both
 * post the connection's whole current result list, not the single ScanResult, or null when the
 * view model holds no connection. A failed scan is logged with its error code, posts an empty
 * list, and returns false to the caller.
 */
package app.prefs;

import android.bluetooth.le.ScanResult;

import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.tracelog.Logger;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class BleScanListener implements BtBleConnection.IBleScanCallback {
	public final BleViewModel viewModel;

	public BleScanListener(BleViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public final void onBleDeviceFound(ScanResult result) {
		Intrinsics.checkNotNullParameter(result, "result");
		BleViewModel viewModel = this.viewModel;
		BtBleConnection connection = viewModel.connection;
		// postValue hands the value to the main thread; if several posts arrive before it runs,
		// only the last list is delivered.
		viewModel.scanResults.postValue(connection != null ? connection.getScanResults() : null);
	}

	@Override
	public final void onBleDeviceLost(ScanResult result) {
		Intrinsics.checkNotNullParameter(result, "result");
		BleViewModel viewModel = this.viewModel;
		BtBleConnection connection = viewModel.connection;
		viewModel.scanResults.postValue(connection != null ? connection.getScanResults() : null);
	}

	@Override
	public final boolean onBleScanFailed(int i) {
		Logger.INSTANCE.e("BLE scan error=" + i);
		this.viewModel.scanResults.postValue(new ArrayList<>());
		return false;
	}
}
