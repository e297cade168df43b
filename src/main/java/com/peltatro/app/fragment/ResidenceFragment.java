/*
 * Shows the residents registered to one unit, split into a master list and a sub list, with
 * per-row actions that depend on the session's identity type. The unit arrives through the
 * arguments bundle built by newInstance. onCreateView reads that unit and creates the REST client,
 * and every onResume reloads both lists through GetResidences. Guards get an intercom button on
 * confirmed master rows, which places a Sinch call and opens the call screen; every other identity
 * gets a remove button. Removal goes through a yes/no DialogActivity: the tapped row is held in
 * removeResidence until onActivityResult sees RESULT_OK and sends the delete request.
 */
package com.peltatro.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatro.app.CallScreenActivity;
import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.R;
import com.peltatro.app.model.Residence;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.view.NonScrollListView;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.calling.Call;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidenceFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the Unit parcelable and onCreateView reads it back.
     */
    public static String INTENT_UNIT="INTENT_UNIT";
    private Unit unit;
    private RestClient restClient;
    /**
     * Request code that ties the confirmation dialog started from a row to its answer in
     * onActivityResult.
     */
    private int REQUEST_REMOVE=8500;
    /**
     * Row awaiting confirmation. It is set when the cross is tapped, read in onActivityResult and
     * cleared after a successful delete. Only the most recently tapped row is held.
     */
    private Residence removeResidence;
    /**
     * Wraps the unit in the arguments bundle so it survives fragment recreation. Use this instead
     * of the constructor, since onCreateView reads the unit from getArguments() and would throw
     * without it.
     */
    public static ResidenceFragment newInstance(Unit unit) {
        ResidenceFragment f = new ResidenceFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);
        return f;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title reads FAMILY MEMBER for a 'residence' session and UNIT TENANT for any other
        // identity.
        View convertView =inflater.inflate(R.layout.activity_residence,container,false);
        ((TextView)convertView.findViewById(R.id.tvMenuTitle)).setText(Session.IDENTITY_TYPE.equals("residence")?"FAMILY MEMBER":"UNIT TENANT");
        ImageView ivMenuLeftButton=(ImageView)convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Bundle extras=getArguments();
        // The unit must be read before the identity check below, which looks at its
        // residence_type.
        unit=extras.getParcelable(INTENT_UNIT);
        // Add buttons are hidden for guards and for residents whose own entry is not 'master'. For
        // example, a 'residence' session with residence_type 'sub' sees no add buttons, while a
        // 'management' session or a master resident sees both.
        if(Session.IDENTITY_TYPE.equals("guard")||(Session.IDENTITY_TYPE.equals("residence")&&!(unit.residence_type.equals("master")))){
            convertView.findViewById(R.id.ivMasterTenant).setVisibility(View.GONE);
            convertView.findViewById(R.id.ivSubTenant).setVisibility(View.GONE);
        }else{
            // Each add button swaps in the form fragment for its type and pushes the swap onto the
            // back stack, so Back returns here and onResume reloads the list.
            convertView.findViewById(R.id.ivMasterTenant).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction=getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, ResidenceFormFragment.newInstance(unit,"master"));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            convertView.findViewById(R.id.ivSubTenant).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction=getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, ResidenceFormFragment.newInstance(unit,"sub"));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }
        // Created here so the client already exists when onResume, which runs after onCreateView,
        // calls GetResidences.
        restClient=RestClientFactory.createInstance(getActivity());
        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up residents added in the form fragment. The success
        // dialog after a removal is a separate activity, so its closing also resumes this fragment
        // and refreshes the list.
        GetResidences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a yes on the removal dialog sends the delete. A no, a back press or a null pending
        // row does nothing.
        if(requestCode==REQUEST_REMOVE){
            if(resultCode==Activity.RESULT_OK){
                if(removeResidence!=null){
                    RemoveResidence(removeResidence);
                }
            }
        }
    }

    private void GetResidences(){
        restClient.GetResidences(unit.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetResidences();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    ArrayList<Residence> masterResidenceList=new ArrayList<Residence>();
                    ArrayList<Residence> subResidenceList=new ArrayList<Residence>();
                    // Each entry is sorted by its type: exactly 'master' goes to the master list
                    // and any other value to the sub list. A missing field throws JSONException,
                    // which is only logged, and the lists keep their previous adapters.
                    JSONArray residences=response.getJSONArray("residences");
                    for(int i=0,count=residences.length();i<count;i++){
                        JSONObject residence=residences.getJSONObject(i);
                        String id=residence.getString("id");
                        String email=residence.getString("email");
                        String name=residence.getString("name");
                        String contact=residence.getString("contact");
                        String type=residence.getString("type");
                        String status=residence.getString("status");
                        Residence r=new Residence(id,email,name,contact,type,status);
                        if(type.equals("master")){
                            masterResidenceList.add(r);
                        }else{
                            subResidenceList.add(r);
                        }
                    }
                    // getView() is null if the view was destroyed before the reply arrived; the
                    // parsed lists are then discarded.
                    View view=getView();
                    if(view!=null){
                        NonScrollListView lvMasterTenant=(NonScrollListView)view.findViewById(R.id.lvMasterTenant);
                        lvMasterTenant.setAdapter(new ResidenceAdatper(getActivity(),masterResidenceList));
                        NonScrollListView lvSubTenant=(NonScrollListView)view.findViewById(R.id.lvSubTenant);
                        lvSubTenant.setAdapter(new ResidenceAdatper(getActivity(),subResidenceList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Renders one resident per row, with the row's action chosen by Session.IDENTITY_TYPE. Every
     * getView call inflates a fresh row and ignores convertView, so the pending styling set below
     * never carries over to another resident.
     */
    class ResidenceAdatper extends BaseAdapter{
        private Context context;
        private ArrayList<Residence> residences;

        public ResidenceAdatper(Context context,ArrayList<Residence> residences) {
            this.context=context;
            this.residences=residences;
        }
        @Override
        public int getCount() {
            return residences.size();
        }

        @Override
        public Residence getItem(int position) {
            return residences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view= LayoutInflater.from(context).inflate(R.layout.view_row_residence,null);
            final Residence item=getItem(position);
            ((TextView)view.findViewById(R.id.tvName)).setText(item.name);
            // Pending rows get the themeColor9 bar and the pending label.
            if(item.status.equals("pending")){
                view.findViewById(R.id.flLeftBar).setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.themeColor9));
                view.findViewById(R.id.tvPending).setVisibility(View.VISIBLE);
            }
            ImageView ivAction=(ImageView)view.findViewById(R.id.ivAction);
            if(Session.IDENTITY_TYPE.equals("guard")){
                // Guards can call only master residents that are not pending. For example, a
                // 'master' row with status 'pending' hides the button, and so does any 'sub' row.
                if(!item.type.equals("sub")&&!item.status.equals("pending")){
                    ivAction.setImageResource(R.drawable.ic_intercom_green);
                    ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The resident's email is the user id passed to the Sinch call.
                            String userName=item.email;
                            if (userName.isEmpty()) {
                                Toast.makeText(getActivity(), "Please enter a user to call", Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                HashMap<String,String> map=new HashMap<String,String>();
                                // The header map sent with the call carries the guard's property
                                // name for the callee's display.
                                map.put("INTENT_CALL_USER_DISPLAY","Security Guard ("+Session.property.name+")");
                                // getActivity() must be a MainActivity here, since the Sinch
                                // service interface is taken from it.
                                Call call = ((MainActivity) getActivity()).getSinchServiceInterface().callUser(userName, map);
                                if (call == null) {
                                    // Service failed for some reason, show a Toast and abort
                                    Toast.makeText(getActivity(), "Service is not started. Try stopping the service and starting it again before "
                                            + "placing a call.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                String callId = call.getCallId();

                                // The call screen gets the call id and a caller line made of the
                                // resident name and unit number, in the form 'name (unitNo)'.
                                Intent callScreen = new Intent(getActivity(), CallScreenActivity.class);
                                callScreen.putExtra("CALL_ID", callId);
                                callScreen.putExtra("INTENT_CALL_USER_DISPLAY",item.name+" ("+unit.unitNo+")");
                                startActivity(callScreen);
                            }catch(MissingPermissionException e){
                                // The call is not placed. The missing permission is requested
                                // instead, and the guard must tap again once it is granted.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{e.getRequiredPermission()}, 0);
                            }
                        }
                    });
                }else{
                    ivAction.setVisibility(View.GONE);
                }
            }else{
                // Any non-guard identity gets the remove action on every row, pending or not.
                ivAction.setImageResource(R.drawable.ic_red_cross);
                ivAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is stored before the dialog starts; onActivityResult reads it
                        // when the answer comes back.
                        removeResidence=item;
                        Intent i=new Intent(getActivity(), DialogActivity.class);
                        i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                        i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                        i.putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to remove?");
                        startActivityForResult(i,REQUEST_REMOVE);
                    }
                });
            }
            return view;
        }
    }
    /**
     * Sends the delete for the given resident. The list itself is refreshed by onResume once the
     * success dialog closes.
     */
    private void RemoveResidence(final Residence residence){
        restClient.RemoveResidence(residence.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After the token refresh, the delete is resent for the same resident.
                RemoveResidence(residence);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                // Clearing the field here keeps a later RESULT_OK from deleting the same row a
                // second time.
                removeResidence=null;
                // The user may have left before the reply; a detached fragment shows nothing.
                if(getActivity()==null){
                    return;
                }
                Intent i=new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Remove Successfully");
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
            }
        });
    }
}
