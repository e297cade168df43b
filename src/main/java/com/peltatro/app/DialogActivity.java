/*
 * Shows a small modal screen whose look, text and buttons all come from extras on the launching
 * Intent, and hands the user's choice back through the activity result. onCreate reads the type
 * first and picks one colour, icon and pair of button backgrounds, then uses that colour for the
 * texts, the no button and the bottom bar. The button extra decides which buttons stay visible,
 * and optional texts are hidden or shown depending on whether they were sent. With autoclose on, a
 * Timer finishes the screen after two seconds, and onDestroy cancels that timer.
 */
package com.peltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DialogActivity extends AppCompatActivity {
    /**
     * Keys a caller puts on the launching Intent; INTENT_RESULT is the one key this class writes,
     * into the result Intent of the yes and no buttons.
     */
    public static String INTENT_TYPE = "INTENT_TYPE";
    public static String INTENT_BUTTON = "INTENT_BUTTON";
    public static String INTENT_CONTENT = "INTENT_CONTENT";
    public static String INTENT_SUBCONTENT = "INTENT_SUBCONTENT";
    public static String INTENT_RESULT = "INTENT_RESULT";
    public static String INTENT_AUTOCLOSE = "INTENT_AUTOCLOSE";
    public static String INTENT_NOTIFICATIONUNIT = "INTENT_NOTIFICATIONUNIT";
    public static String INTENT_INFO1 = "INTENT_INFO1";
    public static String INTENT_INFO2 = "INTENT_INFO2";

    /**
     * Any INTENT_TYPE other than TYPE_SUCCESS or TYPE_FAIL, including a missing extra, gets the
     * TYPE_NORMAL look.
     */
    public static int TYPE_NORMAL = 0;
    public static int TYPE_SUCCESS = 1;
    public static int TYPE_FAIL = 2;

    /**
     * BUTTON_NONE, like any unknown value, fails both visibility checks in onCreate, so it hides
     * the yes/no row and the neutral button together.
     */
    public static int BUTTON_NONE = 0;
    public static int BUTTON_NEUTRAL = 1;
    public static int BUTTON_YESNO = 2;

    /**
     * Created only when INTENT_AUTOCLOSE is true and otherwise stays null, which is why onDestroy
     * checks it before cancelling.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // Get intent data
        final Intent i = getIntent();
        int type = i.getIntExtra(INTENT_TYPE, TYPE_NORMAL);

        // Neutral defaults; each branch below overwrites all four values together, so colour, icon
        // and both button backgrounds always belong to the same type.
        int color = ContextCompat.getColor(this, R.color.themeColor10);
        int icon_resource = R.drawable.ic_neutral;
        int background_fill_resource = R.drawable.button_neutral_fill_background;
        int background_empty_resource = R.drawable.button_neutral_empty_background;

        if (type == TYPE_SUCCESS) {
            color = ContextCompat.getColor(this, R.color.themeColor2);
            icon_resource = R.drawable.ic_success;
            background_fill_resource = R.drawable.button_success_fill_background;
            background_empty_resource = R.drawable.button_success_empty_background;
        }
        else if (type == TYPE_FAIL) {
            color = ContextCompat.getColor(this, R.color.themeColor9);
            icon_resource = R.drawable.ic_fail;
            background_fill_resource = R.drawable.button_fail_fill_background;
            background_empty_resource = R.drawable.button_fail_empty_background;
        }

        ((ImageView)findViewById(R.id.ivIcon)).setImageResource(icon_resource);

        Button btnYes = (Button)findViewById(R.id.btnYes);
        btnYes.setBackgroundResource(background_fill_resource);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes returns RESULT_OK plus INTENT_RESULT true, so a caller can read either the
                // result code or the extra.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(INTENT_RESULT, true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        Button btnNo = (Button)findViewById(R.id.btnNo);
        btnNo.setBackgroundResource(background_empty_resource);
        btnNo.setTextColor(color);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // No sends the extra as false but with RESULT_CANCELED, the same code the neutral
                // button and back produce, so only the extra tells a no apart from a plain
                // dismissal.
                returnIntent.putExtra(INTENT_RESULT, false);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        Button btnNeutral = (Button)findViewById(R.id.btnNeutral);
        btnNeutral.setBackgroundResource(background_fill_resource);
        btnNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neutral returns no INTENT_RESULT extra, so the caller's getBooleanExtra falls
                // back to whatever default it passes.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        // A missing extra counts as BUTTON_NEUTRAL. Example: BUTTON_YESNO (2) hides the neutral
        // button and keeps the row; BUTTON_NONE (0) equals neither 2 nor 1, so both are hidden.
        int button = i.getIntExtra(INTENT_BUTTON, BUTTON_NEUTRAL);
        if (button != BUTTON_YESNO) {
            findViewById(R.id.llBtnYesNo).setVisibility(View.GONE);
        }
        if (button != BUTTON_NEUTRAL) {
            btnNeutral.setVisibility(View.GONE);
        }

        TextView tvContent = (TextView)findViewById(R.id.tvContent);
        tvContent.setTextColor(color);
        String content = i.getStringExtra(INTENT_CONTENT);
        // Null or empty text hides the view instead of leaving a blank gap; the sub-content below
        // follows the same rule.
        if (content != null && !content.isEmpty()) {
            tvContent.setText(content);
        }
        else {
            tvContent.setVisibility(View.GONE);
        }

        TextView tvSubContent = (TextView)findViewById(R.id.tvSubContent);
        tvSubContent.setTextColor(color);
        String sub_content = i.getStringExtra(INTENT_SUBCONTENT);
        if (sub_content != null && !sub_content.isEmpty()) {
            tvSubContent.setText(sub_content);
        }
        else {
            tvSubContent.setVisibility(View.GONE);
        }

        findViewById(R.id.flBottomBar).setBackgroundColor(color);

        boolean autoclose = i.getBooleanExtra(INTENT_AUTOCLOSE, false);
        if (autoclose) {
            // Auto hide dialog in a while
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // finish() and the fade transition that follows it run together on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    });
                }
            };
            // Runs once, 2000 ms later, on the Timer's own background thread, hence the hop to the
            // UI thread inside the task.
            timer.schedule(task, 2000);
        }

        String info1 = i.getStringExtra(INTENT_INFO1);
        String info2 = i.getStringExtra(INTENT_INFO2);
        // The info row appears only when both strings are non-empty; a single one shows nothing.
        if (info1 != null && !info1.isEmpty() && info2 != null && !info2.isEmpty()) {
            findViewById(R.id.llInfo).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvInfo1)).setText(info1);
            ((TextView)findViewById(R.id.tvInfo2)).setText(info2);
        }

        String notificationUnit = i.getStringExtra(INTENT_NOTIFICATIONUNIT);
        // The notification row and its unit text appear only for a non-empty unit string.
        if (notificationUnit != null && !notificationUnit.isEmpty()) {
            findViewById(R.id.llNotification).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvUnit)).setText(notificationUnit);
        }
    }

    @Override
    protected void onDestroy() {
        // The autoclose timer ends with the dialog, also when the user closed it first.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
