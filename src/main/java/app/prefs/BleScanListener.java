package app.prefs;

import android.bluetooth.le.ScanResult;

import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.tracelog.Logger;

import java.util.ArrayList;

import p4.m0_2;

/**
 * Republishes the scan list into viewModel.scanResults on every scan event.
 */
public final class BleScanListener implements BtBleConnection.IBleScanCallback {
	public final BleViewModel viewModel;

	public BleScanListener(BleViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public final void onBleDeviceFound(ScanResult result) {
		m0_2.g("result", result);
		BleViewModel viewModel = this.viewModel;
		BtBleConnection connection = viewModel.connection;
		// postValue may be called from any thread. It posts null when no connection is set.
		viewModel.scanResults.postValue(connection != null ? connection.getScanResults() : null);
	}

	@Override
	public final void onBleDeviceLost(ScanResult result) {
		m0_2.g("result", result);
		BleViewModel viewModel = this.viewModel;
		BtBleConnection connection = viewModel.connection;
		viewModel.scanResults.postValue(connection != null ? connection.getScanResults() : null);
	}

	@Override
	public final boolean onBleScanFailed(int i) {
		Logger.INSTANCE.e(a0.a_2.k("BLE scan error=", i));
		// On failure an empty list is posted rather than null, so observers see a cleared list.
		this.viewModel.scanResults.postValue(new ArrayList<>());
		return false;
	}
}
