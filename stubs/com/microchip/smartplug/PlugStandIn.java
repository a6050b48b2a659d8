package com.microchip.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the smart plug, a device that is not rebuilt here. Through Robolectric's Bluetooth
 * shadows it sits at one address, offers the plug's GATT service when the app connects, and
 * answers each command written to DeviceTXUuid with notifications on it, built from the values
 * its caller sets and cut into pieces of at most 20 bytes, as Bluetooth LE's default payload is.
 */
public class PlugStandIn {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_PAYLOAD = 20;

    // Meter readings, in volts, hertz, amperes and watts
    public double voltage = 230.0;
    public double frequency = 50.0;
    public double powerFactor = 1.0;
    public double current = 1.0;
    public double activePower = 230.0;
    public double reactivePower = 0.0;
    public double apparentPower = 230.0;
    // Energy counters in Wh x 1000, in the frame's order: export active, import active,
    // export reactive, import reactive
    public final long[] energyCounters = new long[4];
    public boolean relayOn = false;
    // Answer to a calibration command: Constants.ERR_CAL_OK or one of the ERR_CAL_* codes
    public byte calibrationAnswer = (byte) Constants.ERR_CAL_OK;
    // A silent plug takes commands and answers none
    public boolean silent = false;

    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    public PlugStandIn(String address) {
        this.address = address;
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The app opened a GATT connection: offer the service and report the link a moment later. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants.DeviceServiceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = characteristic(Constants.DeviceTXUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic rx = characteristic(Constants.DeviceRXUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.allowCharacteristicNotification(tx);
        shadow.allowCharacteristicNotification(rx);
        shadow.addDiscoverableService(service);

        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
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
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(tx.getUuid())) {
                    final byte[] command = c.getValue().clone();
                    handler.post(() -> answer(command));
                }
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Drops the link, as a plug that is switched off or out of range does. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void answer(byte[] command) {
        if (silent || command.length != 2) {
            return;
        }
        int code = (command[0] & 0xFF) << 8 | (command[1] & 0xFF);
        switch (code) {
            case 0x3031: // "01"
                notifyApp(meterFrame());
                break;
            case 0x3032: // "02"
                notifyApp(energyFrame());
                break;
            case 0x3034: // "04"
                Arrays.fill(energyCounters, 0);
                notifyApp(new byte[]{'4'});
                break;
            case Constants.CMD_RELAY << 8 | Constants.RELAY_ON:
            case Constants.CMD_RELAY << 8 | Constants.RELAY_OFF:
                relayOn = command[1] == Constants.RELAY_ON;
                // fall through: the answer is the new state
            case Constants.CMD_RELAY << 8 | 0x13:
                notifyApp(new byte[]{(byte) (relayOn ? Constants.RELAY_ON : Constants.RELAY_OFF)});
                break;
            case Constants.CMD_CALIBRATE << 8 | Constants.CAL_PF_1:
            case Constants.CMD_CALIBRATE << 8 | Constants.CAL_PF_0_5:
                notifyApp(new byte[]{calibrationAnswer});
                break;
        }
    }

    /** 30 bytes: '1', 0x1B at index 2, then the fields at the offsets the meter screen reads. */
    private byte[] meterFrame() {
        byte[] frame = new byte[Constants.PACKET_LENGTH_F511];
        frame[0] = 0x31;
        frame[2] = 0x1B;
        put(frame, 5, 2, Math.round(voltage * 10));
        put(frame, 7, 2, Math.round(frequency * 1000));
        // The plug sends the power factor negated, as a 16-bit two's complement of PF x 32768
        put(frame, 11, 2, Math.round(-powerFactor * 32768) & 0xFFFF);
        put(frame, 13, 4, Math.round(current * 10000));
        put(frame, 17, 4, Math.round(activePower * 100));
        put(frame, 21, 4, Math.round(reactivePower * 100));
        put(frame, 25, 4, Math.round(apparentPower * 100));
        return frame;
    }

    /** 38 bytes: '2', 0x23 at index 2, four 8-byte counters at 5, 13, 21 and 29. */
    private byte[] energyFrame() {
        byte[] frame = new byte[Constants.PACKET_LENGTH_ENERGY_F511];
        frame[0] = 0x32;
        frame[2] = 0x23;
        for (int i = 0; i < energyCounters.length; i++) {
            put(frame, 5 + 8 * i, 8, energyCounters[i]);
        }
        return frame;
    }

    /** Little-endian, length bytes from off. */
    private static void put(byte[] frame, int off, int length, long value) {
        for (int i = 0; i < length; i++) {
            frame[off + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Notifies the bytes on DeviceTXUuid, at most MAX_PAYLOAD bytes a notification. */
    private void notifyApp(byte[] bytes) {
        for (int from = 0; from < bytes.length; from += MAX_PAYLOAD) {
            byte[] piece = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + MAX_PAYLOAD));
            tx.setValue(piece);
            app.onCharacteristicChanged(gatt, tx, piece);
        }
    }
}
