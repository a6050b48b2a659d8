/*
 * Checks that, with no connection, each command control shows its own refusal toast instead of
 * sending: the relay toggle, PF 1 calibration and the energy reset. The steps run in order: accept
 * the licence, wait on Meter State, open the Calibrate dialog and close it, then move to Energy.
 */
package com.microchip.smartplug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app started for an address where no plug answers, in a process of its own (surefire forks
 * one for each test class), so no connection has ever been made.
 */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Test
    public void commandsWithoutAConnectionCannotBeSent() {
        MainActivity activity = StartApp.launch();
        // Right after launch the licence is the latest alert dialog. Its positive button accepts
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ofSeconds(3));
        // With no answer, the meter screen must show Disconnected after three seconds.
        assertEquals("Disconnected", ((TextView) activity.findViewById(R.id.txtConnectionState)).getText());

        activity.findViewById(R.id.toggleRelay).performClick();
        assertEquals("Cannot send command for 'Relay ON'", ShadowToast.getTextOfLatestToast());

        // Menu id 3 is MainActivity's Calibrate item.
        shadowOf(activity).clickMenuItem(3);
        StartApp.run(Duration.ofMillis(100));
        Dialog calibrate = ShadowDialog.getLatestDialog();
        calibrate.findViewById(R.id.btnPfCal1).performClick();
        assertEquals("Cannot send command for 'Calibration'", ShadowToast.getTextOfLatestToast());
        calibrate.dismiss();

        // Menu id 2 replaces Meter State with the Energy section.
        shadowOf(activity).clickMenuItem(2);
        StartApp.run(Duration.ofMillis(100));
        activity.findViewById(R.id.btn_ResetEnergy).performClick();
        assertEquals("Cannot send command for 'Reset Energy Counter", ShadowToast.getTextOfLatestToast());
    }
}
