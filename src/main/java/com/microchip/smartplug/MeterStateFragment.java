/*
 * Shows live readings from a Bluetooth LE smart plug meter and switches its relay, with all timers
 * on one main-thread Handler. onResume binds BluetoothLeService and registers a receiver for its
 * broadcasts. After service discovery the fragment keeps the characteristic it writes commands to,
 * and it passes each notification to getData. Once connected it queries the relay state, then
 * polls every second, reassembling the replies into packets that are decoded into the text fields.
 * One-byte replies answer whichever static pending-command flag is set, and each command arms a
 * delayed Runnable that clears its flag on timeout.
 */
package com.microchip.smartplug;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MeterStateFragment extends Fragment {

    private static final String TAG = MeterStateFragment.class.getSimpleName();
    public static final String TAG1 = TAG;

    /**
     * Set in onAttach. Static Runnables use it as the Context for their toasts, and onCreateView
     * and onResume cast it to MainActivity, so the host must be a MainActivity.
     */
    private static Activity mMainActivity;

    /**
     * Static, so all instances share one set of widgets; each onCreateView rebinds them to the
     * newest inflated layout, and clearFieldsMeterState and displayValues write to whichever set
     * was bound last.
     */
    private static TextView mTxtDeviceAddress;
    private static TextView mTxtConnectionState;

    private static TextView mTxtRmsCurrentVal;
    private static TextView mTxtRmsVoltageVal;
    private static TextView mTxtFrequencyVal;

    private static TextView mTxtActivePowerVal;
    private static TextView mTxtReactivePowerVal;
    private static TextView mTxtApparentPowerVal;
    private static TextView mTxtPowerFactorVal;

    /**
     * Every timer in this class is posted on this Handler: the connection loop, the poll and the
     * command timeouts. Because it is created in onCreateView on the main thread, they all run on
     * the same thread as the broadcast receiver and the click handler.
     */
    public static Handler mHandler;

    private static ToggleButton mToggleRelay;

    private static Button mButton;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Chooses the packet length, parser and field mapping used in getData and displayValues; it
     * starts as METER_F511.
     */
    private String mWhichDev = Constants.METER_F511;
    /**
     * True from the point where onResume registers the receiver and binds the service until
     * onDestroy undoes both. It keeps onResume from registering twice and onDestroy from
     * unregistering a receiver that was never registered.
     */
    boolean bt_gatt_receiver_registered = false;

    // name of the Device and service and characteristics
    public static String mDeviceName;
    public static String mDeviceAddress;
    /**
     * Set when the service binds and cleared when it disconnects. Every write checks it for null
     * first, because a command can be triggered before binding completes.
     */
    public static BluetoothLeService mBluetoothLeService;
    /**
     * Written by the GATT receiver on connect and disconnect broadcasts. The connection loop reads
     * it to pick the status label, and the poll reads it to decide whether to send requests.
     */
    public static boolean mConnected = false;
    public static BluetoothGattCharacteristic mNameGatt = null;

    /**
     * Every command in this class is written to this characteristic, the one whose UUID equals
     * Constants.DeviceTXUuid. It is null until services are discovered, and while it is null the
     * relay, status and poll writes are skipped.
     */
    public static BluetoothGattCharacteristic mSchGetMLDP = null;
    public static BluetoothGattCharacteristic mSchSetMLDP = null;

    /**
     * Pending-command flags that getData reads to decide what a one-byte reply answers. Each is
     * set when its command goes out and is cleared by the matching reply or by that command's
     * timeout Runnable. getData tests them in the order status, calibration 0.5, calibration 1,
     * relay on, relay off, so only the first set flag receives the reply.
     */
    public static boolean CURRENT_RELAY_STATE = false;
    public static boolean CALIBRATION_05_FLAG = false;
    public static boolean CALIBRATION_1_FLAG = false;
    public static boolean RELAY_ON_FLAG = false;
    public static boolean RELAY_OFF_FLAG = false;
    private static boolean relayState = false;
    /**
     * While true, the next Connected tick of mThreadConnection starts the poll and schedules the
     * relay state query. The tick then clears it, so the query goes out once per onResume.
     */
    boolean getRelayStatus = true;

    /**
     * Connection loop: refreshes the status label and MainActivity.sFlagDevice from mConnected,
     * then re-posts itself every 1000 ms until onDestroy removes it.
     */
    private Runnable mThreadConnection = new Runnable() {
        @Override
        public void run() {
            if (mConnected) {
                MainActivity.sFlagDevice = true;
                mTxtConnectionState.setText("Connected");
                mTxtConnectionState.setTextColor(Color.argb(255, 76, 175, 80));
                // On the first Connected tick after onResume, polling starts at 500 ms and the
                // relay state query follows at 2000 ms. The query then pauses polling until its
                // reply arrives or its 5 s timeout fires.
                if(getRelayStatus) {
                    mHandler.postDelayed(mReceivedData, 500);
                    mHandler.postDelayed(mSendCmdRelayState, 2000);
                    getRelayStatus = false;
                }

            } else {
                MainActivity.sFlagDevice = false;
                mTxtConnectionState.setText("Disconnected");
                mTxtConnectionState.setTextColor(Color.RED);
            }
            mHandler.postDelayed(mThreadConnection, 1000);
        }
    };

    /**
     * Stores the section number in the arguments, where onAttach reads it back for
     * MainActivity.onSectionAttached.
     */
    public static MeterStateFragment newInstance(int section_number) {
        MeterStateFragment fragment = new MeterStateFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.ARG_SECTION_NUMBER, section_number);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so it must stay.
     */
    public MeterStateFragment() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflate.inflate(R.layout.fragment_meter_state,
                container, false);

        mTxtDeviceAddress = view.findViewById(R.id.txtDeviceAddress);
        mTxtConnectionState = view.findViewById(R.id.txtConnectionState);

        mTxtRmsCurrentVal = view.findViewById(R.id.txtRmsCurrentVal);
        mTxtRmsVoltageVal = view.findViewById(R.id.txtRmsVoltageVal);
        mTxtFrequencyVal = view.findViewById(R.id.txtFrequencyVal);

        mTxtActivePowerVal = view.findViewById(R.id.txtActivePowerVal);
        mTxtReactivePowerVal = view.findViewById(R.id.txtReactivePowerVal);
        mTxtApparentPowerVal = view.findViewById(R.id.txtApparentPowerVal);
        mTxtPowerFactorVal = view.findViewById(R.id.txtPowerFactorVal);

        mToggleRelay = view.findViewById(R.id.toggleRelay);

        // Bound to the main thread's Looper because onCreateView runs there; it replaces the
        // static handler that all the Runnables use.
        mHandler = new Handler();


        // The toggle sends a two-byte relay command, CMD_RELAY followed by RELAY_ON or RELAY_OFF,
        // chosen by the state the click has just switched to. It then arms a timeout of 4000 ms
        // for on or 3000 ms for off. getData matches the reply, and if the timeout fires first the
        // toggle is put back.
        mToggleRelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                if(mToggleRelay.isChecked()) {
                    //RELAY ON
                    int index;
                    // The list-to-array copy keeps insertion order, so the bytes go out as
                    // CMD_RELAY then RELAY_ON.
                    ArrayList<Byte> SendRelayOn = new ArrayList<Byte>();
                    // Set before the write so that getData treats the next one-byte reply as the
                    // answer to this command.
                    RELAY_ON_FLAG = true;
                    SendRelayOn.add((byte) Constants.CMD_RELAY);
                    SendRelayOn.add((byte) Constants.RELAY_ON);

                    byte[] byteCmdRelayOn = new byte[SendRelayOn.size()];
                    for (index = 0; index < byteCmdRelayOn.length; index++) {
                        byteCmdRelayOn[index] = SendRelayOn.get(index);
                    }

                    // Both the characteristic and the bound service are needed. Without them only
                    // a toast is shown and no timeout is armed.
                    if ((null != mSchGetMLDP) && (null != mBluetoothLeService)) {
                        mSchGetMLDP.setValue(byteCmdRelayOn);
                        mBluetoothLeService.writeCharacteristic(mSchGetMLDP);
                        mHandler.postDelayed(mReceivedRelayONMsg, 4000);
                    } else {
                        Toast.makeText(getActivity(), "Cannot send command for 'Relay ON'", Toast.LENGTH_SHORT).show();
                    }
                }
                else  {
                    //RELAY OFF
                    int index;
                    ArrayList<Byte> SendRelayOff = new ArrayList<Byte>();
                    // Mirrors the ON branch with RELAY_OFF; if no reply comes,
                    // mReceivedRelayOFFMsg checks the toggle again.
                    RELAY_OFF_FLAG = true;
                    SendRelayOff.add((byte) Constants.CMD_RELAY);
                    SendRelayOff.add((byte) Constants.RELAY_OFF);

                    byte[] byteCmdRelayOff = new byte[SendRelayOff.size()];
                    for (index = 0; index < byteCmdRelayOff.length; index++) {
                        byteCmdRelayOff[index] = SendRelayOff.get(index);
                    }

                    if ((null != mSchGetMLDP) && (null != mBluetoothLeService)) {
                        mSchGetMLDP.setValue(byteCmdRelayOff);
                        mBluetoothLeService.writeCharacteristic(mSchGetMLDP);
                        mHandler.postDelayed(mReceivedRelayOFFMsg, 3000);
                    } else {
                        Toast.makeText(getActivity(), "Cannot send command for 'Relay OFF'", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // Set the Main Activity title bar header
        ((MainActivity) mMainActivity).setActionBarTitle("Smart Plug");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept in a static field so the static Runnables can show toasts without an instance.
        mMainActivity = activity;
        // Without arguments, as with a fragment built by the bare constructor, the section
        // defaults to 1.
        if (getArguments() != null)
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(
                    Constants.ARG_SECTION_NUMBER));
        else
            ((MainActivity) activity).onSectionAttached(1);
    }

    /**
     * Shows dash placeholders until the first decoded packet arrives, and unchecks the relay
     * toggle because its real state is not yet known; onResume calls it before binding the
     * service.
     */
    private void clearFieldsMeterState() {
        mTxtRmsCurrentVal.setText("---.-- A");
        mTxtRmsVoltageVal.setText("---.-- V");
        mTxtFrequencyVal.setText("--.-- Hz");

        mTxtActivePowerVal.setText("---.-- W");
        mTxtReactivePowerVal.setText("---.-- W");
        mTxtApparentPowerVal.setText("---.-- W");
        mTxtPowerFactorVal.setText("-.---");

        mToggleRelay.invalidate();
        mToggleRelay.setChecked(false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on resume");
        super.onResume();

        // Device name and address come from the hosting activity's launch Intent. mDeviceAddress
        // must be set here before bindService, because onServiceConnected connects to it.
        Intent intent = getActivity().getIntent();
        mDeviceName = intent.getStringExtra(Constants.EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(Constants.EXTRAS_DEVICE_ADDRESS);
        mTxtDeviceAddress.setText(mDeviceAddress);
        ((MainActivity) getActivity()).setActionBarTitle(mDeviceName);
        getActivity().invalidateOptionsMenu();

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "No bluetooth connection", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // Set the Main Activity title bar header
        ((MainActivity) mMainActivity).setActionBarTitle(Constants.METER_STATE);

        // Binding and polling start only when MainActivity reports a device through sFlagDevice;
        // after that, the connection loop keeps that flag in step with mConnected.
        if (MainActivity.sFlagDevice == true) {
            if (bt_gatt_receiver_registered == false) {
                // clear fields
                clearFieldsMeterState();
                Intent intent1 = new Intent(mMainActivity, BluetoothLeService.class);
                // Bound and registered through the application context, and onDestroy unbinds and
                // unregisters through the same context; both sides must use it or the pairs will
                // not match.
                mMainActivity.getApplicationContext().bindService(intent1, mServiceConnection, Context.BIND_AUTO_CREATE); // Binding the service connection
                mMainActivity.getApplicationContext()
                        .registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                bt_gatt_receiver_registered = true;
            }
            // Restarts the connection loop and re-arms the one-time relay query, so returning to
            // this fragment asks the plug for its relay state again.
            updateConnectionState();
            getRelayStatus = true;
        }
    }

    /**
     * Posts the connection loop 100 ms out; mThreadConnection then re-posts itself every second.
     */
    private void updateConnectionState() {
        if(null != mHandler) {
            mHandler.postDelayed(mThreadConnection, 100);
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // Dispatches the service's broadcasts by action string. Each string must also be added in
        // makeGattUpdateIntentFilter, or the receiver never gets it.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver.onReceive Start");
            final String action = intent.getAction();
            if ("com.microchip.smartplug.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_GATT_CONNECTED");
                // The label is not changed here; the next mThreadConnection tick reads mConnected
                // and updates it.
                mConnected = true;
                updateConnectionState();
                mMainActivity.invalidateOptionsMenu();
            } else if ("com.microchip.smartplug.ACTION_RSSI".equals(action)) {
                // RSSI updates are ignored here
            } else if ("com.microchip.smartplug.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_GATT_DISCONNECTED");
                mConnected = false;
                updateConnectionState();
                mMainActivity.invalidateOptionsMenu();
            } else if ("com.microchip.smartplug.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // Each discovery repeats the lookup and replaces the stored characteristics.
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_GATT_SERVICES_DISCOVERED");
                // Look up the device name and MLDP services and characteristics
                findMldpGattService(mBluetoothLeService
                        .getSupportedGattServices());
            } else if ("com.microchip.smartplug.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_DATA_AVAILABLE");
                final byte[] data = intent
                        .getByteArrayExtra("com.microchip.smartplug.EXTRA_DATA");
                // The payload is the byte array stored under EXTRA_DATA; getData ignores a null
                // array.
                getData(data);
            } else if ("com.microchip.smartplug.ACTION_DATA_WRITTEN".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_DATA_WRITTEN");
            } else if ("com.microchip.smartplug.ACTION_DESCRIPTOR_WRITTEN".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_DESCRIPTOR_WRITTEN");
            } else {
                Log.d(TAG, "BroadcastReceiver.onReceive End");
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected Start");
            // The binder is cast to the service's LocalBinder, so this works only for an
            // in-process bind.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                Toast.makeText(getActivity(), "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show();
            }
            // Connects to the device once the service is bound.
            mBluetoothLeService.connect(mDeviceAddress);
            Log.d(TAG, "onServiceConnected End");

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected Start");
            // Cleared so that writes are skipped until the service is bound again.
            mBluetoothLeService = null;
            Log.d(TAG, "onServiceDisconnected End");
        }
    };

    /**
     * Every action tested in mGattUpdateReceiver is added here; a new branch there needs a
     * matching addAction.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        Log.d(TAG, "makeGattUpdateIntentFilter Start & End");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.smartplug.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.smartplug.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.smartplug.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.smartplug.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.microchip.smartplug.ACTION_DATA_WRITTEN");
        intentFilter.addAction("com.microchip.smartplug.ACTION_RSSI");
        intentFilter.addAction("com.microchip.smartplug.ACTION_DESCRIPTOR_WRITTEN");
        return intentFilter;
    }

    /**
     * Walks the discovered services looking for two UUIDs. In the GAP service it keeps the device
     * name characteristic in mNameGatt; in the device service it keeps the TX and RX
     * characteristics in mSchGetMLDP and mSchSetMLDP. It enables notification or indication where
     * a characteristic supports it and sets a write type from its properties. Matching uses
     * UUID.toString(), which is lower case, so the Constants must be lower case too.
     */
    private void findMldpGattService(List<BluetoothGattService> gattServices) {
        Log.d(TAG, "displayGattServices");
        if (gattServices == null) {
            Log.d(TAG, "findMldpGattService found no Services");
            return;
        }
        String uuid;

        // Reset first, so characteristics from an earlier discovery are not reused if the device
        // no longer offers them.
        mSchGetMLDP = null;
        mSchSetMLDP = null;

        // Loops through available GATT Services, looking for the Device Name and MLDP characteristics
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();

            // gets the Device Name Gatt Service
            if ( uuid.equals(Constants.GAPUuid) ) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                int properties;
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    if (uuid.equals(Constants.DeviceNameCharacteristic)){
                        mNameGatt = gattCharacteristic;
                        Log.d(TAG, "findMldpGattService found Device NAME characteristics");
                        properties = gattCharacteristic.getProperties();
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // If there is a notify characteristic, then go ahead
                            // and set that characteristic notification to be
                            // true
                            mBluetoothLeService.setCharacteristicNotification(
                                    gattCharacteristic, true);
                            Log.d(TAG, "findMldpGattService PROPERTY_NOTIFY");
                        }

                        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                            mBluetoothLeService.setCharacteristicIndication(gattCharacteristic, true);
                            Log.d(TAG, "findMldpGattService PROPERTY_INDICATE");
                        }

                        // When both WRITE and WRITE_NO_RESPONSE are set, this branch runs and the
                        // next one then overrides it, leaving WRITE_TYPE_NO_RESPONSE.
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                            gattCharacteristic
                                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            Log.d(TAG, "findMldpGattService PROPERTY_WRITE");
                        }

                        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                            gattCharacteristic
                                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            Log.d(TAG,"findMldpGattService PROPERTY_WRITE_NO_RESPONSE");
                        }

                        Log.d(TAG, "findMldpGattService found Device Name service and characteristics");
                    }
                }
            }

            // gets the MLDP Gatt Service
            else if (uuid.equals(Constants.DeviceServiceUuid)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                int properties;
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();

                    // keeps the read and write characteristics of the device
                    if (uuid.equals(Constants.DeviceTXUuid)){
                        mSchGetMLDP = gattCharacteristic;
                        Log.d(TAG, "findMldpGattService found Device Read characteristics");
                    } else if (uuid.equals(Constants.DeviceRXUuid)) {
                        mSchSetMLDP = gattCharacteristic;
                        Log.d(TAG, "findMldpGattService found Device Write characteristics");
                    }

                    // Properties are applied to every characteristic of the device service, not
                    // just TX and RX, so any notifying characteristic there also reaches getData
                    // through ACTION_DATA_AVAILABLE.
                    properties = gattCharacteristic.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // If there is a notify characteristic, then go ahead
                        // and set that characteristic notification to be
                        // true
                        mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                        Log.d(TAG, "findMldpGattService PROPERTY_NOTIFY");
                    }

                    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        mBluetoothLeService.setCharacteristicIndication(gattCharacteristic, true);
                        Log.d(TAG, "findMldpGattService PROPERTY_INDICATE");
                    }

                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        gattCharacteristic
                                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        Log.d(TAG, "findMldpGattService PROPERTY_WRITE");
                    }

                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        gattCharacteristic
                                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        Log.d(TAG,"findMldpGattService PROPERTY_WRITE_NO_RESPONSE");
                    }

                    Log.d(TAG, "findMldpGattService found MLDP service and characteristics");
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "on pause");
        super.onPause();
        // Only the poll is removed here, and other scheduled Runnables still run. When the
        // fragment resumes, onResume re-arms the poll through the relay query.
        mHandler.removeCallbacks(mReceivedData);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "on destroy");
        super.onDestroy();
        // Removes every Runnable this class schedules, then unregisters the receiver and unbinds
        // the service through the application context used in onResume.
        if(null != mHandler) {
            mHandler.removeCallbacks(mThreadConnection);
            mHandler.removeCallbacks(mReceivedRelayOFFMsg);
            mHandler.removeCallbacks(mReceivedRelayONMsg);
            mHandler.removeCallbacks(mReceivedCal05Msg);
            mHandler.removeCallbacks(mReceivedCal1Msg);
            mHandler.removeCallbacks(mReceivedCurrentRelayState);
            mHandler.removeCallbacks(mReceivedData);
            mHandler.removeCallbacks(mSendCmdRelayState);

            if (bt_gatt_receiver_registered == true) {
                getActivity().getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
                getActivity().getApplicationContext().unbindService(mServiceConnection);
                bt_gatt_receiver_registered = false;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reassembly buffer for meter packets that may span several notifications. It is cleared when
     * a full packet is handled, or when its bytes cannot start or fit a packet.
     */
    ArrayList<Byte> packetData = new ArrayList<Byte>();

    /**
     * Routes each notification. While a pending flag is set, a one-byte reply answers that
     * command; anything else is appended to packetData for meter decoding. A one-byte reply that
     * its branch does not accept leaves the flag set until the timeout.
     */
    private void getData(byte[] data){

        if (data != null) {
            // Response for current relay state when that mode is set
            if (CURRENT_RELAY_STATE && data.length == 1) {

                if(data[0] == Constants.RELAY_ON) {
                    mHandler.removeCallbacks(mReceivedCurrentRelayState);
                    relayState = true;
                    CURRENT_RELAY_STATE = false;
                    mToggleRelay.setChecked(relayState);
                    mHandler.removeCallbacks(mSendCmdRelayState);
                    mHandler.postDelayed(mReceivedData, 500);
                }else if(data[0] == Constants.RELAY_OFF){
                    mHandler.removeCallbacks(mReceivedCurrentRelayState);
                    relayState = false;
                    CURRENT_RELAY_STATE = false;
                    mToggleRelay.setChecked(relayState);
                    mHandler.removeCallbacks(mSendCmdRelayState);
                    mHandler.postDelayed(mReceivedData, 500);
                }

            }//condition for calibration at .5 (Success = 0x20)
            else if (CALIBRATION_05_FLAG && data.length == 1) {
                // The button is made focusable and focused while the reply is handled, and made
                // non-focusable again once CALIBRATION_05_FLAG is cleared.
                CalibrateDialog.btnPfCal05.setFocusableInTouchMode(true);
                CalibrateDialog.btnPfCal05.requestFocus();
                if (data[0] == Constants.ERR_CAL_OK) {
                    Toast.makeText(mMainActivity, "Calibration Successful", Toast.LENGTH_SHORT).show();
                    mHandler.removeCallbacks(mReceivedCal05Msg);
                    CalibrateDialog.btnPfCal05.setFocusableInTouchMode(false);
                    CALIBRATION_05_FLAG = false;
                    mHandler.postDelayed(mReceivedData, 500);
                } else {
                    // Non-OK codes are turned into text by MainActivity.ParseError and shown as an
                    // error on the 0.5 button, after which polling resumes in 500 ms.
                    String errorString = MainActivity.ParseError(data[0]);
                    if (errorString != "") {
                        CalibrateDialog.btnPfCal05.setError(errorString);
                        mHandler.removeCallbacks(mReceivedCal05Msg);
                        CalibrateDialog.btnPfCal05.setFocusableInTouchMode(false);
                        CALIBRATION_05_FLAG = false;
                        mHandler.postDelayed(mReceivedData, 500);
                    }
                }

            }//condition for calibration at 1 (Success = 0x20)
            else if (CALIBRATION_1_FLAG && data.length == 1) {
                // Only ERR_CAL_OK is handled here; any other byte leaves CALIBRATION_1_FLAG set
                // until mReceivedCal1Msg runs.
                CalibrateDialog.btnPfCal1.setFocusableInTouchMode(true);
                CalibrateDialog.btnPfCal1.requestFocus();
                if (data[0] == Constants.ERR_CAL_OK) {
                    Toast.makeText(mMainActivity, "Calibration Successful", Toast.LENGTH_SHORT).show();
                    mHandler.removeCallbacks(mReceivedCal1Msg);
                    CalibrateDialog.btnPfCal1.setFocusableInTouchMode(false);
                    CALIBRATION_1_FLAG = false;
                    mHandler.postDelayed(mReceivedData, 500);

                }

            } else if(RELAY_ON_FLAG && data.length == 1) {
                //If packet data is received during relay ON command being sent
                //check packet for success (0x11) byte value
                if(data[0] == Constants.RELAY_ON) {
                    // Any other byte is ignored, and the 4000 ms timeout later unchecks the
                    // toggle.
                    Toast.makeText(mMainActivity, "Relay ON Successful", Toast.LENGTH_SHORT).show();

                    mHandler.removeCallbacks(mReceivedRelayONMsg);
                    RELAY_ON_FLAG = false;
                    relayState = true;

                    if(!mToggleRelay.isChecked()) {
                        mToggleRelay.setChecked(true);
                    }
                }

            } else if(RELAY_OFF_FLAG && data.length == 1) {
                //If packet data is received during relay OFF command being sent
                //check packet for success (0x12) byte value
                if(data[0] == Constants.RELAY_OFF) {
                    Toast.makeText(mMainActivity, "Relay OFF Successful", Toast.LENGTH_SHORT).show();

                    mHandler.removeCallbacks(mReceivedRelayOFFMsg);
                    RELAY_OFF_FLAG = false;
                    relayState = false;

                    if(mToggleRelay.isChecked()) {
                        mToggleRelay.setChecked(false);
                    }
                }
            } else {
                // Bytes are appended to whatever earlier notifications left, so a packet may
                // arrive split across several notifications.
                for (int index = 0; index < data.length; index++) {
                    packetData.add(data[index]);
                }

                // A packet is decoded only when the buffer holds exactly the layout's length,
                // starts with 0x31 and has 0x1B at index 2. A full-length buffer without 0x1B is
                // dropped. A buffer that grows past the length, or starts with another byte, is
                // cleared. Two notifications that together reach exactly the length are therefore
                // decoded, while ones that overshoot it discard everything buffered.
                switch (mWhichDev) {
                    case Constants.METER_F501:
                        if (packetData.size() == Constants.PACKET_LENGTH_F501 && packetData.get(0) == 0x31) {
                            if (packetData.get(2) == 0x1B) {
                                // Parse errors are only logged; the buffer is still cleared, so
                                // the next packet starts fresh.
                                try {
                                    parseData_F501(packetData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                packetData.clear();
                            } else {
                                packetData.clear();
                            }
                        }
                        else if (packetData.size() > Constants.PACKET_LENGTH_F501 || packetData.get(0) != 0x31) {
                            packetData.clear();
                        }
                        break;
                    case Constants.METER_F511:
                        if (packetData.size() == Constants.PACKET_LENGTH_F511 && packetData.get(0) == 0x31) {
                            if (packetData.get(2) == 0x1B) {
                                try {
                                    parseData_F511(packetData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                packetData.clear();
                            } else {
                                packetData.clear();
                            }
                        }
                        else if (packetData.size() > Constants.PACKET_LENGTH_F511 || packetData.get(0) != 0x31) {
                            packetData.clear();
                        }
                        break;
                }
            }
        }
    }

    final Calendar rightNow = Calendar.getInstance();
    final long offset = rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET);
    long sinceMidnight = (rightNow.getTimeInMillis() + offset) % (24 * 60 * 60 * 1000);

    /**
     * Calibration-at-1 timeout: if no accepted reply has cleared CALIBRATION_1_FLAG, a toast
     * reports it and the button is made non-focusable. Polling restarts 500 ms later in either
     * case.
     */
    public static Runnable mReceivedCal1Msg = new Runnable() {
        @Override
        public void run() {
            if(CALIBRATION_1_FLAG) {
                Toast.makeText(mMainActivity, "Calibration timeout", Toast.LENGTH_SHORT).show();
                CalibrateDialog.btnPfCal1.setFocusableInTouchMode(false);

                CALIBRATION_1_FLAG = false;
            }
           mHandler.removeCallbacks(mReceivedCal1Msg);
           mHandler.postDelayed(mReceivedData, 500);
        }
    };

    /**
     * Same as mReceivedCal1Msg, for the 0.5 calibration and CALIBRATION_05_FLAG.
     */
    public static Runnable mReceivedCal05Msg = new Runnable() {
        @Override
        public void run() {
            if(CALIBRATION_05_FLAG) {
                Toast.makeText(mMainActivity, "Calibration timeout", Toast.LENGTH_SHORT).show();
                CalibrateDialog.btnPfCal05.setFocusableInTouchMode(false);

                CALIBRATION_05_FLAG = false;
            }
            mHandler.removeCallbacks(mReceivedCal05Msg);
            mHandler.postDelayed(mReceivedData, 500);
        }
    };

    /**
     * Runs 4000 ms after a Relay ON write. If RELAY_ON_FLAG is still set, the toggle is unchecked,
     * undoing the click.
     */
    private Runnable mReceivedRelayONMsg = new Runnable() {
        @Override
        public void run() {
            // Timeout for relay ON signal
            if (RELAY_ON_FLAG) {
                Toast.makeText(mMainActivity, "Relay timeout", Toast.LENGTH_SHORT).show();
                mToggleRelay.setChecked(false);
                RELAY_ON_FLAG = false;

            }

            mHandler.removeCallbacks(mReceivedRelayONMsg);
        }
    };

    /**
     * Runs 3000 ms after a Relay OFF write. If the command is still pending, the toggle is checked
     * again.
     */
    private Runnable mReceivedRelayOFFMsg = new Runnable() {
        @Override
        public void run() {
            // Timeout for relay OFF signal
            if (RELAY_OFF_FLAG) {
                Toast.makeText(mMainActivity, "Relay timeout", Toast.LENGTH_SHORT).show();
                mToggleRelay.setChecked(true);
                RELAY_OFF_FLAG = false;

            }
            mHandler.removeCallbacks(mReceivedRelayOFFMsg);
        }
    };

    private Runnable mReceivedRelayStartCmd = new Runnable() {
        @Override
        public void run() {

            if(RELAY_ON_FLAG) {
                RELAY_ON_FLAG = false;
            }
            mHandler.removeCallbacks(mReceivedRelayStartCmd);

        }
    };

    /**
     * Relay status query: stops the poll while the reply is awaited, writes CMD_RELAY followed by
     * 0x13, sets CURRENT_RELAY_STATE and arms a 5000 ms timeout. Without a service or
     * characteristic it only shows a toast, and polling is not restarted from here.
     */
    private Runnable mSendCmdRelayState = new Runnable() {
        @Override
        public void run() {
            if ((null != mBluetoothLeService) && (null != mSchGetMLDP)) {
                mHandler.removeCallbacks(mReceivedData);
                ArrayList<Byte> SendRelayONStartCmd = new ArrayList<Byte>();
                SendRelayONStartCmd.add((byte) Constants.CMD_RELAY);
                SendRelayONStartCmd.add((byte) 0x13);

                byte[] byteRelayONStartCmd = new byte[SendRelayONStartCmd.size()];
                for (int index = 0; index < byteRelayONStartCmd.length; index++) {
                    byteRelayONStartCmd[index] = SendRelayONStartCmd.get(index);
                }

                mSchGetMLDP.setValue(byteRelayONStartCmd);
                mBluetoothLeService.writeCharacteristic(mSchGetMLDP);

                CURRENT_RELAY_STATE = true;
                // give up waiting for the relay state answer after 5 secs
                mHandler.postDelayed(mReceivedCurrentRelayState, 5000);
            } else {
                Toast.makeText(getActivity(), "Cannot send command for 'Relay Status'", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Status timeout: reports an unknown state if no reply came, then restarts the poll at once.
     * getRelayStatus is cleared so the connection loop does not send the query again.
     */
    private Runnable mReceivedCurrentRelayState = new Runnable() {
        @Override
        public void run() {
            // Timeout for current relay state signal
            if (CURRENT_RELAY_STATE) {
                CURRENT_RELAY_STATE = false;
                Toast.makeText(mMainActivity, "Unknown relay state.", Toast.LENGTH_SHORT).show();
            }
            getRelayStatus = false;
            mHandler.removeCallbacks(mReceivedCurrentRelayState);
            mHandler.post(mReceivedData);
        }
    };

    /**
     * Meter poll: each second, while connected and both the characteristic and the service exist,
     * it writes the two bytes 0x30 0x31, and getData reassembles the reply. It re-posts itself
     * even while disconnected, so it keeps ticking until onPause, onDestroy or mSendCmdRelayState
     * removes it.
     */
    public static Runnable mReceivedData = new Runnable() {
        @Override
        public void run() {
            if (mConnected) {
                Log.d(TAG, "RUNNABLE received data");
                ArrayList<Byte> SendMeterStateCmd = new ArrayList<Byte>();
                SendMeterStateCmd.add((byte) 0x30);
                SendMeterStateCmd.add((byte) 0x31);

                byte[] packetMeterState = new byte[SendMeterStateCmd.size()];
                for (int index = 0; index < packetMeterState.length; index++) {
                    packetMeterState[index] = SendMeterStateCmd.get(index);
                }
                if ((null != mSchGetMLDP) && (null != mBluetoothLeService)) {
                    mSchGetMLDP.setValue(packetMeterState);
                    mBluetoothLeService.writeCharacteristic(mSchGetMLDP);
                }
            }
            mHandler.postDelayed(mReceivedData, 1000);
        }
    };

    /**
     * Decodes the F501 layout. Fields start at byte 5 and are unsigned little-endian values read
     * by memcpy, then scaled and stored in this order: current, voltage, active, reactive and
     * apparent power, power factor, frequency. For example, raw current 12345 times 0.0001 gives
     * 1.2345 A.
     */
    private void parseData_F501(ArrayList<Byte> data){

        ArrayList<Float> values = new ArrayList<Float>();

        // Field positions are relative to this offset, so current occupies bytes 5 to 8 and
        // frequency bytes 25 to 26; memcpy skips any byte beyond the buffer, which then adds
        // nothing.
        int offset = 5;

        //Current Values
        //values.get( 0)
        values.add(0, memcpy(data, 0 + offset, 4) * 0.0001f);

        //Voltage is (dec_value * 0.1)
        //values.get( 1)
        values.add(1, (float) ((float) memcpy(data, 4 + offset, 2) * 0.1));

        //Active Power Value
        //values.get( 2)
        values.add(2, memcpy(data, 6 + offset, 4) * 0.01f);

        //Reactive Power Value
        //values.get( 3)
        values.add(3, memcpy(data, 10 + offset, 4) * 0.01f);

        //Apparent Power Value
        //values.get( 4)
        values.add(4, memcpy(data, 14 + offset, 4) * 0.01f);

        //Power Factor value
        //values.get( 5)
        values.add(5, (float) ((2.0 * ((float) (memcpy(data, 18 + offset, 2) + (float) Short.MAX_VALUE) / (float) 0xFFFF)) - 1.0));

        //Frequency
        //values.get( 6)
        values.add(6, memcpy(data, 20 + offset, 2) * 0.001f);

        // The power factor passed on here is 2*(raw+32767)/65535-1: raw 32768 gives 1.0 and raw 0
        // gives about -0.000015.
        displayValues(values);
    }

    /**
     * Decodes the F511 layout from byte 5: voltage in bytes 5 to 6 (times 0.1, so raw 2300 gives
     * 230.0 V), frequency in 7 to 8 (times 0.001, so raw 50000 gives 50.0 Hz), and power factor in
     * 11 to 12. Current follows in 13 to 16 (times 0.0001), then active, reactive and apparent
     * power (times 0.01 each). Bytes 9 to 10 are not read.
     */
    private void parseData_F511(ArrayList<Byte> data){

        ArrayList<Float> values = new ArrayList<Float>();

        int offset = 5;

        //Voltage is (dec_value * 0.1)
        //values.get(0)
        values.add(0, (float) ((float) memcpy(data, 0 + offset, 2) * 0.1));

        //Frequency
        //values.get( 1)
        values.add(1, memcpy(data, 2 + offset, 2) * 0.001f);

        //Power Factor value
        //values.get(2)
        long powerFactorBytes = memcpy(data, 6 + offset, 2);
        // Raw values at or above 32767 become 65536 minus raw, lower ones become minus raw, and
        // the result is divided by 32768. So 0x8000 gives 1.0, 0xFFFF gives about 0.00003, and raw
        // 100 gives about -0.0031.
        float powerFactor = 0;
        if(powerFactorBytes >= Short.MAX_VALUE)
        {
            powerFactor = (float)(0x10000L - powerFactorBytes);
        } else {
            powerFactor = (float)-powerFactorBytes;
        }
        values.add(2, powerFactor / 32768.0f);

        //Current Values
        //values.get( 3)
        values.add(3, memcpy(data, 8 + offset, 4) * 0.0001f);

        //Active Power Value
        //values.get( 4)
        values.add(4, memcpy(data, 12 + offset, 4) * 0.01f);

        //Reactive Power Value
        //values.get( 5)
        values.add(5, memcpy(data, 16 + offset, 4) * 0.01f);

        //Apparent Power Value
        //values.get( 6)
        values.add(6, memcpy(data, 20 + offset, 4) * 0.01f);

        displayValues(values);
    }

    /**
     * Writes the decoded values into the text views. The index mapping differs per layout and must
     * match the add order in parseData_F501 or parseData_F511. DecimalFormat rounds half-even to
     * the pattern's digits, so "####0.0000" shows 0.5 as 0.5000 and "####0.00" shows 230.0 as
     * 230.00.
     */
    private void displayValues(ArrayList<Float> values){

        switch (mWhichDev){
            case Constants.METER_F501:
                //Current Value
                DecimalFormat rmsCurrent = new DecimalFormat("####0.0000");
                mTxtRmsCurrentVal.setText(rmsCurrent.format(values.get( 0)) + " A");

                //Voltage value
                DecimalFormat voltageVal = new DecimalFormat("####0.0000");
                mTxtRmsVoltageVal.setText(voltageVal.format(values.get( 1)) + " V");

                //Frequency Value
                DecimalFormat frequency = new DecimalFormat("####0.0000");
                mTxtFrequencyVal.setText(frequency.format(values.get( 6)) + " Hz");

                //Active Power Value
                DecimalFormat activePower = new DecimalFormat("####0.0000");
                mTxtActivePowerVal.setText(activePower.format(values.get( 2)) + " W");

                //Reactive Power Value
                DecimalFormat reactivePower = new DecimalFormat("####0.0000");
                mTxtReactivePowerVal.setText(reactivePower.format(values.get( 3)) + " W");

                //Apparent Power Value
                DecimalFormat apparentPower = new DecimalFormat("####0.0000");
                mTxtApparentPowerVal.setText(apparentPower.format(values.get( 4)) + " W");

                //Power Factor Statistics
                DecimalFormat powerFactor = new DecimalFormat("####0.0000");

                mTxtPowerFactorVal.setText(powerFactor.format(values.get( 5)));
                break;
            // F511 shows fewer decimals: three for frequency, and two for the powers and the power
            // factor.
            case Constants.METER_F511:
                //Current Value
                DecimalFormat rmsCurrent511 = new DecimalFormat("####0.0000");
                mTxtRmsCurrentVal.setText(rmsCurrent511.format(values.get(3)) + " A");

                //Voltage value
                DecimalFormat voltageVal511 = new DecimalFormat("####0.0000");
                mTxtRmsVoltageVal.setText(voltageVal511.format(values.get( 0)) + " V");

                //Frequency Value
                DecimalFormat frequency511 = new DecimalFormat("####0.000");
                mTxtFrequencyVal.setText(frequency511.format(values.get(1)) + " Hz");

                //Active Power Value
                DecimalFormat activePower511 = new DecimalFormat("####0.00");
                mTxtActivePowerVal.setText(activePower511.format(values.get(4)) + " W");

                //Reactive Power Value
                DecimalFormat reactivePower511 = new DecimalFormat("####0.00");
                mTxtReactivePowerVal.setText(reactivePower511.format(values.get(5)) + " W");

                //Apparent Power Value
                DecimalFormat apparentPower511 = new DecimalFormat("####0.00");
                mTxtApparentPowerVal.setText(apparentPower511.format(values.get(6)) + " W");

                //Power Factor Statistics
                DecimalFormat powerFactor511 = new DecimalFormat("####0.00");

                mTxtPowerFactorVal.setText(powerFactor511.format(values.get(2)));
                break;
        }
    }

    /**
     * Reads length bytes starting at off as an unsigned little-endian integer: byte i is masked to
     * 0..255 and shifted left by 8*i, so bytes 0x34, 0x12 give 0x1234 = 4660. Indexes past the end
     * of the list are skipped, leaving zeros in the upper bytes. Callers pass 2 or 4, so the
     * result fits the long and stays non-negative.
     */
    static long memcpy(ArrayList<Byte> inArray, int off, int length) {
        long outInt = 0;
        int index;
        for (index = 0; index < length; index++) {
            if((index + off) < inArray.size()) {
                outInt |= ((long) (inArray.get(index + off) & 0xFF)) << (8 * index);
            }
        }
        return outInt;
    }
}
