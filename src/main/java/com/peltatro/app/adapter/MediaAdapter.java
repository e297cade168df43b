/*
 * Binds a list of media entries, each either an action button or an image, and runs a full-screen
 * zoom view over the images. An image entry with no server file name uploads its local source
 * once; a later redraw then downloads its thumbnail into the app cache. A click on a thumbnail
 * zooms into the full-size image, which is fetched and cached the same way. The remove button only
 * sets a flag; the zoom-out end handler reads it to drop the entry and set has_changes. Network
 * work runs in AsyncTasks, and results reach views through publishProgress or onPostExecute on the
 * UI thread.
 */
package com.peltatro.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.peltatro.app.R;
import com.peltatro.app.model.Media;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.utils.FileUtils;
import com.library.utils.ZoomImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaAdapter extends BaseAdapter {
    public static final int REQUEST_PICTURE = 34388;
    public static final int REQUEST_CAMERA = 36852;
    private final int mShortAnimationDuration;
    /**
     * Set after a successful upload or a removal and never cleared here; it is public so callers
     * can tell whether the list changed.
     */
    public boolean has_changes = false;
    /**
     * Set by the remove button and read, then cleared, in OnZoomOutEnd, so only the zoom-out that
     * follows a remove click drops the entry.
     */
    private boolean remove = false;
    private Activity activity;
    private ArrayList<Media> medias;
    private RestClient restClient;
    /**
     * Replaced on each thumbnail click and null until the first one.
     */
    private ZoomImageUtils zoomImageUtils;
    private PhotoView pvFullScreenDisplay;
    private ConstraintLayout clContainer;
    private ConstraintLayout clFullScreenActionBar;
    private ImageButton btnRemove;
    private View vZoom;

    public MediaAdapter(Activity activity, ArrayList<Media> medias, ConstraintLayout clContainer) {
        this.activity = activity;
        this.medias = medias;
        this.clContainer = clContainer;
        // With clContainer as the root, the full-screen layout is attached to it here, once per
        // adapter, and shared by every image entry.
        vZoom = LayoutInflater.from(activity).inflate(R.layout.view_fullscreen_display, clContainer);
        pvFullScreenDisplay = (PhotoView) vZoom.findViewById(R.id.pvFullScreenDisplay);
        pvFullScreenDisplay.setMaximumScale(8f);
        pvFullScreenDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only VISIBLE and GONE are toggled; any other visibility is left as it is. The
                // field is read at click time, so its assignment below this listener comes in
                // time.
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
                if (zoomImageUtils.isZoom())
                    zoomImageUtils.zoomOutToThumb();
            }
        });
        btnRemove = (ImageButton) vZoom.findViewById(R.id.btnMediaRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the item is removed once the zoom-out animation ends
                remove = true;
                if (zoomImageUtils.isZoom())
                    zoomImageUtils.zoomOutToThumb();
            }
        });

        // Passed to each ZoomImageUtils as its animation duration.
        mShortAnimationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        restClient = RestClientFactory.createInstance(activity);
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public Media getItem(int position) {
        return medias.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Media item = getItem(position);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // A fresh view is inflated on every call, so convertView is not reused for these two
        // types; an entry of any other type gets convertView back as passed.
        if (item.type.equals("button"))
            convertView = layoutInflater.inflate(R.layout.view_media_button, null);
        else if (item.type.equals("image"))
            convertView = layoutInflater.inflate(R.layout.view_media_image, null);

        if (item.type.equals("button")) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button entries hand the click to the entry's own listener.
                    item.buttonListener.onClick();
                }
            });
        } else if (item.type.equals("image")) {
            final ImageView ivDisplay = (ImageView) convertView.findViewById(R.id.ivDisplay);
            ivDisplay.setBackgroundColor(Color.BLACK);
            // Only an item with a server file name is drawn as a thumbnail. One still uploading keeps
            // the black placeholder and is not uploaded a second time; one whose upload failed is
            // uploaded again on the next redraw.
            if (item.serverFilename != null) {
                GetFile(item, "thumb", ivDisplay);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new zoom helper is built for the clicked thumbnail so that it animates
                        // from that view.
                        zoomImageUtils = new ZoomImageUtils(ivDisplay, pvFullScreenDisplay, clContainer, mShortAnimationDuration, new ZoomImageUtils.ZoomListener() {
                            @Override
                            public void OnZoomInEnd() {
                                super.OnZoomInEnd();
                                clFullScreenActionBar.setVisibility(View.VISIBLE);
                                // Full screen is entered only once the zoom-in animation has
                                // finished, and it is left as soon as zoom-out starts.
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }

                            public void OnZoomOutStart() {
                                super.OnZoomOutStart();
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                clFullScreenActionBar.setVisibility(View.GONE);
                            }

                            public void OnZoomOutEnd() {
                                super.OnZoomOutEnd();
                                if (remove) {
                                    // position is the one bound when this view was drawn;
                                    // ArrayList.remove(int) shifts the later entries down by one.
                                    medias.remove(position);
                                    notifyDataSetChanged();

                                    has_changes = true;
                                }
                                remove = false;
                            }
                        });
                        // With click-to-close off, a tap on the photo view toggles the action bar,
                        // and the close or remove button zooms back out.
                        zoomImageUtils.setClickToClose(false);
                        // "ori" asks for the full-size image, while getView asks for "thumb".
                        ZoomImage(item, "ori");
                    }
                });
            } else if (!item.uploading && !item.uploaded)
                UploadFile(item);

        }
        return convertView;
    }

    /**
     * Shows or hides the remove button in the shared full-screen bar, so the setting holds for
     * every image zoomed afterwards.
     */
    public void setDeleteable(boolean deleteable) {
        btnRemove.setVisibility(deleteable ? View.VISIBLE : View.GONE);
    }

    /**
     * The redraw that follows binds the new entry, so an image entry with no server file name
     * starts its upload there.
     */
    public void add(Media media) {
        medias.add(media);
        notifyDataSetChanged();
    }

    @SuppressLint("StaticFieldLeak")
    private void ZoomImage(final Media item, final String type) {
        // Full-size images are cached in the "_o" subdirectory of the cache directory, keyed by
        // server file name, apart from thumbnails in "_t".
        final File dir = new File(activity.getCacheDir(), "_o");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, item.serverFilename);
        // The zoom animation starts at once; the image is set later, when the download arrives or
        // the cached file is decoded.
        zoomImageUtils.zoomImageFromThumb();
        if (!file.exists()) {
            new AsyncTask<Void, Bitmap, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    restClient.GetImage(item.serverFilename, type, new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);
                            ZoomImage(item, type);
                        }

                        @Override
                        public void OnReceiveImage(Bitmap bitmap) {
                            super.OnReceiveImage(bitmap);
                            try {
                                // The bitmap is stored as PNG at quality 100 whatever format the
                                // server sent, and BitmapFactory reads it back on a later click.
                                file.createNewFile();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                byte[] bitmapdata = bos.toByteArray();

                                bos.flush();
                                bos.close();

                                FileOutputStream fos = new FileOutputStream(file);
                                try {
                                    fos.write(bitmapdata);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                // A partly written file would count as cached; it is removed.
                                file.delete();
                                e.printStackTrace();
                            }
                            // publishProgress hands the bitmap to onProgressUpdate on the UI
                            // thread; it is shown even when writing the cache failed.
                            publishProgress(bitmap);
                        }
                    });
                    return null;
                }

                @Override
                protected void onProgressUpdate(Bitmap... values) {
                    super.onProgressUpdate(values);
                    zoomImageUtils.setImage(values[0]);
                }
            }.execute();
        } else {
            // A cached file is decoded on the calling thread, which here is the UI thread handling
            // the click.
            zoomImageUtils.setImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void GetFile(final Media item, final String type, final ImageView display) {
        // Same flow as ZoomImage but with the "_t" directory and no zoom helper: a cached
        // thumbnail is decoded directly, otherwise one is downloaded, stored and shown through
        // onProgressUpdate.
        final File dir = new File(activity.getCacheDir(), "_t");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File file = new File(dir, item.serverFilename);
        if (!file.exists()) {
            new AsyncTask<Void, Bitmap, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    restClient.GetImage(item.serverFilename, type, new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);
                            // After a token refresh the call is repeated with the same item, type
                            // and view.
                            GetFile(item, type, display);
                        }

                        @Override
                        public void OnReceiveImage(Bitmap bitmap) {
                            super.OnReceiveImage(bitmap);
                            try {
                                file.createNewFile();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                byte[] bitmapdata = bos.toByteArray();

                                bos.flush();
                                bos.close();

                                FileOutputStream fos = new FileOutputStream(file);
                                try {
                                    fos.write(bitmapdata);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                // A partly written file would count as cached; it is removed.
                                file.delete();
                                e.printStackTrace();
                            }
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
            display.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }


    }

    @SuppressLint("StaticFieldLeak")
    private void UploadFile(final Media item) {
        final File file;
        // When FileUtils gives no path for the source, no task starts and both flags stay unset,
        // so each later redraw tries again.
        String path = FileUtils.getPath(activity, item.source);
        if (path != null) {
            file = new File(path);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Setting uploading before the background work starts keeps any redraw in the
                    // meantime from starting a second upload of the same entry.
                    item.uploading = true;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // When doInBackground returns with a server file name, the item is marked
                    // uploaded, and the redraw moves it to the thumbnail branch. A failed item is
                    // left for the next redraw to upload again.
                    item.uploaded = item.serverFilename != null;
                    item.uploading = false;
                    if (item.uploaded)
                        notifyDataSetChanged();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancelled upload clears the flag so that a later redraw can start it
                    // again.
                    item.uploading = false;
                }

                @Override
                protected Void doInBackground(Void[] params) {
                    // The file is sent under its local name; the server's name for it comes back
                    // in the "filename" field of the response.
                    restClient.AuthUploadFile(file, file.getName(), new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);
                            // After a token refresh a new upload task is started for the same
                            // entry.
                            UploadFile(item);
                        }

                        @Override
                        public void OnSuccess(JSONObject response) {
                            super.OnSuccess(response);
                            try {
                                // onPostExecute checks this field to mark the entry uploaded; a
                                // response without "filename" leaves it null, and the entry is
                                // uploaded again on a later redraw.
                                item.serverFilename = response.getString("filename");
                                has_changes = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void OnError(int errorCode) {
                            super.OnError(errorCode);
                            Log.d("test", "error " + errorCode);
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Gives callers the current zoom helper, which is null before the first thumbnail click.
     */
    public ZoomImageUtils zoomImageUtils() {
        return zoomImageUtils;
    }
}
