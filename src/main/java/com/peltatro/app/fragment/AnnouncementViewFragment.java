/*
 * Shows one announcement, fetched by the id passed to newInstance: a title, a formatted date, a
 * message and an image slider that advances by itself, where tapping a slide opens a zoomable
 * full-screen view. onCreateView sends the request and builds the header and the full-screen
 * overlay. The success callback fills the text views, hands the media names to init, which sets up
 * the pager, the indicator and the timer, and then marks the announcement read if it is not. The
 * timer and the page listener share currentPage, and the zoom callbacks stop the timer while an
 * image is zoomed and restart it afterwards. Each image is cached under its own name in one of two
 * cache subdirectories, one for slides and one for the zoomed view, and is downloaded on a cache
 * miss.
 */
package com.peltatro.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.peltatro.app.R;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.utils.ZoomImageUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementViewFragment extends BaseFragment
{
    /**
     * Key under which newInstance stores the announcement id and onCreateView reads it back.
     */
    public static String INTENT_ANNOUNCEMENTID = "INTENT_ANNOUNCEMENTID";

    /**
     * Puts the id in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static AnnouncementViewFragment newInstance(String id)
    {
        AnnouncementViewFragment f = new AnnouncementViewFragment();

        Bundle args = new Bundle();
        args.putString(AnnouncementViewFragment.INTENT_ANNOUNCEMENTID, id);

        f.setArguments(args);

        return f;
    }

    /**
     * Made in init on the thread that calls init; timer ticks post their page changes through it.
     */
    private Handler handler;
    private RestClient restClient;
    private ViewPager mPager;
    /**
     * Page the next timer tick will select; the page listener also sets it when the user swipes.
     */
    private int currentPage = 0;
    /**
     * Number of slides; stays 0 until init receives a non-empty list.
     */
    private int NUM_PAGES = 0;
    /**
     * Null until init finds images; cancelled when a zoom starts and when the view goes, and
     * replaced by startSwipeTimer when a zoom ends.
     */
    private Timer swipeTimer;
    private String id;

    private ConstraintLayout clFullScreenActionBar;
    private PhotoView pvFullScreenDisplay;
    private View vZoom;
    private ConstraintLayout clContainer;
    /**
     * Null until the first slide tap; each tap replaces it, and back and the close button check
     * it.
     */
    private ZoomImageUtils zoomImageUtils;
    private int mShortAnimationDuration;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View convertView = inflater.inflate(R.layout.activity_view_announcement, container, false);

        Bundle extras = getArguments();
        // The fragment must be made through newInstance, since the id is read only from these
        // arguments.
        id = extras.getString(AnnouncementViewFragment.INTENT_ANNOUNCEMENTID);
        restClient = RestClientFactory.createInstance(getActivity());

        // The request starts before this view is returned; OnSuccess reads views through getView
        // and drops a response that finds no view.
        GetAnnouncement();

        TextView tvMenuTitle = convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("ANNOUNCEMENT");

        ImageView ivMenuLeftButton = convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        clContainer = getActivity().findViewById(R.id.container);

        // The layout is added to the activity container, not to this fragment's view, so
        // onDestroyView removes it again. vZoom is this layout itself, and the lookups below
        // search only it.
        vZoom = inflater.inflate(R.layout.view_fullscreen_display, clContainer, false);
        clContainer.addView(vZoom);
        pvFullScreenDisplay = vZoom.findViewById(R.id.pvFullScreenDisplay);
        // Lets the full-screen image be pinched up to eight times its fitted size.
        pvFullScreenDisplay.setMaximumScale(8);

        // The listener reads clFullScreenActionBar only when tapped, after the assignment below
        // has run; an INVISIBLE bar matches neither case and stays as it is.
        pvFullScreenDisplay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch(clFullScreenActionBar.getVisibility())
                {
                    case View.VISIBLE:
                        clFullScreenActionBar.setVisibility(View.GONE);
                        break;
                    case View.GONE:
                        clFullScreenActionBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        clFullScreenActionBar = vZoom.findViewById(R.id.clMediaActionBar);
        ImageButton btnClose = vZoom.findViewById(R.id.btnMediaClose);
        // Zooming out through zoomImageUtils runs OnZoomOutStart and OnZoomOutEnd, which hide the
        // bar, leave full screen and restart the slider.
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (zoomImageUtils.isZoom())
                    zoomImageUtils.zoomOutToThumb();
            }
        });

        // Passed to every ZoomImageUtils made on a slide tap.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        return convertView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The slider timer and the zoom layout outlive this view unless they are released here.
        if (swipeTimer != null)
            swipeTimer.cancel();
        clContainer.removeView(vZoom);
    }

    @Override
    public void onBackPressed()
    {
        // While an image is zoomed, back zooms out instead of leaving; the null check covers the
        // case where no slide has been tapped yet.
        if (zoomImageUtils != null && zoomImageUtils.isZoom())
            zoomImageUtils.zoomOutToThumb();
        else
            super.onBackPressed();
    }

    /**
     * Called once, from OnSuccess, with the media file names; an empty list sets up nothing, so no
     * adapter, handler or timer exists and swipeTimer stays null.
     */
    private void init(ArrayList<String> images)
    {
        mPager = getView().findViewById(R.id.vpSlider);
        NUM_PAGES = images.size();

        if (NUM_PAGES > 0)
        {
            getView().findViewById(R.id.rlSlider).setVisibility(View.VISIBLE);
            mPager.setAdapter(new SlidingImageAdapter(getActivity(), images));
            CirclePageIndicator indicator = (CirclePageIndicator) getView().findViewById(R.id.cpiSliderIndicator);

            indicator.setViewPager(mPager);
            // The radius is 3 dp turned into pixels; at density 2.0 it is 6 px.
            float density = getResources().getDisplayMetrics().density;

            indicator.setRadius(3 * density);
            handler = new Handler();
            startSwipeTimer();

            // Pager listener over indicator
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int pos)
                {
                    currentPage = pos;
                }

                @Override
                public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });
        }
    }

    private void startSwipeTimer()
    {
        // A new Timer on each call, since a cancelled one cannot be reused; the first tick comes
        // after 3 seconds and then one every 3 seconds.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the timer's own thread, so the page change is posted to the
                // handler's thread.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // currentPage is used and then incremented, so once it reaches NUM_PAGES
                        // it wraps to 0. With 3 pages, a value of 3 goes back to the first page.
                        // The increment follows setCurrentItem, whose page-selected callback sets
                        // currentPage to the page shown.
                        if (currentPage == NUM_PAGES)
                            currentPage = 0;

                        mPager.setCurrentItem(currentPage, true);
                        currentPage++;
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Loads the announcement by id; after a token refresh the whole request is sent again.
     */
    private void GetAnnouncement()
    {
        restClient.GetAnnouncement(id, new RestClientAuthListener()
        {
            @Override
            public void OnRefreshTokenSuccess(String accessToken, String refreshToken)
            {
                super.OnRefreshTokenSuccess(accessToken, refreshToken);
                GetAnnouncement();
            }

            @Override
            public void OnSuccess(JSONObject result)
            {
                super.OnSuccess(result);

                // The response can arrive after the view is gone, and then it is ignored.
                View view = getView();

                if (view == null)
                    return;

                // A JSONException on any missing key or a bad date stops the fill at that point,
                // leaving the views set before it and skipping the slider and the read mark.
                try
                {
                    JSONObject announcement = result.getJSONObject("announcement");
                    TextView tvTitle = view.findViewById(R.id.tvTitle);
                    tvTitle.setText(announcement.getString("title"));
                    String lastActionDate = announcement.getString("last_action_date");
                    // ZZZ takes a numeric offset such as +0800, and Locale.ENGLISH keeps month
                    // names and the AM/PM marker in English on any device; the output is in the
                    // device's default time zone.
                    SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
                    SimpleDateFormat outputSDF = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
                    TextView tvDate = view.findViewById(R.id.tvDate);
                    tvDate.setText(outputSDF.format(inputSDF.parse(lastActionDate)));
                    TextView tvMessage = view.findViewById(R.id.tvMessage);
                    tvMessage.setText(announcement.getString("message"));
                    final ArrayList<String> images = new ArrayList<>();
                    // Each entry is a file name that serves as both the download key and the cache
                    // file name.
                    JSONArray media = announcement.getJSONArray("media");

                    for (int x=0,y=media.length();x<y;x++)
                    {
                        final String filename = media.getString(x);
                        images.add(filename);
                    }


                    init(images);


                    // Only a value of 1 counts as read; any other value sends ReadAnnouncement,
                    // whose result is not used.
                    Boolean isRead = announcement.getInt("is_read") == 1;

                    if (!isRead)
                    {
                        restClient.ReadAnnouncement(id, new RestClientAuthListener());
                    }
                }
                catch (JSONException | ParseException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the pager one view per file name, loads each slide's image from cache or the network,
     * and opens the zoom view when a slide is tapped.
     */
    class SlidingImageAdapter extends PagerAdapter
    {
        private ArrayList<String> images;
        private LayoutInflater inflater;
        private Context context;

        public SlidingImageAdapter(Context context, ArrayList<String> images)
        {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, Object object)
        {
            // Removes the page view that instantiateItem added, since that view is also the page's
            // key object.
            container.removeView((View) object);
        }

        @Override
        public int getCount()
        {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position)
        {
            // Inflated without attaching so it can be added at index 0 below.
            View imageLayout = inflater.inflate(R.layout.view_slider_item, view, false);

            assert imageLayout != null;
            final String image = images.get(position);
            final ImageView imageView = imageLayout.findViewById(R.id.ivImage);
            // The image may arrive after this method returns, once the download finishes.
            GetFile(image, imageView);
            imageLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A fresh helper for each tap binds this slide's image as the thumbnail to the
                    // shared full-screen view and container.
                    zoomImageUtils = new ZoomImageUtils(imageView, pvFullScreenDisplay, clContainer, mShortAnimationDuration, new ZoomImageUtils.ZoomListener()
                    {
                        @Override
                        public void OnZoomInStart()
                        {
                            super.OnZoomInStart();
                            // A timer exists here, because slides exist only after init has
                            // started one.
                            swipeTimer.cancel();
                        }

                        @Override
                        public void OnZoomInEnd()
                        {
                            super.OnZoomInEnd();
                            clFullScreenActionBar.setVisibility(View.VISIBLE);
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        @Override
                        public void OnZoomOutStart()
                        {
                            super.OnZoomOutStart();
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            clFullScreenActionBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void OnZoomOutEnd()
                        {
                            super.OnZoomOutEnd();
                            // The timer starts again from the page the slider showed before the
                            // zoom, since currentPage is kept.
                            startSwipeTimer();
                        }
                    });
                    zoomImageUtils.setClickToClose(false);
                    // Starts the zoom and loads the full-size image into it.
                    ZoomImage(image);
                }
            });

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself, so the view and the key object are
            // compared directly.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        /**
         * No adapter state is saved, so the pager has nothing to restore here.
         */
        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @SuppressLint("StaticFieldLeak")
        private void GetFile(final String image, final ImageView display)
        {
            // Slide images are cached under the app cache directory, each file named after its
            // image.
            File d = new File(context.getCacheDir(), "_t");

            if (!d.exists())
                d.mkdirs();

            final File f = new File(d, image);

            // An existing file counts as a cache hit and is decoded at once on the calling thread.
            if (!f.exists())
            {
                new AsyncTask<Void, Bitmap, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        // publishProgress hands the received bitmap to onProgressUpdate, which
                        // sets it on the UI thread.
                        restClient.GetImage(image, "announcement", new RestClientAuthListener()
                        {
                            @Override
                            public void OnRefreshTokenSuccess(String accessToken, String refreshToken)
                            {
                                super.OnRefreshTokenSuccess(accessToken, refreshToken);
                                // After a token refresh GetFile starts over, checking the cache
                                // again and starting a new task.
                                GetFile(image, display);
                            }

                            @Override
                            public void OnReceiveImage(Bitmap bitmap)
                            {
                                super.OnReceiveImage(bitmap);

                                try
                                {
                                    // The bitmap is encoded into memory first, so the file is
                                    // opened only once the bytes are ready; PNG is lossless, so
                                    // the quality value of 100 has no effect.
                                    f.createNewFile();

                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    byte[] bytes = bos.toByteArray();

                                    bos.flush();
                                    bos.close();

                                    FileOutputStream fos = new FileOutputStream(f);
                                    try
                                    {
                                        fos.write(bytes);

                                        fos.flush();
                                    } finally
                                    {
                                        fos.close();
                                    }
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                    // A partly written file would count as cached, so it goes.
                                    f.delete();
                                }

                                // The bitmap is shown even when writing the cache failed.
                                publishProgress(bitmap);
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Bitmap... values)
                    {
                        super.onProgressUpdate(values);
                        display.setImageBitmap(values[0]);
                    }
                }.execute();
            } else
            {
                // decodeFile returns null for an unreadable file, which leaves the slide empty.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                display.setImageBitmap(bitmap);
            }
        }

        @SuppressLint("StaticFieldLeak")
        private void ZoomImage(final String image)
        {
            // Full-size images are kept apart from slide images, so one name can have a file in
            // each.
            File d = new File(getActivity().getCacheDir(), "_o");

            if (!d.exists())
                d.mkdirs();

            final File f = new File(d, image);

            // The zoom begins before the image is at hand; setImage fills it in when the image
            // arrives.
            zoomImageUtils.zoomImageFromThumb();

            if (!f.exists())
            {
                new AsyncTask<Void, Bitmap, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        restClient.GetImage(image, "announcement", new RestClientAuthListener()
                        {
                            @Override
                            public void OnRefreshTokenSuccess(String accessToken, String refreshToken)
                            {
                                super.OnRefreshTokenSuccess(accessToken, refreshToken);
                                // After a token refresh ZoomImage runs again, which also calls
                                // zoomImageFromThumb again before reloading.
                                ZoomImage(image);
                            }

                            @Override
                            public void OnReceiveImage(Bitmap bitmap)
                            {
                                super.OnReceiveImage(bitmap);

                                try
                                {
                                    f.createNewFile();

                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    byte[] bytes = bos.toByteArray();

                                    bos.flush();
                                    bos.close();

                                    FileOutputStream fos = new FileOutputStream(f);
                                    try
                                    {
                                        fos.write(bytes);

                                        fos.flush();
                                    } finally
                                    {
                                        fos.close();
                                    }
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                    // A partly written file would count as cached, so it goes.
                                    f.delete();
                                }

                                publishProgress(bitmap);
                            }
                        });

                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Bitmap... values)
                    {
                        super.onProgressUpdate(values);
                        // Sets the image on whichever helper the latest tap created.
                        zoomImageUtils.setImage(values[0]);
                    }
                }.execute();
            } else
            {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                // Cache hit: the full-size file is decoded at once and passed to the zoom view.
                zoomImageUtils.setImage(bitmap);
            }
        }
    }
}
