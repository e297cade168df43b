/*
 * Lists the user's properties under up to three role tabs, residence, management and guard, and
 * opens the main screen for the one picked. Each resume clears the Session selection and reloads
 * the list; GetProperties fills one ListView per role present through InitMenuItem, which also
 * counts entries in total and keeps the first one seen. With exactly one property across all
 * roles, that property goes into Session and MainActivity starts in a fresh task without asking;
 * otherwise the tabs of the present roles are shown. Each start also sends the current Firebase
 * instance token to the server.
 */
package com.peltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peltatro.app.adapter.PropertyAdapter;
import com.peltatro.app.model.Property;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyActivity extends BaseActivity {
    protected RestClient restClient;

    private LinearLayout llResidence, llManagement, llGuard;
    private ImageView ivTabResidence, ivTabManagement, ivTabGuard;

    /**
     * First property seen in the last reply and the role key it came under; used only when total
     * is 1.
     */
    private Property theOnlyProperty;
    private String theOnlyPropertyType;
    /**
     * Count of properties across all roles in the last reply, summed by InitMenuItem.
     */
    private int total = 0;
    /**
     * Set once a role panel has been opened by default, so later reloads on resume keep the tab
     * the user is on.
     */
    private boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);

        ((TextView) findViewById(R.id.tvMenuTitle)).setText("PROPERTIES");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.findViewById(R.id.ivQrViewer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PropertyActivity.this, QrAccessActivity.class));
            }
        });

        llResidence = (LinearLayout) findViewById(R.id.llResidence);
        llManagement = (LinearLayout) findViewById(R.id.llManagement);
        llGuard = (LinearLayout) findViewById(R.id.llGuard);

        ivTabResidence = (ImageView) findViewById(R.id.ivTabResidence);
        ivTabManagement = (ImageView) findViewById(R.id.ivTabManagement);
        ivTabGuard = (ImageView) findViewById(R.id.ivTabGuard);

        // Each of the three tab listeners shows its own panel, hides the other two and swaps all
        // three icons and backgrounds; adding a role means changing every listener.
        ivTabResidence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llManagement.setVisibility(View.GONE);
                llGuard.setVisibility(View.GONE);
                llResidence.setVisibility(View.VISIBLE);

                ivTabResidence.setImageResource(R.drawable.ic_residence);
                ivTabResidence.setBackgroundResource(R.drawable.tab_property_background);

                ivTabManagement.setImageResource(R.drawable.ic_management_unselect);
                ivTabManagement.setBackgroundResource(R.drawable.tab_property_unselect_background);

                ivTabGuard.setImageResource(R.drawable.ic_guard_unselect);
                ivTabGuard.setBackgroundResource(R.drawable.tab_property_unselect_background);
            }
        });

        ivTabManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llResidence.setVisibility(View.GONE);
                llGuard.setVisibility(View.GONE);
                llManagement.setVisibility(View.VISIBLE);

                ivTabResidence.setImageResource(R.drawable.ic_residence_unselect);
                ivTabResidence.setBackgroundResource(R.drawable.tab_property_unselect_background);

                ivTabManagement.setImageResource(R.drawable.ic_management);
                ivTabManagement.setBackgroundResource(R.drawable.tab_property_background);

                ivTabGuard.setImageResource(R.drawable.ic_guard_unselect);
                ivTabGuard.setBackgroundResource(R.drawable.tab_property_unselect_background);
            }
        });

        ivTabGuard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llResidence.setVisibility(View.GONE);
                llManagement.setVisibility(View.GONE);
                llGuard.setVisibility(View.VISIBLE);

                ivTabResidence.setImageResource(R.drawable.ic_residence_unselect);
                ivTabResidence.setBackgroundResource(R.drawable.tab_property_unselect_background);

                ivTabManagement.setImageResource(R.drawable.ic_management_unselect);
                ivTabManagement.setBackgroundResource(R.drawable.tab_property_unselect_background);

                ivTabGuard.setImageResource(R.drawable.ic_guard);
                ivTabGuard.setBackgroundResource(R.drawable.tab_property_background);
            }
        });

        restClient = RestClientFactory.createInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        UpdateFcmToken();
    }

    @Override
    protected void onResume() {
        // Clears the previously chosen role, property and dashboard name, so no earlier choice
        // remains in Session while this list is on screen.
        Session.IDENTITY_TYPE = null;
        Session.property = null;
        Session.DASHBOARD = null;

        super.onResume();

        // Runs on every resume, so returning from MainActivity reloads the list and can again
        // trigger the single-property jump.
        GetProperties();
    }

    private void UpdateFcmToken() {
        // Sent on every start; after a token refresh the call is simply repeated.
        restClient.UpdateFcmToken(FirebaseInstanceId.getInstance().getToken(), new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                UpdateFcmToken();
            }
        });
    }

    private void GetProperties() {
        restClient.GetProperties(new RestClientAuthListener() {
            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                JSONObject properties = null;
                try {
                    // Without a "properties" object the reply changes nothing on screen.
                    properties = response.getJSONObject("properties");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (properties != null) {
                    // The order residence, management, guard decides which property becomes
                    // theOnlyProperty and which tab opens first. Each reload counts afresh.
                    total = 0;
                    if (properties.has("residence")) {
                        InitMenuItem("residence", properties, (ListView) findViewById(R.id.lvResidenceMenu));
                    }
                    if (properties.has("management")) {
                        InitMenuItem("management", properties, (ListView) findViewById(R.id.lvManagementMenu));
                    }
                    if (properties.has("guard")) {
                        InitMenuItem("guard", properties, (ListView) findViewById(R.id.lvGuardMenu));
                    }

                    // Example: one residence entry and no management or guard entries gives total
                    // 1 and theOnlyPropertyType "residence"; two entries anywhere, in one role or
                    // across roles, fall to the tab branch.
                    if (total == 1) {
                        Session.IDENTITY_TYPE = theOnlyPropertyType;
                        // Capitalises the first letter, "management" becomes "Management", the
                        // same form the list click builds in InitMenuItem.
                        Session.DASHBOARD = theOnlyPropertyType.substring(0, 1).toUpperCase() + theOnlyPropertyType.substring(1);
                        Session.property = theOnlyProperty;

                        Intent i = new Intent(PropertyActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this list from the back stack, so back
                        // from MainActivity does not return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                    else {
                        // Shows a tab for each role in the reply; the first present role in
                        // residence, management, guard order opens its panel, unless one was
                        // opened on an earlier load.
                        if (properties.has("residence")) {
                            ivTabResidence.setVisibility(View.VISIBLE);
                            if (!isShow) {
                                llResidence.setVisibility(View.VISIBLE);
                                ivTabResidence.setImageResource(R.drawable.ic_residence);
                                ivTabResidence.setBackgroundResource(R.drawable.tab_property_background);
                                isShow = true;
                            }
                        }
                        if (properties.has("management")) {
                            ivTabManagement.setVisibility(View.VISIBLE);
                            if (!isShow) {
                                llManagement.setVisibility(View.VISIBLE);
                                ivTabManagement.setImageResource(R.drawable.ic_management);
                                ivTabManagement.setBackgroundResource(R.drawable.tab_property_background);
                                isShow = true;
                            }
                        }
                        if (properties.has("guard")) {
                            ivTabGuard.setVisibility(View.VISIBLE);
                            if (!isShow) {
                                llGuard.setVisibility(View.VISIBLE);
                                ivTabGuard.setImageResource(R.drawable.ic_guard);
                                ivTabGuard.setBackgroundResource(R.drawable.tab_property_background);
                            }
                        }
                    }
                }
            }

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                GetProperties();
            }

            @Override
            public void OnError(int errorCode) {
                super.OnError(errorCode);

                // Only an unauthorised reply is handled here; it restarts from SplashActivity in a
                // fresh task.
                if (errorCode == RestClient.ERROR_UNAUTHORIZE) {
                    Intent i = new Intent(PropertyActivity.this, SplashActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Builds the list for one role from properties[type], adds each entry to the running total and
     * records the first entry of the whole reply. The adapter's click handler stores that role,
     * its capitalised name and the property in Session, then opens MainActivity on top of this
     * screen.
     */
    private void InitMenuItem(final String type, JSONObject properties, ListView listView) {
        ArrayList<Property> items = new ArrayList<>();

        try {
            // A JSONException stops the loop for this role only; entries parsed before it stay in
            // items and in total, and the adapter is still set with them.
            JSONArray array = properties.getJSONArray(type);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                String id = object.getString("id");
                String name = object.getString("name");
                String property_type = object.getString("type");
                String address = object.getString("address");

                Property property = new Property(id, name, property_type, address);

                // Residence entries must also carry unit fields and residence_type; a missing one
                // throws and ends this role's list at that entry.
                if (type.equals("residence")) {
                    String unit_id = object.getString("unit_id");
                    String area_block = object.getString("area_block");
                    String floor = object.getString("floor");
                    String unit_no = object.getString("unit_no");

                    Unit u = new Unit(unit_id, area_block, floor, unit_no);
                    u.residence_type = object.getString("residence_type");

                    property.SetUnit(u);
                }

                items.add(property);

                // total is zeroed only in GetProperties, so this catches the first entry across
                // all roles in call order, not the first of each role.
                if (total == 0) {
                    theOnlyProperty = property;
                    theOnlyPropertyType = type;
                }

                total++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PropertyAdapter adapter = new PropertyAdapter(getApplicationContext(),
                items.toArray(new Property[items.size()]),
                new PropertyAdapter.Listener() {
                    @Override
                    public void OnClick(Property property) {
                        // Role and property come from this list's own type, so a tap always
                        // matches the tab it was made in.
                        Session.IDENTITY_TYPE = type;
                        Session.DASHBOARD = type.substring(0, 1).toUpperCase() + type.substring(1);
                        Session.property = property;

                        Intent i = new Intent(PropertyActivity.this, MainActivity.class);
                        // Started without clearing flags, unlike the single-property case, so back
                        // returns here, where onResume clears Session and reloads.
                        startActivity(i);
                    }
                });
        listView.setAdapter(adapter);
    }
}
