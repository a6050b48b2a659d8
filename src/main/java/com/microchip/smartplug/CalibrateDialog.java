package com.microchip.smartplug;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * Power-factor calibration at PF 1 and PF 0.5. The plug's one-byte answer is handled by
 * MeterStateFragment, which also owns the timeouts posted here.
 */
public class CalibrateDialog extends DialogFragment {

    /**
     * Static, so MeterStateFragment can focus them and show errors on them.
     */
    public static Button btnPfCal1;
    public static Button btnPfCal05;

    private static final long CALIBRATION_TIMEOUT = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calibrate, container, false);
        getDialog().setTitle("Calibrate");

        btnPfCal1 = view.findViewById(R.id.btnPfCal1);
        btnPfCal05 = view.findViewById(R.id.btnPfCal05);

        btnPfCal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSendCommand()) {
                    MeterStateFragment.CALIBRATION_1_FLAG = true;
                    sendCalibration(Constants.CAL_PF_1, MeterStateFragment.mReceivedCal1Msg);
                }
            }
        });
        btnPfCal05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSendCommand()) {
                    MeterStateFragment.CALIBRATION_05_FLAG = true;
                    sendCalibration(Constants.CAL_PF_0_5, MeterStateFragment.mReceivedCal05Msg);
                }
            }
        });
        return view;
    }

    private boolean canSendCommand() {
        if ((null != MeterStateFragment.mSchGetMLDP) && (null != MeterStateFragment.mBluetoothLeService)) {
            return true;
        }
        Toast.makeText(getActivity(), "Cannot send command for 'Calibration'", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Stops the meter polling, so the one-byte answer is not taken for a frame, writes
     * CMD_CALIBRATE with the given sub-code and posts the timeout, which restarts the polling.
     */
    private void sendCalibration(int subCode, Runnable timeout) {
        MeterStateFragment.mHandler.removeCallbacks(MeterStateFragment.mReceivedData);
        MeterStateFragment.mSchGetMLDP.setValue(new byte[]{(byte) Constants.CMD_CALIBRATE, (byte) subCode});
        MeterStateFragment.mBluetoothLeService.writeCharacteristic(MeterStateFragment.mSchGetMLDP);
        MeterStateFragment.mHandler.postDelayed(timeout, CALIBRATION_TIMEOUT);
    }
}
