/*
 * Builds the announcements list: onCreateView sets the title, adds the "+" button for management
 * and creates the RestClient, and each onResume requests the list again. The reply's JSON array is
 * parsed into Announcement items and handed to a fresh AnnouncementAdapter. The adapter renders
 * each row and sends its click to the form or the view fragment in the fContent container, with a
 * back-stack entry. Session.IDENTITY_TYPE and Session.property decide both whether the button
 * shows and which request is sent.
 */
package com.peltatro.app.fragment;

import android.content.Context;
import android.graphics.Typeface;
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
import com.peltatro.app.fragment.management.AnnouncementFormFragment;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Notifications tab: the property's announcements, unread ones marked. A draft opens in the
 * edit form, any other in the read view. Management also gets "+" for a new announcement.
 */
public class AnnouncementFragment extends BaseFragment {
    private RestClient restClient;

    public static AnnouncementFragment newInstance() {
        AnnouncementFragment f = new AnnouncementFragment();

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);

        // A bottom-bar tab, so there is no back arrow.
        ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("ANNOUNCEMENTS");

        // IDENTITY_TYPE is read directly, so it must be set before this view is created; a null
        // value throws here.
        if (Session.IDENTITY_TYPE.equals("management")) {
            ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
            ivMenuRightButton.setImageResource(R.drawable.ic_plus);
            ivMenuRightButton.setVisibility(View.VISIBLE);
            ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replacing fContent with a back-stack entry lets Back return to this list,
                    // whose onResume then reloads it.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, AnnouncementFormFragment.newInstance());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so a read announcement loses its mark and a saved or sent one
        // shows on return.
        GetAnnouncements();
    }

    /**
     * A new listener is built for each request; every successful token refresh calls this method
     * again, so the request is repeated with the new token.
     */
    private void GetAnnouncements() {
        RestClientAuthListener listener = new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetAnnouncements();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    ArrayList<Announcement> announcementList = new ArrayList<>();

                    // A missing required field, or an is_read that is not a number, throws
                    // JSONException: the whole reply is dropped and the old list stays. Only
                    // message may be absent, and then it becomes an empty string.
                    JSONArray announcements = response.getJSONArray("announcements");
                    for (int i = 0, length = announcements.length(); i < length; i++) {
                        JSONObject announcement = announcements.getJSONObject(i);

                        Announcement item = new Announcement();
                        item.id = announcement.getString("id");
                        item.title = announcement.getString("title");
                        item.message = announcement.optString("message");
                        item.status = announcement.getString("status");
                        item.last_action_date = announcement.getString("last_action_date");
                        // Same rule as AnnouncementViewFragment: only 1 counts as read.
                        item.is_read = announcement.getInt("is_read") == 1;

                        announcementList.add(item);
                    }

                    // A reply that arrives after the view is destroyed is parsed and then
                    // discarded.
                    View view = getView();
                    if (view != null) {
                        ListView lvListView = (ListView) view.findViewById(R.id.lvListView);
                        lvListView.setAdapter(new AnnouncementAdapter(getActivity(), announcementList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // A residence sees the announcements for its own unit; the other roles the property's.
        if (Session.IDENTITY_TYPE.equals("residence") && Session.property.unit != null) {
            // Session.property must be set; a residence whose unit is null uses the property-wide
            // request below.
            restClient.GetAnnouncements(Session.property.id, Session.property.unit.id, listener);
        }
        else {
            restClient.GetAnnouncements(Session.property.id, listener);
        }
    }

    /**
     * Holder filled by the parser; status and last_action_date keep the server's strings as they
     * came.
     */
    static class Announcement {
        String id, title, message, status, last_action_date;
        boolean is_read;
    }

    /**
     * A non-static inner class, so row clicks can reach the fragment's getFragmentManager.
     */
    class AnnouncementAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Announcement> announcements;

        public AnnouncementAdapter(Context context, ArrayList<Announcement> announcements) {
            this.context = context;
            this.announcements = announcements;
        }

        @Override
        public int getCount() {
            return announcements.size();
        }

        @Override
        public Announcement getItem(int position) {
            return announcements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; the announcement id is used only on click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated every time and convertView is ignored, so no state carries
            // over from one item to another.
            View view = LayoutInflater.from(context).inflate(R.layout.view_row_announcement, null);

            final Announcement item = getItem(position);
            // Any status other than exactly "draft" is treated as sent.
            final boolean isDraft = item.status.equals("draft");

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(item.title);
            // Only an unread title that is not a draft is bold.
            tvTitle.setTypeface(null, item.is_read || isDraft ? Typeface.NORMAL : Typeface.BOLD);

            ((TextView) view.findViewById(R.id.tvMessage)).setText(item.message);

            String date = item.last_action_date;
            try {
                // Turns the server's timestamp with a numeric zone offset into a month-name date
                // with 12-hour time; if parsing fails, the raw string is shown instead.
                SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
                SimpleDateFormat outputSDF = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
                date = outputSDF.format(inputSDF.parse(item.last_action_date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.tvDate)).setText(date);

            // A draft is only ever listed for management; it is never "unread".
            view.findViewById(R.id.tvDraft).setVisibility(isDraft ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE, so the dot's space stays reserved in every row.
            view.findViewById(R.id.vUnread).setVisibility(!isDraft && !item.is_read ? View.VISIBLE : View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item and isDraft are captured as finals, so the click opens the announcement
                    // this row was built for.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if (isDraft) {
                        transaction.replace(R.id.fContent, AnnouncementFormFragment.newInstance(item.id));
                    }
                    else {
                        transaction.replace(R.id.fContent, AnnouncementViewFragment.newInstance(item.id));
                    }
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            return view;
        }
    }
}
