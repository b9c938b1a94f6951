package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the inverter/regulator at the far end of the Bluetooth serial link; not the real
 * device's firmware. It reads the '\r'-ended AT commands that the app writes and answers with lines
 * ending in "\r\n", at the lengths and positions that MainActivity.onDataReceived reads: the info
 * line, the 77-byte settings block and, every second, the 39-byte measurement line.
 */
public class Inverter {
    public static final String FIRMWARE = "1.07";
    public static final String SERIAL = "70200042";
    private static final int MEASURE_INTERVAL = 1000;

    /** Fields 00 to 16 of the settings block: 10 is the dimmer level, 11 the check mask, 16 the protocol. */
    private final int[] fields = {50, 60, 70, 80, 100, 220, 50, 40, 30, 12000, 30, 0, 10, 20, 30, 40, 1};
    private final int[] readings = new int[8];
    private volatile int mode = 2;
    private volatile boolean on = true;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private OutputStream toApp;
    private InputStream fromApp;
    private BluetoothSocket link;

    /** Takes the far end of the socket that the app opened; one link at a time. */
    synchronized void attach(BluetoothSocket socket) {
        if (!on) {
            return;
        }
        link = socket;
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        replies.clear();
        final OutputStream out = toApp;
        final InputStream in = fromApp;
        daemon(new Runnable() {
            @Override
            public void run() {
                readCommands(in);
            }
        });
        // The one thread that writes to the app lives as long as the link.
        daemon(new Runnable() {
            @Override
            public void run() {
                writeReplies(out);
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized int field(int index) {
        return fields[index];
    }

    /** Whether the app's end of the last link is still connected. */
    public synchronized boolean linked() {
        return link != null && link.isConnected();
    }

    public int mode() {
        return mode;
    }

    public synchronized void setReadings(int... values) {
        System.arraycopy(values, 0, readings, 0, readings.length);
    }

    /** Switches it off: it closes its end of the link and answers nothing more. */
    public synchronized void off() {
        on = false;
        closeQuietly(toApp);
        closeQuietly(fromApp);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    private void readCommands(InputStream in) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try {
            int b;
            while (on && (b = in.read()) != -1) {
                if (b == '\r') {
                    handle(command.toString(StandardCharsets.US_ASCII.name()));
                    command.reset();
                } else if (b != 0) {
                    command.write(b);
                }
            }
        } catch (IOException e) {
        }
    }

    private void handle(String command) {
        if (command.equals("ATinfo")) {
            replies.add(infoLine());
        } else if (command.equals("ATgsets")) {
            replies.add(settingsBlock());
        } else if (command.equals("ATmode2") || command.equals("ATmode3")) {
            mode = command.charAt(6) - '0';
            replies.add(settingsBlock());
        } else if (command.matches("AT\\d\\dpar.*")) {
            int index = Integer.parseInt(command.substring(2, 4));
            if (index <= 16) {
                store(index, command.substring(7));
                replies.add(settingsBlock());
            }
        }
    }

    private synchronized void store(int index, String value) {
        try {
            fields[index] = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Not a number: the field keeps its value.
        }
    }

    private void writeReplies(OutputStream out) {
        long next = System.currentTimeMillis() + MEASURE_INTERVAL;
        try {
            while (on) {
                String reply = replies.poll(Math.max(1, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (reply == null && System.currentTimeMillis() >= next) {
                    reply = measurementLine();
                    next += MEASURE_INTERVAL;
                }
                if (reply != null && on) {
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
        }
    }

    /** 43 bytes: firmware at bytes 18 to 21, serial number at 30 to 37. */
    static String infoLine() {
        return "ATinfo\" Firmware: " + FIRMWARE + " Serial:" + SERIAL + "   \r\n";
    }

    /** 77 bytes: '>', the mode at 1, fields every 4 bytes from 4, field 09 five digits wide. */
    synchronized String settingsBlock() {
        StringBuilder block = new StringBuilder(String.format(">%02d,", mode));
        for (int i = 0; i <= 15; i++) {
            block.append(String.format(i == 9 ? "%05d," : "%03d,", fields[i]));
        }
        return block.append(String.format("%02d,OK\r\n", fields[16])).toString();
    }

    /** 39 bytes: '*', L1 to L5 every 4 bytes from 1, L6 five digits at 21, L7 at 27, L8 at 31. */
    synchronized String measurementLine() {
        return String.format("*%03d,%03d,%03d,%03d,%03d,%05d,%03d,%03d,OK\r\n",
                readings[0], readings[1], readings[2], readings[3], readings[4], readings[5], readings[6], readings[7]);
    }
}
