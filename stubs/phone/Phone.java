/*
 * Runs the app under Robolectric from a script of actions. run reads the file, open grants
 * permissions, pairs the two devices and launches MainActivity, and act plays each line. After
 * each action the main looper is idled and follow tracks the activities that were started or are
 * finishing. current() is the list activity while it is open, else the main one, so taps reach
 * whichever is in front, and screen prints one line for each view that has an app id.
 */
package phone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.galvitec.btcontrol702.BtListActivity;
import net.galvitec.btcontrol702.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the phone: Robolectric runs the app here the way its user does, from a text file of
 * actions, one a line (see README):
 * <pre>mvn -q test -Dtest=Phone -Dactions=FILE</pre>
 * Bluetooth is on, BLUETOOTH and BLUETOOTH_CONNECT are granted, and two devices are paired: row 0
 * the stand-in {@link Inverter}, row 1 a device that answers nothing. It prints the screen at each
 * {@code show} and at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPairedDevice.class)
public class Phone {
    public static final String INVERTER_ADDRESS = "00:0B:7E:70:20:01";
    public static final String SILENT_ADDRESS = "00:0B:7E:70:20:02";
    private static final int STEP = 10;

    public final Inverter inverter = new Inverter();
    private ActivityController<MainActivity> main;
    private ActivityController<BtListActivity> list;
    private ShadowActivity.IntentForResult enableRequest;
    private boolean finished;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("actions");
        List<String> lines = file == null || file.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        // Only a first line of exactly "bluetooth off" switches the adapter off, and that line is
        // then skipped as an action.
        boolean bluetoothOn = lines.isEmpty() || !lines.get(0).trim().equals("bluetooth off");
        System.out.print(open(bluetoothOn));
        for (String line : lines.subList(bluetoothOn ? 0 : 1, lines.size())) {
            if (!line.trim().isEmpty() && !finished) {
                System.out.println("> " + line.trim());
                System.out.print(act(line));
            }
        }
        System.out.print(screen());
        inverter.off();
    }

    /** Sets the phone up and launches the app; says what the app asks at once, if anything. */
    public String open(boolean bluetoothOn) {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        ShadowPairedDevice.FAR_ENDS.clear();
        ShadowPairedDevice.FAR_ENDS.put(INVERTER_ADDRESS, inverter);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(paired(INVERTER_ADDRESS, "Inverter 702"));
        paired.add(paired(SILENT_ADDRESS, "Silent device"));
        shadowOf(adapter).setBondedDevices(paired);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return follow();
    }

    private static BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    public Activity current() {
        return list != null ? list.get() : main.get();
    }

    public MainActivity main() {
        return main.get();
    }

    /** Plays one action and returns what the phone has to say about it. */
    public String act(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        String said;
        switch (words[0]) {
            case "answer":
                said = answer(words[1].equals("yes"));
                break;
            case "back":
                current().onBackPressed();
                said = "";
                break;
            case "wait":
                pass(Integer.parseInt(words[1]));
                said = "";
                break;
            case "readings":
                String[] values = line.trim().split("\\s+");
                int[] readings = new int[values.length - 1];
                for (int i = 0; i < readings.length; i++) {
                    readings[i] = Integer.parseInt(values[i + 1]);
                }
                inverter.setReadings(readings);
                said = "";
                break;
            case "off":
                inverter.off();
                said = "";
                break;
            case "show":
                said = screen();
                break;
            case "tap":
            case "type":
            case "seek":
            case "pick":
                said = touch(words[0], words[1], words.length > 2 ? words[2] : "");
                break;
            default:
                said = "unknown action: " + line.trim() + "\n";
        }
        shadowOf(getMainLooper()).idle();
        return said + follow();
    }

    private String touch(String action, String name, String argument) {
        View view = find(current(), name);
        if (view == null) {
            return "no view " + name + "\n";
        }
        if (!view.isEnabled() || !view.isShown()) {
            return name + " is " + (view.isEnabled() ? "hidden" : "disabled") + ": nothing happens\n";
        }
        switch (action) {
            case "tap":
                view.performClick();
                break;
            case "type":
                EditText editText = (EditText) view;
                editText.setText(argument);
                // The text is set in one go and the Done action is fired by hand, rather than
                // typed key by key as on a device.
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "seek":
                SeekBar seekBar = (SeekBar) view;
                SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
                // The change listener is called around setProgress by hand, as a drag would call
                // it; setProgress on its own reports only the progress change.
                listener.onStartTrackingTouch(seekBar);
                seekBar.setProgress(Integer.parseInt(argument));
                listener.onStopTrackingTouch(seekBar);
                break;
            default:
                int position = Integer.parseInt(argument);
                if (view instanceof ListView) {
                    ListView listView = (ListView) view;
                    listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
                } else {
                    ((AdapterView<?>) view).setSelection(position);
                }
        }
        return "";
    }

    /** The view whose id is the name, else the button whose word it is. */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view != null) {
            return view;
        }
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View candidate : found) {
            if (candidate instanceof Button && ((Button) candidate).getText().toString().equals(name)) {
                return candidate;
            }
        }
        return null;
    }

    private String answer(boolean yes) {
        if (enableRequest == null) {
            return "nothing to answer\n";
        }
        if (yes) {
            // A yes switches the adapter on directly, as the system dialog would, before the
            // result reaches MainActivity.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        shadowOf(main.get()).callOnActivityResult(enableRequest.requestCode,
                yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        enableRequest = null;
        return "";
    }

    /** Lets the time pass for the app and for the devices alike. */
    public void pass(int millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (passed < millis) {
            Thread.sleep(STEP);
            // The looper clock moves in steps that follow real time, so the inverter's threads,
            // which run on the wall clock, stay in step with the app's handlers. The cap keeps the
            // total at exactly millis.
            long now = Math.min(System.currentTimeMillis() - start, millis);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
    }

    /** Follows the activities that the app starts, returns to or finishes. */
    private String follow() {
        String said = "";
        Intent intent;
        while (!finished && (intent = shadowOf(main.get()).getNextStartedActivity()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                enableRequest = shadowOf(main.get()).getNextStartedActivityForResult();
                said += "The app asks to turn Bluetooth on.\n";
            } else if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(BtListActivity.class.getName())) {
                main.pause();
                list = Robolectric.buildActivity(BtListActivity.class, intent).setup();
            }
        }
        if (list != null && list.get().isFinishing()) {
            list.pause().stop().destroy();
            list = null;
            main.resume();
        }
        // Once the main activity finishes, follow stops reading intents and screen prints only
        // "finished".
        if (!finished && main.get().isFinishing()) {
            finished = true;
            main.pause().stop().destroy();
        }
        return said;
    }

    /** One line a view with an id: "id: value", then its marks; "finished" once the app has finished. */
    public String screen() {
        if (finished) {
            return "finished\n";
        }
        StringBuilder screen = new StringBuilder();
        describe(current().findViewById(android.R.id.content), screen);
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        String name = idName(view);
        if (name != null) {
            screen.append(name).append(": ").append(value(view));
            if (!view.isEnabled()) {
                screen.append(" [disabled]");
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                screen.append(" [checked]");
            }
            if (!view.isShown()) {
                screen.append(" [hidden]");
            }
            if (view instanceof TextView && ((TextView) view).getCurrentTextColor() == Color.RED) {
                screen.append(" [red]");
            }
            screen.append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), screen);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID
                || !RuntimeEnvironment.getApplication().getPackageName().equals(view.getResources().getResourcePackageName(view.getId()))) {
            return null;
        }
        return view.getResources().getResourceEntryName(view.getId());
    }

    private static String value(View view) {
        if (view instanceof SeekBar) {
            return Integer.toString(((SeekBar) view).getProgress());
        }
        if (view instanceof ListView) {
            AdapterView<?> listView = (AdapterView<?>) view;
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < listView.getCount(); i++) {
                rows.add(String.valueOf(listView.getItemAtPosition(i)));
            }
            return String.join(", ", rows);
        }
        if (view instanceof AdapterView) {
            Object selected = ((AdapterView<?>) view).getSelectedItem();
            return selected == null ? "" : selected.toString();
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim().replace("\n", " | ");
        }
        return "";
    }
}
