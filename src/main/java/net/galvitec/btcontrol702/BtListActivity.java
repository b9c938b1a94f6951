/*
 * Fills two lists in one loop over the bonded devices: devices holds the BluetoothDevice objects
 * and names holds their names for the list view, so row i on screen is devices.get(i). A tap turns
 * its position back into that device and saves the device's address in the private preferences
 * file BtConsts.MY_PREF before the activity finishes.
 */
package net.galvitec.btcontrol702;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.galvitec.btcontrol702.adapter.BtConsts;

/**
 * Lists the paired devices by name. A tapped row stores that device's MAC address, which
 * BtConnection.connect reads, and returns to the main screen; back returns without storing.
 */
public class BtListActivity extends AppCompatActivity {
    /**
     * Kept parallel to the adapter's names list: both are appended in the same order, which is
     * what lets the click handler turn a row position into an address.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_list);

        List<String> names = new ArrayList<>();
        // Only bonded (paired) devices appear, since no discovery scan runs here; the order of the
        // returned set fixes the row order.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device);
            names.add(device.getName());
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.bt_list_item, R.id.tvBtName, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences pref = getSharedPreferences(BtConsts.MY_PREF, MODE_PRIVATE);
                // apply writes to disk in the background, so finish does not wait for it, but the
                // new value is already visible to any later read of these preferences in the same
                // process.
                pref.edit().putString(BtConsts.MAC_KEY, devices.get(position).getAddress()).apply();
                finish();
            }
        });
    }
}
