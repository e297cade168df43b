/*
 * Shows one bill's details and lets the user pay it, or, for a management identity, remove or
 * verify it. onCreateView first fills the fields from the Bill passed in the arguments. Each
 * onResume then refetches the bill, rewrites those fields, rebuilds the attachment grid and
 * switches between the pending and paid sections by status. Remove and verify first open a yes/no
 * DialogActivity for a result; onActivityResult maps the request code to the matching REST call. A
 * successful remove or verify shows an auto-closing success dialog. Back first zooms out an
 * enlarged attachment image before leaving the fragment.
 */
package com.peltatro.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.adapter.MediaAdapter;
import com.peltatro.app.model.Bill;
import com.peltatro.app.model.Media;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.view.AutoHeightGridView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillViewFragment extends BaseFragment {

    /**
     * Argument key: newInstance stores the Bill under it and onCreateView reads it back.
     */
    public static String INTENT_BILL = "INTENT_BILL";

    public static BillViewFragment newInstance(Bill bill) {
        BillViewFragment f = new BillViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_BILL, bill);
        f.setArguments(args);
        return f;
    }

    /**
     * Bill from the arguments. Requests use its id, and the refetched server values overwrite what
     * is shown on screen.
     */
    private Bill bill;
    private RestClient restClient;
    /**
     * Looked up in the host activity, not in this fragment's view, and handed to MediaAdapter.
     * Stays null if no activity is attached.
     */
    private ConstraintLayout clContainer;
    /**
     * Null until the first GetBill response, which is why onBackPressed checks it before asking
     * about zoom.
     */
    private MediaAdapter mediaAdapter;

    /**
     * The two request codes only have to differ so onActivityResult can tell the confirmations
     * apart. Both stay below 65536, because support-library fragments accept only 16-bit request
     * codes.
     */
    private int REQUEST_REMOVE = 36958;
    private int REQUEST_VERIFY = 30718;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View convertView = inflater.inflate(R.layout.activity_bill_view, container, false);

        Bundle extras = getArguments();
        bill = (Bill) extras.getParcelable(INTENT_BILL);

        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("BILL");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(bill.title);
        
        // The first paint uses the locally held Bill, so the screen isn't empty while GetBill is
        // in flight.
        SimpleDateFormat format1 = new SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        ((TextView) convertView.findViewById(R.id.tvCurrency)).setText(bill.currency);
        ((TextView) convertView.findViewById(R.id.tvAmount)).setText(decimalFormat.format(bill.amount));
        ((TextView) convertView.findViewById(R.id.tvDate)).setText(format1.format(bill.datetime));
        ((TextView) convertView.findViewById(R.id.tvDueDate)).setText(format1.format(bill.due_datetime));

        // getActivity can be null when the fragment is not attached, hence the check before the
        // lookup.
        Activity activity = getActivity();

        if(activity != null) {
            clContainer = (ConstraintLayout) activity.findViewById(R.id.container);
        }

        restClient = RestClientFactory.createInstance(getContext());

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume. Returning from PaymentFormFragment or from the dialog
        // activities therefore reloads the status and the sections.
        GetBill();
    }

    @Override
    public void onBackPressed() {
        // While an attachment is zoomed, Back only zooms it out. Leaving the fragment needs a
        // second press.
        if(mediaAdapter != null && mediaAdapter.zoomImageUtils() != null){
            if(mediaAdapter.zoomImageUtils().isZoom()){
                mediaAdapter.zoomImageUtils().zoomOutToThumb();
            }else{
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    private void GetBill() {
        restClient.GetBill(bill.id, new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a token refresh, the same bill request is issued again.
                GetBill();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                View view = getView();
                // The response can arrive after the view is destroyed. getView then returns null
                // and the response is dropped.
                if(view == null) return;

                try {
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", java.util.Locale.ENGLISH);
                    SimpleDateFormat format2 = new SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH);

                    DecimalFormat decimalFormat = new DecimalFormat("0.00");

                    JSONObject b = response.getJSONObject("bill");
                    String title = b.getString("title");
                    String currency = b.getString("currency");
                    double amount = b.getDouble("amount");
                    String datetime = b.getString("datetime");
                    String due_datetime = b.getString("due_datetime");
                    String status = b.getString("status");

                    // A new, empty adapter on every response, so attachments from earlier resumes
                    // are not added twice. Deleting is turned off because this screen only
                    // displays attachments.
                    mediaAdapter = new MediaAdapter(getActivity(), new ArrayList<Media>(), clContainer);
                    mediaAdapter.setDeleteable(false);

                    AutoHeightGridView gvMedia = (AutoHeightGridView) view.findViewById(R.id.gvMedia);
                    gvMedia.setAdapter(mediaAdapter);

                    JSONArray attachments = b.getJSONArray("attachments");
                    int attachmentLength = attachments.length();

                    for(int i = 0; i < attachmentLength; i++){
                        String filename = attachments.getString(i);

                        // Each attachment name is treated as an image that is already uploaded,
                        // referenced only by its server filename.
                        Media m = new Media("image");
                        m.uploaded = true;
                        m.serverFilename = filename;

                        mediaAdapter.add(m);
                    }

                    ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
                    ((TextView) view.findViewById(R.id.tvCurrency)).setText(currency);
                    ((TextView) view.findViewById(R.id.tvAmount)).setText(decimalFormat.format(amount));
                    ((TextView) view.findViewById(R.id.tvDate)).setText(format2.format(format1.parse(datetime)));
                    ((TextView) view.findViewById(R.id.tvDueDate)).setText(format2.format(format1.parse(due_datetime)));

                    // Only "pending" shows the payment section. Any other status, including
                    // "verified", shows the paid section and reads the payment fields below. If
                    // one of them is missing, a JSONException stops the remaining updates after
                    // the sections were already switched.
                    if(status.equals("pending")){
                        view.findViewById(R.id.llPending).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.llPaid).setVisibility(View.GONE);

                        view.findViewById(R.id.btnMakePayment).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // The payment form receives the Bill from the arguments, not the
                                // values just refetched.
                                transaction.replace(R.id.fContent, PaymentFormFragment.newInstance(bill));
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        });

                        // Removal is offered only to management, and only while the bill is
                        // pending.
                        if(Session.IDENTITY_TYPE.equals("management")){
                            Button btnRemove = (Button) view.findViewById(R.id.btnRemove);
                            btnRemove.setVisibility(View.VISIBLE);
                            btnRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i  = new Intent(getContext(), DialogActivity.class);
                                    i.putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to remove?");
                                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                                    // The answer comes back in onActivityResult under
                                    // REQUEST_REMOVE.
                                    startActivityForResult(i, REQUEST_REMOVE);
                                }
                            });
                        }

                    }else{
                        view.findViewById(R.id.llPending).setVisibility(View.GONE);
                        view.findViewById(R.id.llPaid).setVisibility(View.VISIBLE);

                        String payment_refer = b.getString("payment_refer");
                        String payment_type = b.getString("payment_type");
                        String payment_datetime = b.getString("payment_datetime");

                        // 12-hour clock with an AM/PM marker for the payment time.
                        SimpleDateFormat format3 = new SimpleDateFormat("d MMM yyyy, h:mm a", java.util.Locale.ENGLISH);

                        ((TextView) view.findViewById(R.id.tvPaymentRefer)).setText(payment_refer);
                        ((TextView) view.findViewById(R.id.tvPaymentType)).setText(payment_type.toUpperCase());
                        ((TextView) view.findViewById(R.id.tvPaymentDate)).setText(format3.format(format1.parse(payment_datetime)));

                        // Verification is offered only when the bill is paid but not yet verified,
                        // and only to management.
                        if(!status.equals("verified") && Session.IDENTITY_TYPE.equals("management")){
                            Button btnVerify = (Button) view.findViewById(R.id.btnVerify);
                            btnVerify.setVisibility(View.VISIBLE);
                            btnVerify.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i  = new Intent(getContext(), DialogActivity.class);
                                    i.putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to verify?");
                                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                                    startActivityForResult(i, REQUEST_VERIFY);
                                }
                            });
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the yes/no dialog triggers the REST call. Any other result code
        // leaves the bill untouched.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == REQUEST_REMOVE){
                RemoveBill();
            }else if(requestCode == REQUEST_VERIFY){
                VerifyBill();
            }
        }
    }

    private void RemoveBill() {
        // Removes the bill on the server. After a token refresh the request is issued again.
        restClient.RemoveBill(bill.id, new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                RemoveBill();
            }


            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                Intent i  = new Intent(getContext(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Remove Successfully.");
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                // Shows an auto-closing success dialog, then calls finish() from the base
                // fragment.
                startActivity(i);

                finish();
            }
        });
    }

    /**
     * Marks the bill verified on the server. After a token refresh the request is issued again.
     */
    private void VerifyBill() {

        restClient.VerifyBill(bill.id, new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                VerifyBill();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                Intent i  = new Intent(getContext(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Verify Successfully.");
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);

                // Hides the button at once. The rest of the screen updates when the success dialog
                // closes, because the fragment resumes and GetBill reloads.
                View view = getView();
                if(view == null) return;
                view.findViewById(R.id.btnVerify).setVisibility(View.GONE);
            }
        });
    }

}
