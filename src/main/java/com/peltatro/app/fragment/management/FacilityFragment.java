/*
 * Lists the facilities of the session's current property and opens the facility form from that
 * list. The list is fetched again on every onResume, so coming back from the form through the back
 * stack shows fresh data. The reply is parsed into Facility objects and handed to FacilityAdapter.
 * Management users get a plus button that opens the form in new mode, and tapping a row opens it
 * in edit mode for that facility; both actions replace the fContent container and add to the back
 * stack.
 */
package com.peltatro.app.fragment.management;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Facility;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityFragment extends BaseFragment {

    public static FacilityFragment newInstance() {
        FacilityFragment f = new FacilityFragment();

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);

        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("FACILITIES");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The add button is set up here only when the identity type is "management".
        if (Session.IDENTITY_TYPE.equals("management")) {
            ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
            ivMenuRightButton.setImageResource(R.drawable.ic_plus);
            ivMenuRightButton.setVisibility(View.VISIBLE);
            ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fContent, FacilityFormFragment.newInstance());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        // The client is created here, before onResume, because GetFacilities runs from onResume
        // and needs it.
        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here instead of in onCreateView reloads the list each time the fragment returns
        // to the front, for example after the form is popped off the back stack.
        GetFacilities();
    }

    private RestClient restClient;

    private void GetFacilities() {
        restClient.GetFacilities(Session.property.id, new RestClientAuthListener() {
            @Override
            public void OnResponse(JSONObject response) {
                super.OnResponse(response);

                Log.d("test", response.toString());
            }

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // Repeats the request after a token refresh.
                GetFacilities();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    ArrayList<Facility> facilityList = new ArrayList<Facility>();

                    // Expects {"facilities": [{"id", "name", "category"}, ...]}. A missing field
                    // throws JSONException, which is printed, and the list shown stays as it was.
                    JSONArray facilities = response.getJSONArray("facilities");

                    int length = facilities.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject facility = facilities.getJSONObject(i);

                        String id = facility.getString("id");
                        String name = facility.getString("name");
                        String category = facility.getString("category");

                        facilityList.add(new Facility(id, name, category));
                    }

                    // The reply can arrive after the view has been destroyed; getView() is then
                    // null and the parsed list is dropped.
                    View view = getView();

                    if (view != null) {
                        ((ListView) view.findViewById(R.id.lvListView)).setAdapter(new FacilityAdapter(getActivity(), facilityList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adapter over a fixed list. Each getView call inflates a new row, sets its name and icon, and
     * makes a tap on it open the edit form for that facility.
     */
    class FacilityAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Facility> facilities;

        public FacilityAdapter(Context context, ArrayList<Facility> facilities) {
            this.context = context;
            this.facilities = facilities;
        }

        @Override
        public int getCount() {
            return facilities.size();
        }

        @Override
        public Facility getItem(int position) {
            return facilities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_row_facility, null);

            final Facility item = getItem(position);

            TextView tvFacility = (TextView) view.findViewById(R.id.tvFacility);
            tvFacility.setText(item.name);

            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

            // The category must match one of these upper-case names exactly; any other value, for
            // example "Sport", keeps the icon from the row layout.
            if (item.category.equals("BARBEQUE")) {
                ivIcon.setImageResource(R.drawable.ic_barbeque);
            } else if (item.category.equals("SPORT")) {
                ivIcon.setImageResource(R.drawable.ic_sport);
            } else if (item.category.equals("GAME ROOM")) {
                ivIcon.setImageResource(R.drawable.ic_game_room);
            } else if (item.category.equals("MULTIPURPOSE HALL")) {
                ivIcon.setImageResource(R.drawable.ic_multipurpose_hall);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final, so each row's listener opens the form for that row's own
                    // facility.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fContent, FacilityFormFragment.newInstance(item));
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            return view;
        }
    }
}
