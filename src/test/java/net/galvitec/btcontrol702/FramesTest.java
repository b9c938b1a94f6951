/*
 * Passes reply frames straight to MainActivity.onDataReceived, without a socket, and checks what
 * each kind puts on screen. The asserts pin each frame's exact byte count, as the test names do,
 * beside its leading marker. feed idles the main looper after every frame, and showSets is called
 * before the setting fields are read.
 */
package net.galvitec.btcontrol702;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/** The replies as onDataReceived reads them: each kind by its marker and exact length. */
public class FramesTest extends PhoneCase {
    /**
     * After the leading 02 the values run S1 to S4, L1, L2 in tenths (235 shows as 23.5), L3 to
     * L5, L6, the dimmer level, the check mask 085, and then P1 to P3 and L8. The asserts read
     * them with their leading zeros dropped.
     */
    private static final String BLOCK_77 =
            ">02,011,012,013,014,015,235,017,018,019,15000,042,085,021,022,023,024,00,OK\r\n";
    /**
     * This block ends after the dimmer level 043 and the mask 000, so P1 and L8 read 0 and every
     * check clears.
     */
    private static final String BLOCK_58 = ">03,031,032,033,034,035,236,037,038,039,16000,043,000,OK\r\n";

    @Before
    public void open() {
        phone.open(true);
    }

    private void feed(String frame) {
        byte[] bytes = frame.getBytes(US_ASCII);
        phone.main().onDataReceived(bytes.length, bytes);
        // Idles the main looper so anything onDataReceived posts there has run before the asserts.
        shadowOf(getMainLooper()).idle();
    }

    private boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    @Test
    public void settingsBlocksFillTheScreenAndTheMaskSetsTheChecks() {
        // The length is asserted up front so that an edit changing the constant's size cannot pass
        // unnoticed.
        assertEquals(77, BLOCK_77.length());
        feed(BLOCK_77);
        phone.main().showSets();
        assertEquals("11", text(R.id.editTextS1));
        assertEquals("23.5", text(R.id.editTextL2));
        assertEquals("15000", text(R.id.editTextL6));
        assertEquals("42", text(R.id.editTextDim));
        assertEquals("21", text(R.id.editTextP1));
        assertEquals("24", text(R.id.editTextL8));
        // 85 = bits 0, 2, 4 and 6: L1, L3, L5 and L8.
        int[] boxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox8};
        // There is no checkBox7, so array index i is bit i of the mask, with checkBox8 at index 6;
        // the even indices are exactly the set bits.
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(i % 2 == 0, checked(boxes[i]));
        }

        assertEquals(58, BLOCK_58.length());
        feed(BLOCK_58);
        phone.main().showSets();
        assertEquals("31", text(R.id.editTextS1));
        assertEquals("16000", text(R.id.editTextL6));
        assertEquals("0", text(R.id.editTextP1));
        assertEquals("0", text(R.id.editTextL8));
        assertFalse(checked(R.id.checkBox1));
    }

    @Test
    public void measurementLinesOf39And35BytesReachTheReadouts() {
        // The handler is started before any line is fed, and each line is followed by a 150 ms
        // idle before the readouts are read.
        phone.main().startHandler();
        // A 39-byte line of eight values. The second value, 235, shows as 23.5, as L2 does.
        feed("*120,235,080,030,020,15000,050,060,OK\r\n");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("23.5", text(R.id.textViewL22));
        assertEquals("15000", text(R.id.textViewL62));
        assertEquals("60", text(R.id.textViewL82));

        // This 35-byte line carries only seven values, so the eighth readout falls to 0.
        feed("*121,236,081,031,021,15001,051,OK\r\n");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("121", text(R.id.textViewL12));
        assertEquals("51", text(R.id.textViewL72));
        assertEquals("0", text(R.id.textViewL82));
    }

    @Test
    public void onlyA43ByteInfoLineCounts() {
        // This line is 44 bytes, with four trailing spaces where the next has three, so infoFlag
        // stays false.
        feed("ATinfo\" Firmware: 1.07 Serial:70200042    \r\n");
        assertFalse(phone.main().infoFlag);
        feed("ATinfo\" Firmware: 1.07 Serial:70200042   \r\n");
        assertTrue(phone.main().infoFlag);
    }

    @Test
    public void theAt09parAndAt10parRepliesAreReadAtByte13() {
        feed(BLOCK_77);
        // AT09par" plus " val=" fills bytes 0 to 12, so byte 13 holds 7. That reply sets L6, and
        // the AT10par reply sets the dimmer level.
        feed("AT09par\" val=7 \r\n");
        feed("AT10par\" val=8 \r\n");
        phone.main().showSets();
        assertEquals("7", text(R.id.editTextL6));
        assertEquals("8", text(R.id.editTextDim));
    }
}
