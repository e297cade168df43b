/*
 * Shows one booking's rejection details: its title, formatted date, message and a slider of
 * attached images, all fetched by booking id through the REST client. onCreateView reads the id
 * from the arguments, starts the booking request and adds a full-screen PhotoView overlay to the
 * activity's container. When the response arrives, GetBooking fills the text views and passes the
 * media names to init, which builds the pager and starts a timer that advances it every few
 * seconds. Each page loads its image from a per-name cache file or a background download, and
 * tapping a page hands its image view and the overlay to ZoomImageUtils, with the timer cancelled
 * on zoom-in and restarted on zoom-out.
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

public class BookingViewFragment extends BaseFragment {
    /**
     * Key under which newInstance stores the booking id and onCreateView reads it back.
     */
    public static String INTENT_BOOKINGID = "INTENT_BOOKINGID";

    public BookingViewFragment() {
    }

    /**
     * The id goes into the arguments bundle rather than a field, so Android hands it back when it
     * recreates the fragment.
     */
    public static BookingViewFragment newInstance(String id) {
        BookingViewFragment f = new BookingViewFragment();

        Bundle args = new Bundle();
        args.putString(INTENT_BOOKINGID, id);
        f.setArguments(args);

        return f;
    }

    private RestClient restClient;
    private String id;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_view_announcement, container, false);

        Bundle extras = getArguments();
        // getArguments returns null when no arguments were set, so the fragment must be built
        // through newInstance.
        id = extras.getString(INTENT_BOOKINGID);

        restClient = RestClientFactory.createInstance(getActivity());

        // The request starts before the views below are wired; its OnSuccess reads views through
        // getView() and does nothing while that is null.
        GetBooking();

        TextView menuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        menuTitle.setText("REJECT MESSAGE");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The hosting activity must hold a ConstraintLayout with this id, or the cast or the
        // addView below fails.
        clContainer = (ConstraintLayout) getActivity().findViewById(R.id.container);
        // The fullscreen overlay is added to the activity's container, so it covers the whole
        // activity rather than this fragment; onDestroyView removes it again.
        vZoom = inflater.inflate(R.layout.view_fullscreen_display, clContainer, false);
        clContainer.addView(vZoom);
        pvFullScreenDisplay = (PhotoView) vZoom.findViewById(R.id.pvFullScreenDisplay);
        pvFullScreenDisplay.setMaximumScale(8.0f);
        // The listener reads clFullScreenActionBar, which is assigned a few lines below; that is
        // fine because it only runs on a tap, after onCreateView has finished.
        pvFullScreenDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle the bar between VISIBLE and GONE; if it is ever INVISIBLE, neither
                // case matches and a tap leaves it as it is.
                switch (clFullScreenActionBar.getVisibility()) {
                    case View.VISIBLE:
                        clFullScreenActionBar.setVisibility(View.GONE);
                        break;
                    case View.GONE:
                        clFullScreenActionBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        clFullScreenActionBar = (ConstraintLayout) vZoom.findViewById(R.id.clMediaActionBar);
        ImageButton btnClose = (ImageButton) vZoom.findViewById(R.id.btnMediaClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only acts while a zoom is showing.
                if (zoomImageUtils.isZoom()) {
                    zoomImageUtils.zoomOutToThumb();
                }
            }
        });

        // This duration is passed to every ZoomImageUtils built when a page is tapped.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        return convertView;
    }

    private ViewPager mPager;

    /**
     * currentPage is the next page the timer will show, and NUM_PAGES is the slide count set by
     * init; the timer compares the two to wrap around.
     */
    private int currentPage = 0;
    private int NUM_PAGES = 0;
    private Timer swipeTimer;
    private Handler handler;

    /**
     * Runs once per booking response. With an empty list it does nothing: the slider keeps the
     * layout's visibility and no timer starts.
     */
    private void init(ArrayList<String> images) {
        mPager = (ViewPager) getView().findViewById(R.id.vpSlider);
        NUM_PAGES = images.size();
        if (NUM_PAGES > 0) {
            getView().findViewById(R.id.rlSlider).setVisibility(View.VISIBLE);
            mPager.setAdapter(new SlidingImageAdapter(getActivity(), images));
            CirclePageIndicator indicator = (CirclePageIndicator) getView().findViewById(R.id.cpiSliderIndicator);
            indicator.setViewPager(mPager);
            final float density = getResources().getDisplayMetrics().density;
            // The radius is given in pixels, so it is scaled by density; at density 2.0 it is 6
            // px.
            indicator.setRadius(3 * density);
            // A Handler made without a looper binds to the thread running init, and the timer's
            // ticks post to it because TimerTask runs on the Timer's own background thread.
            handler = new Handler();
            startSwipeTimer();
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // This also follows manual swipes. After a swipe to page 1, currentPage is 1,
                    // so the next tick re-selects page 1 and only then moves on to 2.
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Each call creates a fresh Timer whose first tick comes after 3000 ms and then every 3000 ms.
     * It is called from init and from OnZoomOutEnd, while OnZoomInStart cancels the current one.
     */
    private void startSwipeTimer() {
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // currentPage is incremented below, so it reaches NUM_PAGES after the last
                        // page; with 3 pages the ticks show 0, 1, 2, then wrap to 0. The increment
                        // follows setCurrentItem, whose page-selected callback sets currentPage to
                        // the page shown.
                        if (currentPage == NUM_PAGES) {
                            currentPage = 0;
                        }
                        mPager.setCurrentItem(currentPage, true);
                        currentPage++;
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * One page per image name. Pages are built and dropped on demand by the ViewPager, and no
     * pager state is saved or restored.
     */
    class SlidingImageAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<String> images;
        private LayoutInflater inflater;

        public SlidingImageAdapter(Context context, ArrayList<String> images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.view_slider_item, view, false);
            assert imageLayout != null;
            final String image = images.get(position);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.ivImage);
            // GetFile fills the ImageView asynchronously when the image is not cached yet, so the
            // page can show empty at first.
            GetFile(image, imageView);
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new ZoomImageUtils is built on every tap and stored in the fragment field
                    // that the close button and onBackPressed read.
                    zoomImageUtils = new ZoomImageUtils(imageView, pvFullScreenDisplay, clContainer, mShortAnimationDuration, new ZoomImageUtils.ZoomListener() {
                        @Override
                        public void OnZoomInStart() {
                            super.OnZoomInStart();
                            swipeTimer.cancel();
                        }

                        @Override
                        public void OnZoomInEnd() {
                            super.OnZoomInEnd();
                            clFullScreenActionBar.setVisibility(View.VISIBLE);
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }

                        @Override
                        public void OnZoomOutStart() {
                            super.OnZoomOutStart();
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            clFullScreenActionBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void OnZoomOutEnd() {
                            super.OnZoomOutEnd();
                            startSwipeTimer();
                        }
                    });
                    zoomImageUtils.setClickToClose(false);
                    // ZoomImage loads its own copy of the image through the "_o" cache rather than
                    // reusing the slider's bitmap.
                    ZoomImage(image);
                }
            });
            // The ViewPager requires instantiateItem to add the page view to the container itself.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a plain equality check
            // matches a view to its key.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null tells the ViewPager this adapter keeps no state to save.
            return null;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Resolves name inside dir and returns it only if its canonical path still starts with
         * dir's canonical path plus a separator. For example, "a.png" stays inside and is
         * returned, while "../a.png" resolves to the parent and gives null, as does an
         * IOException. Callers skip names that give null.
         */
        private File cacheFile(File dir, String name) {
            File f = new File(dir, name);
            try {
                String base = dir.getCanonicalPath() + File.separator;
                if (f.getCanonicalPath().startsWith(base)) {
                    return f;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("StaticFieldLeak")
        private void GetFile(final String image, final ImageView display) {
            // Slider images are cached as one file per image name in the "_t" subdirectory of the
            // app cache, created on first use.
            final File d = new File(context.getCacheDir(), "_t");
            if (!d.exists()) {
                d.mkdirs();
            }
            final File f = cacheFile(d, image);
            if (f == null) {
                return;
            }
            // A cached file is decoded on the calling thread with no network call; otherwise a
            // background task downloads the image.
            if (!f.exists()) {
                new AsyncTask<Void, Bitmap, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // After a token refresh the whole lookup restarts, starting a new
                        // AsyncTask, since this request has no image to deliver.
                        restClient.GetImage(image, "announcement", new RestClientAuthListener() {
                            @Override
                            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                                super.OnRefreshTokenSuccess(token, refresh_token);
                                GetFile(image, display);
                            }

                            @Override
                            public void OnReceiveImage(Bitmap bitmap) {
                                super.OnReceiveImage(bitmap);
                                try {
                                    // The bitmap is compressed to PNG in memory first, so the file
                                    // is written in a single call; PNG is lossless, so the quality
                                    // argument of 100 has no effect.
                                    f.createNewFile();
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    byte[] bitmapData = bos.toByteArray();
                                    bos.flush();
                                    bos.close();
                                    FileOutputStream fos = new FileOutputStream(f);
                                    try {
                                        fos.write(bitmapData);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A partly written file would count as cached, so it goes.
                                    f.delete();
                                }
                                // publishProgress hands the bitmap to onProgressUpdate on the UI
                                // thread, and it is shown even if writing the cache failed.
                                publishProgress(bitmap);
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Bitmap... values) {
                        super.onProgressUpdate(values);
                        display.setImageBitmap(values[0]);
                    }
                }.execute();
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                display.setImageBitmap(bitmap);
            }
        }

        @SuppressLint("StaticFieldLeak")
        private void ZoomImage(final String image) {
            // Mirrors GetFile but caches in the "_o" subdirectory and delivers the bitmap to
            // zoomImageUtils instead of an ImageView.
            final File d = new File(getActivity().getCacheDir(), "_o");
            if (!d.exists()) {
                d.mkdirs();
            }
            final File f = cacheFile(d, image);
            // The zoom starts before the name is checked, so it opens even when cacheFile rejects
            // the name and no image follows.
            zoomImageUtils.zoomImageFromThumb();
            if (f == null) {
                return;
            }
            if (!f.exists()) {
                new AsyncTask<Void, Bitmap, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        restClient.GetImage(image, "announcement", new RestClientAuthListener() {
                            @Override
                            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                                super.OnRefreshTokenSuccess(token, refresh_token);
                                // Retrying through ZoomImage also calls zoomImageFromThumb again
                                // before the new request.
                                ZoomImage(image);
                            }

                            @Override
                            public void OnReceiveImage(Bitmap bitmap) {
                                super.OnReceiveImage(bitmap);
                                try {
                                    f.createNewFile();
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    byte[] bitmapData = bos.toByteArray();
                                    bos.flush();
                                    bos.close();
                                    FileOutputStream fos = new FileOutputStream(f);
                                    try {
                                        fos.write(bitmapData);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                } catch (IOException e) {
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
                    protected void onProgressUpdate(Bitmap... values) {
                        super.onProgressUpdate(values);
                        // The field is read when the download finishes, so a tap on another page
                        // in the meantime directs this bitmap to the newer ZoomImageUtils.
                        zoomImageUtils.setImage(values[0]);
                    }
                }.execute();
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                zoomImageUtils.setImage(bitmap);
            }
        }
    }

    /**
     * Fetches the booking by id and fills the screen from its "booking" object. After a token
     * refresh, the method calls itself to repeat the request.
     */
    private void GetBooking() {
        restClient.GetBooking(id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetBooking();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                // getView is null once the view is gone, so a late response is dropped.
                View view = getView();
                if (view != null) {
                    try {
                        JSONObject booking = response.getJSONObject("booking");
                        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                        tvTitle.setText(booking.getString("reject_title"));
                        String rejectDateTime = booking.getString("reject_datetime");
                        // The server time is parsed with an RFC 822 zone offset and reformatted as
                        // month abbreviation, day, year and 12-hour time in the device's default
                        // time zone.
                        SimpleDateFormat fServerTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
                        SimpleDateFormat fSimpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
                        TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
                        tvDate.setText(fSimpleDateFormat.format(fServerTime.parse(rejectDateTime)));
                        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                        tvMessage.setText(booking.getString("reject_message"));
                        ArrayList<String> images = new ArrayList<>();
                        // reject_media is an array of image names; each name becomes a cache file
                        // name and the key for GetImage.
                        JSONArray mediaList = booking.getJSONArray("reject_media");
                        for (int i = 0, len = mediaList.length(); i < len; i++) {
                            String filename = mediaList.getString(i);
                            images.add(filename);
                        }
                        init(images);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Null until the first page tap; clContainer is the activity's container that holds vZoom.
     */
    private ZoomImageUtils zoomImageUtils;
    private ConstraintLayout clContainer;
    private PhotoView pvFullScreenDisplay;
    private ConstraintLayout clFullScreenActionBar;
    private View vZoom;
    private int mShortAnimationDuration;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The swipe timer and the overlay outlive this view unless they are released here.
        if (swipeTimer != null) {
            // swipeTimer is still null when no images arrived, since init only starts a timer for
            // a non-empty list.
            swipeTimer.cancel();
        }
        // Without this, the overlay would remain in the activity's container after the fragment's
        // view is gone.
        clContainer.removeView(vZoom);
    }

    @Override
    public void onBackPressed() {
        // The back press closes an open zoom first and only then goes to the base handling; the
        // header's left arrow uses this same path.
        if (zoomImageUtils != null && zoomImageUtils.isZoom()) {
            zoomImageUtils.zoomOutToThumb();
        } else {
            super.onBackPressed();
        }
    }
}
