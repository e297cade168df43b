/*
 * Animates an image view from a thumbnail's on-screen bounds up to fill a container view and back
 * again, reporting each phase to a listener. zoomImageFromThumb measures both rectangles,
 * stretches the start rectangle to the container's aspect ratio, and saves the start bounds and
 * scale in fields that zoomOutToThumb animates back to. The isZoom flag makes each call a no-op
 * when the view is already in that state. mCurrentAnimator holds whichever animation is running,
 * so the opposite call can cancel it. Both methods must run on the main thread.
 */
package com.library.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ZoomImageUtils {

    private View mContainer;
    /**
     * The running animation, or null; each animation's end and cancel callbacks set it back to
     * null.
     */
    private Animator mCurrentAnimator;
    private View mThumbView;
    private ImageView mFullScreenDisplay;
    /**
     * Written by zoom-in and read by zoom-out; neither holds a value before the first zoom-in.
     */
    private Rect mStartBounds;
    private float mStartScaleFinal;
    private int mShortAnimationDuration;

    private ZoomListener listener;
    /**
     * True from the start of a zoom-in until a zoom-out starts, not from when either animation
     * ends.
     */
    private boolean isZoom = false;

    /**
     * Checked only when zooming in; a click listener set by an earlier zoom-in stays on the view
     * after this turns false.
     */
    private boolean clickToClose = true;

    /**
     * Constructor
     * @param thumbView that used to zoomIn to FullImageView
     * @param fullScreenImageView
     * @param containerView that used to zoomOut to thumbView && make sure this container has the same screen size and x,y pos
     * @param animationDuration
     */
    public ZoomImageUtils(View thumbView, ImageView fullScreenImageView, View containerView, int animationDuration, ZoomListener listener){
        mThumbView = thumbView;
        mFullScreenDisplay = fullScreenImageView;
        mContainer = containerView;
        mShortAnimationDuration = animationDuration;
        this.listener = listener;
    }

    public void setClickToClose(boolean clickToClose){
        this.clickToClose = clickToClose;
    }

    public boolean isZoom(){
        return isZoom;
    }

    /**
     * Zoom-in clears the drawable first, so a bitmap set before zoomImageFromThumb is not shown.
     */
    public void setImage(Bitmap bitmap){
        mFullScreenDisplay.setImageBitmap(bitmap);
    }

    public void zoomImageFromThumb() {
        /**
         * call from main thread
         */
        if (!isZoom){
            mFullScreenDisplay.setImageDrawable(null);
            listener.OnZoomInStart();
            // Must come before the alpha and visibility changes below, because a running
            // zoom-out's cancel callback shows the thumbnail, hides the full view and reports
            // OnZoomOutEnd.
            if (mCurrentAnimator != null) {
                mCurrentAnimator.cancel();
            }

            final Rect startBounds = new Rect();
            final Rect finalBounds = new Rect();
            final Point globalOffset = new Point();

            mThumbView.getGlobalVisibleRect(startBounds);
            mContainer.getGlobalVisibleRect(finalBounds, globalOffset);


            // Puts both rectangles in the container's coordinates, so finalBounds starts at 0,0
            // when the container is fully visible.
            startBounds.offset(-globalOffset.x, -globalOffset.y);
            finalBounds.offset(-globalOffset.x, -globalOffset.y);

            final float startScale;
            // If the container is relatively wider than the thumbnail, heights are matched and the
            // start rectangle is widened equally on both sides; otherwise widths are matched and
            // it is made taller. Example: container 1080x1920, thumb 200x100 takes the else
            // branch: startScale = 200/1080 ≈ 0.185, startHeight ≈ 356, so top and bottom each
            // move out by about 128.
            if ((float) finalBounds.width() / finalBounds.height()
                    > (float) startBounds.width() / startBounds.height()) {
                startScale = (float) startBounds.height() / finalBounds.height();
                float startWidth = startScale * finalBounds.width();
                float deltaWidth = (startWidth - startBounds.width()) / 2;
                startBounds.left -= deltaWidth;
                startBounds.right += deltaWidth;
            } else {
                startScale = (float) startBounds.width() / finalBounds.width();
                float startHeight = startScale * finalBounds.height();
                float deltaHeight = (startHeight - startBounds.height()) / 2;
                // Compound assignment to the int Rect fields truncates the float delta.
                startBounds.top -= deltaHeight;
                startBounds.bottom += deltaHeight;
            }

            // Alpha 0 keeps the thumbnail in layout, unlike GONE; zoom-out sets it back to 1.
            mThumbView.setAlpha(0f);
            mFullScreenDisplay.setVisibility(View.VISIBLE);

            // Set the pivot point for SCALE_X and SCALE_Y transformations to the
            // top-left corner of the zoomed-in view. The default is the center of
            // the view.
            mFullScreenDisplay.setPivotX(0f);
            mFullScreenDisplay.setPivotY(0f);

            // Construct and run the parallel animation of the four translation and
            // scale properties (X, Y, SCALE_X, and SCALE_Y).
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator
                    .ofFloat(mFullScreenDisplay, View.X, startBounds.left,
                            finalBounds.left))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.Y, startBounds.top,
                                    finalBounds.top))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.SCALE_X, startScale, 1f))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.SCALE_Y, startScale, 1f));
            set.setDuration(mShortAnimationDuration);
            set.setInterpolator(new DecelerateInterpolator());
            // End and cancel both clear the animator and report OnZoomInEnd; isZoom is already
            // true by then.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCurrentAnimator = null;
                    listener.OnZoomInEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentAnimator = null;
                    listener.OnZoomInEnd();
                }
            });
            set.start();
            mCurrentAnimator = set;

            // Upon clicking the zoomed-in image, it should zoom back down
            // to the original bounds and show the thumbnail instead of
            // the expanded image.
            mStartBounds = startBounds;

            // Zoom-out animates to these values from wherever the view is at that moment.
            mStartScaleFinal = startScale;

            if (clickToClose){
                mFullScreenDisplay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        zoomOutToThumb();
                    }
                });
            }
            // Set at once, not when the animation ends, so zoomOutToThumb can interrupt a zoom-in
            // still in progress.
            isZoom = true;
        }
    }

    public void zoomOutToThumb() {
        if (isZoom){
            listener.OnZoomOutStart();
            if (mCurrentAnimator != null) {
                // The zoom-in did not end: its listener must not show the full screen again.
                mCurrentAnimator.removeAllListeners();
                mCurrentAnimator.cancel();
            }

            // Animate the four positioning/sizing properties in parallel,
            // back to their original values.
            AnimatorSet set = new AnimatorSet();
            // Each animator gets only an end value, so it starts from the view's current X, Y and
            // scale, continuing from where an interrupted zoom-in stopped.
            set.play(ObjectAnimator
                    .ofFloat(mFullScreenDisplay, View.X, mStartBounds.left))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.Y, mStartBounds.top))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.SCALE_X, mStartScaleFinal))
                    .with(ObjectAnimator
                            .ofFloat(mFullScreenDisplay, View.SCALE_Y, mStartScaleFinal));
            set.setDuration(mShortAnimationDuration);
            set.setInterpolator(new DecelerateInterpolator());
            // The thumbnail comes back and the full view is hidden only when this animation stops,
            // whether it ends or is cancelled.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mThumbView.setAlpha(1f);
                    mFullScreenDisplay.setVisibility(View.GONE);
                    mCurrentAnimator = null;
                    listener.OnZoomOutEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mThumbView.setAlpha(1f);
                    mFullScreenDisplay.setVisibility(View.GONE);
                    mCurrentAnimator = null;
                    listener.OnZoomOutEnd();
                }
            });
            set.start();
            mCurrentAnimator = set;

            // Cleared at once, so zoomImageFromThumb may start again during this animation and
            // cancel it.
            isZoom = false;
        }
    }

    /**
     * Every callback is a no-op by default, so callers override only the phases they need. The
     * listener passed to the constructor must not be null, because each zoom call invokes it.
     */
    public static class ZoomListener {
        public void OnZoomInStart(){}
        public void OnZoomInEnd(){}
        public void OnZoomOutStart(){}
        public void OnZoomOutEnd(){}
    }
}
