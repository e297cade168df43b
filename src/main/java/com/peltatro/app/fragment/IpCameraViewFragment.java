package com.peltatro.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.model.IpCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Plays one camera stream into a TextureView and saves still frames from it.
 */
public class IpCameraViewFragment extends BaseFragment implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Key for the camera Parcelable. newInstance and onCreateView both go through this constant,
     * so its string only has to match itself.
     */
    public static String INTENT_IPCAMERA = "INTENT_IPCAMEARA";

    private MediaPlayer _mediaPlayer;
    private Surface _surface;
    private TextureView _textureView;

    private IpCamera ipCamera;

    public static IpCameraViewFragment newInstance(IpCamera ipCamera) {
        IpCameraViewFragment f = new IpCameraViewFragment();

        Bundle args = new Bundle();
        args.putParcelable(INTENT_IPCAMERA, ipCamera);
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_ip_camera_view, container, false);

        Bundle extras = getArguments();
        // The camera comes only from arguments, so this fragment must be created through
        // newInstance.
        ipCamera = extras.getParcelable(INTENT_IPCAMERA);
        _textureView = (TextureView) convertView.findViewById(R.id.tvDisplay);
        _textureView.setSurfaceTextureListener(this);

        convertView.findViewById(R.id.btnScreeshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap screenshot = _textureView.getBitmap();
                try {
                    // Names have one-second resolution, so two captures in the same second write
                    // to the same file, the later replacing the earlier.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                    String imageFileName = "IMG_" + timeStamp;
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File image = new File(storageDir, imageFileName + ".jpg");

                    FileOutputStream fos = new FileOutputStream(image);
                    try {
                        screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // Tells the media scanner about the new file so gallery apps list it.
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image));
                    getActivity().sendBroadcast(scanFileIntent);

                    Intent i = new Intent(getActivity(), DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Saved Screenshot.");
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                    i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                    startActivity(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return convertView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The player is created only once the surface exists, because it renders into that
        // surface.
        _mediaPlayer = new MediaPlayer();
        _surface = new Surface(surface);
        _mediaPlayer.setSurface(_surface);

        Uri source = getProvider();

        try {
            _mediaPlayer.setDataSource(getActivity(), source);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnVideoSizeChangedListener(this);
            // Asynchronous so opening the network stream does not block the UI thread. Playback
            // starts in onPrepared.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent(getActivity(), DialogActivity.class);
            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
            i.putExtra(DialogActivity.INTENT_CONTENT, "Unable to open the camera stream.");
            startActivity(i);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Pairs with the player and surface created in onSurfaceTextureAvailable. Returning true
        // lets the TextureView release the surface texture.
        _mediaPlayer.release();
        _surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start() is valid only after preparation completes, hence it is called here.
        _mediaPlayer.start();
    }

    /**
     * Fits the view to the screen width and scales the height by the video's aspect ratio.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Get the dimensions of the video
        int videoWidth = width;
        // With both sizes 0 the ratio is NaN, which casts to a height of 0.
        int videoHeight = height;

        // Get the width of the screen
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // Example: a 1280x720 video on a 1080-pixel-wide screen gives 720/1280*1080 = 607.5,
        // truncated to 607.
        int screenWidth = size.x;

        // Get the TextureView layout parameters
        android.view.ViewGroup.LayoutParams lp = _textureView.getLayoutParams();

        // Set the width of the TextureView to the width of the screen
        lp.width = screenWidth;

        // Set the height of the TextureView to match the aspect ratio of the video
        // be sure to cast these as floats otherwise the calculation will likely be 0
        lp.height = (int) (((float)videoHeight / videoWidth) * screenWidth);

        Log.d("test", size.x + ", " + size.y + " " + lp.width + ", " + lp.height);

        // Commit the layout parameters
        _textureView.setLayoutParams(lp);
    }

    private Uri getProvider() {
        String url = "";
        if (ipCamera.username != null && !ipCamera.username.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(ipCamera.link, "//");
            if (tokenizer.countTokens() > 1) {
                url = tokenizer.nextToken() + "//";
            }

            url += ipCamera.username;
            if (ipCamera.password != null && !ipCamera.password.isEmpty()) {
                url += ":" + ipCamera.password;
            }

            // The host, then the rest of the link as it is (nextToken("") returns the remainder),
            // so rtsp://host:554/live/ch0 becomes rtsp://user:pass@host:554/live/ch0.
            url += "@" + tokenizer.nextToken() + (tokenizer.hasMoreTokens() ? tokenizer.nextToken("") : "");
        } else {
            // Without a username the link is used unchanged, and any password is ignored.
            url = ipCamera.link;
        }

        return Uri.parse(url);
    }
}
