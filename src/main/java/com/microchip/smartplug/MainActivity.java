package com.microchip.smartplug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the Meter State and Energy screens for the plug named in the launch intent, shows the
 * licence on a fresh start and offers the sections and calibration in its options menu.
 */
public class MainActivity extends FragmentActivity {

    // The menu item ids of the two sections are their section numbers.
    private static final int MENU_CALIBRATE = 3;

    /**
     * True while a plug is selected: set from the launch intent, then kept in step with the
     * connection by MeterStateFragment.
     */
    public static boolean sFlagDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sFlagDevice = getIntent().hasExtra(Constants.EXTRAS_DEVICE_ADDRESS);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            new EULA().show(getFragmentManager(), "EULA");
            showSection(MeterStateFragment.newInstance(1));
        }
    }

    private void showSection(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                setActionBarTitle(Constants.METER_STATE);
                break;
            case 2:
                setActionBarTitle(Constants.ENERGY);
                break;
        }
    }

    public void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, Constants.METER_STATE);
        menu.add(Menu.NONE, 2, Menu.NONE, Constants.ENERGY);
        menu.add(Menu.NONE, MENU_CALIBRATE, Menu.NONE, "Calibrate");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showSection(MeterStateFragment.newInstance(1));
                return true;
            case 2:
                showSection(EnergyFragment.newInstance(2));
                return true;
            case MENU_CALIBRATE:
                new CalibrateDialog().show(getSupportFragmentManager(), "Calibrate");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Readable text for a calibration error code from the plug; "" for any other code.
     */
    public static String ParseError(byte code) {
        switch (code) {
            case Constants.ERR_CAL_FREQ:
                return "Calibration error: frequency";
            case Constants.ERR_CAL_VOLTAGE:
                return "Calibration error: voltage";
            case Constants.ERR_CAL_CURRENT:
                return "Calibration error: current";
            case Constants.ERR_CAL_ACTIVE_POW:
                return "Calibration error: active power";
            case Constants.ERR_CAL_SAVE_FLASH:
                return "Calibration error: saving to flash";
            case Constants.ERR_CAL_PHASE:
                return "Calibration error: phase";
            case Constants.ERR_CAL_REACTIVE_POW:
                return "Calibration error: reactive power";
            default:
                return "";
        }
    }
}
