/*
 * Plays the connect path through the shared play helper and checks the status log, the connect
 * buttons held back during an attempt, the live readings and their red limit colouring, and two
 * kinds of timeout. Row 0 of the list answers like the inverter and row 1 stays silent. The
 * denied-permission case ends like a connection with no device chosen.
 */
package net.galvitec.btcontrol702;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import phone.Inverter;

public class LinkTest extends PhoneCase {
    /**
     * The eight readouts in order, L1 to L8, matched by index to the values of each readings
     * action below.
     */
    private static final int[] READOUTS = {R.id.textViewL12, R.id.textViewL22, R.id.textViewL32, R.id.textViewL42,
            R.id.textViewL52, R.id.textViewL62, R.id.textViewL72, R.id.textViewL82};

    private boolean red(int id) {
        // Only red is checked: any other colour counts as not flagged.
        return ((TextView) view(id)).getCurrentTextColor() == Color.RED;
    }

    @Test
    public void connectingBeforeAnyDeviceIsChosenFailsAfterTenSeconds() throws InterruptedException {
        phone.open(true);
        // With no address stored, both connect buttons go disabled at once and return only when
        // the attempt gives up after ten seconds, hence the 10500 ms wait.
        play("tap btButton");
        assertTrue(log().endsWith("Connection to BT device...\n"));
        assertFalse(view(R.id.btButton).isEnabled());
        assertFalse(view(R.id.btListButton).isEnabled());
        play("wait 10500");
        assertTrue(log().endsWith("BTdevice not connected!\n"));
        assertTrue(view(R.id.btButton).isEnabled());
        assertTrue(view(R.id.btListButton).isEnabled());
    }

    @Test
    public void connectingShowsTheInvertersInfoAndSettings() throws InterruptedException {
        connect(0);
        // After the connect message the log shows the firmware and serial from the info reply,
        // then the mode the inverter reports.
        assertTrue(log().contains("BT device connected!\nFW:" + Inverter.FIRMWARE + "\nSN:" + Inverter.SERIAL
                + "\nCurrent Mode: Regulator\n"));
        assertTrue(((CompoundButton) view(R.id.radio_reg)).isChecked());
        assertTrue(view(R.id.radio_dim).isEnabled());
        assertTrue(view(R.id.radio_reg).isEnabled());
        // The fields mirror the inverter's numbered fields: 0 is S1, 9 is L6, 14 is P3, 15 is L8,
        // 10 sets the seek bar and 16 the spinner position.
        assertEquals(String.valueOf(phone.inverter.field(0)), text(R.id.editTextS1));
        assertEquals(String.valueOf(phone.inverter.field(9)), text(R.id.editTextL6));
        assertEquals(String.valueOf(phone.inverter.field(14)), text(R.id.editTextP3));
        assertEquals(String.valueOf(phone.inverter.field(15)), text(R.id.editTextL8));
        assertEquals(phone.inverter.field(10), ((SeekBar) view(R.id.dimLevel)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.spinner).getVisibility());
        assertEquals(phone.inverter.field(16), ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void readingsShowLiveAndPastCheckedLimitsInRedInRegulatorModeOnly() throws InterruptedException {
        connect(0);
        // The limits are typed while every check is still clear, so no readout turns red yet,
        // however the readings compare with them.
        play("type editTextL1 150", "type editTextL2 24.0", "type editTextL3 100", "type editTextL4 20",
                "type editTextL5 10", "type editTextL6 10000", "readings 120 235 80 30 20 15000 50 60", "wait 2500");
        String[] shown = {"120", "23.5", "80", "30", "20", "15000", "50", "60"};
        for (int i = 0; i < READOUTS.length; i++) {
            assertEquals(shown[i], text(READOUTS[i]));
            assertFalse(red(READOUTS[i]));
        }
        // The confirmation appears once, though readings keep arriving through the 2.5 s wait.
        assertEquals(1, count(log(), "Inverter connection OK."));

        tapAllChecks();
        play("type editTextL8 70", "wait 1500");
        for (int i = 0; i < READOUTS.length; i++) {
            // tapAllChecks has no box for L7, so every readout but L7 turns red.
            assertEquals(READOUTS[i] != R.id.textViewL72, red(READOUTS[i]));
        }

        // In dimmer mode no readout is red, even with every check still ticked.
        play("tap radio_dim", "wait 1500");
        for (int id : READOUTS) {
            assertFalse(red(id));
        }
    }

    @Test
    public void aSilentDeviceIsRetriedTenTimesAndTimesOutWhileTheLinkStaysOpen() throws InterruptedException {
        // The link to the silent device opens, but with no replies the app retries ten times
        // within the 11 s and then logs the failure.
        connect(1);
        play("wait 11000");
        String log = log();
        assertTrue(log.contains("BT device connected!\n"));
        for (int round = 1; round <= 10; round++) {
            assertTrue(log.contains(" Reconnection " + round + "\n"));
        }
        // The failure line comes after the tenth retry, and the no-data warning appears just once
        // across all ten.
        assertTrue(log.indexOf(" Connection failed.\n") > log.indexOf(" Reconnection 10\n"));
        assertEquals(1, count(log, "No data received! Check data cable or change inverter type.\n"));
        for (int id : READOUTS) {
            // Every readout is back at 0 after the timeout.
            assertEquals("0", text(id));
        }
        // The probe still gets through, so the connect buttons stay held back.
        assertFalse(view(R.id.btButton).isEnabled());
    }

    @Test
    public void anInverterSwitchedOffTimesOutAndTheLinkFails() throws InterruptedException {
        connect(0);
        // off stops the replies after readings have been flowing. Unlike the silent device, both
        // connect buttons are enabled again once the failure is logged.
        play("readings 120 235 80 30 20 15000 50 60", "wait 1500", "off", "wait 11500");
        assertTrue(log().endsWith("No data received! Check data cable or change inverter type.\nConnection failed.\n"));
        for (int id : READOUTS) {
            assertEquals("0", text(id));
        }
        assertTrue(view(R.id.btButton).isEnabled());
        assertTrue(view(R.id.btListButton).isEnabled());
        // The poll has ended: no further timeout or probe.
        play("wait 10500");
        // Counting again after a further 10.5 s shows the warning and the failure each logged
        // once.
        assertEquals(1, count(log(), "No data received!"));
        assertEquals(1, count(log(), "Connection failed."));
    }

    @Test
    public void withoutTheBluetoothPermissionNothingConnectsAndCloseStillFinishes() throws InterruptedException {
        phone.open(true);
        // The permission is denied after the app is open. The attempt then fails like one with no
        // device chosen, and Close must still finish the activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        play("tap btListButton", "pick listView 0", "tap btButton", "wait 10500");
        assertTrue(log().endsWith("BTdevice not connected!\n"));
        play("tap Close");
        assertEquals("finished\n", phone.screen());
    }
}
