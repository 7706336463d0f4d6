/*
 * Stand-in for the band: a simulated BLE peripheral behind Robolectric's Bluetooth shadows. It
 * advertises under a name and address, accepts the GATT connection, keeps its own state, answers
 * the app's command packets from that state, assembles and checks picture, text and OTA data, and
 * can ring the phone, report its name and go out of range by itself.
 */
package com.belnono.tws.durk.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Band {

    static final UUID SERVICE = UUID.fromString("000056ff-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("000033f3-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("000033f4-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    static final UUID OTA_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /** 240×240 and 240×42 pixels, 2 bytes each. */
    public static final int PICTURE_BYTES = 240 * 240 * 2, TEXT_BYTES = 240 * 42 * 2;

    public final String address;
    public final BluetoothDevice device;
    public String name;
    public int battery = 86;
    public int version = 0x0105;
    public int bandType = 2;
    public int screenLightTime = 3;
    /** Local time in seconds, as the last 0x01 packet set it. */
    public long clock;
    public int rssi = -60;
    public boolean inRange = true;
    /** When set, the next picture or text start is answered with this failure code (0xA5/0xAB). */
    public int failNextTransfer;
    /** When set, the next service discovery fails (GATT_FAILURE). */
    public boolean failNextDiscovery;
    public int resets;

    /** Every command written to 33f3, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Pictures and text images that arrived whole, with the start packet that opened them. */
    public final List<byte[]> pictures = new ArrayList<>();
    public final List<byte[]> texts = new ArrayList<>();
    public byte[] pictureStart;
    /** Firmware images that arrived whole over OTA, CRCs checked. */
    public final List<byte[]> firmwares = new ArrayList<>();
    public int otaErrors;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private ByteArrayOutputStream transfer;
    private int transferType, nextIndex;
    private ByteArrayOutputStream ota;

    public Band(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Answers every LE scan that the phone runs now. */
    public void advertise() {
        if (!inRange) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public void goOutOfRange() {
        inRange = false;
        if (gatt != null) {
            BluetoothGatt g = gatt;
            gatt = null;
            shadowOf(g).notifyDisconnection(address);
        }
    }

    public void comeBack() {
        inRange = true;
    }

    /** The band's "find phone" key: 06 01 01 rings, 06 01 00 stops. */
    public void ring(boolean on) {
        send(0x06, 0x01, on ? 1 : 0);
    }

    /** The band reports its name (2C len name…). */
    public void reportName() {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[2 + bytes.length];
        packet[0] = 0x2C;
        packet[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, packet, 2, bytes.length);
        notifyApp(packet);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            // A direct connection attempt times out, as a phone reports it, with status 133.
            handler.postDelayed(() -> shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothGattService otaService = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaService.addCharacteristic(new BluetoothGattCharacteristic(OTA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).addDiscoverableService(otaService);
        shadowOf(newGatt).setRssi(rssi);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, failNextDiscovery ? BluetoothGatt.GATT_FAILURE : status);
                failNextDiscovery = false;
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
                // The band acknowledges a moment later, as a real link does, with the written value.
                handler.post(() -> {
                    c.setValue(value);
                    app.onCharacteristicWrite(g, c, status);
                });
                if (WRITE.equals(c.getUuid())) {
                    onCommand(value);
                } else {
                    onOta(value);
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
        gatt = newGatt;
        handler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private void onCommand(byte[] p) {
        commands.add(p);
        if (p.length == 0) {
            return;
        }
        switch (p[0] & 0xFF) {
            case 0x01:
                clock = (p[1] & 0xFFL) | (p[2] & 0xFFL) << 8 | (p[3] & 0xFFL) << 16 | (p[4] & 0xFFL) << 24;
                break;
            case 0x0B:
                send(0x0B, battery);
                break;
            case 0x0C:
                send(0x0C, version & 0xFF, version >> 8, 0, 0, 0, 0, 0, 0, bandType >> 8, bandType & 0xFF);
                break;
            case 0x2A:
                screenLightTime = p[1];
                break;
            case 0x2C:
                if (p[1] == 0) {
                    reportName();
                } else {
                    name = new String(p, 2, p[1], StandardCharsets.UTF_8);
                }
                break;
            case 0x0E:
                if (p[1] == 0x02) {
                    resets++;
                    screenLightTime = 3;
                }
                break;
            case 0x25:
            case 0x2B:
                onTransfer(p);
                break;
        }
    }

    /** 25/2B 01 opens a transfer, 02 iHi iLo + 16 bytes carries it, 00 ends it. */
    private void onTransfer(byte[] p) {
        int type = p[0] & 0xFF;
        if (p[1] == 0x01) {
            if (failNextTransfer != 0) {
                send(failNextTransfer);
                failNextTransfer = 0;
                return;
            }
            transfer = new ByteArrayOutputStream();
            transferType = type;
            nextIndex = 0;
            if (type == 0x25) {
                pictureStart = p;
                send(0x25, 0x01, 0, 0, 0, 0, 0x01);
            } else {
                send(0x2B, 0x01);
            }
        } else if (p[1] == 0x02 && transfer != null && transferType == type) {
            int index = (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
            if (index != nextIndex) {
                transfer = null;
                send(type == 0x25 ? 0xA5 : 0xAB);
                return;
            }
            nextIndex++;
            transfer.write(p, 4, 16);
            int expected = type == 0x25 ? PICTURE_BYTES : TEXT_BYTES;
            if (transfer.size() == expected) {
                (type == 0x25 ? pictures : texts).add(transfer.toByteArray());
                transfer = null;
            }
        } else if (p[1] == 0x00) {
            transfer = null;
        }
    }

    /** Telink OTA: 01 FF starts, index + 16 bytes + CRC-16 packets, 02 FF iLo iHi ~iLo ~iHi ends. */
    private void onOta(byte[] p) {
        if (p.length == 2 && p[0] == 0x01) {
            ota = new ByteArrayOutputStream();
        } else if (p.length == 20 && ota != null) {
            int index = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
            int crc = (p[18] & 0xFF) | (p[19] & 0xFF) << 8;
            if (index * 16 != ota.size() || crc != crc16(p)) {
                otaErrors++;
                ota = null;
                return;
            }
            ota.write(p, 2, 16);
        } else if (p.length == 6 && p[0] == 0x02 && ota != null) {
            int last = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
            if (last * 16 + 16 == ota.size() && ((p[4] ^ p[2]) & 0xFF) == 0xFF && ((p[5] ^ p[3]) & 0xFF) == 0xFF) {
                byte[] image = ota.toByteArray();
                firmwares.add(image);
                // The image's version sits little-endian in its bytes 2–3.
                version = (image[2] & 0xFF) | (image[3] & 0xFF) << 8;
            } else {
                otaErrors++;
            }
            ota = null;
        }
    }

    static int crc16(byte[] p) {
        int crc = 0xFFFF;
        for (int i = 0; i < 18; i++) {
            crc ^= p[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** Sends the phone a notification packet. */
    public void send(int... bytes) {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        notifyApp(packet);
    }

    /** Notifications reach the phone a moment later, on its main thread. */
    private void notifyApp(byte[] packet) {
        handler.post(() -> {
            if (gatt != null) {
                notify.setValue(packet);
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    public byte[] lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    public boolean received(int... prefix) {
        for (byte[] c : commands) {
            boolean match = c.length >= prefix.length;
            for (int i = 0; match && i < prefix.length; i++) {
                match = (c[i] & 0xFF) == prefix[i];
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
