/*
 * Builds a list of QR frames from the signed-in account's stored data and shows them in turn every
 * half second, while keeping Bluetooth on, scanning and renamed to a random name. onCreate reads
 * the account's token and private key and builds the frames once. onResume registers the receiver,
 * switches the adapter on, starts discovery and starts the frame timer. The receiver then keeps
 * discovery running in a loop and re-applies the random name on each scan, until onPause stops the
 * loop and restores the old name. onDestroy turns the adapter off again only if it was off when
 * the screen was created.
 */
package com.peltatro.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.peltatro.sdk.client.Auth;
import com.library.crypto.RsaUtils;
import com.library.utils.QrUtils;
import com.library.utils.StringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class QrAccessActivity extends AppCompatActivity {
    private ImageView qrCodeView;
    /**
     * discoverable decides whether a finished scan starts a new one, and onPause clears it to end
     * the loop. initBluetoothStatus records whether the adapter was on at creation, so onDestroy
     * only turns off an adapter this screen switched on.
     */
    private boolean discoverable = true, initBluetoothStatus;
    /**
     * Index 0 holds the account-name code and index 1, when it could be built, the encrypted
     * message.
     */
    private LinkedList<Bitmap> qrInfo;
    /**
     * The same random name is set on the adapter and sealed into the second frame, so the two
     * always match for the life of the screen.
     */
    private String randomBluetoothName, oldBluetoothName;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Matched in onActivityResult to pick out the answer to the discoverable-mode prompt.
     */
    private int REQUEST_PERMISSION = 38058;
    /**
     * Registered in onResume and unregistered in onPause, so it only acts while the screen is in
     * front.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int state;

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                // Each new scan sets the random name again, which covers the adapter being
                // switched off and back on.
                mBluetoothAdapter.setName(randomBluetoothName);

                // Prompts for 300 seconds of discoverable mode only when the adapter is not
                // already connectable and discoverable, so scans started while it is visible raise
                // no new prompt.
                if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

                    startActivityForResult(discoverableIntent, REQUEST_PERMISSION);
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // Starting a new scan on each finish keeps discovery running in a loop until
                // onPause clears the flag.
                if(discoverable)
                    mBluetoothAdapter.startDiscovery();
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // ERROR is the fallback for a missing extra; it and STATE_OFF cause no action.
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Starts discovery once enable() from onResume has finished, since
                        // discovery cannot run on an adapter that is still off.
                        mBluetoothAdapter.startDiscovery();
                        break;
                }
            }
        }
    };

    private TimerTask qrTask;
    private int sequence = 0;
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_access);

        qrCodeView = (ImageView)findViewById(R.id.ivQrcode);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            // Captured before this screen changes the adapter, so the name and on/off state can be
            // restored later.
            initBluetoothStatus = mBluetoothAdapter.isEnabled();
            oldBluetoothName = mBluetoothAdapter.getName();
        }
        // Ten random characters, used both as the adapter name and as the first field of the
        // encrypted message.
        randomBluetoothName = StringUtils.random(10);

        try {
            Account account = Auth.getAccount(this);
            AccountManager am = AccountManager.get(this);

            String secure_token = am.getUserData(account, "secure_token");

            qrInfo = new LinkedList<>();

            // The first frame is 1200 by 1200 pixels in the app's two QR colours and carries only
            // the account name.
            qrInfo.add(QrUtils.Generate(account.name, 1200, 1200,
                    ContextCompat.getColor(this, R.color.QRCodeBlackColor),
                    ContextCompat.getColor(this, R.color.QRCodeWhiteColor)));

            // The key is read after the first frame is built, so a key that fails to parse leaves
            // the account-name code to show.
            byte prv_key[] =  Base64.decode(am.getUserData(account, "private_key"), Base64.DEFAULT);
            PrivateKey privateKey = RsaUtils.getPrivateKey(prv_key);

            // When the platform returns null, an empty string is used, so the message still has
            // three fields.
            String macAddress = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
            if(macAddress == null)
                macAddress = "";

            // Fields are joined with "||". For example, name aB3dE9fG1h, no MAC and token t give
            // "aB3dE9fG1h||||t", which is then encrypted with the private key that login stored
            // for the account.
            String secureMessage = RsaUtils.rsaEncrypt(randomBluetoothName + "||" + macAddress + "||" + secure_token, privateKey);
            qrInfo.add(QrUtils.Generate(secureMessage, 1200, 1200,
                    ContextCompat.getColor(this, R.color.QRCodeBlackColor),
                    ContextCompat.getColor(this, R.color.QRCodeWhiteColor)));

        } catch (InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException | WriterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Any of these failures keeps only the frames already added, and the screen still
            // opens.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PERMISSION) {
            // On acceptance, the discoverable prompt returns the granted duration in seconds, and
            // on refusal it returns RESULT_CANCELED (0). A code of 0 or less therefore means the
            // user declined, and the screen shows an auto-closing failure dialog and closes.
            if (resultCode <= 0) {
                Intent i = new Intent(QrAccessActivity.this, DialogActivity.class);

                i.putExtra(DialogActivity.INTENT_CONTENT, "Bluetooth is required.");
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);

                startActivity(i);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns the discovery loop that onPause switched off back on.
        discoverable = true;

        // Register the BroadcastReceiver
        if (mBluetoothAdapter != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);

            // enable() does not wait for the adapter, so the discovery call just below may come
            // too early; the receiver's STATE_ON branch starts discovery in that case.
            if (!mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();

            mBluetoothAdapter.startDiscovery();
        }

        // Restarts the frame cycle from the first frame.
        ShowQr();
    }

    @Override
    protected void onPause() {
        // Stops the frame cycle. ShowQr builds a new Timer on resume, since a cancelled Timer
        // accepts no more tasks.
        if(timer != null)
            timer.cancel();

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                // The old name is put back only while the adapter is on, because an adapter that
                // is off rejects a new name.
                mBluetoothAdapter.setName(oldBluetoothName);
            }

            // Cleared before discovery is cancelled, so the finish of the current scan does not
            // start another one.
            discoverable = false;
            unregisterReceiver(mReceiver);
            mBluetoothAdapter.cancelDiscovery();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Turns Bluetooth off only if it was off when this screen was created; an adapter that was
        // already on stays on.
        if (mBluetoothAdapter != null && !initBluetoothStatus) {
            mBluetoothAdapter.disable();
        }

        super.onDestroy();
    }

    private void ShowQr() {
        // A cancelled Timer takes no new tasks, so the old one is cancelled and a fresh one is
        // created below.
        if(timer!= null)
            timer.cancel();
        // Each start shows frame 0 first.
        sequence = 0;

        qrTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so the view and sequence are only touched on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Wraps the index before reading it: two frames show 0, 1, 0, 1, and a
                        // single frame repeats frame 0.
                        if (sequence >= qrInfo.size())
                            sequence = 0;

                        qrCodeView.setImageBitmap(qrInfo.get(sequence));

                        sequence ++;
                    }
                });
            }
        };

        timer = new Timer();
        // Runs with no initial delay and then every 500 ms, so with two frames each shows for half
        // a second and the pair repeats every second.
        timer.scheduleAtFixedRate(qrTask,0,500);
    }
}
