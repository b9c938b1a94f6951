/*
 * Checks the main screen's start and end: what is enabled and visible at start, the request to
 * turn Bluetooth on with both answers, and that Close and back finish the activity. open(true)
 * starts with Bluetooth on; open(false) starts with it off and returns the prompt shown.
 */
package net.galvitec.btcontrol702;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class MainActivityTest extends PhoneCase {
    @Test
    public void opensReadyWithTheControlsHeldBackAndTheWakeLockHeld() {
        phone.open(true);
        assertTrue(log().contains("BtControl702 V2.10\nReady\n"));
        assertTrue(view(R.id.btButton).isEnabled());
        assertTrue(view(R.id.btListButton).isEnabled());
        // The mode radios, the dimmer controls and every setting field start disabled, while the
        // two connect buttons start enabled.
        int[] heldBack = {R.id.radio_dim, R.id.radio_reg, R.id.dimLevel, R.id.button_decrease, R.id.button_increase,
                R.id.editTextS1, R.id.editTextS2, R.id.editTextS3, R.id.editTextS4, R.id.editTextL1, R.id.editTextL2,
                R.id.editTextL3, R.id.editTextL4, R.id.editTextL5, R.id.editTextL6, R.id.editTextL8,
                R.id.editTextP1, R.id.editTextP2, R.id.editTextP3};
        for (int id : heldBack) {
            assertFalse(view(id).isEnabled());
        }
        assertEquals(View.INVISIBLE, view(R.id.spinner).getVisibility());
        // A wake lock is held from start; the Close test checks that it is released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void refusingToTurnBluetoothOnClosesTheApp() throws InterruptedException {
        assertEquals("The app asks to turn Bluetooth on.\n", phone.open(false));
        // Answering no finishes the activity, so it never stays open without Bluetooth.
        play("answer no");
        assertTrue(phone.main().isFinishing());
    }

    @Test
    public void turningBluetoothOnKeepsTheAppOpen() throws InterruptedException {
        phone.open(false);
        play("answer yes");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(phone.main().isFinishing());
    }

    @Test
    public void closeDropsTheLinkReleasesTheWakeLockAndFinishes() throws InterruptedException {
        connect(0);
        // The link is checked before Close, so its drop afterwards is shown to come from Close.
        assertTrue(phone.inverter.linked());
        play("tap Close");
        assertEquals("finished\n", phone.screen());
        assertFalse(phone.inverter.linked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void backFinishes() throws InterruptedException {
        phone.open(true);
        play("back");
        assertEquals("finished\n", phone.screen());
    }
}
