package com.peltatro.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.management.IpCameraFormFragment;
import com.peltatro.app.model.IpCamera;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the property's IP cameras. Management users also get add and edit controls.
 */
public class IpCameraFragment extends BaseFragment {

    public static IpCameraFragment newInstance() {
        return new IpCameraFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);
        ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("SURVEILLANCE CAMERA");
        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only management may add cameras; other roles get no right-hand button.
        if (Session.IDENTITY_TYPE.equals("management")) {
            ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
            ivMenuRightButton.setImageResource(R.drawable.ic_plus);
            ivMenuRightButton.setVisibility(View.VISIBLE);
            ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, IpCameraFormFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from the add or edit form shows the saved change.
        GetCameras();
    }

    private void GetCameras() {
        RestClient restClient = RestClientFactory.createInstance(getActivity());
        restClient.GetIpCameras(Session.property.id, new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // Retries with the refreshed token after an expired-token failure.
                GetCameras();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    ArrayList<IpCamera> ipCameras = new ArrayList<>();
                    JSONArray ip_cameras = response.getJSONArray("ip_cameras");
                    // Each camera needs all six fields. getString throws on any missing one, and
                    // the catch then drops the whole list, leaving the previous adapter in place.
                    for (int i = 0, length = ip_cameras.length(); i < length; i++) {
                        JSONObject ip_camera = ip_cameras.getJSONObject(i);

                        String id = ip_camera.getString("id");
                        String name = ip_camera.getString("name");
                        String link = ip_camera.getString("link");
                        String username = ip_camera.getString("username");
                        String password = ip_camera.getString("password");
                        String thumbnail = ip_camera.getString("thumbnail");

                        ipCameras.add(new IpCamera(id, name, link, username, password, thumbnail));
                    }

                    // The response can arrive after the view is torn down. getView() is null then,
                    // and the result is discarded.
                    View view = getView();
                    if (view != null) {
                        ListView lvListView = (ListView) view.findViewById(R.id.lvListView);
                        lvListView.setAdapter(new IpCameraAdapter(getActivity(), ipCameras));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One row per camera, with a fullscreen button and, for management, an edit button bound to
     * that row's camera.
     */
    class IpCameraAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<IpCamera> ipCameras;

        public IpCameraAdapter(Context context, ArrayList<IpCamera> ipCameras) {
            this.context = context;
            this.ipCameras = ipCameras;
        }

        @Override
        public int getCount() {
            return ipCameras.size();
        }

        @Override
        public IpCamera getItem(int position) {
            return ipCameras.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_row_ip_camera, null);
            // Final so the click listeners below capture this row's camera.
            final IpCamera item = getItem(position);
            ((TextView) view.findViewById(R.id.tvName)).setText(item.name);

            view.findViewById(R.id.btnFullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, IpCameraViewFragment.newInstance(item));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // Same role check as the add button in onCreateView.
            if (Session.IDENTITY_TYPE.equals("management")) {
                ImageButton btnEdit = (ImageButton) view.findViewById(R.id.btnEdit);
                btnEdit.setVisibility(View.VISIBLE);

                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Passes the row's camera, unlike the add button's no-argument call.
                        transaction.replace(R.id.fContent, IpCameraFormFragment.newInstance(item));
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            }

            return view;
        }

    }
}
