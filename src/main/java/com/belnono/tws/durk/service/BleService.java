/*
 * Keeps one Bluetooth LE GATT connection to a device, reconnects to the saved address after a drop
 * or when Bluetooth turns back on, and carries byte commands to it. Clients bind through
 * LocalBinder or send ACTION_SEND_DATA_TO_BLE local broadcasts. Commands pass through
 * ble_send_data_set, which allows one outstanding write at a time using ble_status and data_queue;
 * OTA payloads go to a separate service. Each write completion in onCharacteristicWrite starts the
 * next queued command, or posts the next packet-parser chunk through mHandler after a short delay.
 * Notifications from READ_UUID come back as local ACTION_DATA_AVAILABLE broadcasts, and the RSSI
 * is read each second and posted on EventBus.
 */
package com.belnono.tws.durk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.manager.DrawablePacketParser;
import com.belnono.tws.durk.manager.OtaPacketParser;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.util.ConvertUtils;
import com.belnono.tws.durk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class BleService extends Service {

    /**
     * FREE and SENDING are values of ble_status, COMM_DATA and OTA_DATA are values of data_type,
     * and the rest are mHandler message codes.
     */
    private static final int FREE = 6;
    private static final int SENDING = 7;
    private static final int COMM_DATA = 8;
    private static final int OTA_DATA = 9;
    private static final int STOP_SCAN = 12;
    private static final int CONNECT_DEVICE = 11;
    private static final int CONNECT_GATT = 13;
    private static final int SEND_OTA_PACKED = 14;
    private static final int SEND_DRAWABLE_PACKED = 15;

    /**
     * Values of mConnState, which other classes can read through the public field.
     */
    public static final int CONN_STATE_CONNECTING = 2;
    public static final int CONN_STATE_CONNECTED = 3;
    public static final int CONN_STATE_DISCONNECTED = 4;

    /**
     * Local broadcast action whose intent carries a "send_data" byte array and a "dataType" int;
     * SendDataToBleReceiver handles it.
     */
    public static final String ACTION_SEND_DATA_TO_BLE = "ACTION_SEND_DATA_TO_BLE";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them;
     * ACTION_DATA_AVAILABLE carries the received bytes in the "value" extra.
     */
    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Command service: WRITE_UUID takes outgoing writes, and values notified on READ_UUID are the
     * only ones rebroadcast.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("000056ff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("000033f3-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("000033f4-0000-1000-8000-00805f9b34fb");

    //OTA升级
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    /**
     * Write characteristic of the OTA service; writes to it make onCharacteristicWrite take the
     * OTA_DATA path.
     */
    public static final UUID OTA_WRITE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    /**
     * Current GATT client. startConnect sets it and close() nulls it; enableTxNotification and
     * writeRXCharacteristic expect it to be non-null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Becomes CONNECTED only after service discovery succeeds, not when the link comes up; until
     * then it stays CONNECTING.
     */
    public int mConnState = CONN_STATE_DISCONNECTED;
    /**
     * Daemon timer that polls the RSSI. It is started on successful discovery and cancelled in the
     * disconnect callback.
     */
    private Timer mTimer;
    /**
     * Set in startConnect, saved to SPUtils once discovery succeeds, and reset to "" by close().
     */
    private String mDeviceAddress;
    private String mDeviceName;
    /**
     * Address the LE scan is looking for; onLeScan matches against it and CONNECT_GATT connects to
     * it.
     */
    private String mScanAddress;
    private boolean mScanning;

    /**
     * SENDING while a command write is outstanding. onCharacteristicWrite, a failed write and
     * successful discovery reset it to FREE; while it is SENDING, new commands wait in data_queue.
     */
    private int ble_status = FREE;
    /**
     * Set by every writeRXCharacteristic call from the service UUID, so onCharacteristicWrite
     * handles the completion by the type of the write that started last.
     */
    private int data_type = COMM_DATA;

    /**
     * Serialises connect() and disconnect() so the retry flag and state are changed together.
     */
    private final Object mStateLock = new Object();
    /**
     * Commands waiting to be written, oldest first; the head is sent next when a write completes.
     */
    public List<byte[]> data_queue = new ArrayList<>();
    /**
     * Command currently being written; ble_data_send reads it.
     */
    private byte[] send_data = null;

    private SendDataToBleReceiver sendDataToBleReceiver;

    /**
     * Transfer state: a non-null parser means a chunked OTA or drawable transfer is in progress.
     * Both parsers are dropped on disconnect, so a pending chunk message finds null and does
     * nothing.
     */
    private OtaUpdateListener otaUpdateListener;
    private DrawableTransmitListener drawableTransmitListener;
    private OtaPacketParser otaPacketParser;
    private DrawablePacketParser drawablePacketParser;

    /**
     * Read when a disconnect or adapter-off event decides whether to queue a reconnect. Every
     * connect() call overwrites it, including ones that return early; disconnect() clears it.
     */
    private boolean isRetryConnect = true;

    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * The adapter is looked up before the receivers register, because the Bluetooth state receiver
     * uses mBluetoothAdapter.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
        registerReceiver();
    }

    //初始化蓝牙适配器
    private void initialize() {
        // If the manager or adapter is unavailable, the fields stay null and connect() returns
        // early on the null adapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
    }

    /**
     * Registers a system receiver for adapter on/off and bond changes, and a local receiver for
     * send requests; unregisterReceiver() in onDestroy undoes both.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mBtReceiver, filter);

        sendDataToBleReceiver = new SendDataToBleReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(sendDataToBleReceiver, makeGattUpdateIntentFilter());
    }

    private void unregisterReceiver() {
        if (sendDataToBleReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sendDataToBleReceiver);
        }
        unregisterReceiver(mBtReceiver);
    }

    private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // A match stops the scan at once and connects one second later through CONNECT_GATT,
            // using mScanAddress.
            if (device != null && device.getAddress().equals(mScanAddress)) {
                mHandler.sendEmptyMessage(STOP_SCAN);
                mHandler.sendEmptyMessageDelayed(CONNECT_GATT, 1000);
            }
        }
    };

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The link alone does not count as connected; discovery must finish before mConnState
            // becomes CONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.i("STATE_CONNECTED");
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.i("STATE_DISCONNECTED " + isRetryConnect);
                // close() releases the client and clears the address and name, so the reconnect
                // below reads the address stored in SPUtils through CONNECT_DEVICE.
                mConnState = CONN_STATE_DISCONNECTED;
                close();
                otaPacketParser = null;
                drawablePacketParser = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                // The retry runs connect(..., true), so reconnects keep going until disconnect()
                // clears the flag.
                if (isRetryConnect) {
                    mHandler.sendEmptyMessageDelayed(CONNECT_DEVICE, 500);
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Timber.i("onServicesDiscovered:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ble_status is reset so a SENDING state left over from an earlier link does not
                // block new commands; isRetryConnect is set so later drops reconnect.
                mConnState = CONN_STATE_CONNECTED;
                isRetryConnect = true;
                ble_status = FREE;
                SPUtils.putString(BleService.this, SPUtils.DEVICE_ADDRESS, mDeviceAddress);
                SPUtils.putString(BleService.this, SPUtils.DEVICE_NAME, mDeviceName);

                // Listeners hear of the connection first, then notifications are enabled and RSSI
                // polling starts.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                enableTxNotification();
                start_timer();
            } else {
                // Torn down here rather than through disconnect(), so the disconnect callback still
                // retries.
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Reset first so that the ble_send_data_set calls below can start the next write.
            ble_status = FREE;

            // The value is the packet that was just written; its first byte decides which path
            // follows.
            final byte[] data = characteristic.getValue();

            if (data_type == COMM_DATA) {
                // First byte 37 or 43 marks drawable data, per the split rule in ble_data_send.
                if (data[0] == (byte) 37 || data[0] == (byte) 43) {
                    //发送屏幕动画
                    if (drawablePacketParser != null) {
                        if (drawableTransmitListener != null) {
                            drawableTransmitListener.sendDrawableProgress(drawablePacketParser.getProgress());
                        }
                        // The next chunk goes 15 ms later through SEND_DRAWABLE_PACKED. Clearing
                        // CommandManager.isDrawableSending elsewhere ends the transfer after the
                        // current chunk.
                        if (drawablePacketParser.hasNextPacket() && CommandManager.isDrawableSending) {
                            mHandler.sendEmptyMessageDelayed(SEND_DRAWABLE_PACKED, 15);
                        } else {
                            drawablePacketParser = null;
                            CommandManager.isDrawableSending = false;
                            // After the transfer, the queued head is sent with isQueued true, so
                            // ble_send_data_set removes it instead of appending it again.
                            if (data_queue.size() != 0) {
                                ble_send_data_set(data_queue.get(0), true);
                            }
                        }
                    }
                } else {
                    // Ordinary commands: send the queue head, if any, now that the write slot is
                    // free.
                    if (data_queue.size() != 0) {
                        ble_send_data_set(data_queue.get(0), true);
                    }
                }
            } else if (data_type == OTA_DATA) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A two-byte packet starting with 1 posts SEND_OTA_DATA; a six-byte packet
                    // starting with 2 makes CommandManager send its end command.
                    if ((data != null) && (data.length == 2) && (data[0] == 1)) {
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.SEND_OTA_DATA));
                    } else if ((data != null) && (data.length == 6) && (data[0] == 2)) {
                        // 发送最后一包校验包
                        CommandManager.getInstance(BleService.this).setEndOtaCommand();
                    }

                    if (otaPacketParser != null) {
                        if (otaUpdateListener != null) {
                            otaUpdateListener.updateProgress(otaPacketParser.getProgress());
                        }

                        // Chunks go 5 ms apart. When the parser runs out or isOtaUpdating is
                        // cleared, the last command is sent with the parser's current index and
                        // the parser is dropped.
                        if (otaPacketParser.hasNextPacket() && CommandManager.isOtaUpdating) {
                            mHandler.sendEmptyMessageDelayed(SEND_OTA_PACKED, 5);
                        } else {
                            CommandManager.getInstance(BleService.this).sendOtaLastCommand(otaPacketParser.getCurIndex());
                            otaPacketParser = null;
                        }
                    }
                } else {
                    // A failed OTA write only reports failure; no further chunk is scheduled from
                    // here.
                    if (otaUpdateListener != null) {
                        otaUpdateListener.otaFail();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and successful reads both go through broadcastUpdate, which forwards
            // only READ_UUID values.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // The RSSI goes out as an UPDATE_RSSI event whatever the status value is.
            BaseEvent event = new BaseEvent(BaseEvent.EventType.UPDATE_RSSI);
            event.setmObject(rssi);
            EventBus.getDefault().post(event);
        }
    };

    private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // 手机本地蓝牙打开，关闭会收到通知
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                        case BluetoothAdapter.STATE_ON:
                            Timber.i("STATE_ON");
                            // Reconnects to the stored address after one second; CONNECT_DEVICE
                            // passes true, so this also turns retrying back on.
                            mHandler.sendEmptyMessageDelayed(CONNECT_DEVICE, 1000);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Timber.i("STATE_OFF");
                            if (mScanning) {
                                mBluetoothAdapter.stopLeScan(mScanCallback);
                                mScanning = false;
                            }
                            // Does the same bookkeeping as the disconnect callback when the
                            // adapter goes off. The queued reconnect returns early in connect()
                            // while the adapter is still disabled.
                            if (mConnState == CONN_STATE_CONNECTED) {
                                mConnState = CONN_STATE_DISCONNECTED;
                                otaPacketParser = null;
                                drawablePacketParser = null;
                                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                                if (isRetryConnect) {
                                    mHandler.sendEmptyMessageDelayed(CONNECT_DEVICE, 500);
                                }
                            }
                            // Runs in every state, so an attempt still in progress is released
                            // too.
                            close();
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // 手机与设备绑定、解绑变化广播
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    int state = device.getBondState();
                    if (state == BluetoothDevice.BOND_BONDED) {
                        //绑定成功
                        Timber.i("BOND_BONDED");
                        // Connects directly, without connect()'s checks or mStateLock.
                        startConnect(device);
                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        //绑定进行中
                        Timber.i("BOND_BONDING");
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        //绑定被移除
                        Timber.i("BOND_NONE");
                        // Only posts an event; the GATT connection itself is left as it is.
                        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.DEVICE_DISCONNECTED));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_SCAN:
                    if (mBluetoothAdapter != null && mScanning) {
                        mBluetoothAdapter.stopLeScan(mScanCallback);
                        mScanning = false;
                    }
                    break;
                case CONNECT_DEVICE:
                    // Reconnects to the address stored on the last successful discovery, with
                    // retry on.
                    connect(SPUtils.getString(BleService.this, SPUtils.DEVICE_ADDRESS), true);
                    break;
                case CONNECT_GATT:
                    // Connects to the scanned address with the current retry flag.
                    connect(mScanAddress, isRetryConnect);
                    break;
                case SEND_OTA_PACKED:
                    // The parser may have been dropped by a disconnect or a failed write after
                    // this message was posted.
                    if (otaPacketParser != null) {
                        writeRXCharacteristic(OTA_SERVICE_UUID, OTA_WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, otaPacketParser.getNextPacket());
                    }
                    break;
                case SEND_DRAWABLE_PACKED:
                    if (drawablePacketParser != null) {
                        writeRXCharacteristic(SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, drawablePacketParser.getNextPacket());
                    }
                    break;
            }
        }
    };

    /**
     * Replaces any earlier timer. The first read is at 100 ms, then one per 1000 ms on the timer's
     * own thread.
     */
    private void start_timer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The field is read once into a local, so a close() on another thread cannot null
                // it between the check and the call.
                BluetoothGatt gatt = mBluetoothGatt;
                if (gatt != null) {
                    if (CONN_STATE_CONNECTED == mConnState) {
                        gatt.readRemoteRssi();
                    }
                }
            }
        };
        mTimer.schedule(task, 100, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // disconnect() clears the retry flag, so the disconnect callback does not queue a
        // reconnect. Removing all handler messages stops pending connects and chunk sends from
        // running after destruction.
        super.onDestroy();
        unregisterReceiver();
        disconnect();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clients in the same process get the service instance itself and call its public methods.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @SuppressLint("InlinedApi")
    public void enableTxNotification() {
        // Returns silently if the device lacks the command service or its notify characteristic.
        BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
        if (RxService == null) {
            return;
        }

        BluetoothGattCharacteristic mTxCharacteristic = RxService.getCharacteristic(READ_UUID);
        if (mTxCharacteristic == null) {
            return;
        }

        // Both steps are needed: the first routes notifications to onCharacteristicChanged, and
        // the descriptor write makes the peripheral send them.
        mBluetoothGatt.setCharacteristicNotification(mTxCharacteristic, true);
        BluetoothGattDescriptor descriptor = mTxCharacteristic.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * dataType 0, also the default when the extra is missing, goes to the queued command path and
     * 1 to the OTA path; other values and a missing payload are ignored.
     */
    class SendDataToBleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final byte[] send_data = intent.getByteArrayExtra("send_data");
            final int dataType = intent.getIntExtra("dataType", 0);

            if (send_data == null) {
                return;
            }
            if (ACTION_SEND_DATA_TO_BLE.equals(action)) {
                if (dataType == 0) {
                    ble_send_data_set(send_data, false);
                } else if (dataType == 1) {
                    ble_ota_data_send(send_data);
                }
            }
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SEND_DATA_TO_BLE);
        return intentFilter;
    }

    /**
     * 命令发送
     */
    private synchronized void ble_send_data_set(byte[] send_data, boolean isQueued) {
        Timber.e("mConnState:" + mConnState + " ,ble_status:" + ble_status);
        if (mConnState == CONN_STATE_CONNECTED) {
            if (ble_status == FREE) {
                ble_status = SENDING;
                if (data_queue.size() != 0) {
                    this.send_data = data_queue.get(0);
                    // isQueued true means send_data is already data_queue.get(0). Appending it
                    // again would send it twice.
                    if (!isQueued) {//控制发送
                        data_queue.add(send_data);
                    }
                    data_queue.remove(0);
                } else {
                    this.send_data = send_data;
                }
                ble_data_send();
            } else {
                if (!isQueued) {
                    data_queue.add(send_data);
                }
            }
        }
    }

    /**
     * Works on the send_data field that ble_send_data_set has just set.
     */
    private void ble_data_send() {
        if (send_data == null) {
            return;
        }
        // 20 bytes is the payload of one write at the default ATT MTU of 23. Only drawable data,
        // with first byte 37 or 43, is split above that; other data goes out whole.
        if (send_data.length > 20 && (send_data[0] == (byte) 37 || send_data[0] == (byte) 43)) {
            // onCharacteristicWrite continues the chunk chain only while this flag stays set.
            CommandManager.isDrawableSending = true;
            //发送屏幕动画
            drawablePacketParser = new DrawablePacketParser();
            drawablePacketParser.set(this.send_data, 4);
            if (drawablePacketParser.hasNextPacket()) {
                writeRXCharacteristic(SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, drawablePacketParser.getNextPacket());
            }
        } else {
            // Non-drawable commands use an acknowledged write, whose completion frees the slot for
            // the next queued command.
            writeRXCharacteristic(SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, send_data);
        }
    }

    /**
     * OTA 数据发送
     */
    private void ble_ota_data_send(byte[] send_data) {
        if (mConnState == CONN_STATE_CONNECTED) {
            if (send_data.length > 20) {
                otaPacketParser = new OtaPacketParser();
                otaPacketParser.set(send_data);
                if (otaPacketParser.hasNextPacket()) {
                    writeRXCharacteristic(OTA_SERVICE_UUID, OTA_WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, otaPacketParser.getNextPacket());
                }
            } else {
                writeRXCharacteristic(OTA_SERVICE_UUID, OTA_WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, send_data);
            }
        }
    }

    /**
     * Returns false when the service or characteristic is missing or the stack refuses the write.
     */
    public boolean writeRXCharacteristic(UUID serviceUUID, UUID characteristicUUID, int writeType, byte[] value) {
        boolean status = false;

        // The comparison is by reference, so callers must pass the OTA_SERVICE_UUID constant
        // itself for the write to count as OTA.
        if (serviceUUID == OTA_SERVICE_UUID) {
            data_type = OTA_DATA;
        } else {
            data_type = COMM_DATA;
        }

        BluetoothGattService RxService = mBluetoothGatt.getService(serviceUUID);
        if (RxService != null) {
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(characteristicUUID);
            if (RxChar != null) {
                RxChar.setValue(value);
                RxChar.setWriteType(writeType);
                status = mBluetoothGatt.writeCharacteristic(RxChar);
            }
        }
        // Resets the slot so commands are not stuck behind a write that never started. An OTA or
        // drawable transfer is aborted here only when its listener is attached.
        if (!status) {
            //写入失败，重置状态
            ble_status = FREE;
            if (CommandManager.isOtaUpdating && otaUpdateListener != null) {
                otaUpdateListener.otaFail();
                otaPacketParser = null;
                CommandManager.isOtaUpdating = false;
            }
            if (CommandManager.isDrawableSending && drawableTransmitListener != null) {
                drawableTransmitListener.sendDrawableFailed();
                drawablePacketParser = null;
                CommandManager.isDrawableSending = false;
            }
        }
        Timber.i("发送指令 status：" + status + "-->" + ConvertUtils.bytes2HexString(value));
        return status;
    }

    /**
     * OTA升级回调
     */
    public void setOtaUpdateListener(OtaUpdateListener l) {
        this.otaUpdateListener = l;
    }

    /** Clears the listener only while it is still l, so a newer screen's listener stays. */
    public void removeOtaUpdateListener(OtaUpdateListener l) {
        if (otaUpdateListener == l) {
            otaUpdateListener = null;
        }
    }

    public interface OtaUpdateListener {
        void updateProgress(int progress);

        void otaFail();
    }

    public void setDrawableTransmitListener(DrawableTransmitListener l) {
        this.drawableTransmitListener = l;
    }

    /** Clears the listener only while it is still l, so a newer screen's listener stays. */
    public void removeDrawableTransmitListener(DrawableTransmitListener l) {
        if (drawableTransmitListener == l) {
            drawableTransmitListener = null;
        }
    }

    public interface DrawableTransmitListener {
        void sendDrawableProgress(int progress);

        void sendDrawableFailed();
    }

    private void searchDevice(String address) {
        // Updated even when a scan is already running, so the running scan then matches the new
        // address.
        mScanAddress = address;
        if (!mScanning) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mScanCallback);
        }
    }

    public void connect(String address, boolean isRetry) {
        Timber.i("address:" + address + ",isRetryConnect:" + isRetry);
        synchronized (mStateLock) {
            // Set before any early return, so a call that connects nothing still changes the retry
            // behaviour.
            isRetryConnect = isRetry;
            //设备已连接
            if (mConnState == CONN_STATE_CONNECTED) {
                return;
            }
            //蓝牙未开启或不支持
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                return;
            }
            //地址为空
            if (TextUtils.isEmpty(address)) {
                return;
            }
            // A scan is started only when getRemoteDevice yields null; otherwise the connection
            // attempt starts at once.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                searchDevice(address);
            } else {
                // 连接设备
                startConnect(device);
            }
        }
    }

    private void startConnect(BluetoothDevice device) {
        // An attempt still in progress is closed first, so its GATT client is not left open.
        close();
        // Recorded here and stored in SPUtils only once discovery succeeds, so a failed attempt
        // does not replace the saved device.
        mDeviceAddress = device.getAddress();
        mDeviceName = device.getName();
        mConnState = CONN_STATE_CONNECTING;
        // autoConnect false asks for a direct connection attempt; results arrive in mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            // A null client means no attempt started, so the state goes back to DISCONNECTED.
            mConnState = CONN_STATE_DISCONNECTED;
        }
    }


    public void disconnect() {
        synchronized (mStateLock) {
            // Asked for, so the disconnect callback does not reconnect.
            isRetryConnect = false;
            if (mBluetoothGatt == null) {
                // With no client there is no callback to wait for, so the state is set here.
                mConnState = CONN_STATE_DISCONNECTED;
            } else {
                // Tears down a connected link or cancels an attempt in progress. close() happens
                // in the disconnect callback.
                if (mConnState != CONN_STATE_DISCONNECTED) {
                    mBluetoothGatt.disconnect();
                }
            }
        }
    }

    /**
     * Address and name are cleared only when a client existed.
     */
    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mDeviceAddress = "";
            mDeviceName = "";
        }
    }

    private void broadcastUpdate(final String action) {
        // Carries no extras; receivers only get the action.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        // Values from other characteristics, and null values, are not forwarded.
        if (READ_UUID.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                Intent intent = new Intent(action);
                intent.putExtra("value", data);
                Timber.i("接收数据 value:" + ConvertUtils.bytes2HexString(data));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

}
