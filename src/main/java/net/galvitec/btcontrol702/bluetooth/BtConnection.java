/*
 * Keeps one Bluetooth link to a device whose MAC address is read from private preferences under
 * MAC_KEY. connect() builds a ConnectThread and starts it, so the blocking socket connect runs off
 * the caller's thread. The other methods pass through to the current ConnectThread and return null
 * or false while none exists. disconnect() closes the socket and drops the thread, so a fresh
 * connect() call is needed to link again.
 */
package net.galvitec.btcontrol702.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import net.galvitec.btcontrol702.adapter.BtConsts;

public class BtConnection {

    private Context context;
    private SharedPreferences pref;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice device;
    private ConnectThread connectThread;
    private boolean isBluetoothConnected;
    private boolean isDisconnectRequested = false;


    public BtConnection(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(BtConsts.MY_PREF, Context.MODE_PRIVATE);
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void connect() {
        String macDevice=pref.getString(BtConsts.MAC_KEY,"");
        // Does nothing when Bluetooth is off or no address has been saved; the empty default
        // stands for a missing key.
        if (btAdapter.isEnabled() && !macDevice.isEmpty()) {
            device = btAdapter.getRemoteDevice(macDevice);
            if(device==null)
                return;
            connectThread = new ConnectThread(context, btAdapter, device);
            connectThread.start();
        }
    }
    public void disconnect(){
        if(connectThread!=null) {
            isDisconnectRequested=true;
            connectThread.closeConnection();
            connectThread=null;
        }
    }
    public ReceiveThread getReceiveThread() {
        if (connectThread != null) {
            return connectThread.getReceiveThread();
        } else {
            return null;
        }
    }
    public void sendBytes(byte[] bytes){
        // Relies on connect() having finished: the receive thread exists only after the socket has
        // connected.
        connectThread.getReceiveThread().sendMessage(bytes);
    }

    public BluetoothSocket getSocket() {
        if (connectThread != null) {
            return connectThread.getSocket();
        } else {
            return null;
        }
    }

    public boolean isBluetoothConnected() {
         if(  connectThread==null){
             return  false;
         }
         else {
             // Asks the socket for its live state on each call; the field only keeps the result of
             // the last call.
             isBluetoothConnected=connectThread.isSocketConnected();
        }
        return isBluetoothConnected;
    }
}
