package com.microchip.smartplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its Android host, doing Android's part and no more: it
 * enables the Bluetooth adapter, puts the plug's stand-in at an address, hands bindService the
 * real BluetoothLeService's binder and launches MainActivity for that plug, as a launcher would.
 * Run it with `mvn -q test -Dtest=StartApp`: it lets the app run a few seconds and prints the
 * screen. The tests start the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final String PLUG_ADDRESS = "00:11:22:AA:BB:CC";
    public static final String PLUG_NAME = "Smart Plug";

    public static PlugStandIn plug() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        return new PlugStandIn(PLUG_ADDRESS);
    }

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android

        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(Constants.EXTRAS_DEVICE_NAME, PLUG_NAME)
                .putExtra(Constants.EXTRAS_DEVICE_ADDRESS, PLUG_ADDRESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void start() {
        plug();
        MainActivity activity = launch();
        run(Duration.ofSeconds(3));

        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        if (licence != null && licence.isShowing()) {
            System.out.println("Licence dialog: " + shadowOf(licence).getTitle());
            System.out.println("  [" + licence.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + licence.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        System.out.println("Meter State behind it:");
        int[] fields = {R.id.txtDeviceAddress, R.id.txtConnectionState, R.id.txtRmsVoltageVal,
                R.id.txtFrequencyVal, R.id.txtPowerFactorVal, R.id.txtRmsCurrentVal, R.id.txtActivePowerVal,
                R.id.txtReactivePowerVal, R.id.txtApparentPowerVal};
        for (int id : fields) {
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("  toggleRelay: " + ((TextView) activity.findViewById(R.id.toggleRelay)).getText());
    }
}
