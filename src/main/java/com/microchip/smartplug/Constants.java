/*
 * Shared compile-time values for the app: intent extra keys, labels for data sections and meter
 * models, packet lengths, one-byte command and reply codes, Bluetooth LE UUID strings, a PIN
 * string and scan settings. Only plain fields are declared here, so the class holds no state and
 * needs no call order.
 */
package com.microchip.smartplug;

public class Constants {
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    public static final String ENERGY = "Energy";
    public static final String METER_STATE = "Meter State";
    public static final String SENSOR_STATE = "Sensors State";

    public static final String METER_F501 = "F501";
    public static final String METER_F511 = "F511";

    public static final String ARG_SECTION_NUMBER = "section_number";



    /**
     * Each meter model has its own packet length, and the F511 has a separate, longer length for
     * energy packets.
     */
    public static final int PACKET_LENGTH_F501 = 31;
    public static final int PACKET_LENGTH_F511 = 30;
    public static final int PACKET_LENGTH_ENERGY_F511 = 38;

    /**
     * The energy counter commands sit in the 0x3_ range, apart from the relay (0x1_) and
     * calibration (0x2_) groups.
     */
    public static final int START_ENERGY_COUNTER    = 0x33;
    public static final int RESET_ENERGY_COUNTER    = 0x34;

    /**
     * CMD_RELAY heads the 0x1_ group, and RELAY_ON and RELAY_OFF are the next two values after it.
     */
    public static final int CMD_RELAY       = 0x10;
    public static final int RELAY_ON        = 0x11;
    public static final int RELAY_OFF       = 0x12;

    public static final int CMD_CALIBRATE   = 0x20;
    public static final int CAL_PF_1        = 0x21;// PF 1
    public static final int CAL_PF_0_5      = 0x22; //PF 0.5

    /**
     * Calibration replies share the 0x2_ range with CMD_CALIBRATE. ERR_CAL_OK has the same value
     * as the command, 0x20, while the failure codes run from 0x29 to 0x2F.
     */
    public static final int ERR_CAL_OK          = 0x20;
    public static final int ERR_CAL_FREQ        = 0x29;
    public static final int ERR_CAL_VOLTAGE     = 0x2A;
    public static final int ERR_CAL_CURRENT     = 0x2B;
    public static final int ERR_CAL_ACTIVE_POW  = 0x2C;
    public static final int ERR_CAL_SAVE_FLASH  = 0x2D;
    public static final int ERR_CAL_PHASE       = 0x2E;
    public static final int ERR_CAL_REACTIVE_POW= 0x2F;


    /**
     * Unlike the other fields, these UUID strings are not final, so any code can reassign them at
     * runtime.
     */
    public static String DeviceServiceUuid = "00035b03-58e6-07dd-021a-08123a000300";

    public static String DeviceRXUuid = "00035b03-58e6-07dd-021a-08123a0003ff";

    public static String DeviceTXUuid = "00035b03-58e6-07dd-021a-08123a000301";

    /**
     * Both values are 16-bit assigned numbers placed inside the standard Bluetooth base UUID.
     */
    public static String DeviceNameCharacteristic = "00002a00-0000-1000-8000-00805f9b34fb";

    public static String GAPUuid = "00001800-0000-1000-8000-00805f9b34fb";

    public static final String TAG = "Tag";

    public static final String PIN_CODE = "12345678";

    // Constants
    // Stops scanning after 5 seconds.
    public static final long    SCAN_PERIOD                 = 5000;
    // Request to start bluetooth
    public static final int     REQUEST_ENABLE_BT           = 1;

    public final static int     MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1;

}
