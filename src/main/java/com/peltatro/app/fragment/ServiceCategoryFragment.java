/*
 * Lists the 'service' categories fetched from the server and lets the user open one. onCreateView
 * builds the REST client, starts the category request and looks up the list view. The success
 * callback reads the categories.service array into Category objects and installs an adapter whose
 * rows open ServiceFragment for the tapped category. The request runs once per view creation, not
 * on every resume.
 */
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.model.Category;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientFactory;
import com.peltatro.sdk.client.RestClientListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCategoryFragment extends BaseFragment {
    private RestClient restClient;
    private ListView lvServiceCategory;
    /**
     * No arguments are needed, but an empty bundle is still attached.
     */
    public static ServiceCategoryFragment newInstance() {
        ServiceCategoryFragment f = new ServiceCategoryFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView =inflater.inflate(R.layout.general_layout_list,container,false);
        // The client must exist before GetServiceCategories runs on the next line.
        restClient=RestClientFactory.createInstance(getContext());
        GetServiceCategories();
        ((TextView)convertView.findViewById(R.id.tvMenuTitle)).setText("SERVICES");
        ImageView ivMenuLeftButton=(ImageView)convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lvServiceCategory=(ListView)convertView.findViewById(R.id.lvListView);
        return convertView;
    }
    private void GetServiceCategories(){
        // This uses a plain RestClientListener, so unlike GetResidences and GetServices there is
        // no resend after a token refresh.
        restClient.GetCategories("service", new RestClientListener() {
            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    ArrayList<Category> categoryList=new ArrayList<Category>();
                    // Categories are nested under categories.service. A missing key or field
                    // throws JSONException, which is only logged, and the list is left without an
                    // adapter.
                    JSONObject categories=response.getJSONObject("categories");
                    JSONArray services=categories.getJSONArray("service");
                    for(int i=0,count=services.length();i<count;i++){
                        JSONObject service=services.getJSONObject(i);
                        String id=service.getString("id");
                        String title=service.getString("title");
                        Category category=new Category(id,title);
                        categoryList.add(category);
                    }
                    // getActivity() serves as the adapter's context for inflating rows.
                    lvServiceCategory.setAdapter(new CategoryAdapter(getActivity(),categoryList));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    class CategoryAdapter extends BaseAdapter{
        private final Context context;
        private final ArrayList<Category> categories;

        public CategoryAdapter(Context context, ArrayList<Category> categories){
            this.context=context;
            this.categories=categories;
        }
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Category getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; the category's own id is not used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. The title and click listener are overwritten for every
            // position, so nothing from a previous category stays on the row.
            if(convertView==null){
                convertView=LayoutInflater.from(context).inflate(R.layout.view_row_service_category,null);
            }
            final Category item=getItem(position);
            ((TextView)convertView.findViewById(R.id.tvServiceCategoryTitle)).setText(item.title);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the content area with the service list for this category and pushes
                    // it on the back stack, so Back returns to the categories.
                    FragmentTransaction transaction=getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent,ServiceFragment.newInstance(item));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            return convertView;
        }
    }
}
