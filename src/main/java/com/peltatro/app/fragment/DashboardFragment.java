package com.peltatro.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatro.app.CallScreenActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.R;
import com.peltatro.app.activity.guard.QrScannerActivity;
import com.peltatro.app.adapter.DashboardAdapter;
import com.peltatro.app.fragment.management.BillUnitFragment;
import com.peltatro.app.fragment.management.GuardFormFragment;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.calling.Call;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home grid whose items depend on Session.IDENTITY_TYPE. Each item carries one of the IDs below,
 * and a tap is routed by that ID.
 */
public class DashboardFragment extends BaseFragment {

    /**
     * These IDs must stay distinct because the click switch uses them as case labels, and equal
     * labels in one switch do not compile. DI_NULL marks blank cells, which no case handles.
     */
    private final int DI_NULL = 0;

    // MANAGEMENT
    private final int M_ANNOUNCEMENT = 1;
    private final int M_FACILITY = 2;
    private final int M_PAYMENT = 3;
    private final int M_CAMERA = 4;
    private final int M_SERVICE = 5;
    private final int M_REPORT = 6;
    private final int M_REQUEST = 7;
    private final int M_UNIT = 8;
    private final int M_GUARD = 9;

    // GUARD
    private final int G_SCANNER = 10;
    private final int G_VISITOR = 11;
    private final int G_FACILITY = 12;
    private final int G_CAMERA = 13;
    private final int G_ANNOUNCEMENT = 14;
    private final int G_REPORT = 15;

    // RESIDENCE
    private final int R_ANNOUNCEMENT = 16;
    private final int R_VISITOR = 17;
    private final int R_FACILITY = 18;
    private final int R_CAMERA = 19;
    private final int R_PAYMENT = 20;
    private final int R_REPORT = 21;
    private final int R_SERVICE = 22;
    private final int R_REQUEST = 23;
    private final int R_UNIT = 24;
    /**
     * G_UNIT sits among the residence values but belongs to the guard menu. Its value only needs
     * to differ from the others.
     */
    private final int G_UNIT = 25;
    private final int R_INTERCOM = 26;

    /**
     * Routes a tapped item ID to a screen. Every path that reaches the end replaces fContent and
     * goes on the back stack, so Back returns here.
     */
    private DashboardAdapter.Listener itemClickListener = new DashboardAdapter.Listener() {
        @Override
        public void OnClickListener(int menu) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            switch (menu) {

                case M_CAMERA:
                case G_CAMERA:
                case R_CAMERA:
                    transaction.replace(R.id.fContent, IpCameraFragment.newInstance());
                    break;

                case M_FACILITY:
                case G_FACILITY:
                case R_FACILITY:
                    transaction.replace(R.id.fContent, BookingFragment.newInstance());
                    break;

                case M_SERVICE:
                case R_SERVICE:
                    transaction.replace(R.id.fContent, ServiceCategoryFragment.newInstance());
                    break;

                case M_PAYMENT:
                    transaction.replace(R.id.fContent, BillUnitFragment.newInstance());
                    break;

                case R_VISITOR:
                    // Resident screens are scoped to the signed-in resident's own unit from
                    // Session.property.
                    transaction.replace(R.id.fContent, VisitorFragment.newInstance(Session.property.unit));
                    break;

                case G_VISITOR:
                    transaction.replace(R.id.fContent, UnitFragment.newInstance(UnitFragment.ACTION_VISITOR));
                    break;

                case R_UNIT:
                    transaction.replace(R.id.fContent, ResidenceFragment.newInstance(Session.property.unit));
                    break;

                case M_UNIT:
                case G_UNIT:
                    transaction.replace(R.id.fContent, UnitFragment.newInstance(UnitFragment.ACTION_UNIT));
                    break;

                case R_PAYMENT:
                    transaction.replace(R.id.fContent, BillFragment.newInstance(Session.property.unit));
                    break;

                // An activity, not a fragment, so nothing is committed to the back stack.
                case G_SCANNER:
                    startActivity(new Intent(getActivity(), QrScannerActivity.class));
                    return;

                // This opens no fragment, so it returns early without committing. The call is
                // placed once the guard lookup answers.
                case R_INTERCOM:
                    GetGuardBeforeCall();
                    return;

                case M_GUARD:
                    transaction.replace(R.id.fContent, GuardFormFragment.newInstance());
                    break;

                // IDs with no case (announcements, reports, requests, DI_NULL) return here and
                // commit nothing.
                default:
                    return;
            }

            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    public static DashboardFragment newInstance() {
        DashboardFragment f = new DashboardFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_dashboard, container, false);
        ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("DASHBOARD");
        return convertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        GridView menu = (GridView) view.findViewById(R.id.gvMenu);

        ArrayList<DashboardAdapter.DashboardItem> items = new ArrayList<>();

        // Any value other than "guard" or "management" gets the resident menu. A null
        // IDENTITY_TYPE would throw, since switching on a null String does.
        switch (Session.IDENTITY_TYPE) {
            case "guard":
                items.add(new DashboardAdapter.DashboardItem(G_SCANNER, "QR Scanner", R.drawable.ic_qr_scanner));
                items.add(new DashboardAdapter.DashboardItem(G_VISITOR, "Visitors", R.drawable.ic_visitor));
                items.add(new DashboardAdapter.DashboardItem(G_FACILITY, "Facilities Bookings", R.drawable.ic_facilities));
                items.add(new DashboardAdapter.DashboardItem(G_CAMERA, "Surveillance Camera", R.drawable.ic_surveilliance_camera));
                items.add(new DashboardAdapter.DashboardItem(G_UNIT, "Units", R.drawable.ic_unit));
                // Pads the guard list from 5 to 6 cells with a blank item.
                items.add(new DashboardAdapter.DashboardItem(DI_NULL, null, 0));
                break;
            case "management":
                items.add(new DashboardAdapter.DashboardItem(M_FACILITY, "Facilities Bookings", R.drawable.ic_facilities));
                items.add(new DashboardAdapter.DashboardItem(M_PAYMENT, "Fee Payment", R.drawable.ic_fee_payment));
                items.add(new DashboardAdapter.DashboardItem(M_CAMERA, "Surveillance Camera", R.drawable.ic_surveilliance_camera));
                items.add(new DashboardAdapter.DashboardItem(M_SERVICE, "Services", R.drawable.ic_services));
                items.add(new DashboardAdapter.DashboardItem(M_UNIT, "Units", R.drawable.ic_unit));
                items.add(new DashboardAdapter.DashboardItem(M_GUARD, "Guard", R.drawable.ic_security_guard));
                break;
            default:
                items.add(new DashboardAdapter.DashboardItem(R_VISITOR, "Visitors", R.drawable.ic_visitor));
                items.add(new DashboardAdapter.DashboardItem(R_FACILITY, "Facilities", R.drawable.ic_facilities));
                items.add(new DashboardAdapter.DashboardItem(R_CAMERA, "Surveillance Camera", R.drawable.ic_surveilliance_camera));
                items.add(new DashboardAdapter.DashboardItem(R_PAYMENT, "Fee Payment", R.drawable.ic_fee_payment));
                items.add(new DashboardAdapter.DashboardItem(R_SERVICE, "Services", R.drawable.ic_services));
                items.add(new DashboardAdapter.DashboardItem(R_UNIT, "Family", R.drawable.ic_unit));
                items.add(new DashboardAdapter.DashboardItem(R_INTERCOM, "Call Guard", R.drawable.ic_intercom));
                // Pads the resident list from 7 to 8 cells. Management already has 6 and gets no
                // filler.
                items.add(new DashboardAdapter.DashboardItem(DI_NULL, null, 0));
                break;
        }

        menu.setAdapter(new DashboardAdapter(getActivity(), items.toArray(new DashboardAdapter.DashboardItem[items.size()]), itemClickListener));
    }

    /**
     * The dashboard is the root screen, so Back closes the host activity instead of popping a
     * fragment.
     */
    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    /**
     * Looks up the property's guard, then places a Sinch call to that guard.
     */
    private void GetGuardBeforeCall() {
        RestClient restClient = RestClientFactory.createInstance(getActivity());
        restClient.GetGuard(Session.property.id, new RestClientAuthListener(){
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // The first attempt failed on an expired token, so the whole lookup is repeated
                // with the refreshed one.
                GetGuardBeforeCall();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    // The guard's email serves as the Sinch user ID passed to callUser.
                    String guard = response.getJSONObject("guard").getString("email");

                    AccountManager am = AccountManager.get(getActivity());
                    Account account = Auth.getAccount(getActivity());

                    HashMap<String, String> map = new HashMap<>();
                    // Header the guard sees: the caller's account name plus the unit number, e.g.
                    // "<name> (A-12)".
                    map.put("INTENT_CALL_USER_DISPLAY", am.getUserData(account, "name") + " (" + Session.property.unit.unitNo + ")");
                    // The host activity must be MainActivity, or this cast throws.
                    Call call = (((MainActivity)getActivity()).getSinchServiceInterface()).callUser(guard, map);

                    if (call == null) {
                        Toast.makeText(getActivity(), "Service is not started. Try stopping the service and starting it again before placing a call.", Toast.LENGTH_LONG).show();

                    } else {
                        String callId = call.getCallId();

                        Intent callScreen = new Intent(getActivity(), CallScreenActivity.class);
                        callScreen.putExtra("CALL_ID", callId);
                        // The caller's own call screen labels the other side with the property
                        // name.
                        callScreen.putExtra("INTENT_CALL_USER_DISPLAY", "Security Guard (" + Session.property.name + ")");
                        startActivity(callScreen);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "No guard to call.", Toast.LENGTH_LONG).show();
                } catch (MissingPermissionException e) {
                    // Only asks for the missing permission, with request code 0. The call is not
                    // retried, so the user taps Call Guard again.
                    ActivityCompat.requestPermissions(getActivity(), new String[] { e.getRequiredPermission() }, 0);
                }
            }
        });
    }

}
