package net.galvitec.btcontrol702.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the link for as long as the socket is open and hands each reply, one line ending in '\n'
 * ("\r\n" included), to the listener as its exact length and bytes. Pieces of a line are joined
 * and several lines in one read are handed on one by one. Writes go straight to the socket.
 */
public class ReceiveThread extends Thread {
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile DataListener dataListener;

    public interface DataListener {
        void onDataReceived(int len, byte[] data);
    }

    public ReceiveThread(BluetoothSocket socket) {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
        }
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Ends quietly when the socket closes: read returns -1 or throws.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[256];
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int size;
            while ((size = inputStream.read(buffer)) != -1) {
                for (int i = 0; i < size; i++) {
                    line.write(buffer[i]);
                    if (buffer[i] == '\n') {
                        DataListener listener = dataListener;
                        if (listener != null) {
                            listener.onDataReceived(line.size(), line.toByteArray());
                        }
                        line.reset();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Write errors are ignored, like the other socket calls here; a dead link shows as silence.
     */
    public void sendMessage(byte[] message) {
        try {
            outputStream.write(message);
            outputStream.flush();
        } catch (IOException e) {
        }
    }
}
