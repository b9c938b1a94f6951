/*
 * Feeds bytes into a Robolectric BluetoothSocket and checks how ReceiveThread splits them. The
 * first write stops mid-line, and the 100 ms sleep gives the thread time to read it alone, so the
 * first line must be joined across two reads. The second write holds the rest of that line, two
 * whole lines and an unterminated tail.
 */
package net.galvitec.btcontrol702.bluetooth;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ReceiveThreadTest {
    @Test
    public void eachLineReachesTheListenerWholeAndTheThreadEndsWithTheLink() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // CopyOnWriteArrayList, because the listener adds from the reader thread while the test
        // thread reads the list.
        final List<String> lines = new CopyOnWriteArrayList<>();
        ReceiveThread thread = new ReceiveThread(socket);
        thread.setDataListener(new ReceiveThread.DataListener() {
            @Override
            public void onDataReceived(int len, byte[] data) {
                lines.add(len + ":" + new String(data, US_ASCII));
            }
        });
        thread.start();
        OutputStream far = shadowOf(socket).getInputStreamFeeder();
        far.write("*120,2".getBytes(US_ASCII));
        far.flush();
        Thread.sleep(100);
        far.write("35\r\nATinfo\"\r\nab\r\ntail".getBytes(US_ASCII));
        // Closing the feeder ends the socket's input, so read returns -1 and run returns; the tail
        // has no '\n' and is never handed on.
        far.close();
        thread.join(2000);

        assertFalse(thread.isAlive());
        // Each length counts the \r\n: *120,235\r\n is 10 bytes.
        assertEquals(Arrays.asList("10:*120,235\r\n", "9:ATinfo\"\r\n", "4:ab\r\n"), lines);
    }
}
