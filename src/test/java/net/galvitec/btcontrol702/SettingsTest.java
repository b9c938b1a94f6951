/*
 * Works the settings controls after connecting to row 0 and reads the inverter's fields back to
 * see what was sent. Each action is followed by a wait before the asserts. The tests cover the
 * mode radios and what each enables, the dimmer level within 0 to 100, the check mask, which field
 * reaches which setting, L2's tenths, and the protocol spinner.
 */
package net.galvitec.btcontrol702;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

/** What the main screen sends once connected to the stand-in inverter, and what comes back. */
public class SettingsTest extends PhoneCase {
    /**
     * The fourteen setting fields in the order the settings block holds them. SETTINGS skips
     * inverter fields 10 and 11, which hold the dimmer level and the check mask.
     */
    private static final int[] FIELDS = {R.id.editTextS1, R.id.editTextS2, R.id.editTextS3, R.id.editTextS4,
            R.id.editTextL1, R.id.editTextL2, R.id.editTextL3, R.id.editTextL4, R.id.editTextL5, R.id.editTextL6,
            R.id.editTextP1, R.id.editTextP2, R.id.editTextP3, R.id.editTextL8};
    /** The inverter's field that each of FIELDS reaches. */
    private static final int[] SETTINGS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15};
    /**
     * Enabled only in dimmer mode, where FIELDS and the checks are disabled; regulator mode
     * reverses this.
     */
    private static final int[] DIMMER_CONTROLS = {R.id.dimLevel, R.id.editTextDim, R.id.button_decrease,
            R.id.button_increase};

    @Test
    public void modeSwitchesBetweenDimmerAndRegulator() throws InterruptedException {
        connect(0);
        play("tap radio_dim", "wait 800");
        assertTrue(log().contains("Mode Dimmer set \n"));
        // The inverter stores 3 for dimmer and 2 for regulator, as asserted after each tap.
        assertEquals(3, phone.inverter.mode());
        for (int id : DIMMER_CONTROLS) {
            assertTrue(view(id).isEnabled());
        }
        for (int id : FIELDS) {
            assertFalse(view(id).isEnabled());
        }
        assertFalse(view(R.id.checkBox1).isEnabled());

        play("tap radio_reg", "wait 800");
        assertTrue(log().contains("Mode Regulator set \n"));
        assertEquals(2, phone.inverter.mode());
        for (int id : DIMMER_CONTROLS) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(view(R.id.editTextS1).isEnabled());
        assertTrue(view(R.id.checkBox1).isEnabled());
    }

    @Test
    public void theDimmerLevelFollowsTheSeekBarAndTheButtonsWithinItsBounds() throws InterruptedException {
        connect(0);
        play("tap radio_dim", "wait 800", "seek dimLevel 42", "wait 500");
        // The level from the seek bar reaches field 10 and is shown in editTextDim.
        assertEquals(42, phone.inverter.field(10));
        assertEquals("42", text(R.id.editTextDim));
        play("tap button_increase", "wait 400");
        assertEquals(43, phone.inverter.field(10));
        play("tap button_decrease", "wait 400");
        assertEquals(42, phone.inverter.field(10));

        // At 100 the increase button leaves the level at 100, and at 0 decrease leaves it at 0,
        // both on the bar and in the inverter.
        play("seek dimLevel 100", "wait 400", "tap button_increase", "wait 400");
        assertEquals(100, ((SeekBar) view(R.id.dimLevel)).getProgress());
        assertEquals(100, phone.inverter.field(10));
        play("seek dimLevel 0", "wait 400", "tap button_decrease", "wait 400");
        assertEquals(0, ((SeekBar) view(R.id.dimLevel)).getProgress());
        assertEquals(0, phone.inverter.field(10));

        play("tap radio_reg", "wait 800");
        // In regulator mode the increase button is disabled, so the tap does nothing.
        assertEquals("button_increase is disabled: nothing happens\n", phone.act("tap button_increase"));
        assertFalse(view(R.id.dimLevel).isEnabled());
    }

    @Test
    public void nothingIsSentBeforeTheFirstSettingsBlock() throws InterruptedException {
        phone.open(true);
        play("tap checkBox1");
        // Before any settings block arrives, the tick, seekPlus called directly with a null view
        // and the spinner change must not finish the activity, and the box still keeps its tick.
        phone.main().seekPlus(null);
        ((Spinner) view(R.id.spinner)).setSelection(2);
        play("wait 100");
        assertTrue(((CheckBox) view(R.id.checkBox1)).isChecked());
        assertFalse(phone.main().isFinishing());
    }

    @Test
    public void eachFieldReachesItsOwnSettingAndAnEmptiedFieldKeepsIt() throws InterruptedException {
        connect(0);
        // The L fields are enabled only while their checks are ticked, so every check is ticked
        // before typing.
        tapAllChecks();
        // Field i gets 101 + i, so every setting gets its own number and any mix-up shows; L2 at
        // index 5 gets 10.6, which is 106 in tenths.
        for (int i = 0; i < FIELDS.length; i++) {
            // L2 is shown in units and sent in tenths: 10.6 is sent as 106.
            String value = FIELDS[i] == R.id.editTextL2 ? "10.6" : String.valueOf(101 + i);
            phone.act("type " + phone.main().getResources().getResourceEntryName(FIELDS[i]) + " " + value);
        }
        play("wait 800");
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(101 + i, phone.inverter.field(SETTINGS[i]));
        }

        // An emptied S1 changes nothing: the inverter keeps 101 and the field shows 101 again.
        play("type editTextS1", "wait 500");
        assertEquals(101, phone.inverter.field(0));
        assertEquals("101", text(R.id.editTextS1));
    }

    @Test
    public void l2IsSentAndShownInTenths() throws InterruptedException {
        connect(0);
        // editTextL2 stays disabled until checkBox2 is ticked, hence that tap first.
        play("tap checkBox2", "wait 500", "type editTextL2 23", "wait 500");
        assertEquals(230, phone.inverter.field(5));
        assertEquals("23.0", text(R.id.editTextL2));
        // A comma works as the decimal point: 23,5 is sent as 235 and shown as 23.5.
        play("type editTextL2 23,5", "wait 500");
        assertEquals(235, phone.inverter.field(5));
        assertEquals("23.5", text(R.id.editTextL2));
        play("type editTextL2 22.5", "wait 500");
        assertEquals(225, phone.inverter.field(5));
        assertEquals("22.5", text(R.id.editTextL2));
    }

    @Test
    public void limitChecksMakeTheMaskAndGateTheirFields() throws InterruptedException {
        connect(0);
        play("tap checkBox1", "wait 400", "tap checkBox3", "wait 400", "tap checkBox8", "wait 400");
        // Ticking L1, L3 and L8 sets bits 0, 2 and 6: 1 + 4 + 64 = 69.
        assertEquals(69, phone.inverter.field(11));
        for (int id : new int[] {R.id.editTextL1, R.id.editTextL3, R.id.editTextL8}) {
            assertTrue(view(id).isEnabled());
            // Enabled fields are fully opaque; disabled ones are drawn at alpha 0.3.
            assertEquals(1f, view(id).getAlpha(), 0f);
        }
        for (int id : new int[] {R.id.editTextL2, R.id.editTextL4, R.id.editTextL5, R.id.editTextL6}) {
            assertFalse(view(id).isEnabled());
            assertEquals(0.3f, view(id).getAlpha(), 0.001f);
        }
    }

    @Test
    public void aPickedProtocolIsSentAndTheConnectionConfirmedAgain() throws InterruptedException {
        connect(0);
        play("wait 1500");
        assertEquals(1, count(log(), "Inverter connection OK."));
        // Picking protocol 2 stores it in field 16 and leads to a second confirmation, so the
        // message now appears twice.
        play("pick spinner 2", "wait 2500");
        assertEquals(2, phone.inverter.field(16));
        assertEquals(2, count(log(), "Inverter connection OK."));
    }
}
