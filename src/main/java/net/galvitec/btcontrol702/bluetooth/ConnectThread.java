/*
 * Opens an RFCOMM socket to one device on its own thread and, once connected, starts a
 * ReceiveThread that shares that socket. The constructor only creates the socket. run() performs
 * the blocking connect and records success in isBluetoothConnected. closeConnection() closes the
 * shared socket and can be called from another thread, as BtConnection.disconnect() does.
 */
package net.galvitec.btcontrol702.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

public class ConnectThread extends Thread {
    private BluetoothSocket mSocket;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice device;
    private ReceiveThread rThread;
    private boolean isBluetoothConnected=false;
    private Context context;
    public final static String UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public int bt;

    /**
     * If the permission is missing or socket creation fails, mSocket stays null: run() then
     * connects nothing and closeConnection() has nothing to close.
     */
    public ConnectThread(Context context, BluetoothAdapter btAdapter, BluetoothDevice device) {
        this.context = context;
        this.btAdapter = btAdapter;
        this.device = device;

        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            mSocket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
        }catch (IOException e){
        }

    }

    @Override
    public void run(){
        try {
            // Returns without connecting when the constructor left no socket or the permission is
            // no longer granted.
            if (mSocket == null || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            // Blocks until the connection succeeds or throws, so the receive thread starts only on
            // a live socket.
            mSocket.connect();
            rThread=new ReceiveThread(mSocket);
            rThread.start();
            isBluetoothConnected=true;
        } catch (IOException e) {
            // After a failed connect, the socket is closed and getReceiveThread() keeps returning
            // null.
            closeConnection();
            isBluetoothConnected=false;
        }
    }
    public void closeConnection(){
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e){
        }
    }

    public ReceiveThread getReceiveThread() {
        return rThread;
    }
    public BluetoothSocket getSocket(){ return  mSocket;}

    public boolean isBluetoothConnected() {
        return  isBluetoothConnected;
    }
    /**
     * Unlike isBluetoothConnected(), this reads the socket's current state, so it turns false once
     * the socket is closed.
     */
    public boolean isSocketConnected() {
        if (mSocket != null) {
            return mSocket.isConnected();
        } else {
            return false;
        }
    }
}
