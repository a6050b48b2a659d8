/*
 * Shows a smart plug's four energy counters and lets the user reset them over the Bluetooth LE
 * link owned by MeterStateFragment. Once a device is flagged, onResume registers a receiver for
 * data broadcasts and starts a one-second poll that writes the request bytes 0x30 0x32 to the
 * shared characteristic. Replies reach getData, which gathers chunks into one packet, checks its
 * header and shows four scaled values. The reset button writes 0x30 plus the reset code, sets a
 * static flag and arms a 3.5 s timeout that the one-byte reply cancels. onDestroy stops both
 * timers and unregisters the receiver.
 */
package com.microchip.smartplug;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EnergyFragment extends Fragment {
    private static final String TAG = "EnergyFragment";

    /**
     * Static, so a reset started by one instance is still pending for getData and the timeout in
     * any other; getData and mReceivedResetCounter clear it.
     */
    public static boolean RESET_ENERGY_COUNTER_FLAG;
    /**
     * Static views are reassigned on every onCreateView, so they always point at the most recently
     * inflated layout.
     */
    private static TextView mTxtDeviceAddress, mTxtConnectionState, mTxtImportActiveEnergy, mTxtExportActiveEnergy, mTxtImportReactiveEnergy, mTxtExportReactiveEnergy;
    private Handler mHandler;
    private Button mResetEnergyCounter;
    private BluetoothAdapter mBluetoothAdapter;
    private Activity mMainActivity;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs only once per registration,
     * since onResume can run many times.
     */
    boolean bt_energy_receiver_registered = false;

    int counterTest1 = 0, counterTest2 = 0, counterTest3 = 0, counterTest4 = 0;
    /**
     * Holds reply bytes across broadcasts until a whole packet has arrived; it is cleared after
     * each parse or on a bad header or overflow.
     */
    ArrayList<Byte> packetData = new ArrayList<>();
    final Calendar rightNow = Calendar.getInstance();
    final long offset = rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET);
    /**
     * Milliseconds since local midnight when the fragment was built: UTC milliseconds plus the
     * zone and DST offsets, modulo 86,400,000.
     */
    long sinceMidnight = (rightNow.getTimeInMillis() + offset) % (24 * 60 * 60 * 1000L);

    boolean NEW_RECEIVED_PACKET = false;


    /**
     * Stores the drawer section number so onAttach can report it to MainActivity.
     */
    public static EnergyFragment newInstance(int sectionNumber) {
        EnergyFragment fragment = new EnergyFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_energy, container, false);
        mTxtDeviceAddress = rootView.findViewById(R.id.txtDeviceAddress);
        mTxtConnectionState = rootView.findViewById(R.id.txtConnectionState);
        mHandler = new Handler();

        ((MainActivity) mMainActivity).setActionBarTitle("Energy State");

        mTxtImportActiveEnergy = rootView.findViewById(R.id.txtImportActiveEnergyVal);
        mTxtExportActiveEnergy = rootView.findViewById(R.id.txtExportActiveEnergyVal);
        mTxtImportReactiveEnergy = rootView.findViewById(R.id.txtImportReactiveEnergyVal);
        mTxtExportReactiveEnergy = rootView.findViewById(R.id.txtExportReactiveEnergyVal);

        mResetEnergyCounter = rootView.findViewById(R.id.btn_ResetEnergy);
        // The command is two bytes, 0x30 then Constants.RESET_ENERGY_COUNTER, copied into a byte[]
        // for the characteristic.
        mResetEnergyCounter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before writing so that getData treats a one-byte reply as the reset
                        // confirmation and not as energy data.
                        RESET_ENERGY_COUNTER_FLAG = true;
                        byte data_byte = 0x30;
                        ArrayList dataCommand = new ArrayList();
                        dataCommand.add(data_byte);
                        data_byte = Constants.RESET_ENERGY_COUNTER;
                        dataCommand.add(data_byte);
                        byte[] commandMLDP = new byte[dataCommand.size()];
                        for (int i = 0; i < commandMLDP.length; i++)             //convert ArrayList to byte[]
                            commandMLDP[i] = (byte) dataCommand.get(i);

                        if (MeterStateFragment.mBluetoothLeService != null && MeterStateFragment.mSchGetMLDP != null) {
                            MeterStateFragment.mSchGetMLDP.setValue(commandMLDP);
                            MeterStateFragment.mBluetoothLeService.writeCharacteristic(MeterStateFragment.mSchGetMLDP);
                            // Arms the timeout; getData removes it if the confirmation arrives
                            // within 3.5 s.
                            mHandler.postDelayed(mReceivedResetCounter, 3500L);      //waits for 3.5s
                        } else {
                            Toast.makeText(mMainActivity, "Cannot send command for 'Reset Energy Counter", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "on resume");
        super.onResume();

        mTxtDeviceAddress.setText(MeterStateFragment.mDeviceAddress);

        if (MeterStateFragment.mConnected) {
            mTxtConnectionState.setText("Connected");
            // Opaque green for the connected state.
            mTxtConnectionState.setTextColor(Color.argb(255, 76, 175, 80));
        } else {
            mTxtConnectionState.setText("Disconnected");
            mTxtConnectionState.setTextColor(Color.RED);
        }

        // Registers and starts polling only while a device is flagged and no receiver is
        // registered yet, so coming back from pause does not start a second poll loop.
        if (MainActivity.sFlagDevice && !bt_energy_receiver_registered) {
            clearFieldsEnergyState();

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.microchip.smartplug.ACTION_DATA_AVAILABLE");
            mMainActivity.registerReceiver(mReceiverEnergyData, filter);       //registering a receiver for GATT broadcast

            // The first request goes out after one second; mReceivedEnergyVals then posts itself
            // again each second.
            mHandler.postDelayed(mReceivedEnergyVals, 1000L);             //sends the command to the board for energy measurement values
            bt_energy_receiver_registered = true;
        }
    }

    /**
     * Nothing is stopped here, so polling and the receiver stay active while the fragment is
     * paused, until onDestroy.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "on pause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mReceivedEnergyVals);      //stops the periodic energy measurement requests
            mHandler.removeCallbacks(mReceivedResetCounter);
        }

        // Unregisters only under the same flag condition used in onResume, so it is undone only
        // when it was done.
        if (MainActivity.sFlagDevice && bt_energy_receiver_registered) {
            mMainActivity.unregisterReceiver(mReceiverEnergyData);
            bt_energy_receiver_registered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = activity;
        // With no arguments the activity is told section 2.
        if (getArguments() != null)
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(Constants.ARG_SECTION_NUMBER));
        else
            ((MainActivity) activity).onSectionAttached(2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private BroadcastReceiver mReceiverEnergyData = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver.onReceive");
            final String action = intent.getAction();
            // Only data-available broadcasts are passed on, with their byte payload as sent by the
            // BLE service.
            if (action.equals("com.microchip.smartplug.ACTION_DATA_AVAILABLE")) {
                getData(intent.getByteArrayExtra("com.microchip.smartplug.EXTRA_DATA"));
            }

        }
    };


    /**
     * Polling request: writes 0x30 0x32 when connected; replies start with 0x32, which getData
     * checks.
     */
    private Runnable mReceivedEnergyVals = new Runnable() {
        @Override
        public void run() {
            if (MeterStateFragment.mConnected) {
                byte dataByte = 0x30;
                ArrayList dataCommand = new ArrayList();
                dataCommand.add(dataByte);
                dataByte = 0x32;
                dataCommand.add(dataByte);

                byte[] commandMLDP = new byte[dataCommand.size()];
                for (int i = 0; i < commandMLDP.length; i++)             //convert ArrayList to byte[]
                    commandMLDP[i] = (byte) dataCommand.get(i);

                if ((MeterStateFragment.mBluetoothLeService != null) && (MeterStateFragment.mSchGetMLDP != null)) {
                    MeterStateFragment.mSchGetMLDP.setValue(commandMLDP);
                    MeterStateFragment.mBluetoothLeService.writeCharacteristic(MeterStateFragment.mSchGetMLDP);
                }
            }
            // Rescheduled even when disconnected or the service is missing, so polling resumes on
            // its own after a reconnect until onDestroy removes it.
            mHandler.postDelayed(mReceivedEnergyVals, 1000L);                   //repeats the command periodically to obtain the update
        }
    };


    /* Timeout for the reset energy counter command: warns if no confirmation was received. */
    private Runnable mReceivedResetCounter = new Runnable() {
        @Override
        public void run() {
            // Runs 3.5 s after a reset request; the flag is still set only if getData saw no
            // confirmation.
            if (RESET_ENERGY_COUNTER_FLAG) {                                    //clear energy counters command flag set
                Toast.makeText(mMainActivity, "Reset Energy Counter Timeout", Toast.LENGTH_SHORT).show();
                RESET_ENERGY_COUNTER_FLAG = false;
            }
            // Also cancels any other pending copy of this timeout, e.g. from a second button
            // press.
            mHandler.removeCallbacks(mReceivedResetCounter);               //end timeout
        }
    };


    /**
     * Splits incoming data into a reset confirmation (one byte while the reset flag is set) or
     * energy data gathered across chunks into packetData.
     */
    private void getData(byte[] data) {
        if (data != null) {
            // While a reset is pending, a one-byte reply other than the reset code is dropped;
            // longer replies still go to the energy path.
            if (RESET_ENERGY_COUNTER_FLAG && (data.length == 1)) {
                if (data[0] == Constants.RESET_ENERGY_COUNTER) {      //0x34='4'
                    Toast.makeText(mMainActivity, "Reset Energy Counter Successful", Toast.LENGTH_SHORT).show();
                    mHandler.removeCallbacks(mReceivedResetCounter);
                    RESET_ENERGY_COUNTER_FLAG = false;
                    resetEnergyValues();
                }
            } else {
                // Chunks are appended in arrival order; e.g. a 20-byte chunk then an 18-byte one
                // together reach the packet length and are parsed on the second call.
                for (int i = 0; i < data.length; i++)
                    packetData.add(data[i]);

                // A packet is parsed only when its size equals the expected length exactly and it
                // starts with 0x32; a larger buffer or a wrong first byte discards everything
                // gathered.
                if ((packetData.size() == Constants.PACKET_LENGTH_ENERGY_F511) && (packetData.get(0) == 0x32)) {    //the size of the packet is 38 bytes
                    ArrayList<Float> energyValues = new ArrayList<Float>();
                    // Byte 2 must be the '#' marker; otherwise the packet is thrown away without
                    // display.
                    if (packetData.get(2) == 0x23)  //0x23:'#'
                    {
                        // Four 8-byte counters sit at offsets 5, 13, 21 and 29, each joined by
                        // MeterStateFragment.memcpy and scaled by 0.001; a raw 123456 becomes
                        // 123.456.
                        energyValues.add(0, (float) (0.001 * (float) MeterStateFragment.memcpy(packetData, 5, 8)));
                        energyValues.add(1, (float) (0.001 * (float) MeterStateFragment.memcpy(packetData, 13, 8)));
                        energyValues.add(2, (float) (0.001 * (float) MeterStateFragment.memcpy(packetData, 21, 8)));
                        energyValues.add(3, (float) (0.001 * (float) MeterStateFragment.memcpy(packetData, 29, 8)));

                        displayValues(energyValues);

                        // Clearing after a good parse makes the next chunk start a fresh packet.
                        packetData.clear();

                    } else {
                        packetData.clear();
                    }

                } else if ((packetData.size() > Constants.PACKET_LENGTH_ENERGY_F511) && (packetData.get(0) == 0x32))
                    packetData.clear();
                else if (packetData.get(0) != 0x32)
                    packetData.clear();

            }
        }
    }

    /**
     * List order is export active, import active, export reactive, import reactive, so indices 1
     * and 0 swap onto the import and export fields. The pattern keeps three decimals and at least
     * one integer digit, e.g. 0.5 becomes "0.500 Wh".
     */
    private void displayValues(ArrayList<Float> list) {
        DecimalFormat df1 = new DecimalFormat("###0.000");
        mTxtImportActiveEnergy.setText(df1.format(list.get(1)) + " Wh");
        mTxtExportActiveEnergy.setText(df1.format(list.get(0)) + " Wh");
        mTxtImportReactiveEnergy.setText(df1.format(list.get(3)) + " Wh");
        mTxtExportReactiveEnergy.setText(df1.format(list.get(2)) + " Wh");
    }

    /**
     * Placeholders shown when polling starts, until the first packet arrives.
     */
    private void clearFieldsEnergyState() {
        mTxtImportActiveEnergy.setText("-.--- Wh");
        mTxtExportActiveEnergy.setText("-.--- Wh");
        mTxtImportReactiveEnergy.setText("-.--- Wh");
        mTxtExportReactiveEnergy.setText("-.--- Wh");
    }

    /**
     * Shows zeros right after a confirmed reset, without waiting for the next poll.
     */
    private void resetEnergyValues() {
        mTxtImportActiveEnergy.setText("0.000 Wh");
        mTxtExportActiveEnergy.setText("0.000 Wh");
        mTxtImportReactiveEnergy.setText("0.000 Wh");
        mTxtExportReactiveEnergy.setText("0.000 Wh");
    }

}
