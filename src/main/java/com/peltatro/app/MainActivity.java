/*
 * Hosts the main screen: a toolbar, a bottom bar of four tabs and one content container whose
 * fragment changes with the chosen tab. A tab click greys out the currently highlighted icon and
 * label, swaps the fragment in, points the two selection fields at the new tab and highlights it.
 * The selected tab's view ids are saved with the instance state, so a recreated activity
 * highlights the same tab, while the fragment manager restores the content itself.
 * Session.IDENTITY_TYPE decides whether the emergency alert button is shown and which fragment the
 * history tab opens. Back is handed to the top fragment whenever the back stack has entries.
 */
package com.peltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltatro.app.activity.residence.EmergencyActivity;
import com.peltatro.app.fragment.AccountFragment;
import com.peltatro.app.fragment.AnnouncementFragment;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.fragment.DashboardFragment;
import com.peltatro.app.fragment.UnitFragment;
import com.peltatro.app.fragment.residence.HistoryFragment;
import com.peltatro.app.model.Session;

import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Filled once in onCreate; the two Selected fields point at one of the four icon/label pairs
     * and mark the highlighted tab, which changeIcon recolours.
     */
    private ImageView ivNavHome, ivNavHistory, ivNavNotification, ivNavAccount, ivNavSelected;
    private TextView tvNavHome, tvNavHistory, tvNavNotification, tvNavAccount, tvNavSelected;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.ivQrViewer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's QR icon opens QrAccessActivity on top of this screen.
                startActivity(new Intent(MainActivity.this, QrAccessActivity.class));
            }
        });

        // Set navigation bar icon and text
        ivNavHome = (ImageView)findViewById(R.id.ivNavHome);
        ivNavHistory = (ImageView)findViewById(R.id.ivNavHistory);
        ivNavNotification = (ImageView)findViewById((R.id.ivNavNotification));
        ivNavAccount = (ImageView)findViewById(R.id.ivNavAccount);
        tvNavHome = (TextView)findViewById(R.id.tvNavHome);
        tvNavHistory = (TextView)findViewById(R.id.tvNavHistory);
        tvNavNotification = (TextView)findViewById(R.id.tvNavNotification);
        tvNavAccount = (TextView)findViewById(R.id.tvNavAccount);

        // Navigation bar click handling
        LinearLayout navHome = (LinearLayout)findViewById(R.id.navHome);
        LinearLayout navHistory = (LinearLayout)findViewById(R.id.navHistory);
        LinearLayout navNotification = (LinearLayout)findViewById(R.id.navNotification);
        LinearLayout navAccount = (LinearLayout)findViewById(R.id.navAccount);
        ImageView navAlert = (ImageView)findViewById(R.id.navAlert);
        // Only the residence identity type keeps the alert button, which opens EmergencyActivity;
        // for any other type the button is removed from the layout.
        if (!Session.IDENTITY_TYPE.equals("residence")) {
            navAlert.setVisibility(View.GONE);
        }
        else {
            navAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, EmergencyActivity.class));
                }
            });
        }

        // clickListener is a field initializer, so it already exists when onCreate runs; one
        // listener serves all four tabs and branches on the clicked view's id.
        navHome.setOnClickListener(clickListener);
        navHistory.setOnClickListener(clickListener);
        navNotification.setOnClickListener(clickListener);
        navAccount.setOnClickListener(clickListener);

        // Set fragment content to display
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add() once; the navigation clicks later use replace(). Neither adds to the back
        // stack here. A recreated activity gets its fragments back from the saved state instead.
        if (savedInstanceState == null) {
            transaction.add(R.id.fContent, DashboardFragment.newInstance());
            transaction.commit();
        }

        // Init selected item
        ivNavSelected = ivNavHome;
        // Home is the default selection, matching the DashboardFragment added on a first start.
        tvNavSelected = tvNavHome;
        // A recreated activity highlights the item that was selected before.
        if (savedInstanceState != null) {
            // Home's look is reset first, then the saved ids are resolved back to views and
            // highlighted. Example: saved ivNavAccount and tvNavAccount make Home grey and Account
            // selected.
            changeIcon(false);
            ivNavSelected = (ImageView)findViewById(savedInstanceState.getInt("ivNavSelected"));
            tvNavSelected = (TextView)findViewById(savedInstanceState.getInt("tvNavSelected"));
            changeIcon(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // View ids are stored rather than indexes; onCreate turns them back into views with
        // findViewById.
        outState.putInt("ivNavSelected", ivNavSelected.getId());
        outState.putInt("tvNavSelected", tvNavSelected.getId());
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Un-highlight must come before the switch, while the fields still point at the old
            // tab.
            changeIcon(false);

            switch (v.getId()) {
                case R.id.navHome:
                    transaction.replace(R.id.fContent, DashboardFragment.newInstance());
                    ivNavSelected = ivNavHome;
                    tvNavSelected = tvNavHome;
                    break;
                case R.id.navHistory:
                    // A residence sees the history of its own Session.property.unit; other
                    // identity types get UnitFragment in its ACTION_HISTORY mode.
                    if (Session.IDENTITY_TYPE.equals("residence")) {
                        transaction.replace(R.id.fContent, HistoryFragment.newInstance(Session.property.unit));
                    }
                    else {
                        transaction.replace(R.id.fContent, UnitFragment.newInstance(UnitFragment.ACTION_HISTORY));
                    }
                    ivNavSelected = ivNavHistory;
                    tvNavSelected = tvNavHistory;
                    break;
                case R.id.navNotification:
                    transaction.replace(R.id.fContent, AnnouncementFragment.newInstance());
                    ivNavSelected = ivNavNotification;
                    tvNavSelected = tvNavNotification;
                    break;
                case R.id.navAccount:
                    transaction.replace(R.id.fContent, AccountFragment.newInstance());
                    ivNavSelected = ivNavAccount;
                    tvNavSelected = tvNavAccount;
                    break;
            }

            // If the id matches no case, the old tab is simply highlighted again and an empty
            // transaction is committed.
            changeIcon(true);
            transaction.commit();
        }
    };

    /**
     * Sets the label colour (themeColor1 selected, themeColor5 not) and picks the filled or
     * _unselect drawable by the icon's id; it works only for the four nav icons, any other id
     * leaves the image unchanged.
     */
    private void changeIcon(boolean selected) {
        // Change color
        int color = ContextCompat.getColor(this, (selected) ? R.color.themeColor1 : R.color.themeColor5);
        tvNavSelected.setTextColor(color);

        // Change image
        switch (ivNavSelected.getId()) {
            case R.id.ivNavHome:
                ivNavSelected.setImageResource((selected) ? R.drawable.ic_nav_home : R.drawable.ic_nav_home_unselect);
                break;
            case R.id.ivNavHistory:
                ivNavSelected.setImageResource((selected) ? R.drawable.ic_nav_history : R.drawable.ic_nav_history_unselect);
                break;
            case R.id.ivNavNotification:
                ivNavSelected.setImageResource((selected) ? R.drawable.ic_nav_notification : R.drawable.ic_nav_notification_unselect);
                break;
            case R.id.ivNavAccount:
                ivNavSelected.setImageResource((selected) ? R.drawable.ic_nav_account : R.drawable.ic_nav_account_unselect);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With back-stack entries, the last fragment in the manager's list is cast to BaseFragment
        // and handles back itself; with none, the default back handling runs.
        if (fm.getBackStackEntryCount() > 0) {
            List<Fragment> lf = fm.getFragments();
            BaseFragment bf = (BaseFragment)lf.get(lf.size() - 1);
            bf.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }
}
