// Stand-in for the PhotoView library (com.github.chrisbanes.photoview, 2.x), which no registry
// here serves. It is a plain ImageView with only the members this app calls; it does not zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float maximumScale = 3.0f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Kept so callers compile; without zoom the value only is stored.
     */
    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }
}
