/*
 * Runs a Bluetooth serial link to a device that takes text AT commands ending in a carriage
 * return, and shows the device's settings and live readings. btnBTconnect starts ConnectTask in
 * the background. Once connected, getStatWithRetry asks for info and settings. onDataReceived
 * parses fixed-length replies on the UI thread into string fields and raises flags such as
 * flagGsets, dataAvailable and infoFlag. updateRunnable polls those flags every 100 ms to draw
 * readings and to detect 10 s of silence. Edits to the seek bar, checkboxes, fields, spinner and
 * radio group send ATxxpar commands and redraw 300 ms later if a fresh settings block has come in.
 * The flags seekBarFlag, checkBoxFlag and spinnerFlag stop programmatic widget updates from
 * sending commands back.
 */
package net.galvitec.btcontrol702;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.galvitec.btcontrol702.adapter.BtConsts;
import net.galvitec.btcontrol702.bluetooth.BtConnection;
import net.galvitec.btcontrol702.bluetooth.ReceiveThread;
import net.galvitec.btcontrol702.sound.SoundGenerator;

public class MainActivity extends AppCompatActivity implements ReceiveThread.DataListener {
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult, where any
     * result other than RESULT_OK closes the activity.
     */
    private final int ENABLE_REQUEST = 7;
    private TextView resultTextView;
    private BluetoothAdapter btAdapter;
    private BtConnection btConnection;
    private SharedPreferences pref;
    private TextView editText;
    /**
     * Gate for handleSeekBarChange. It is false until getStatWithRetry has applied the first
     * settings block, and it is dropped again while that method sets the bar to the device's
     * value.
     */
    private boolean seekBarFlag = false;
    /**
     * Gate for checkWork. showSets clears it while it calls setChecked, because every setChecked
     * fires the checkbox listeners, which would otherwise send an AT11par echo of the value just
     * read.
     */
    private boolean checkBoxFlag = false;
    /**
     * Gate for the sends in handleEditTextAction. Nothing in this class assigns it after this
     * initializer.
     */
    private boolean editTextFlag = true;
    private RadioGroup radioGroup;
    private int atOK = 0;
    private int atOK1 = 0;
    private int pulse1 = 0;
    private int pulse2 = 0;
    private int pulse3 = 0;
    private int delay1 = 0;
    private int delay2 = 0;
    private int delay3 = 0;
    private int freq1 = 0;
    private int freq2 = 0;
    private int freq3 = 0;
    private int upvSet = 0;
    private int k1 = 0;
    private int k2 = 0;
    private int maxReg = 0;
    private int upvT = 0;
    private int UbatT = 0;
    private int socT = 0;
    private int iChargeT = 0;
    private int iDischargeT = 0;
    private int invLoadT = 0;
    private int pwmVal = 0;
    private int dimmerVal = 0;
    private int autotu = 0;
    private int chS1 = 0;
    private int chS2 = 0;
    private int chS3 = 0;
    private int chS4 = 0;
    private TextView lev1;
    int[] location = new int[2];
    private SeekBar mSeekBar;
    /**
     * Raised by a 43-byte ATinfo reply, then read and cleared by getStatWithRetry when it prints
     * the firmware and serial lines.
     */
    public boolean infoFlag = false;
    private String ver = "";
    private String sn = "";
    private String str0 = "";
    private String str1 = "";
    private String str2 = "";
    private String str3 = "";
    private String str4 = "";
    /**
     * str00 through str11 hold the digit strings cut from a settings block. showSets runs each
     * through Integer.parseInt, so every one must hold only digits, optionally with leading zeros,
     * when showSets is called.
     */
    private String str00 = "";
    private String str01 = "";
    private String str02 = "";
    private String str03 = "";
    private String str04 = "";
    private String str05 = "";
    private String str06 = "";
    private String str07 = "";
    private String str08 = "";
    private String str09 = "";
    private String str10 = "";
    private String str11 = "";
    /**
     * Mode field as reported by the device. A settings block gives two characters, compared
     * against "03" (dimmer) and "02" (regulator). A 16-byte ATmode reply gives a single character.
     */
    private String str0m = "";
    /**
     * str12p through str16p are filled only by the 77-byte settings block. A 58-byte block sets
     * them all to "00", so showSets parses them as 0 and the spinner falls back to index 0.
     */
    private String str12p = "";
    private String str13p = "";
    private String str14p = "";
    private String str15p = "";
    private String str16p = "";
    public final String TAG = "MyLogger";
    /**
     * str12 through str82 hold the eight reading fields of the latest measurement block, parsed by
     * updateRunnable. A 35-byte block forces str82 to "000".
     */
    private String str12 = "";
    private String str22 = "";
    private String str32 = "";
    private String str42 = "";
    private String str52 = "";
    private String str62 = "";
    private String str72 = "";
    private String str82 = "";
    private TextView resultTextView2;
    /**
     * Set in onDataReceived when a measurement block has been stored, and cleared by
     * updateRunnable after it draws the block. Both run on the main thread.
     */
    private volatile boolean dataAvailable = false;
    private volatile boolean flagMode = false;
    /**
     * Raised by every settings block. getStatWithRetry and setMode clear it before they send, so
     * only a block that arrives after their send counts as an answer. Each 300 ms refresh also
     * clears it before calling showSets.
     */
    private volatile boolean flagGsets = false;
    /**
     * Raised by the first settings block and never cleared here. The spinner listener needs it, so
     * the selection event that follows setting the adapter in onCreate cannot send AT16par before
     * any settings are known.
     */
    private volatile boolean flagGsets2 = false;
    /**
     * Cleared while showSets calls spinner.setSelection, so that programmatic selection does not
     * reach setProt.
     */
    private volatile boolean spinnerFlag = false;
    private int atOK2 = 0;
    /**
     * Mode requested through the radio group: 3 for dimmer, 2 for regulator. setMode sets it to
     * 1000 after a confirmed change, a value that neither mode branch matches.
     */
    private int mode = 0;
    /**
     * Counts measurement blocks drawn since the last reset. When it reaches exactly 2, "Inverter
     * connection OK." is printed once. The timeout and setProt reset it to 0, so the message can
     * appear again.
     */
    private int ansNum = 0;
    /**
     * True in regulator mode. updateRunnable colours a reading red only while this is set and that
     * reading's checkbox is ticked.
     */
    private boolean radioRegg = false;
    private TextView level1Text;
    private TextView level2Text;
    private TextView level3Text;
    private TextView level4Text;
    private TextView modeSwitchText;
    /**
     * Alarm thresholds parsed by showSets from the settings block, in the same raw units as the
     * readings. limitL2 is in tenths, matching numL2.
     */
    private int limitL1, limitL2, limitL3, limitL4, limitL5, limitL6, limitL8;
    /**
     * Acquired without a timeout in onCreate and released in onDestroy, so the screen stays on for
     * the activity's whole life.
     */
    private PowerManager.WakeLock wakeLock;
    SoundGenerator soundGenerator = new SoundGenerator();
    private final static int TIMEOUT_INTERVAL = 10000;  // No-data timeout, ms
    /**
     * handler runs setMode's sends and checks and the atInfo send. handler2 runs getStatWithRetry.
     * handler3 runs the 300 ms redraws after user edits. Each is bound to the looper of the thread
     * that builds the activity.
     */
    private final Handler handler = new Handler();
    private final Handler handler2 = new Handler();
    private final Handler handler3 = new Handler();
    private int x1, y1, x2, y2, x3, y3, x4, y4;
    private int width1, width2, width3, width4;
    private int height1, height2, height3, height4;

    /**
     * Drives the updateRunnable poll on the main looper.
     */
    private final Handler handler1 = new Handler(Looper.getMainLooper());
    /**
     * Time of the last drawn measurement block or of the last timeout report. updateRunnable
     * compares it against TIMEOUT_INTERVAL.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Must run before onCreate reads btAdapter. It also builds the BtConnection that every send
     * and the connect task go through.
     */
    private void initBt() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        pref = getSharedPreferences(BtConsts.MY_PREF, MODE_PRIVATE);
        btConnection = new BtConnection(this);
    }

    /**
     * If BLUETOOTH_CONNECT has not been granted, it returns without prompting, and the activity
     * carries on with Bluetooth off. Otherwise the user's answer comes back through
     * onActivityResult.
     */
    private void enableBT() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivityForResult(enableIntent, ENABLE_REQUEST);
    }

    public void btnScan(View view) {
        Intent intent = new Intent(this, BtListActivity.class);
        startActivity(intent);
    }

    /**
     * Sends ATinfo 100 ms later on handler. Any reply goes through the same ATinfo branch in
     * onDataReceived.
     */
    public void atInfo() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String atCom = "ATinfo" + '\r';
                sendAT(atCom);
            }
        }, 100);
    }

    public void dataSend(View view) {
        String[] atCom = {
                "ATmode", "AT0param", "AT1param", "AT2param", "AT3param", "AT4param",
                "AT5param", "AT6param", "AT7param", "AT8param", "AT9param", "AT10param"
        };

        String.valueOf(editText.getEditableText());
        byte[] byteArrayToSend = "".getBytes(StandardCharsets.UTF_8);
        if (btConnection != null)
            btConnection.sendBytes(byteArrayToSend);
        resultTextView.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Steps the dim level down by one. At 0 nothing changes and nothing is sent. The send itself
     * still depends on seekBarFlag inside handleSeekBarChange.
     */
    public void seekMinus(View view) {
        SeekBar seekBar = findViewById(R.id.dimLevel);
        int progress = seekBar.getProgress();
        if (progress > 0) {
            progress--;
            seekBar.setProgress(progress);
            handleSeekBarChange(seekBar.getProgress());
        }
    }

    /**
     * Steps the dim level up by one, capped at 100 here. For example, progress 99 becomes 100 and
     * sends "AT10par100\r", while at 100 nothing happens.
     */
    public void seekPlus(View view) {
        SeekBar seekBar = findViewById(R.id.dimLevel);
        int progress = seekBar.getProgress();
        if (progress < 100) {
            progress++;
            seekBar.setProgress(progress);
            handleSeekBarChange(seekBar.getProgress());
        }
    }

    /**
     * Both connect buttons are disabled so a second ConnectTask cannot start while one runs. They
     * are enabled again only when the connect fails or the poll finds the link gone.
     * lastUpdateTime is reset so stale time does not trigger an early timeout.
     */
    public void btnBTconnect(View view) {
        resultTextView.append("Connection to BT device...\n");
        scrollText();
        Button btButton = findViewById(R.id.btButton);
        btButton.setEnabled(false);
        Button btListButton = findViewById(R.id.btListButton);
        btListButton.setEnabled(false);
        lastUpdateTime = System.currentTimeMillis();

        new ConnectTask().execute();
    }

    /**
     * Connects on a worker thread and reports the outcome on the UI thread. doInBackground calls
     * connect, then polls isBluetoothConnected every 100 ms for at most 100 counted tries, about
     * 10 s, and returns the final state.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            btConnection.connect();
            int attempts = 0;
            while (!btConnection.isBluetoothConnected() && attempts < 100
            ) { // Wait up to 10 seconds
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return btConnection.isBluetoothConnected();
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (connected) {
                resultTextView.append("BT device connected!\n");
                scrollText();
                // The poll starts before the data listener is attached. If the socket or receive
                // thread is missing, no settings are requested, and the poll reports "No data
                // received!" after 10 s.
                startHandler();
                // Get the BluetoothSocket and ReceiveThread from the BtConnection class
                BluetoothSocket socket = btConnection.getSocket();
                ReceiveThread receiveThread = btConnection.getReceiveThread();
                if (socket != null && receiveThread != null) {
                    // The listener must be in place before getStatWithRetry sends, or the ATinfo
                    // and ATgsets replies would have no receiver.
                    receiveThread.setDataListener(MainActivity.this);
                    getStatWithRetry(10);
                }
            } else {
                resultTextView.append("BTdevice not connected!\n");
                scrollText();
                Button btButton = findViewById(R.id.btButton);
                btButton.setEnabled(true);
                Button btListButton = findViewById(R.id.btListButton);
                btListButton.setEnabled(true);
            }
        }
    }

    /**
     * Sends only from onStopTrackingTouch, so a drag produces a single AT10par command with the
     * value at release, not one per progress step.
     */
    public void seekListener() {
        SeekBar dimLevel = findViewById(R.id.dimLevel);
        dimLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleSeekBarChange(seekBar.getProgress());
            }
        });
    }

    /**
     * Nothing goes out until getStatWithRetry has set seekBarFlag. For example, progress 42 sends
     * "AT10par42\r" with no zero padding. 300 ms later the UI is refreshed if a settings block has
     * come in meanwhile.
     */
    private void handleSeekBarChange(int progress) {
        if (seekBarFlag) {
            String atCom = "AT10par" + progress + "\r";
            sendAT(atCom);

            handler3.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (flagGsets) {
                                flagGsets = false;
                                showSets();
                            }
                        }
                    }, 300);
        }
    }

    /**
     * Every command goes through here as UTF-8 bytes, so the caller must add the trailing "\r".
     * When btConnection is null the command is dropped without notice.
     */
    public void sendAT(String atCom) {
        byte[] byteArrayToSend = atCom.getBytes(StandardCharsets.UTF_8);
        if (btConnection != null)
            btConnection.sendBytes(byteArrayToSend);
    }

    /**
     * Resets lastUpdateTime so the 10 s silence timeout counts from now. The first poll tick comes
     * after 100 ms.
     */
    public void startHandler() {
        lastUpdateTime = System.currentTimeMillis();
        handler1.postDelayed(updateRunnable, 100);
    }

    public void stopHandler() {
        handler1.removeCallbacks(updateRunnable);
    }

    /**
     * On each tick it first draws a pending measurement block, then checks for silence, then posts
     * itself again 100 ms later. The only exit is a failed link test, which returns before
     * re-posting and re-enables the connect buttons.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Check for received data
            long currentTime = System.currentTimeMillis();

            if (dataAvailable) {
                // Update UI with received data
                TextView textViewL1 = findViewById(R.id.textViewL12);
                TextView textViewL2 = findViewById(R.id.textViewL22);
                TextView textViewL3 = findViewById(R.id.textViewL32);
                TextView textViewL4 = findViewById(R.id.textViewL42);
                TextView textViewL5 = findViewById(R.id.textViewL52);
                TextView textViewL6 = findViewById(R.id.textViewL62);
                TextView textViewL7 = findViewById(R.id.textViewL72);
                TextView textViewL8 = findViewById(R.id.textViewL82);

                CheckBox checkBoxResetL1 = findViewById(R.id.checkBox1);
                CheckBox checkBoxResetL2 = findViewById(R.id.checkBox2);
                CheckBox checkBoxResetL3 = findViewById(R.id.checkBox3);
                CheckBox checkBoxResetL4 = findViewById(R.id.checkBox4);
                CheckBox checkBoxResetL5 = findViewById(R.id.checkBox5);
                CheckBox checkBoxResetL6 = findViewById(R.id.checkBox6);
                CheckBox checkBoxResetL8 = findViewById(R.id.checkBox8);

                boolean chBoX1 = checkBoxResetL1.isChecked();
                boolean chBoX2 = checkBoxResetL2.isChecked();
                boolean chBoX3 = checkBoxResetL3.isChecked();
                boolean chBoX4 = checkBoxResetL4.isChecked();
                boolean chBoX5 = checkBoxResetL5.isChecked();
                boolean chBoX6 = checkBoxResetL6.isChecked();
                boolean chBoX8 = checkBoxResetL8.isChecked();
                // L1
                int numL1 = Integer.parseInt(str12);
                String textL1 = Integer.toString(numL1);
                textViewL1.setText(textL1);
                // L1, L2, L3 and L8 turn red when below their limit. L4, L5 and L6 turn red when
                // above it. L7 has no alarm. All alarms need regulator mode and the matching
                // ticked checkbox, and every other case resets the colour to black.
                if (radioRegg && chBoX1 && (numL1 < limitL1)) {
                    textViewL1.setTextColor(Color.RED); // Set text color to red
                } else {
                    textViewL1.setTextColor(Color.BLACK); // Reset text color if the condition is not met
                }
                //L2
                int numL2 = Integer.parseInt(str22);
                Locale l = Locale.US;
                // L2 arrives in tenths: 235 is shown as "23.5". Locale.US keeps a dot as the
                // decimal mark, the same mark handleEditTextAction strips when it sends the L2
                // limit.
                String voltL2 = String.format(l, "%.1f", numL2 / 10.0);
                textViewL2.setText(voltL2);
                if (radioRegg && chBoX2 && (numL2 < limitL2)) {
                    textViewL2.setTextColor(Color.RED);
                } else {
                    textViewL2.setTextColor(Color.BLACK);
                }
                //L3
                int numL3 = Integer.parseInt(str32);
                String textL3 = Integer.toString(numL3);
                textViewL3.setText(textL3);
                if (radioRegg && chBoX3 && (numL3 < limitL3)) {
                    textViewL3.setTextColor(Color.RED);
                } else {
                    textViewL3.setTextColor(Color.BLACK);
                }
                //L4
                int numL4 = Integer.parseInt(str42);
                String textL4 = Integer.toString(numL4);
                textViewL4.setText(textL4);
                if (radioRegg && chBoX4 && (numL4 > limitL4)) {
                    textViewL4.setTextColor(Color.RED);
                } else {
                    textViewL4.setTextColor(Color.BLACK);
                }
                //L5
                int numL5 = Integer.parseInt(str52);
                String voltL5 = Integer.toString(numL5);
                textViewL5.setText(voltL5);
                if (radioRegg && chBoX5 && (numL5 > limitL5)) {
                    textViewL5.setTextColor(Color.RED);
                } else {
                    textViewL5.setTextColor(Color.BLACK);
                }
                //L6
                int numL6 = Integer.parseInt(str62);
                String textL6 = Integer.toString(numL6);
                textViewL6.setText(textL6);
                if (radioRegg && chBoX6 && numL6 > limitL6) {
                    textViewL6.setTextColor(Color.RED);
                } else {
                    textViewL6.setTextColor(Color.BLACK);
                }
                //L7
                int numL7 = Integer.parseInt(str72);
                String textL7 = Integer.toString(numL7);
                textViewL7.setText(textL7);
                //L8
                int numL8 = Integer.parseInt(str82);
                String textL8 = Integer.toString(numL8);
                textViewL8.setText(textL8);
                if (radioRegg && chBoX8 && (numL8 < limitL8)) {
                    textViewL8.setTextColor(Color.RED);
                } else {
                    textViewL8.setTextColor(Color.BLACK);
                }
                ansNum++;
                // Equality, not >=, so the message prints once, on the second block after a reset.
                if (ansNum == 2) {
                    resultTextView.append("Inverter connection OK.\n");
                    scrollText();
                }
                // Update last received response time
                lastUpdateTime = currentTime;
                dataAvailable = false;
            }
            // More than 10000 ms since the last drawn block. lastUpdateTime is set to now below,
            // so while the device stays silent and the link holds, this report repeats about every
            // 10 s.
            if (currentTime - lastUpdateTime > TIMEOUT_INTERVAL) {
                // Timeout if no data received within defined interval
                resultTextView.append("No data received! Check data cable or change inverter type.\n");
                scrollText();

                TextView textViewL1 = findViewById(R.id.textViewL12);
                TextView textViewL2 = findViewById(R.id.textViewL22);
                TextView textViewL3 = findViewById(R.id.textViewL32);
                TextView textViewL4 = findViewById(R.id.textViewL42);
                TextView textViewL5 = findViewById(R.id.textViewL52);
                TextView textViewL6 = findViewById(R.id.textViewL62);
                TextView textViewL7 = findViewById(R.id.textViewL72);
                TextView textViewL8 = findViewById(R.id.textViewL82);

                textViewL1.setText("0");
                textViewL2.setText("0");
                textViewL3.setText("0");
                textViewL4.setText("0");
                textViewL5.setText("0");
                textViewL6.setText("0");
                textViewL7.setText("0");
                textViewL8.setText("0");

                // Zeroing ansNum means two more blocks must arrive before "Inverter connection
                // OK." shows again.
                ansNum = 0;
                // Update last received response time
                lastUpdateTime = currentTime;
                // Test connection status
                try {
                    // A single zero byte is written only to test the link. An IOException, or no
                    // socket at all, means the link is gone: the poll ends and both connect
                    // buttons are re-enabled.
                    BluetoothSocket socket = btConnection.getSocket();
                    if (socket == null) throw new IOException("No socket");
                    socket.getOutputStream().write(0);
                } catch (IOException e) {
                    resultTextView.append("Connection failed.\n");
                    scrollText();
                    // Allow user to reconnect
                    stopHandler();
                    Button btListButton = findViewById(R.id.btListButton);
                    btListButton.setEnabled(true);
                    Button btButton = findViewById(R.id.btButton);
                    btButton.setEnabled(true);
                    return;
                }
            }
            // Set the next check interval
            handler1.postDelayed(this, 100);
        }
    };

    /**
     * Closes the link before finishing, so the receive side stops with the activity. onBackPressed
     * does the same for the back key.
     */
    public void btnClose(View view) {
        btConnection.disconnect();
        finish();
    }

    @Override
    public void onBackPressed() {
        btConnection.disconnect();
        finish();
    }

    /**
     * Sends ATinfo at 0 ms and ATgsets at 100 ms, then checks at 1000 ms whether a settings block
     * has arrived. On success it enables the mode buttons, draws the settings, prints the firmware
     * and serial number, and applies the reported mode. On failure it calls itself with retryCount
     * - 1. Called with 10, this makes up to 11 rounds, about 11 s, before "Connection failed.".
     */
    public void getStatWithRetry(final int retryCount) {
        final String[] atCom = {"ATinfo\r", "ATgsets\r"};
        // Cleared before sending, so a block left over from earlier traffic cannot pass the 1000
        // ms check.
        flagGsets = false;

        for (int i = 0; i < atCom.length; i++) {
            final String s1 = atCom[i];
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAT(s1);
                }
            }, i * 100);
        }

        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flagGsets) {
                    flagGsets = false;
                    RadioGroup radioGroup = findViewById(R.id.radioGroup);
                    Button buttonDim = findViewById(R.id.radio_dim);
                    buttonDim.setEnabled(true);
                    Button buttonReg = findViewById(R.id.radio_reg);
                    buttonReg.setEnabled(true);
                    showSets();

                    // The ATinfo reply normally comes in before this check, so the info is printed
                    // here together with the settings.
                    if (infoFlag) {
                        infoFlag = false;
                        resultTextView.append("FW:" + ver + "\n");
                        resultTextView.append("SN:" + sn + "\n");
                        scrollText();
                    }

                    // radioGroup.check runs before the listener is attached further down, so on
                    // the first load this selection does not call setMode and send a mode change
                    // straight back.
                    if ("03".equals(str0m)) {
                        radioGroup.check(R.id.radio_dim);
                        dimAct();
                        radioRegg = false;
                        resultTextView.append("Current Mode: Dimmer " + "\n");
                        scrollText();
                    } else if ("02".equals(str0m)) {
                        radioGroup.check(R.id.radio_reg);
                        regAct();
                        radioRegg = true;
                        resultTextView.append("Current Mode: Regulator" + "\n");
                        scrollText();
                    } else {
                        resultTextView.append("Your Device works in Dumb Mode. Please check jumpers.\n");
                        scrollText();
                    }
                    // For example, str10 "075" puts the bar at 75. seekBarFlag is held false
                    // around the call so the value the device just reported is not treated as a
                    // user change.
                    seekBarFlag = false;
                    SeekBar seekBar = findViewById(R.id.dimLevel);
                    seekBar.setProgress(Integer.parseInt(str10));
                    seekBarFlag = true;
                    // From here on, user taps on the radio group call setMode.
                    radioGroup.setOnCheckedChangeListener(myCheckedChangeListener);
                } else {
                    if (retryCount > 0) {
                        // The count is 11 - retryCount: the first retry, from a call with 10,
                        // prints "Reconnection 1", and the last, from a call with 1, prints
                        // "Reconnection 10".
                        resultTextView.append(" Reconnection " + Integer.toString(11 - retryCount) + "\n");
                        getStatWithRetry(retryCount - 1);
                    } else {
                        resultTextView.append(" Connection failed.\n");
                    }
                }
            }
        }, 1000);
    }

    /**
     * Sends ATmode2 (mode 2) or ATmode3 (mode 3). After 500 ms it treats the arrival of a settings
     * block, not the ATmode echo, as confirmation. For any other mode nothing is sent and the
     * check runs at once (0 ms). It retries the same way as getStatWithRetry, up to 10 more
     * times.
     */
    public void setMode(final int retryCount) {
        final String[] atCom2 = {"ATmode2\r"};
        final String[] atCom3 = {"ATmode3\r"};
        // com is 1 only for mode 2 or 3. It sets both how many commands the loop sends and the
        // check delay, com * 500 ms, so any other mode sends nothing and checks at once.
        atOK2 = 0;
        int com = 0;

        if (mode == 2) {
            com = 1;
        }

        if (mode == 3) {
            com = 1;
        }

        flagGsets = false;

        for (int i = 0; i < com; i++) {
            final String s2;
            if (mode == 2) {
                s2 = atCom2[i];
            } else if (mode == 3) {
                s2 = atCom3[i];
            } else {
                continue;
            }

            // With a single command, i is 0, so the send is posted with no delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAT(s2);
                }
            }, i * 50);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flagGsets) {
                    flagGsets = false;
                    Button buttonDim = findViewById(R.id.radio_dim);
                    buttonDim.setEnabled(true);
                    Button buttonReg = findViewById(R.id.radio_reg);
                    buttonReg.setEnabled(true);
                    showSets();

                    // The controls follow the mode the device reports in str0m, not the one
                    // requested, so a rejected change leaves the old controls active.
                    if ("03".equals(str0m)) dimAct();
                    if ("02".equals(str0m)) regAct();

                    if (mode == 3) {
                        resultTextView.append("Mode Dimmer set " + "\n");
                    } else if (mode == 2) {
                        resultTextView.append("Mode Regulator set " + "\n");
                    } else {
                        resultTextView.append("Your Device works in Dumb Mode. Please check jumpers.\n");
                    }
                    scrollText();
                    // Setting mode to 1000 leaves neither mode branch matching until the next
                    // radio tap sets 2 or 3.
                    mode = 1000;
                } else {
                    if (retryCount > 0) {
                        resultTextView.append(" Reconnection " + Integer.toString(11 - retryCount) + "\n");
                        setMode(retryCount - 1);
                    } else {
                        resultTextView.append(" Connection failed.\n");
                    }
                }
            }
        }, com * 500);
    }

    /**
     * Copies the latest settings strings into the fields, the limits, the checkboxes and the
     * spinner. Every string passes through Integer.parseInt, so this must only run after a
     * settings block has filled them. Each caller checks flagGsets first. checkBoxFlag and
     * spinnerFlag are lowered while widgets are set so their listeners do not send.
     */
    public void showSets() {
        int boolBits = 0;
        boolean l1Fault, l2Fault, l3Fault, l4Fault, l5Fault, l6Fault, l8Fault;
        TextView editDim = findViewById(R.id.editTextDim);

        EditText editS1 = findViewById(R.id.editTextS1);
        EditText editS2 = findViewById(R.id.editTextS2);
        EditText editS3 = findViewById(R.id.editTextS3);
        EditText editS4 = findViewById(R.id.editTextS4);

        EditText editL1 = findViewById(R.id.editTextL1);
        EditText editL2 = findViewById(R.id.editTextL2);
        EditText editL3 = findViewById(R.id.editTextL3);
        EditText editL4 = findViewById(R.id.editTextL4);
        EditText editL5 = findViewById(R.id.editTextL5);
        EditText editL6 = findViewById(R.id.editTextL6);

        EditText editP1 = findViewById(R.id.editTextP1);
        EditText editP2 = findViewById(R.id.editTextP2);
        EditText editP3 = findViewById(R.id.editTextP3);

        EditText editL8 = findViewById(R.id.editTextL8);

        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        int first = Integer.parseInt(str10);
        editDim.setText(Integer.toString(first));

        int second = Integer.parseInt(str00);
        editS1.setText(Integer.toString(second));

        int third = Integer.parseInt(str01);
        editS2.setText(Integer.toString(third));

        int forth = Integer.parseInt(str02);
        editS3.setText(Integer.toString(forth));

        int five = Integer.parseInt(str03);
        editS4.setText(Integer.toString(five));

        int reg1 = Integer.parseInt(str12p);
        editP1.setText(Integer.toString(reg1));

        int reg2 = Integer.parseInt(str13p);
        editP2.setText(Integer.toString(reg2));

        int reg3 = Integer.parseInt(str14p);
        editP3.setText(Integer.toString(reg3));

        String levStr = str04;
        limitL1 = Integer.parseInt(levStr);
        editL1.setText(Integer.toString(limitL1));
        levStr = str05;
        limitL2 = Integer.parseInt(levStr);
        // The L2 limit is kept in tenths: limitL2 125 is shown as "12.5".
        editL2.setText(String.format(Locale.US, "%.1f", limitL2 / 10.0));
        levStr = str06;
        limitL3 = Integer.parseInt(levStr);
        editL3.setText(Integer.toString(limitL3));
        levStr = str07;
        limitL4 = Integer.parseInt(levStr);
        editL4.setText(Integer.toString(limitL4));
        levStr = str08;
        limitL5 = Integer.parseInt(levStr);
        editL5.setText(Integer.toString(limitL5));
        levStr = str09;
        limitL6 = Integer.parseInt(levStr);
        editL6.setText(Integer.toString(limitL6));
        levStr = str11;
        // str11 is a bitmask of the ticked checkboxes. For example, "005" is 5, bits 0 and 2,
        // which ticks checkboxes 1 and 3 and clears the rest. Bit 6 belongs to checkBox8, and
        // there is no seventh box.
        boolBits = Integer.parseInt(levStr);
        //checkBits
        l1Fault = (boolBits & (1 << 0)) != 0;
        l2Fault = (boolBits & (1 << 1)) != 0;
        l3Fault = (boolBits & (1 << 2)) != 0;
        l4Fault = (boolBits & (1 << 3)) != 0;
        l5Fault = (boolBits & (1 << 4)) != 0;
        l6Fault = (boolBits & (1 << 5)) != 0;
        l8Fault = (boolBits & (1 << 6)) != 0;

        levStr = str15p;
        limitL8 = Integer.parseInt(levStr);
        editL8.setText(Integer.toString(limitL8));

        checkBoxFlag = false;

        if (l1Fault) {
            checkBox1.setChecked(true);
            editL1.setAlpha(1f); // Set alpha to 100%
            // A limit field is editable only when its bit is set and the device is in regulator
            // mode "02". When the bit is clear the field is always disabled and dimmed to 30%.
            // When the bit is set in dimmer mode, the alpha returns to 100% but the enabled state
            // is left as it was.
            if ("02".equals(str0m)) editL1.setEnabled(true);
        } else {
            checkBox1.setChecked(false);
            editL1.setAlpha(0.3f); // Set alpha to 30%
            editL1.setEnabled(false);
        }

        if (l2Fault) {
            checkBox2.setChecked(true);
            editL2.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL2.setEnabled(true);
        } else {
            checkBox2.setChecked(false);
            editL2.setAlpha(0.3f); // Set alpha to 30%
            editL2.setEnabled(false);
        }

        if (l3Fault) {
            checkBox3.setChecked(true);
            editL3.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL3.setEnabled(true);
        } else {
            checkBox3.setChecked(false);
            editL3.setAlpha(0.3f); // Set alpha to 30%
            editL3.setEnabled(false);
        }

        if (l4Fault) {
            checkBox4.setChecked(true);
            editL4.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL4.setEnabled(true);
        } else {
            checkBox4.setChecked(false);
            editL4.setAlpha(0.3f); // Set alpha to 30%
            editL4.setEnabled(false);
        }

        if (l5Fault) {
            checkBox5.setChecked(true);
            editL5.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL5.setEnabled(true);
        } else {
            checkBox5.setChecked(false);
            editL5.setAlpha(0.3f); // Set alpha to 30%
            editL5.setEnabled(false);
        }

        if (l6Fault) {
            checkBox6.setChecked(true);
            editL6.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL6.setEnabled(true);
        } else {
            checkBox6.setChecked(false);
            editL6.setAlpha(0.3f); // Set alpha to 30%
            editL6.setEnabled(false);
        }

        if (l8Fault) {
            checkBox8.setChecked(true);
            editL8.setAlpha(1f); // Set alpha to 100%
            if ("02".equals(str0m)) editL8.setEnabled(true);
        } else {
            checkBox8.setChecked(false);
            editL8.setAlpha(0.3f); // Set alpha to 30%
            editL8.setEnabled(false);
        }

        checkBoxFlag = true;
        spinnerFlag = false;
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);

        int defaultIndex = Integer.parseInt(str16p);
        // Ensure the default index is valid
        if (defaultIndex >= 0 && defaultIndex <= spinner.getAdapter().getCount() - 1) {
            spinner.setSelection(defaultIndex);
        }
        Log.d(TAG, "Prpt=" + Integer.toString(defaultIndex));
        spinnerFlag = true;
    }

    /**
     * Dimmer layout: enables the seek bar, the dim value and the +/- buttons, and disables every
     * setting field and checkbox so only the dim level can be changed.
     */
    public void dimAct() {
        Button buttonDim = findViewById(R.id.radio_dim);
        buttonDim.setEnabled(true);

        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(true);
        TextView editDim = findViewById(R.id.editTextDim);
        editDim.setEnabled(true);

        Button buttonReg = findViewById(R.id.radio_reg);
        buttonReg.setEnabled(true);

        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(false);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(false);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(false);
        EditText editP1 = findViewById(R.id.editTextP1);
        editP1.setEnabled(false);
        EditText editP2 = findViewById(R.id.editTextP2);
        editP2.setEnabled(false);
        EditText editP3 = findViewById(R.id.editTextP3);
        editP3.setEnabled(false);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(false);
        EditText editL1 = findViewById(R.id.editTextL1);
        editL1.setEnabled(false);
        EditText editL2 = findViewById(R.id.editTextL2);
        editL2.setEnabled(false);
        EditText editL3 = findViewById(R.id.editTextL3);
        editL3.setEnabled(false);
        EditText editL4 = findViewById(R.id.editTextL4);
        editL4.setEnabled(false);
        EditText editL5 = findViewById(R.id.editTextL5);
        editL5.setEnabled(false);
        EditText editL6 = findViewById(R.id.editTextL6);
        editL6.setEnabled(false);

        EditText editL8 = findViewById(R.id.editTextL8);
        editL8.setEnabled(false);
        //checkboxes
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        checkBox1.setEnabled(false);
        checkBox2.setEnabled(false);
        checkBox3.setEnabled(false);
        checkBox4.setEnabled(false);
        checkBox5.setEnabled(false);
        checkBox6.setEnabled(false);
        checkBox8.setEnabled(false);

        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(true);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(true);
    }

    /**
     * Regulator layout, the reverse of dimAct: setting fields and checkboxes enabled, seek bar,
     * dim value and +/- disabled. editL8 is not touched here; showSets enables it when bit 6 is
     * set in regulator mode.
     */
    public void regAct() {
        Button buttonDim = findViewById(R.id.radio_dim);
        buttonDim.setEnabled(true);

        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);

        TextView editDim = findViewById(R.id.editTextDim);
        editDim.setEnabled(false);

        Button buttonReg = findViewById(R.id.radio_reg);
        buttonReg.setEnabled(true);

        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(true);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(true);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(true);
        EditText editP1 = findViewById(R.id.editTextP1);
        editP1.setEnabled(true);
        EditText editP2 = findViewById(R.id.editTextP2);
        editP2.setEnabled(true);
        EditText editP3 = findViewById(R.id.editTextP3);
        editP3.setEnabled(true);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(true);
        EditText editL1 = findViewById(R.id.editTextL1);
        editL1.setEnabled(true);
        EditText editL2 = findViewById(R.id.editTextL2);
        editL2.setEnabled(true);
        EditText editL3 = findViewById(R.id.editTextL3);
        editL3.setEnabled(true);
        EditText editL4 = findViewById(R.id.editTextL4);
        editL4.setEnabled(true);
        EditText editL5 = findViewById(R.id.editTextL5);
        editL5.setEnabled(true);
        EditText editL6 = findViewById(R.id.editTextL6);
        editL6.setEnabled(true);
        //checkboxes
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);
        checkBox1.setEnabled(true);
        checkBox2.setEnabled(true);
        checkBox3.setEnabled(true);
        checkBox4.setEnabled(true);
        checkBox5.setEnabled(true);
        checkBox6.setEnabled(true);
        checkBox8.setEnabled(true);

        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(false);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(false);
    }

    /**
     * Only builds the radio listener; getStatWithRetry attaches it after the first settings load.
     * Mode 3 is dimmer and mode 2 is regulator, matching the "03"/"02" mode field. radioRegg
     * changes immediately, before the device confirms.
     */
    public void setupRG() {
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        myCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_dim) {
                    mode = 3;
                    setMode(10);
                    radioRegg = false;
                }
                if (checkedId == R.id.radio_reg) {
                    mode = 2;
                    setMode(10);
                    radioRegg = true;
                }
            }
        };
    }

    /**
     * All seven boxes call the same checkWork, which rebuilds the whole mask from every box. So
     * one toggle sends the full current mask, not only the box that changed.
     */
    public void checkListeners() {
        //Checkboxes
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });

        checkBox8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkWork();
            }
        });
    }

    /**
     * Builds the checkbox bitmask with the same bit order showSets decodes, so a value read back
     * redraws the same boxes. For example, boxes 1, 4 and 8 ticked give 1 + 8 + 64 = 73 and send
     * "AT11par73\r".
     */
    public void checkWork() {
        CheckBox checkBox1 = findViewById(R.id.checkBox1);
        CheckBox checkBox2 = findViewById(R.id.checkBox2);
        CheckBox checkBox3 = findViewById(R.id.checkBox3);
        CheckBox checkBox4 = findViewById(R.id.checkBox4);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        CheckBox checkBox8 = findViewById(R.id.checkBox8);

        boolean check1 = checkBox1.isChecked();
        boolean check2 = checkBox2.isChecked();
        boolean check3 = checkBox3.isChecked();
        boolean check4 = checkBox4.isChecked();
        boolean check5 = checkBox5.isChecked();
        boolean check6 = checkBox6.isChecked();
        boolean check8 = checkBox8.isChecked();
        int integerValue = 0;
        if (check1) integerValue = (integerValue + 1);
        if (check2) integerValue = (integerValue + 2);
        if (check3) integerValue = (integerValue + 4);
        if (check4) integerValue = (integerValue + 8);
        if (check5) integerValue = (integerValue + 16);
        if (check6) integerValue = (integerValue + 32);
        if (check8) integerValue = (integerValue + 64);

        // Nothing is sent while showSets is setting the boxes. After a send, the screen is redrawn
        // 300 ms later only if a new settings block has arrived by then.
        if (checkBoxFlag) {
            String atCom = "AT11par" + Integer.toString(integerValue) + "\r";
            sendAT(atCom);
            handler3.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (flagGsets) {
                                flagGsets = false;
                                showSets();
                            }
                        }
                    }, 300);
        }
    }

    /**
     * Each field's tag is the case number handleEditTextAction switches on. A new field needs both
     * a tag here and a matching case there, or the cast of getTag will fail or no command will be
     * built.
     */
    public void editListeners() {
        EditText editS1 = findViewById(R.id.editTextS1);
        EditText editS2 = findViewById(R.id.editTextS2);
        EditText editS3 = findViewById(R.id.editTextS3);
        EditText editS4 = findViewById(R.id.editTextS4);
        EditText editL1 = findViewById(R.id.editTextL1);
        EditText editL2 = findViewById(R.id.editTextL2);
        EditText editL3 = findViewById(R.id.editTextL3);
        EditText editL4 = findViewById(R.id.editTextL4);
        EditText editL5 = findViewById(R.id.editTextL5);
        EditText editL6 = findViewById(R.id.editTextL6);
        EditText editP1 = findViewById(R.id.editTextP1);
        EditText editP2 = findViewById(R.id.editTextP2);
        EditText editP3 = findViewById(R.id.editTextP3);
        EditText editL8 = findViewById(R.id.editTextL8);

        editS1.setTag(1);
        editS2.setTag(2);
        editS3.setTag(3);
        editS4.setTag(4);
        editL1.setTag(5);
        editL2.setTag(6);
        editL3.setTag(7);
        editL4.setTag(8);
        editL5.setTag(9);
        editL6.setTag(10);
        editP1.setTag(11);
        editP2.setTag(12);
        editP3.setTag(13);
        editL8.setTag(14);

        setEditorActionListener(editS1);
        setEditorActionListener(editS2);
        setEditorActionListener(editS3);
        setEditorActionListener(editS4);
        setEditorActionListener(editL1);
        setEditorActionListener(editL2);
        setEditorActionListener(editL3);
        setEditorActionListener(editL4);
        setEditorActionListener(editL5);
        setEditorActionListener(editL6);
        setEditorActionListener(editP1);
        setEditorActionListener(editP2);
        setEditorActionListener(editP3);
        setEditorActionListener(editL8);
    }

    /**
     * Acts on the IME Done action or on an Enter key-down. It hides the keyboard, sends the
     * field's value by its tag and returns true to consume the event. Any other action returns
     * false so default handling continues.
     */
    private void setEditorActionListener(final EditText editText) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    int position = (int) v.getTag();
                    handleEditTextAction(position);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Maps a field tag to its command: S1–S4 to AT00–AT03, L1–L6 to AT04–AT09, P1–P3 to AT12–AT14,
     * and L8 to AT15. The text is sent as typed, and a redraw is scheduled 300 ms later in case a
     * settings block comes back.
     */
    private void handleEditTextAction(int position) {
        EditText editS1 = findViewById(R.id.editTextS1);
        EditText editS2 = findViewById(R.id.editTextS2);
        EditText editS3 = findViewById(R.id.editTextS3);
        EditText editS4 = findViewById(R.id.editTextS4);
        EditText editL1 = findViewById(R.id.editTextL1);
        EditText editL2 = findViewById(R.id.editTextL2);
        EditText editL3 = findViewById(R.id.editTextL3);
        EditText editL4 = findViewById(R.id.editTextL4);
        EditText editL5 = findViewById(R.id.editTextL5);
        EditText editL6 = findViewById(R.id.editTextL6);
        EditText editP1 = findViewById(R.id.editTextP1);
        EditText editP2 = findViewById(R.id.editTextP2);
        EditText editP3 = findViewById(R.id.editTextP3);
        EditText editL8 = findViewById(R.id.editTextL8);

        String atCom = "";
        switch (position) {
            case 1:
                atCom = "AT00par" + editS1.getText().toString() + "\r";
                break;
            case 2:
                atCom = "AT01par" + editS2.getText().toString() + "\r";
                break;
            case 3:
                atCom = "AT02par" + editS3.getText().toString() + "\r";
                break;
            case 4:
                atCom = "AT03par" + editS4.getText().toString() + "\r";
                break;
            case 5:
                atCom = "AT04par" + editL1.getText().toString() + "\r";
                break;
            case 6:
                // Value is shown with one decimal; send it in tenths
                String V5 = editL2.getText().toString();
                // If the text has a dot or comma, the separators are removed; otherwise a trailing
                // 0 is added. So "12.5" and "12,5" both send 125, and "12" sends 120.
                atCom = "AT05par" + (V5.contains(".") || V5.contains(",") ? V5.replaceAll("[.,]", "") : V5 + "0") + "\r";
                break;
            case 7:
                atCom = "AT06par" + editL3.getText().toString() + "\r";
                break;
            case 8:
                atCom = "AT07par" + editL4.getText().toString() + "\r";
                break;
            case 9:
                atCom = "AT08par" + editL5.getText().toString() + "\r";
                break;
            case 10:
                atCom = "AT09par" + editL6.getText().toString() + "\r";
                break;
            case 11:
                atCom = "AT12par" + editP1.getText().toString() + "\r";
                break;
            case 12:
                atCom = "AT13par" + editP2.getText().toString() + "\r";
                break;
            case 13:
                atCom = "AT14par" + editP3.getText().toString() + "\r";
                break;
            case 14:
                atCom = "AT15par" + editL8.getText().toString() + "\r";
                break;
        }

        if (editTextFlag) {
            sendAT(atCom);
            handler3.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (flagGsets) {
                                flagGsets = false;
                                showSets();
                            }
                        }
                    }, 300);
        }
    }

    /**
     * Built by setupRG and attached in getStatWithRetry, so the radio group reacts to taps only
     * after the first settings load.
     */
    private RadioGroup.OnCheckedChangeListener myCheckedChangeListener;

    public void spinListener() {
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both gates must pass: a settings block must have arrived at some point, and
                // showSets must not be setting the selection right now.
                if (flagGsets2) {
                    if (spinnerFlag) setProt();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sends the selected spinner index as AT16par, for example index 2 as "AT16par2\r". ansNum is
     * reset so the "Inverter connection OK." line prints again after two more measurement blocks.
     */
    public void setProt() {
        Spinner spinner = findViewById(R.id.spinner);
        String atCom = "AT16par" + String.valueOf(spinner.getSelectedItemPosition()) + "\r";
        sendAT(atCom);
        ansNum = 0;
    }

    /**
     * All parsing is posted with runOnUiThread, so the string fields and flags are written on the
     * same thread that updateRunnable and showSets read them on. Each reply type is recognised by
     * a marker in the decoded text plus an exact byte count, then sliced at fixed offsets. A reply
     * that fits no length is ignored.
     */
    @Override
    public void onDataReceived(int len, byte[] data) {
        final byte[] data1 = data;
        final String response = new String(data, StandardCharsets.UTF_8);
        final int size = len;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, Integer.toString(size) + response);
                // A 16-byte ATmode reply carries the mode as one character at index 13.
                if (response.indexOf("ATmode\"") != -1) {
                    if (size == 16) {
                        str0m = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                // Parameter echoes are 17 to 19 bytes with the value starting at index 13. Here
                // the length taken is size - 17, so 0, 1 or 2 characters. The other AT0xpar
                // branches take exactly one character.
                if (response.indexOf("AT00par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str00 = new String(data1, 13, size - 17);
                        atOK++;
                    }
                }
                if (response.indexOf("AT01par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str01 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT02par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str02 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT03par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str03 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT04par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str04 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT05par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str05 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT06par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str06 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT07par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str07 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT08par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str08 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT09par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str09 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT10par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str10 = new String(data1, 13, 1);
                        atOK++;
                    }
                }

                // Settings block, 58 bytes
                int arInd = response.indexOf(">");
                if (arInd != -1) {
                    if (size == 58) {
                        str0m = new String(data1, 1, 2);
                        str00 = new String(data1, 4, 3);
                        str01 = new String(data1, 8, 3);
                        str02 = new String(data1, 12, 3);
                        str03 = new String(data1, 16, 3);
                        str04 = new String(data1, 20, 3);
                        str05 = new String(data1, 24, 3);
                        str06 = new String(data1, 28, 3);
                        str07 = new String(data1, 32, 3);
                        str08 = new String(data1, 36, 3);
                        str09 = new String(data1, 40, 5);
                        str10 = new String(data1, 46, 3);
                        str11 = new String(data1, 50, 3);
                        str12p = "00";
                        str13p = "00";
                        str14p = "00";
                        str15p = "00";
                        str16p = "00";
                        atOK1++;
                        atOK2++;
                        flagGsets = true;
                        flagGsets2 = true;
                    }
                }

                // Settings block, 77 bytes
                arInd = response.indexOf(">");
                if (arInd != -1) {
                    // The 77-byte block has the same first fields plus four 3-digit fields at 54,
                    // 58, 62 and 66 and a 2-digit spinner index at 70–71.
                    if (size == 77) {
                        str0m = new String(data1, 1, 2);
                        str00 = new String(data1, 4, 3);
                        str01 = new String(data1, 8, 3);
                        str02 = new String(data1, 12, 3);
                        str03 = new String(data1, 16, 3);
                        str04 = new String(data1, 20, 3);
                        str05 = new String(data1, 24, 3);
                        str06 = new String(data1, 28, 3);
                        str07 = new String(data1, 32, 3);
                        str08 = new String(data1, 36, 3);
                        str09 = new String(data1, 40, 5);
                        str10 = new String(data1, 46, 3);
                        str11 = new String(data1, 50, 3);
                        str12p = new String(data1, 54, 3);
                        str13p = new String(data1, 58, 3);
                        str14p = new String(data1, 62, 3);
                        str15p = new String(data1, 66, 3);
                        str16p = new String(data1, 70, 2);
                        atOK1++;
                        atOK2++;
                        flagGsets = true;
                        flagGsets2 = true;
                    }
                }

                arInd = response.indexOf("ATtrans\"");
                if (arInd != -1) {
                    atOK1++;
                    atOK2++;
                }

                // Measurement block, 35 bytes
                arInd = response.indexOf("*");
                if (arInd != -1) {
                    if (size == 35) {
                        str12 = new String(data1, 1, 3);
                        str22 = new String(data1, 5, 3);
                        str32 = new String(data1, 9, 3);
                        str42 = new String(data1, 13, 3);
                        str52 = new String(data1, 17, 3);
                        str62 = new String(data1, 21, 5);
                        str72 = new String(data1, 27, 3);
                        str82 = "000";
                        dataAvailable = true;
                    }
                }

                // Measurement block, 39 bytes
                arInd = response.indexOf("*");
                if (arInd != -1) {
                    // The 39-byte block adds the eighth reading at bytes 31–33.
                    if (size == 39) {
                        str12 = new String(data1, 1, 3);
                        str22 = new String(data1, 5, 3);
                        str32 = new String(data1, 9, 3);
                        str42 = new String(data1, 13, 3);
                        str52 = new String(data1, 17, 3);
                        str62 = new String(data1, 21, 5);
                        str72 = new String(data1, 27, 3);
                        str82 = new String(data1, 31, 3);
                        dataAvailable = true;
                    }
                }


                // An 18-byte mode echo only raises counters and flagMode. setMode confirms on
                // flagGsets, not on this.
                if (response.indexOf("ATmode2") != -1) {
                    if (size == 18) {
                        atOK2++;
                        flagMode = true;
                    }
                }

                if (response.indexOf("ATmode3") != -1) {
                    if (size == 18) {
                        atOK2++;
                        flagMode = true;
                    }
                }

                if (response.indexOf("AT12par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str00 = new String(data1, 13, size - 17);
                        atOK++;
                    }
                }
                if (response.indexOf("AT13par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str01 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT14par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str02 = new String(data1, 13, 1);
                        atOK++;
                    }
                }
                if (response.indexOf("AT15par\"") != -1) {
                    if ((size == 17) || (size == 18) || (size == 19)) {
                        str08 = new String(data1, 13, 1);
                        atOK++;
                    }
                }

                if (response.indexOf("ATinfo\"") != -1) {
                    // Only a 43-byte reply is used: firmware in bytes 18–21, serial number in
                    // bytes 30–37. getStatWithRetry clears infoFlag after printing, so each reply
                    // is printed at most once.
                    if (size == 43) {
                        ver = new String(data1, 18, 4);
                        sn = new String(data1, 30, 8);
                        infoFlag = true;
                        Log.d(TAG, "infoFlags=" + infoFlag);
                    }
                }
            }
        });
    }

    /**
     * Only the enable-Bluetooth request is handled. Declining it closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ENABLE_REQUEST:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Scrolls so the newest line is visible. For example, 20 lines at 30 px give scrollHeight 570.
     * With a 300 px view it scrolls to 570 - 300 + 30 = 300, which shows the bottom 300 px of the
     * 600 px text. Nothing scrolls while the text fits.
     */
    public void scrollText() {
        int scrollHeight = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        int lineHeight = resultTextView.getLineHeight();
        if (scrollHeight > resultTextView.getHeight()) {
            resultTextView.scrollTo(0, scrollHeight - resultTextView.getHeight() + lineHeight);
        }
    }

    /**
     * Same calculation as scrollText without the extra line height, so it stops one line higher:
     * 270 in the example above.
     */
    public void scrollText1() {
        int scrollHeight = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        if (scrollHeight > resultTextView.getHeight()) {
            resultTextView.scrollTo(0, scrollHeight - resultTextView.getHeight() );
        }
    }

    /**
     * Stopping handler1's callbacks ends the poll so it cannot touch views after destruction. The
     * wake lock from onCreate is released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateRunnable);
        handler1.removeCallbacks(updateRunnable);
        handler2.removeCallbacks(updateRunnable);
        wakeLock.release();
    }

    /**
     * Setup order matters. The wake lock is taken first. initBt must run before btAdapter is
     * checked. All controls start disabled and the spinner hidden until the first settings block.
     * The listeners are registered before the spinner adapter is set, and the adapter's initial
     * selection is blocked by flagGsets2. The wake lock is acquired with no timeout, hence the
     * lint suppression.
     */
    @SuppressLint("WakelockTimeout")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_main);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A bright screen lock that also turns the screen on when acquired and keeps it on briefly
        // after release. The window flag below keeps the screen on while the activity is visible.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "YourApp:WakeLockTag");
        wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resultTextView = findViewById(R.id.textView);
        resultTextView.setMovementMethod(new ScrollingMovementMethod());

        initBt();
        if (!btAdapter.isEnabled()) {
            enableBT();
        }
        resultTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString("BtControl702 V2.10\nReady\n");
        // The banner text is tinted with this parsed colour over its full length.
        int color = Color.parseColor("#9C27B0");
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        resultTextView.append(spannableString);

        Button btListButton = findViewById(R.id.btListButton);
        btListButton.setEnabled(true);
        Button btButton = findViewById(R.id.btButton);
        btButton.setEnabled(true);
        //radio buttons
        Button rDim = findViewById(R.id.radio_dim);
        // Mode buttons, seek bar, fields and +/- stay disabled until the first settings block
        // enables them in getStatWithRetry.
        rDim.setEnabled(false);
        SeekBar seekBar = findViewById(R.id.dimLevel);
        seekBar.setEnabled(false);
        Button rReg = findViewById(R.id.radio_reg);
        rReg.setEnabled(false);
        //editText
        EditText editS1 = findViewById(R.id.editTextS1);
        editS1.setEnabled(false);
        EditText editS2 = findViewById(R.id.editTextS2);
        editS2.setEnabled(false);
        EditText editS3 = findViewById(R.id.editTextS3);
        editS3.setEnabled(false);
        EditText editP1 = findViewById(R.id.editTextP1);
        editP1.setEnabled(false);
        EditText editP2 = findViewById(R.id.editTextP2);
        editP2.setEnabled(false);
        EditText editP3 = findViewById(R.id.editTextP3);
        editP3.setEnabled(false);
        EditText editS4 = findViewById(R.id.editTextS4);
        editS4.setEnabled(false);
        EditText editL1 = findViewById(R.id.editTextL1);
        editL1.setEnabled(false);
        EditText editL2 = findViewById(R.id.editTextL2);
        editL2.setEnabled(false);
        EditText editL3 = findViewById(R.id.editTextL3);
        editL3.setEnabled(false);
        EditText editL4 = findViewById(R.id.editTextL4);
        editL4.setEnabled(false);
        EditText editL5 = findViewById(R.id.editTextL5);
        editL5.setEnabled(false);
        EditText editL6 = findViewById(R.id.editTextL6);
        editL6.setEnabled(false);

        EditText editL8 = findViewById(R.id.editTextL8);
        editL8.setEnabled(false);
        //+ - buttons
        Button buttonDecrease = findViewById(R.id.button_decrease);
        buttonDecrease.setEnabled(false);
        Button buttonIncrease = findViewById(R.id.button_increase);
        buttonIncrease.setEnabled(false);

        Spinner spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);

        setupRG();
        seekListener();
        checkListeners();
        editListeners();
        spinListener();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.parNames, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter gives the spinner its entries from R.array.parNames. showSets later
        // selects the index from str16p, and only if it falls inside this list.
        spinner.setAdapter(adapter);
    }
}
