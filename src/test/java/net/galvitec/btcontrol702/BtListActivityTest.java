/*
 * Drives the device list through both of its exits. Picking a row must store that row's address
 * under BtConsts.MAC_KEY and return to MainActivity. Going back must return without writing the
 * key.
 */
package net.galvitec.btcontrol702;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import net.galvitec.btcontrol702.adapter.BtConsts;
import phone.Phone;

public class BtListActivityTest extends PhoneCase {
    private SharedPreferences pref() {
        return phone.main().getSharedPreferences(BtConsts.MY_PREF, Context.MODE_PRIVATE);
    }

    @Test
    public void theTappedRowIsTheAddressThatTheConnectionReads() throws InterruptedException {
        phone.open(true);
        play("tap btListButton");
        assertTrue(phone.current() instanceof BtListActivity);
        // The screen text gives the rows in order, so row 1 picked next is the second name.
        assertEquals("listView: Inverter 702, Silent device\n", phone.screen());
        play("pick listView 1");
        assertTrue(phone.current() instanceof MainActivity);
        assertEquals(Phone.SILENT_ADDRESS, pref().getString(BtConsts.MAC_KEY, ""));
    }

    @Test
    public void backStoresNothing() throws InterruptedException {
        phone.open(true);
        play("tap btListButton", "back");
        assertTrue(phone.current() instanceof MainActivity);
        // contains is used rather than getString, so even a stored empty string would fail the
        // check.
        assertFalse(pref().contains(BtConsts.MAC_KEY));
    }
}
