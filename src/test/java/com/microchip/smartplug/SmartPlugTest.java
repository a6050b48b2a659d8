/*
 * Drives MainActivity against the plug object that StartApp.plug returns before each test. A test
 * sets the plug's readings, relay state, calibration answer or silence, runs time on with
 * StartApp.run, then checks the screen, the latest toast or the plug's fields. start must run
 * before text, click or choose, because those helpers use the activity it stores. The first group
 * covers each screen and command. The second covers timeouts, unknown or malformed answers and
 * unsigned decoding in MeterStateFragment.memcpy.
 */
package com.microchip.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each job of the app, started as StartApp starts it, against the plug's stand-in, then the
 * rules and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest {
    /**
     * Its public fields choose what it answers to each command.
     */
    private PlugStandIn plug;
    private MainActivity activity;

    @Before
    public void plug() {
        // Fetched before any launch, so settings can be made ahead of start, as
        // relayStateIsAskedOnConnect does.
        plug = StartApp.plug();
    }

    /** Launches the app, presses Accept on the licence and lets it connect and settle. */
    private void start() {
        activity = StartApp.launch();
        // The licence is accepted before anything else is clicked. Time is then run on so the
        // connection can settle.
        licence().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ofSeconds(3));
    }

    private static AlertDialog licence() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null once the latest alert dialog is dismissed, so tests can assert the licence
        // is gone.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The 100 ms after each click lets the command's write and the plug's answer be handled
        // before the test asserts.
        StartApp.run(Duration.ofMillis(100));
    }

    /**
     * Clicks the options item whose title matches, then runs 100 ms so the fragment replace
     * commits. A title with no item clicks nothing.
     */
    private void choose(String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        StartApp.run(Duration.ofMillis(100));
    }

    private Dialog calibrateDialog() {
        // The dialog just opened by the Calibrate item is taken as the latest dialog.
        choose("Calibrate");
        return ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // The jobs

    @Test
    public void startOpensMeterStateForThePlug() {
        start();
        assertEquals(StartApp.PLUG_ADDRESS, text(R.id.txtDeviceAddress));
        assertEquals(Constants.METER_STATE, activity.getActionBar().getTitle());
    }

    @Test
    public void licenceIsAskedUntilAcceptedForThisVersion() {
        // Launched without start, so the licence is still showing.
        activity = StartApp.launch();
        assertEquals("Smart Plug 1.0", shadowOf(licence()).getTitle());
        licence().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ofMillis(100));
        assertNull(licence());

        // A second launch after acceptance shows no licence, so the acceptance is kept across
        // launches.
        StartApp.launch();
        StartApp.run(Duration.ofSeconds(1));
        assertNull(licence());
    }

    @Test
    public void connectsAndShowsWhenTheLinkDrops() {
        start();
        assertEquals("Connected", text(R.id.txtConnectionState));
        // A drop from the plug's side must reach the screen as ACTION_GATT_DISCONNECTED.
        plug.disconnect();
        StartApp.run(Duration.ofSeconds(2));
        assertEquals("Disconnected", text(R.id.txtConnectionState));
        // Leaving Meter State while the link is down must still unbind the service.
        choose(Constants.ENERGY);
        assertTrue("the screen left while the link is down releases the service",
                shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void meterReadingsShow() {
        start();
        // Each value goes through the frame's fixed-point fields. 231.5 V is sent as 2315 tenths
        // and shown with four decimals. Power factor 0.5 is sent negated as (-16384) & 0xFFFF =
        // 0xC000, and the screen must show 0.50.
        plug.voltage = 231.5;
        plug.frequency = 49.98;
        plug.powerFactor = 0.5;
        plug.current = 2.5;
        // 289.38 W goes out as 28938 hundredths in four bytes.
        plug.activePower = 289.38;
        plug.reactivePower = 501.2;
        plug.apparentPower = 578.75;
        // The 30-byte meter frame arrives as a 20-byte and a 10-byte notification, so this also
        // checks that the pieces are joined.
        StartApp.run(Duration.ofSeconds(1));
        assertEquals("231.5000 V", text(R.id.txtRmsVoltageVal));
        assertEquals("49.980 Hz", text(R.id.txtFrequencyVal));
        assertEquals("0.50", text(R.id.txtPowerFactorVal));
        assertEquals("2.5000 A", text(R.id.txtRmsCurrentVal));
        assertEquals("289.38 W", text(R.id.txtActivePowerVal));
        assertEquals("501.20 W", text(R.id.txtReactivePowerVal));
        assertEquals("578.75 W", text(R.id.txtApparentPowerVal));
    }

    @Test
    public void relayStateIsAskedOnConnect() {
        // Set before start, so the toggle can only show on through the relay query sent after
        // connecting.
        plug.relayOn = true;
        start();
        assertTrue(((CompoundButton) activity.findViewById(R.id.toggleRelay)).isChecked());
    }

    @Test
    public void relaySwitchesOnAndOff() {
        start();
        CompoundButton toggle = (CompoundButton) activity.findViewById(R.id.toggleRelay);
        // The plug sets relayOn from the command and echoes the new state, which the toast
        // reports.
        click(R.id.toggleRelay);
        assertTrue(plug.relayOn);
        assertEquals("Relay ON Successful", toast());
        click(R.id.toggleRelay);
        assertFalse(plug.relayOn);
        assertFalse(toggle.isChecked());
        assertEquals("Relay OFF Successful", toast());
    }

    @Test
    public void calibratesAtPf1AndPfHalf() {
        start();
        Dialog dialog = calibrateDialog();
        // The plug answers with calibrationAnswer, which is ERR_CAL_OK unless a test sets it.
        dialog.findViewById(R.id.btnPfCal1).performClick();
        StartApp.run(Duration.ofMillis(100));
        assertEquals("Calibration Successful", toast());

        // Reset so the second assertion cannot pass on the first toast.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnPfCal05).performClick();
        StartApp.run(Duration.ofMillis(100));
        assertEquals("Calibration Successful", toast());
    }

    @Test
    public void energyReadingsShow() {
        start();
        // Counters are in thousandths of a Wh: 1234567 shows as 1234.567 Wh. The 38-byte energy
        // frame arrives as 20 and 18 bytes.
        plug.energyCounters[0] = 1234567;
        plug.energyCounters[1] = 2345678;
        plug.energyCounters[2] = 3456;
        plug.energyCounters[3] = 4567;
        choose(Constants.ENERGY);
        StartApp.run(Duration.ofSeconds(2));
        assertEquals("1234.567 Wh", text(R.id.txtExportActiveEnergyVal));
        assertEquals("2345.678 Wh", text(R.id.txtImportActiveEnergyVal));
        assertEquals("3.456 Wh", text(R.id.txtExportReactiveEnergyVal));
        assertEquals("4.567 Wh", text(R.id.txtImportReactiveEnergyVal));
    }

    @Test
    public void resetEnergyZeroesTheCounters() {
        start();
        plug.energyCounters[1] = 2345678;
        choose(Constants.ENERGY);
        StartApp.run(Duration.ofSeconds(2));
        click(R.id.btn_ResetEnergy);
        assertEquals("Reset Energy Counter Successful", toast());
        assertEquals("0.000 Wh", text(R.id.txtImportActiveEnergyVal));
        // The plug zeroes all four counters on the reset command and answers '4'.
        assertEquals(0, plug.energyCounters[1]);
    }

    @Test
    public void movesBetweenTheSections() {
        start();
        choose(Constants.ENERGY);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EnergyFragment);
        assertEquals("Energy State", activity.getActionBar().getTitle());
        // No service binding may remain once Meter State is left.
        assertTrue("the left screen unbinds the service",
                shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        choose(Constants.METER_STATE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MeterStateFragment);
        assertEquals(Constants.METER_STATE, activity.getActionBar().getTitle());
        // Exactly one receiver matches, so the earlier Meter State's receiver was unregistered and
        // events are not handled twice.
        Intent connected = new Intent(BluetoothLeService.ACTION_GATT_CONNECTED);
        assertEquals("one screen takes GATT events", 1,
                shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(connected).size());
        // A reading changed after returning must still reach the new screen.
        plug.voltage = 120.0;
        StartApp.run(Duration.ofSeconds(3));
        assertEquals("120.0000 V", text(R.id.txtRmsVoltageVal));
    }

    // The rules and error paths the jobs rest on

    @Test
    public void unansweredCommandsTimeOut() {
        start();
        // From here the plug accepts writes but answers none, so each command's timeout path runs.
        plug.silent = true;
        CompoundButton toggle = (CompoundButton) activity.findViewById(R.id.toggleRelay);
        click(R.id.toggleRelay);
        StartApp.run(Duration.ofSeconds(4));
        // Without an answer the toggle goes back to its state before the click.
        assertFalse("relay toggle put back", toggle.isChecked());
        assertEquals("Relay timeout", toast());

        choose(Constants.ENERGY);
        click(R.id.btn_ResetEnergy);
        StartApp.run(Duration.ofSeconds(4));
        assertEquals("Reset Energy Counter Timeout", toast());
    }

    @Test
    public void unknownRelayStateIsReported() {
        // Silent before start, so the relay query sent on connect never gets an answer.
        plug.silent = true;
        start();
        StartApp.run(Duration.ofSeconds(5));
        assertEquals("Unknown relay state.", toast());
    }

    @Test
    public void calibrationErrorCodeShowsItsTextAndAnUnknownCodeWaits() {
        start();
        Dialog dialog = calibrateDialog();
        TextView pfHalf = (TextView) dialog.findViewById(R.id.btnPfCal05);
        // A known error code shows its ParseError text as the button's error.
        plug.calibrationAnswer = (byte) Constants.ERR_CAL_PHASE;
        pfHalf.performClick();
        StartApp.run(Duration.ofMillis(100));
        assertEquals(MainActivity.ParseError((byte) Constants.ERR_CAL_PHASE), pfHalf.getError().toString());

        // Taken as a code the app does not know. The error stays unset, and only the 5000 ms
        // timeout posted by sendCalibration ends the wait.
        plug.calibrationAnswer = 0x25;
        pfHalf.setError(null);
        pfHalf.performClick();
        StartApp.run(Duration.ofMillis(100));
        assertNull(pfHalf.getError());
        StartApp.run(Duration.ofSeconds(5));
        assertEquals("Calibration timeout", toast());
    }

    @Test
    public void frameWithWrongLeadByteIsDroppedAndTheNextGoodFrameShows() {
        start();
        plug.voltage = 110.0;
        // The lead byte is 0x00 instead of '1', while index 2 holds 0x1B as a meter frame does.
        // The screen must drop it and still show the next polled frame.
        Intent garbage = new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[]{0x00, 0x01, 0x1B, 0x02, 0x03});
        RuntimeEnvironment.getApplication().sendBroadcast(garbage);
        StartApp.run(Duration.ofSeconds(1));
        assertEquals("110.0000 V", text(R.id.txtRmsVoltageVal));
    }

    @Test
    public void memcpyReadsUnsignedLittleEndianPast2To31() {
        // Read little-endian, the first four bytes give 0x80000000, which is negative as a signed
        // int. Eight bytes add 1 at byte 4, giving 0x1_8000_0000, so bytes must be read unsigned.
        ArrayList<Byte> bytes = new ArrayList<>(Arrays.asList(
                (byte) 0, (byte) 0, (byte) 0, (byte) 0x80, (byte) 1, (byte) 0, (byte) 0, (byte) 0));
        assertEquals(0x80000000L, MeterStateFragment.memcpy(bytes, 0, 4));
        assertEquals(0x1_8000_0000L, MeterStateFragment.memcpy(bytes, 0, 8));
    }
}
