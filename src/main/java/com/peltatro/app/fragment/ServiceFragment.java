/*
 * Lists the services of one category for the current property and lets management sessions add or
 * edit them. The Category comes through the arguments bundle. onCreateView titles the screen with
 * it and wires the header buttons, and each onResume refetches the services so edits made in
 * ServiceFormFragment show on return. Each row shows title, website, person in charge, contact and
 * email: the website opens in a viewer, the contact opens the dialer and the email is copied to
 * the clipboard. Management rows also open the edit form; for other sessions the list has no
 * selection highlight.
 */
package com.peltatro.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatro.app.R;
import com.peltatro.app.fragment.management.ServiceFormFragment;
import com.peltatro.app.model.Category;
import com.peltatro.app.model.Service;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the Category and onCreateView reads it back.
     */
    public static String INTENT_SERVICE_CATEOGRY="INTENT_SERVICE_CATEOGRY";
    private Category category;
    private RestClient restClient;
    private ListView lvService;
    /**
     * Use this factory, because onCreateView reads the category from the arguments and GetServices
     * needs its id.
     */
    public static ServiceFragment newInstance(Category category) {
        ServiceFragment f = new ServiceFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_SERVICE_CATEOGRY, category);
        f.setArguments(args);
        return f;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView =inflater.inflate(R.layout.general_layout_list,container,false);
        category=getArguments().getParcelable(INTENT_SERVICE_CATEOGRY);
        ((TextView)convertView.findViewById(R.id.tvMenuTitle)).setText(category.title);
        ImageView ivMenuLeftButton=(ImageView)convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lvService=(ListView)convertView.findViewById(R.id.lvListView);
        // Only management sees the plus button, which opens an empty service form for this
        // category.
        if(Session.IDENTITY_TYPE.equals("management")){
            ImageView ivMenuRightButton=(ImageView)convertView.findViewById(R.id.ivMenuRightButton);
            ivMenuRightButton.setImageResource(R.drawable.ic_plus);
            ivMenuRightButton.setVisibility(View.VISIBLE);
            ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction=getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, ServiceFormFragment.newInstance(category));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }else{
            // Other sessions cannot open rows, so a transparent selector (color 0) keeps taps from
            // highlighting them.
            lvService.setSelector(new ColorDrawable(0));
        }
        // Set here so it exists before onResume runs GetServices.
        restClient=RestClientFactory.createInstance(getActivity());
        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume shows services added or edited in the form once Back returns
        // here.
        GetServices();
    }
    private void GetServices(){
        // Services are scoped to both the session's property and this category.
        restClient.GetServices(Session.property.id,category.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After the token refresh, the same request is resent.
                GetServices();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    ArrayList<Service> serviceList=new ArrayList<Service>();
                    // All six fields are required for each entry. A single missing field throws
                    // JSONException, which is only logged, and the previous adapter stays in
                    // place.
                    JSONArray services=response.getJSONArray("services");
                    for(int i=0,count=services.length();i<count;i++){
                        JSONObject service=services.getJSONObject(i);
                        String id=service.getString("id");
                        String title=service.getString("title");
                        String contact=service.getString("contact");
                        String in_charge_person=service.getString("in_charge_person");
                        String website=service.getString("website");
                        String email=service.getString("email");
                        Service s=new Service(id,title,contact,in_charge_person,website,email);
                        serviceList.add(s);
                    }
                    lvService.setAdapter(new ServiceAdapter(getActivity(),serviceList));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    class ServiceAdapter extends BaseAdapter{
        private final Context context;
        private final ArrayList<Service> services;

        public ServiceAdapter(Context context, ArrayList<Service> services){
            this.context=context;
            this.services=services;
        }
        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Service getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text and listeners below are set on every call, not only
            // when the row is first inflated.
            if(convertView==null){
                convertView=LayoutInflater.from(context).inflate(R.layout.view_row_service,null);
            }
            final Service item=getItem(position);
            ((TextView)convertView.findViewById(R.id.tvTitle)).setText(item.title);
            TextView tvWebsite=((TextView)convertView.findViewById(R.id.tvWebsite));
            tvWebsite.setText(item.website);
            tvWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(Intent.ACTION_VIEW);
                    // The website string is used unchanged as the view URI. With no app for it
                    // (empty, or no scheme such as "www.x.com"), nothing is opened.
                    i.setData(Uri.parse(item.website));
                    try{
                        startActivity(i);
                    }catch(ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                }
            });
            ((TextView)convertView.findViewById(R.id.tvPersonInCharge)).setText(item.in_charge_person);
            TextView tvContact=((TextView)convertView.findViewById(R.id.tvContact));
            tvContact.setText(item.contact);
            tvContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number goes to the dialer with a tel: prefix. ACTION_DIAL only fills in
                    // the number; it does not place the call.
                    Intent i=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+item.contact));
                    startActivity(i);
                }
            });
            TextView tvEmail=((TextView)convertView.findViewById(R.id.tvEmail));
            tvEmail.setText(item.email);
            tvEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying needs no other app. The toast confirms the copy only when the
                    // clipboard service was available.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    // The email serves as both the clip's label and its text.
                    ClipData clip= ClipData.newPlainText(item.email,item.email);
                    if(clipboard!=null){
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(),"Copied "+item.email,Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The slash between contact and email shows only when both are non-null and non-empty;
            // for example, a set contact with an empty email hides it. Both branches set the
            // visibility because the row may be recycled.
            if(item.contact!=null&&item.email!=null&&!item.contact.isEmpty()&&!item.email.isEmpty()) {
                convertView.findViewById(R.id.tvSlash).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.tvSlash).setVisibility(View.GONE);
            }
            // Management rows show the next arrow and open the service form filled with this
            // service.
            if(Session.IDENTITY_TYPE.equals("management")) {
                convertView.findViewById(R.id.ivNext).setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction=getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fContent, ServiceFormFragment.newInstance(item));
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            }
            return convertView;
        }
    }

}
