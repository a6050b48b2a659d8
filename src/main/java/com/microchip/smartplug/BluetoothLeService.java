/*
 * Bound in-process through LocalBinder, the service keeps one adapter, one device address and one
 * GATT handle. initialize must return true before connect does anything, and connect must have run
 * before writes and enables reach the device, because each of them returns quietly while the
 * handle is null. mGattCallback turns each GATT event into a broadcast named by an ACTION_
 * constant. Only a characteristic change carries a payload. A connect starts service discovery,
 * and a successful discovery then adds ACTION_GATT_SERVICES_DISCOVERED.
 */
package com.microchip.smartplug;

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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the plug and turns its events into broadcasts that the fragments
 * receive through Context.registerReceiver.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers must filter on these exact strings. A broadcast with any other action string
     * reaches none of them.
     */
    public final static String ACTION_GATT_CONNECTED = "com.microchip.smartplug.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.microchip.smartplug.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.smartplug.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.microchip.smartplug.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITTEN = "com.microchip.smartplug.ACTION_DATA_WRITTEN";
    public final static String ACTION_DESCRIPTOR_WRITTEN = "com.microchip.smartplug.ACTION_DESCRIPTOR_WRITTEN";
    /**
     * Sent when a remote RSSI read completes. The rssi value is not put in the intent.
     */
    public final static String ACTION_RSSI = "com.microchip.smartplug.ACTION_RSSI";
    /**
     * Key of the byte[] extra, used only on ACTION_DATA_AVAILABLE. The other actions carry no
     * extras.
     */
    public final static String EXTRA_DATA = "com.microchip.smartplug.EXTRA_DATA";

    // Client Characteristic Configuration descriptor, which switches notifications and indications
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One binder for the service's whole life. getService hands callers this instance directly, so
     * callers run its methods on their own thread.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connect that made a new handle. connect compares against it to decide
     * whether to reuse mBluetoothGatt.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until the first connect reaches connectGatt. While it is null, each method that talks
     * to the device returns or does nothing.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Passed to connectGatt in connect. It ignores connection states other than connected and
     * disconnected.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState decides here; status is not read.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The result comes back in onServicesDiscovered. Until then getServices returns no
                // discovered services.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so listeners get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification becomes its own broadcast. A frame longer than one notification,
            // such as a 30-byte meter frame sent as 20 and 10 bytes, reaches receivers in several
            // pieces.
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status, so ACTION_DATA_WRITTEN does not mean the write succeeded.
            broadcastUpdate(ACTION_DATA_WRITTEN);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // As with writes, the status is not checked.
            broadcastUpdate(ACTION_DESCRIPTOR_WRITTEN);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            broadcastUpdate(ACTION_RSSI);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Takes the adapter from the BluetoothManager; false when there is none.
     */
    public boolean initialize() {
        // getSystemService can return null. The adapter then stays null and connect refuses to
        // run.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the device, or reuses the one already open to that address.
     */
    public boolean connect(final String address) {
        // Covers connect before initialize, and connect after initialize returned false.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a handle already open, this reconnects that handle and returns
        // BluetoothGatt.connect's result.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // getRemoteDevice throws IllegalArgumentException for a malformed address. autoConnect
        // false asks for a direct connection attempt.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Recorded so the reuse check matches on the next call. true only means the attempt began;
        // the outcome arrives in onConnectionStateChange.
        mBluetoothDeviceAddress = address;
        return true;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when no handle exists.
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            // Sends the characteristic's current value, so callers set it first, as
            // CalibrateDialog does. The boolean result is dropped, so a refused write only shows
            // as no ACTION_DATA_WRITTEN.
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Both public methods go through enableOnDevice. They differ only in the value written
        // when enabling.
        enableOnDevice(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableOnDevice(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Enables or disables the characteristic on the connection and writes its client
     * configuration descriptor with the given value, or with the disable value.
     */
    private void enableOnDevice(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] enableValue) {
        if (mBluetoothGatt == null) {
            return;
        }
        // This local switch lets the stack pass incoming values to onCharacteristicChanged. The
        // device starts sending only once the descriptor below is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without the client configuration descriptor is switched only locally.
        if (descriptor != null) {
            // Notifications and indications are turned off with the same disable value. Android
            // runs one GATT operation at a time, so a second enable issued before
            // ACTION_DESCRIPTOR_WRITTEN arrives may have its write refused.
            descriptor.setValue(enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
