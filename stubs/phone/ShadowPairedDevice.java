package phone;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Part of the phone stand-in: a paired device whose RFCOMM socket is new at each call and leads to
 * the device that stands at its address, if any (Robolectric's own hands one socket to all).
 */
@Implements(BluetoothDevice.class)
public class ShadowPairedDevice extends ShadowBluetoothDevice {
    static final Map<String, Inverter> FAR_ENDS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Inverter inverter = FAR_ENDS.get(device.getAddress());
        if (inverter != null) {
            inverter.attach(socket);
        }
        return socket;
    }
}
