package net.galvitec.btcontrol702;

import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Phone;
import phone.ShadowPairedDevice;

/** The app on the stand-in phone, played as its user does; helpers shared by the tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPairedDevice.class)
public abstract class PhoneCase {
    protected final Phone phone = new Phone();

    protected void play(String... actions) throws InterruptedException {
        for (String action : actions) {
            phone.act(action);
        }
    }

    /** Opens the app, chooses row 0 (the inverter) or 1 (the silent device) and connects. */
    protected void connect(int row) throws InterruptedException {
        phone.open(true);
        play("tap btListButton", "pick listView " + row, "tap btButton", "wait 2500");
    }

    /** Ticks every limit check, one tap each, and lets the settings block come back. */
    protected void tapAllChecks() throws InterruptedException {
        play("tap checkBox1", "tap checkBox2", "tap checkBox3", "tap checkBox4", "tap checkBox5", "tap checkBox6",
                "tap checkBox8", "wait 500");
    }

    protected View view(int id) {
        return phone.main().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String log() {
        return text(R.id.textView);
    }

    protected static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
