/*
 * Runs a legacy LE scan whose callback arrives off the main thread. Each result is posted to the
 * UI thread, where addresses are deduplicated and listed. The address list and the adapter grow
 * together, so a tapped row's position indexes its address. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy. stopScan runs both on a tap and on destroy, so the
 * scan is stopped when the user picks a device or leaves.
 */
package com.belnono.tws.durk.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belnono.tws.durk.AppApplication;
import com.belnono.tws.durk.R;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the LE devices in range, one row per address. A tap stops the scan and connects through
 * BleService; the screen closes once DEVICE_CONNECTED arrives.
 */
public class ScanDeviceActivity extends BaseActivity {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True only when startLeScan accepted the callback; stopScan uses it to skip stopping a scan
     * that never started.
     */
    private boolean isScanning;
    private TextView tv_scan_state;
    /**
     * Parallel to the adapter's rows, in the same order and with the same count, so the click
     * position maps directly to an address.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;

    private final BluetoothAdapter.LeScanCallback mScanCallback = (device, rssi, scanRecord) -> {
        if (device != null) {
            // Moving to the UI thread keeps every change to addresses and the adapter on one
            // thread, which the contains check in addDevice relies on.
            runOnUiThread(() -> addDevice(device));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        // Registered before the Bluetooth check's early return, so the unregister in onDestroy
        // always has a matching registration.
        EventBus.getDefault().register(this);

        tv_scan_state = findViewById(R.id.tv_scan_state);
        ListView lv_device = findViewById(R.id.lv_device);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lv_device.setAdapter(deviceAdapter);
        lv_device.setOnItemClickListener((parent, view, position, id) -> connect(addresses.get(position)));
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // With Bluetooth off no scan starts, isScanning stays false and the list stays empty; the
        // screen has to be reopened after Bluetooth is enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            tv_scan_state.setText(R.string.bluetooth_not_open);
            ToastUtils.showSingleToast(this, getString(R.string.bluetooth_not_open));
            return;
        }
        isScanning = mBluetoothAdapter.startLeScan(mScanCallback);
        tv_scan_state.setText(R.string.scanning);
    }

    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // The scan reports the same device many times; keying on the address keeps exactly one row
        // per device.
        if (addresses.contains(address)) {
            return;
        }
        String name = device.getName();
        addresses.add(address);
        // A device with no name is shown as "--" on the first line, with its address on the
        // second.
        deviceAdapter.add((TextUtils.isEmpty(name) ? "--" : name) + "\n" + address);
    }

    private void connect(String address) {
        stopScan();
        BleService service = AppApplication.getInstance().getBleService();
        // The scan is already stopped at this point, so with no service the screen simply stays
        // idle and the status text is not changed.
        if (service == null) {
            return;
        }
        tv_scan_state.setText(R.string.connecting);
        service.connect(address, true);
    }

    private void stopScan() {
        if (isScanning && mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
        isScanning = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        // All other event types are ignored; the screen closes only once a connection is reported.
        if (event.getEventType() == BaseEvent.EventType.DEVICE_CONNECTED) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopScan();
    }
}
