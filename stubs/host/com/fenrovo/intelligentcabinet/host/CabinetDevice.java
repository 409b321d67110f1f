/*
 * Host stand-in for the Bluetooth LE cabinet or lift platform: a device of one type (MainActivity.deviceType
 * values 1 to 7) that Robolectric's Bluetooth shadows carry. It advertises to the LE scan, accepts
 * the GATT connection, offers one service whose notify characteristic holds the client
 * configuration descriptor, and answers each 6-byte command frame (AE 05 group cmd arg EA) with a
 * notification built from its own state, in the shapes that the app's readers take.
 */
package com.fenrovo.intelligentcabinet.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CabinetDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final int rssi;
    /** 1 cabinet, 2 X10, 3 S3, 4 X30, 5 T10, 6 S6, 7 A10. */
    public volatile int type;
    /** Versions as {major, minor}. */
    public volatile int[] firmware = {1, 6}, boot = {1, 0}, hardware = {2, 4};
    public volatile int strength = 5, torque = 3, fan = 50, ports = 1, limit = 10, size = 1;
    public volatile boolean on, paused, usbLink = true, failUpdate;
    public volatile int position, cabinetFan, screenModel;
    /** Every command frame received, as upper-case hex, and the bytes of a firmware image. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<Byte> image = Collections.synchronizedList(new ArrayList<Byte>());
    public volatile boolean updating;
    public volatile int updateResult;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public CabinetDevice(String name, String address, int rssi, int type) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        this.type = type;
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** Turns the phone's Bluetooth on and shows this device to running and later LE scans. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanResult result = new ScanResult(device, null, rssi, 0);
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The device drops the link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // A real device answers the connection a moment later, on the phone's Bluetooth thread.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Hands the phone's callbacks on to the app and answers every write. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            for (byte[] reply : answer(frame)) {
                characteristic.setValue(reply);
                app.onCharacteristicChanged(g, characteristic);
            }
        }
    }

    /** The notifications that answer one write, after the state change that it asks for. */
    synchronized List<byte[]> answer(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        boolean command = frame.length == 6 && (frame[0] & 0xFF) == 0xAE && (frame[5] & 0xFF) == 0xEA;
        if (updating && !command) {
            if (frame.length == 2 && ((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF)) == image.size()) {
                updating = false;
                updateResult = failUpdate ? 3 : 2;
                // A real device answers after flashing, long after the app's 50 ms-paced packets have
                // let it arm its reader ("正在更新", sent through the main thread). Robolectric's
                // SystemClock.sleep does not wait, so the answer waits for the main thread instead.
                final byte[] end = bytes(0x5A, 0xA5, 0x05, 0x82, 0x10, 0x01, updateResult, 0xA5);
                new Thread(() -> {
                    CountDownLatch caughtUp = new CountDownLatch(1);
                    new Handler(Looper.getMainLooper()).post(caughtUp::countDown);
                    try {
                        caughtUp.await(10, TimeUnit.SECONDS);
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (CabinetDevice.this) {
                        characteristic.setValue(end);
                        app.onCharacteristicChanged(gatt, characteristic);
                    }
                }).start();
            } else {
                for (byte b : frame) {
                    image.add(b);
                }
            }
            return replies;
        }
        if (!command) {
            // A cabinet takes its image (Main12Activity) as plain packets, with no grant or end.
            for (byte b : frame) {
                image.add(b);
            }
            return replies;
        }
        received.add(hex(frame));
        int group = frame[2], cmd = frame[3], arg = frame[4];
        switch (group << 8 | cmd) {
            case 0x0101: // 更新: ask for and grant the image transfer
                updating = true;
                image.clear();
                replies.add(bytes(0x5A, 0xA5, 0x05, 0x82, 0x10, 0x01, 0x01, 0xA5));
                break;
            case 0x0102: // 查询平台固件版本号
            case 0x0908: // 查询机柜固件版本号
                replies.add(version(frame, 0x11, firmware));
                replies.add(version(frame, 0x13, boot));
                replies.add(version(frame, 0x14, hardware));
                break;
            case 0x0201:
                on = true;
                break;
            case 0x0202:
                on = false;
                break;
            case 0x0301:
                position--;
                break;
            case 0x0302:
                position++;
                break;
            case 0x0303:
                usbLink = true;
                break;
            case 0x0304:
                usbLink = false;
                break;
            case 0x0305: // 查询尺寸
                replies.add(bytes(0xAE, 0x06, 0x03, 0x05, 0x00, 0x00, size, 0xEA));
                break;
            case 0x0306:
                if (arg >= 1 && arg <= 4) {
                    size = arg;
                }
                break;
            case 0x0307: // 端口查询: bit n-1 is port n
                replies.add(bytes(0xAE, 0x06, 0x03, 0x07, 0x00, 0x00, ports, 0xEA));
                break;
            case 0x0308:
                ports = 1 << (arg - 1);
                break;
            case 0x0401:
                strength++;
                replies.add(level(frame, strength));
                break;
            case 0x0402:
                strength = Math.max(0, strength - 1);
                replies.add(level(frame, strength));
                break;
            case 0x0403:
                replies.add(level(frame, strength));
                break;
            case 0x0404:
                torque++;
                replies.add(level(frame, torque));
                break;
            case 0x0405:
                torque = Math.max(0, torque - 1);
                replies.add(level(frame, torque));
                break;
            case 0x0406:
                replies.add(level(frame, torque));
                break;
            case 0x0501:
                paused = true;
                break;
            case 0x0502:
                paused = false;
                break;
            case 0x0601:
                limit++;
                replies.add(bytes(0xAE, 0x06, 0x06, cmd, 0x00, limit, 0xEA));
                break;
            case 0x0602:
                limit--;
                replies.add(bytes(0xAE, 0x06, 0x06, cmd, 0x00, limit, 0xEA));
                break;
            case 0x0603:
                replies.add(bytes(0xAE, 0x06, 0x06, cmd, 0x00, limit, 0xEA));
                break;
            case 0x0905:
                if (arg == 0) {
                    cabinetFan++;
                    break;
                }
                fan = arg == 1 ? Math.min(100, fan + 10) : arg == 2 ? Math.max(0, fan - 10) : fan;
                // S6 gives the percent in one byte, the others the percent times ten in two.
                int wind = type == 6 ? fan : fan * 10;
                replies.add(bytes(0xAE, 0x07, 0x09, 0x05, 0x00, wind >> 8, wind & 0xFF, 0xEA));
                break;
            case 0x0906:
                cabinetFan--;
                break;
            case 0x0907: // 查询设备类型
                replies.add(bytes(0xAE, 0x06, 0x09, 0x07, 0x00, 0x00, type, 0xEA));
                break;
            case 0x0909:
                if (arg == 0) {
                    screenModel++;
                } else {
                    type = arg;
                    replies.add(bytes(0xAE, 0x06, 0x09, 0x09, 0x00, 0x00, type, 0xEA));
                }
                break;
            default:
                break;
        }
        return replies;
    }

    private static byte[] version(byte[] frame, int kind, int[] v) {
        return bytes(0xAE, 0x07, frame[2], frame[3], kind, v[0], v[1], 0xEA);
    }

    /** Level replies end in the value's two bytes, high first. */
    private static byte[] level(byte[] frame, int value) {
        return bytes(0xAE, 0x06, 0x04, frame[3], value >> 8, value & 0xFF);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    public static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
